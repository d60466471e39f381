/*
 * Scrolls a ScrollView to a fixed offset on the first pre-draw, then removes itself, so the offset
 * is applied once the content is laid out.
 */
package unnamed;

import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/** Scrolls once the view tree is laid out. */
public final class ScrollOnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final ViewTreeObserver observer;

    public final ScrollView scrollView;

    public final int scrollY;

    public boolean scrolled;

    public ScrollOnPreDrawListener(ViewTreeObserver vto, ScrollView scroller, int y) {
        observer = vto;
        scrollView = scroller;
        scrollY = y;
    }

    @Override
    public boolean onPreDraw() {
        // The flag stops a second scroll if removing the listener failed.
        if (!scrolled) {
            scrolled = true;
            try {
                // The stored observer may no longer be alive; then the view's current observer is
                // used.
                ViewTreeObserver target = observer.isAlive() ? observer : scrollView.getViewTreeObserver();
                target.removeOnPreDrawListener(this);
            } catch (Exception e) {
                // ignored
            }
            if (scrollView.isAttachedToWindow()) scrollView.scrollTo(0, scrollY);
        }
        // Returning true lets this frame draw.
        return true;
    }
}
