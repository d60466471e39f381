/*
 * Lets a FrameLayout child's width, height and gravity be set in one constructor call.
 */
package unnamed;

import android.widget.FrameLayout;

public final class GravityLayoutParams extends FrameLayout.LayoutParams {
    public GravityLayoutParams(int width, int height, int gravity) {
        super(width, height, gravity);
    }
}
