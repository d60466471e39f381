package unnamed;

import android.view.View;

import com.syvirix.app.MainActivity;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int mode;
    public final MainActivity activity;

    public LayoutChangeListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (this.mode) {
            case 0:
                // Repositions only when left, right or top change. A change to the bottom alone is
                // ignored.
                if (left != oldLeft || right != oldRight || top != oldTop) {
                    this.activity.moveTabIndicator(false);
                }
                return;
            default:// pads the scroll view's bottom by the space from this view's top to the parent's bottom
            {
                // Gap from this view's top to the parent's bottom. For example, parent height 2000
                // and top 1800 give 200.
                int gap = ((View) view.getParent()).getHeight() - top;
                // Skips a gap that is unchanged or not positive. lastBottomGap holds the last gap
                // applied.
                if (gap != this.activity.lastBottomGap && gap > 0) {
                    this.activity.lastBottomGap = gap;
                    if (this.activity.refreshLayout != null) {
                        // Tab 1 gets no top inset.
                        int padTop = this.activity.selectedTab == 1 ? 0 : this.activity.topInset;
                        // Bottom padding is max(24dp + gap, 104dp). At density 2 with a gap of
                        // 200, that is max(248, 208) = 248 px.
                        this.activity.refreshLayout.scrollView.setPadding(0, padTop, 0, Math.max(WidgetFactory.dpToPx(this.activity, 24.0F) + gap, WidgetFactory.dpToPx(this.activity, 104.0F)));
                    }
                }
            }
            return;
        }
    }
}
