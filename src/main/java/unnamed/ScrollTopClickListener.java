/*
 * Tab-bar click listener. Tapping the already selected tab while its list is shown and scrolled
 * brings the list back to the top with a small icon nudge. Any other tap closes an open popup,
 * detail or panel before selecting the tab.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvirix.app.MainActivity;

public final class ScrollTopClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int position;

    public ScrollTopClickListener(MainActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        // All six conditions must hold: same tab, no popup frame, no pending detail slug, no open
        // panel, a refresh layout, and a scroll offset above zero. At offset 0 the tap falls
        // through to selectTab.
        if (position == activity.selectedTab && activity.contentFrame == null && activity.pendingSlug == null && !activity.detailOpen && activity.refreshLayout != null && activity.refreshLayout.scrollView.getScrollY() > 0) {
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            if (ValueAnimator.areAnimatorsEnabled()) {
                activity.refreshLayout.scrollView.smoothScrollTo(0, 0);
            } else {
                activity.refreshLayout.scrollView.scrollTo(0, 0);
            }
            // Assumes the tab view is a LinearLayout whose first child is a FrameLayout holding
            // the icon as its first child; any other layout would throw ClassCastException.
            ImageView icon = (ImageView) ((FrameLayout) ((LinearLayout) v).getChildAt(0)).getChildAt(0);
            if (ValueAnimator.areAnimatorsEnabled()) {
                icon.animate().cancel();
                icon.setTranslationY(0);
                icon.animate().translationY(-WidgetFactory.dpToPx(activity, 4.0F)).setDuration(110)
                        .withEndAction(new UiTask(icon, 2)).start();
            }
            return; // don't fall through into selectTab() for the same tab
        }
        if (position != activity.selectedTab) {
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        }
        if (activity.contentFrame != null) {
            activity.dismissPopup();
        }
        if (activity.pendingSlug != null) {
            activity.closeDetail();
        }
        if (activity.detailOpen) {
            activity.backTarget = null;
            activity.closePanel();
        }
        activity.selectTab(position);
    }
}
