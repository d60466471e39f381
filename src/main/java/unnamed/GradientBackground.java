/*
 * A GradientDrawable built from an orientation and a colour array, adding nothing to its parent.
 */
package unnamed;

import android.graphics.drawable.GradientDrawable;

public final class GradientBackground extends GradientDrawable {
    public GradientBackground(Orientation orientation, int[] colors) {
        super(orientation, colors);
    }
}
