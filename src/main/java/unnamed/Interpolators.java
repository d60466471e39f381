package unnamed;

import android.view.animation.OvershootInterpolator;

// shared overshoot for press-release animations
public abstract class Interpolators {
  /**
   * Tension 1.4. A single instance is shared, since the interpolator holds no per-animation state.
   */
  public static final OvershootInterpolator overshoot = new OvershootInterpolator(1.4f);
}
