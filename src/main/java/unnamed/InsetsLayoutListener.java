/*
 * Keeps the main screen's layout in step with the system bars each time new window insets arrive.
 * The insets array is read as left, top, right and bottom. The new values are stored on the
 * activity for other code to read, then applied to the container, the header scrim, the footer and
 * the main scroll view.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.syvirix.app.MainActivity;

/** Applies the system insets to the main layout's padding, bar height and bottom margins. */
public final class InsetsLayoutListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;
    public final FrameLayout container;
    public final FrameLayout.LayoutParams contentParams;
    public final FrameLayout footer;

    public InsetsLayoutListener(MainActivity activity, FrameLayout container, FrameLayout.LayoutParams contentParams, FrameLayout footer) {
        this.activity = activity;
        this.container = container;
        this.contentParams = contentParams;
        this.footer = footer;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        int[] p = WidgetFactory.getSystemInsets(insets);
        // The old top inset is compared before it is overwritten below. MainRunnable mode 5 is
        // posted only when the top inset really changed and the container already has children.
        if (activity.topInset != p[1] && activity.container.getChildCount() > 0) {
            view.post(new MainRunnable(activity, 5));
        }
        activity.topInset = p[1];
        activity.bottomInset = p[3];
        container.setPadding(p[0], 0, p[2], 0);
        // The scrim covers the status bar plus 22 dp; for example, a 72 px inset at density 3
        // gives 72 + 66 = 138 px.
        activity.headerScrim.getLayoutParams().height = activity.topInset + WidgetFactory.dpToPx(activity, 22f);
        activity.headerScrim.requestLayout();
        // The footer sits 12 dp above the bottom inset.
        contentParams.bottomMargin = p[3] + WidgetFactory.dpToPx(activity, 12f);
        footer.setLayoutParams(contentParams);
        // Posted, so MainRunnable mode 6 runs after the new footer params are laid out.
        footer.post(new MainRunnable(activity, 6));
        if (activity.mainScroll != null) {
            // The main scroll view may not exist yet; it keeps 24 dp of space past the bottom
            // inset so its last item can scroll clear of the bar.
            activity.mainScroll.setPadding(0, 0, 0, activity.bottomInset + WidgetFactory.dpToPx(activity, 24f));
        }
        return insets;
    }
}
