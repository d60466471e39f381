/*
 * A horizontal progress bar that draws a moving light band over its filled part while progress is
 * between its minimum and maximum. onSizeChanged builds a gradient sized to the content width.
 * onDraw slides that gradient along the filled part with a local matrix, draws it as a rounded
 * rectangle and asks for another frame. The band stops once progress reaches 0 or the max, once
 * the view is hidden, or when the system turns animations off.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.widget.ProgressBar;

import com.syvirix.app.MainActivity;

public final class ShimmerProgressBar extends ProgressBar {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Matrix matrix = new Matrix();
    public final RectF bounds = new RectF();
    public final float radius;
    public LinearGradient shader;

    /**
     * Uses the platform's horizontal progress style, so the base class draws the ordinary track
     * and fill under the band.
     */
    public ShimmerProgressBar(MainActivity a, float radiusPx) {
        super(a, null, android.R.attr.progressBarStyleHorizontal);
        radius = radiusPx;
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int max = getMax();
        int p = getProgress();
        // Draw a moving highlight over the filled part while progress is between 0 and max.
        if (shader == null || p <= 0 || p >= max
                || !isShown() || !ValueAnimator.areAnimatorsEnabled()) return;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The filled width scales with progress; for example, a 200 px content width at 30 of 100
        // gives 60 px.
        float width = contentWidth * getProgress() / getMax();
        if (width <= 0 || contentHeight <= 0) return;
        // The phase runs from 0 to just under 1 over each 1400 ms cycle, based on uptime, so it
        // needs no animator of its own.
        float phase = (SystemClock.uptimeMillis() % 1400L) / 1400f;
        // The band starts 40% of the content width to the left of the fill, fully outside it, and
        // travels to the fill's right edge. For example, with a 200 px content width and a 60 px
        // fill, the offset runs from -80 to +60 px past the left padding.
        matrix.setTranslate(getPaddingLeft() - contentWidth * 0.4f
                + (width + contentWidth * 0.4f) * phase, 0);
        shader.setLocalMatrix(matrix);
        bounds.set(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + width, getPaddingTop() + contentHeight);
        // The corner radius is limited to half the bar's height, so a thin bar still gets
        // pill-shaped ends.
        float filledRadius = Math.min(radius, contentHeight / 2f);
        canvas.drawRoundRect(bounds, filledRadius, filledRadius, paint);
        // Asks for the next frame only after drawing. Once any of the early-return conditions
        // holds, the redraw loop stops by itself.
        postInvalidateOnAnimation();
    }

    @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Skips building a shader for zero width; onDraw draws no band while the shader is null.
        if (w > 0) {
            // Transparent at both ends with CLAMP, so nothing shows outside the band.
            // The band is 40% of the content width, the same width that onDraw moves it by.
            shader = new LinearGradient(0, 0, (w - getPaddingLeft() - getPaddingRight()) * 0.4f, 0,
                new int[]{0x00FFFFFF, 0x66FFF3D1, 0x00FFFFFF},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
            paint.setShader(shader);
        }
    }
}
