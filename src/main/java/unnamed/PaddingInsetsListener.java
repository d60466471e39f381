/*
 * Sets a view's padding to the system insets on all four sides.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

/** Pads the view by the system insets. */
public final class PaddingInsetsListener implements View.OnApplyWindowInsetsListener {

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        int[] p = WidgetFactory.getSystemInsets(insets);
        view.setPadding(p[0], p[1], p[2], p[3]);
        // The insets are returned unconsumed, so child views receive them as well.
        return insets;
    }
}
