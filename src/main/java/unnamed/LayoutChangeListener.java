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
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int l, int t, int r, int b) {
        switch (this.mode) {
            case 0:
                boolean devModeEnabled = MainActivity.devModeEnabled;
                // Repositions only when left, right or top change. A change to the bottom alone is
                // ignored.
                if (left != l || right != r || top != t) {
                    this.activity.moveTabIndicator(false);
                }
                return;
            default:// pads the scroll view's bottom by the space from this view's top to the parent's bottom
            {
                boolean devModeEnabled2 = MainActivity.devModeEnabled;
                MainActivity mainActivity = this.activity;
                // Gap from this view's top to the parent's bottom. For example, parent height 2000
                // and top 1800 give 200.
                int bottomMargin = ((View) view.getParent()).getHeight() - top;
                // Skips a gap that is unchanged or not positive. retryCount holds the last gap
                // applied.
                if (bottomMargin != mainActivity.retryCount && bottomMargin > 0) {
                    mainActivity.retryCount = bottomMargin;
                    if (mainActivity.catalogClient != null) {
                        // Tab 1 gets no top inset.
                        int padTop = mainActivity.selectedTab == 1 ? 0 : mainActivity.topInset;
                        // Bottom padding is max(24dp + gap, 104dp). At density 2 with a gap of
                        // 200, that is max(248, 208) = 248 px.
                        mainActivity.catalogClient.scrollView.setPadding(0, padTop, 0, Math.max(WidgetFactory.dpToPx(mainActivity, 24.0F) + bottomMargin, WidgetFactory.dpToPx(mainActivity, 104.0F)));
                    }
                }
            }
            return;
        }
    }
}
