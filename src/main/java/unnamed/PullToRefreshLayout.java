/*
 * Wraps a ScrollView in a FrameLayout and lays a round spinner indicator over its top edge,
 * turning a downward drag at the top of the list into a refresh. onInterceptTouchEvent takes over
 * a drag only while the list cannot scroll up. onTouchEvent then moves, fades and spins the
 * indicator with half the finger travel. A release past triggerDistance calls setRefreshing(true)
 * and runs refreshListener. While refreshing is true both touch methods return false, so pulling
 * stays disabled until setRefreshing(false) is called.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.view.MotionEvent;
import android.view.View;
import android.view.Gravity;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.syvirix.app.MainActivity;

public final class PullToRefreshLayout extends FrameLayout {
    /** The view scrolled within the layout */
    public final ScrollView scrollView;
    /** The listener to run when refreshing has been triggered  */
    public final MainRunnable refreshListener;
    /**
     * The indicator rests hidden above the top edge, and setRefreshing and the move handler set
     * its translation.
     */
    public final FrameLayout indicator;
    public final int touchSlop;
    /**
     * The pull needed to refresh; as the pull is half the finger travel, 72 dp of pull takes about
     * 144 dp of finger movement.
     */
    public final int triggerDistance;
    public final int indicatorSize;
    /**
     * While set, all touch handling is skipped; triggered marks a gesture that began with the list
     * at its top.
     */
    public boolean refreshing;
    public boolean triggered;
    /**
     * downY is the reference point for the pull, and pullDistance holds the last computed
     * half-distance checked on release.
     */
    public float downY;
    public float pullDistance;

    public PullToRefreshLayout(MainActivity activity, MainRunnable refreshListener) {
        super(activity);
        this.refreshListener = refreshListener;
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        this.indicatorSize = WidgetFactory.dpToPx(activity, 40.0f);
        this.triggerDistance = WidgetFactory.dpToPx(activity, 72.0f);
        // fillViewport stretches short content to the full height, and turning overscroll off
        // keeps the scroll view from showing its own edge effect while pulling.
        scrollView = new ScrollView(activity);
        scrollView.setFillViewport(true);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setClipToPadding(false);
        addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        indicator = new FrameLayout(activity);
        indicator.setBackground(WidgetFactory.createRoundedBackground(-14474456, (float) (this.indicatorSize) / 2.0f, 318767103, WidgetFactory.dpToPx(activity, 1.0f)));
        indicator.setElevation(WidgetFactory.dpToPx(activity, 6.0f));
        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(-871100));
        int padding = WidgetFactory.dpToPx(activity, 8.0f);
        indicator.setPadding(padding, padding, padding, padding);
        indicator.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The start offset of 1.5 sizes (60 dp for the 40 dp indicator) keeps it above the
        // visible area.
        addView(indicator, new FrameLayout.LayoutParams(this.indicatorSize, this.indicatorSize, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        indicator.setTranslationY(-((float) this.indicatorSize) * 1.5f);
        indicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public final void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        // Showing slides the indicator to 16 dp below the top and fades it in over 200 ms; hiding
        // returns it to -1.5 sizes and fades it out.
        indicator.animate().translationY(refreshing ? (float) WidgetFactory.dpToPx(getContext(), 16.0f) : (-(float) this.indicatorSize) * 1.5f).alpha(refreshing ? 1.0f : 0.0f).setDuration(200L).start();
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        if (this.refreshing) {
            return false;
        }
        int actionMasked = motionEvent.getActionMasked();
        // A move is taken from the scroll view only when the list
        // cannot scroll up and the finger has moved down past the touch slop. downY restarts
        // there, so the pull is measured from the takeover point.
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            this.downY = motionEvent.getY();
            this.triggered = false;
            return false;
        } else if (actionMasked == MotionEvent.ACTION_MOVE && !this.scrollView.canScrollVertically(-1) && motionEvent.getY() - this.downY > this.touchSlop) {
            this.triggered = true;
            this.downY = motionEvent.getY();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        if (this.refreshing) {
            return false;
        }
        int actionMasked = motionEvent.getActionMasked();
        // Actions other than down, up, move and cancel fall through to FrameLayout's default
        // handling.
        if (actionMasked != MotionEvent.ACTION_DOWN) {
            if (actionMasked != MotionEvent.ACTION_UP) {
                if (actionMasked != MotionEvent.ACTION_MOVE) {
                    if (actionMasked != MotionEvent.ACTION_CANCEL) {
                        return super.onTouchEvent(motionEvent);
                    }
                } else {
                    // With a trigger of 200 px, moving 200 px down gives a pull of 100: the
                    // indicator sits at 100 minus its size, at alpha 0.5, rotated 200 degrees. Its
                    // translation stops growing at 1.4 triggers.
                    float pull = Math.max(0.0f, (motionEvent.getY() - this.downY) * 0.5f);
                    this.pullDistance = pull;
                    float trigger = this.triggerDistance;
                    this.indicator.setTranslationY(Math.min(pull, 1.4f * trigger) - this.indicatorSize);
                    this.indicator.setAlpha(Math.min(1.0f, this.pullDistance / trigger));
                    this.indicator.setRotation(this.pullDistance * 2.0f);
                    return true;
                }
            }
            // UP and CANCEL both end here. A refresh fires only if the gesture began at
            // the top and passed the trigger distance; otherwise the indicator is hidden again.
            boolean shouldRefresh = this.triggered && this.pullDistance >= this.triggerDistance;
            this.triggered = false;
            this.pullDistance = 0.0f;
            this.indicator.setRotation(0.0f);
            if (shouldRefresh) {
                setRefreshing(true);
                this.refreshListener.run();
                return true;
            }
            setRefreshing(false);
            return true;
        }
        // A down reaching this layout directly arms the trigger only when the list is already at
        // its top.
        this.downY = motionEvent.getY();
        this.triggered = !this.scrollView.canScrollVertically(-1);
        return true;
    }
}
