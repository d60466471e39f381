/*
 * Scrolls a vertical ScrollView so that a given anchor view sits near the top, once. The listener
 * takes itself off the view tree observer on its first pre-draw call. The done flag keeps any
 * later call from scrolling again.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.syvirix.app.MainActivity;

/** Scrolls the scroll view to the anchor once, on the next pre-draw pass. */
public final class ScrollToViewListener implements ViewTreeObserver.OnPreDrawListener {
    public final MainActivity activity;
    public final ViewTreeObserver observer;
    public final View anchor;
    public final ScrollView scrollView;
    /**
     * Set on the first call, so further calls do nothing even if removing the listener fails.
     */
    public boolean done;

    public ScrollToViewListener(
            MainActivity activity,
            ViewTreeObserver observer,
            HorizontalScrollView anchor,
            ScrollView scrollView
    ) {
        this.activity = activity;
        this.observer = observer;
        this.anchor = anchor;
        this.scrollView = scrollView;
    }

    @Override
    public boolean onPreDraw() {
        if (!done) {
            done = true;
            try {
                // The observer captured at construction may have died when the view tree changed;
                // in that case the anchor's current observer is used. Any failure to remove the
                // listener is ignored, and the done flag covers that case.
                ViewTreeObserver target = observer.isAlive() ? observer : anchor.getViewTreeObserver();
                target.removeOnPreDrawListener(this);
            } catch (Exception ignored) {
            }
            if (anchor.isAttachedToWindow()) {
                // The scroll stops 6 dp above the anchor, clamped at 0; for example, at density 3
                // an anchor at top 10 px scrolls to 0, and one at 100 px scrolls to 82.
                int top = Math.max(0, anchor.getTop() - WidgetFactory.dpToPx(activity, 6f));
                scrollView.smoothScrollTo(0, top);
            }
        }
        // Returning true lets the current frame draw.
        return true;
    }
}
