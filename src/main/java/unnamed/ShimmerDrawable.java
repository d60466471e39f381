/*
 * Draws a rounded placeholder: a solid dark fill under a soft light band that sweeps across the
 * bounds. draw rebuilds the gradient only when the width changes, moves it with a translation
 * matrix computed from elapsed time, and keeps animating by invalidating itself while it is
 * visible and system animators are enabled. setVisible and changes of layout direction restart or
 * refresh that loop, and alpha and color filters are ignored.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public final class ShimmerDrawable extends Drawable {

    public final float radius;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint shimmerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public final Matrix matrix = new Matrix();
    public final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
    public final long startTime = SystemClock.uptimeMillis();
    public LinearGradient gradient;
    public float lastWidth = -1f;

    public ShimmerDrawable(float radius) {
        this.radius = radius;
        fillPaint.setColor(0xFF1A1A1E);
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect b = getBounds();
        rect.set(b);
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
        float w = rect.width();
        // With a width of zero or less the band is skipped, but the fill has already been drawn.
        if (w <= 0) {
            return;
        }
        if (gradient == null || lastWidth != w) {
            // Translucent highlight band, transparent at both ends
            lastWidth = w;
            gradient = new LinearGradient(0, 0, w, 0, new int[] {0x00FFFFFF, 0x0DFFFFFF, 0x16FFF3D6, 0x0DFFFFFF, 0x00FFFFFF}, new float[] {0f, 0.35f, 0.5f, 0.65f, 1f}, Shader.TileMode.CLAMP);
            shimmerPaint.setShader(gradient);
        }
        boolean animate = ValueAnimator.areAnimatorsEnabled();
        // With animators disabled the band stays centred at t 0.5.
        float t = 0.5f;
        if (animate) {
            long period = 1550;
            // Each 1550 ms cycle sweeps for 1100 ms with ease-in-out, then holds at the end for
            // 450 ms. Example: 700 ms into a cycle gives the interpolation of 700/1100, about
            // 0.71.
            long phase = (SystemClock.uptimeMillis() - startTime) % period;
            long move = 1100;
            t = phase >= move ? 1f : interpolator.getInterpolation(phase / (float) move);
        }
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            // Right-to-left layouts mirror the sweep.
            t = 1f - t;
        }
        // The band travels from one width left of the bounds to one width right of them
        float off = -w + 2f * t * w;
        // Example: width 200 and t 0.25 give off -100, so the band starts half a width left of
        // rect.left.
        matrix.setTranslate(rect.left + off, 0f);
        gradient.setLocalMatrix(matrix);
        canvas.drawRoundRect(rect, radius, radius, shimmerPaint);
        if (animate && isVisible()) {
            // Self-driven animation loop while the drawable is visible
            invalidateSelf();
        }
    }

    @Override
    public final boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (visible && changed) {
            // Restart the animation loop when shown again
            invalidateSelf();
        }
        return changed;
    }

    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter filter) {
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final boolean onLayoutDirectionChanged(int direction) {
        invalidateSelf();
        return true;
    }
}
