/*
 * Adds no behavior of its own; it passes width, height and an optional weight to
 * LinearLayout.LayoutParams.
 */
package unnamed;

import android.widget.LinearLayout;

/**
 * LinearLayout params with an optional weight.
 */
public final class WeightedLinearLayoutParams extends LinearLayout.LayoutParams {
    public WeightedLinearLayoutParams(int width, int height) {
        super(width, height);
    }

    /**
     * A weight of 1 with width 0 takes the row's leftover width, as the search rows use it.
     */
    public WeightedLinearLayoutParams(int width, int height, float weight) {
        super(width, height, weight);
    }
}
