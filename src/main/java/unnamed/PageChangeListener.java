/*
 * Keeps a page counter in sync with the swipe pager and resets zoom on every zoomable page except
 * the newly selected one.
 */
package unnamed;

import android.widget.TextView;

import com.syvirix.app.MainActivity;

public final class PageChangeListener implements PageChangeListener2 {
    public final MainActivity activity;
    public final TextView counter;
    public final SwipePagerLayout group;
    public final int total;

    public PageChangeListener(MainActivity activity, TextView counter, int total, SwipePagerLayout group) {
        this.activity = activity;
        this.counter = counter;
        this.total = total;
        this.group = group;
    }

    @Override
    public final void onPageSelected(int index) {
        // Index is 0-based, so selecting index 2 of 5 shows "3 / 5", with both numbers formatted
        // through WidgetFactory.
        this.counter.setText(WidgetFactory.formatNumber(this.activity, index + 1, 0) + " / " + WidgetFactory.formatNumber(this.activity, this.total, 0));
        for (int i = 0; i < this.group.getChildCount(); i++) {
            if (i != index && (this.group.getChildAt(i) instanceof ZoomImageView)) {
                ((ZoomImageView) this.group.getChildAt(i)).resetZoom(false);
            }
        }
    }
}
