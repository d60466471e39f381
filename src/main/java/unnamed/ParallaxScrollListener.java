/*
 * Scroll listener that moves the hero image at 45% of the scroll offset and fades in the bar
 * background, overlay and title as the scroll passes through range.
 */
package unnamed;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class ParallaxScrollListener implements View.OnScrollChangeListener {
  public final ImageView image;
  public final int range;
  public final GradientDrawable background;
  public final View overlay;
  public final TextView title;
  public ParallaxScrollListener(ImageView img, int rng, GradientDrawable bg, View ov, TextView t) { image = img; range = rng; background = bg; overlay = ov; title = t; }
  @Override public void onScrollChange(View v, int sx, int sy, int ox, int oy) {
    // hero image drifts slower than the scroll (parallax), the bar fades in between 50% and 90% of range
    image.setTranslationY(sy * 0.45f);
    // With range 1000: sy 500 gives 0, sy 700 gives 0.5 (alpha 128), and sy 900 or more gives 1.
    float p = Math.max(0f, Math.min(1f, (sy - range * 0.5f) / (range * 0.4f)));
    int a = Math.round(p * 255);
    background.setAlpha(a);
    overlay.setAlpha(p);
    title.setAlpha(p);
  }
}
