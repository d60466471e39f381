/*
 * Draws one rectangle over its whole area that acts as a vertical alpha mask, fading what was
 * drawn before it toward the bottom edge.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.View;

import com.syvirix.app.MainActivity;

public final class FadeMaskView extends View {
    public final Paint maskPaint;

    public FadeMaskView(MainActivity activity) {
        super(activity);
        this.maskPaint = new Paint();
        // DST_IN keeps what is already drawn, scaled by the paint's alpha, so this view removes
        // content and adds no colour of its own.
        this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        // Opaque black from 45% of the height, turning transparent at the bottom; with a height of
        // 1000, rows above 450 stay whole and fade to nothing at 1000. The gradient is rebuilt
        // each draw, so it follows size changes.
        LinearGradient linearGradient = new LinearGradient(0.0f, getHeight() * 0.45f, 0.0f, getHeight(), Color.BLACK, 0, Shader.TileMode.CLAMP);
        this.maskPaint.setShader(linearGradient);
        canvas.drawRect(0.0f, 0.0f, getWidth(), getHeight(), this.maskPaint);
    }
}
