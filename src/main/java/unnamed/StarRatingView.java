/*
 * Draws five stars, filled left to right up to a rating clamped to 0..5, with partial stars
 * clipped. The first attach animates the fill through AnimatorUpdateDispatcher kind 4, and
 * detaching leaves the stars full. With system animations off, the stars start full and never
 * animate.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.syvirix.app.MainActivity;

/**
 * Five stars filled up to a rating from 0 to 5; the fill animates in on first attach.
 */
public final class StarRatingView extends View {
    public final float maxRating;

    public final Paint filledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Path starPath = new Path();

    public float fillAmount;

    public boolean animating;

    public ValueAnimator animator;

    public StarRatingView(MainActivity a, float maxRating) {
        super(a);
        // Out-of-range ratings are clamped, e.g. 7 becomes 5 and -1 becomes 0.
        this.maxRating = Math.max(0.0F, Math.min(5.0F, maxRating));
        filledPaint.setColor(0xfff2b544);
        emptyPaint.setColor(0x33f4f1ea);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // When animators are disabled, the stars start full and animating is already true, so
        // attaching skips the animation.
        fillAmount = !ValueAnimator.areAnimatorsEnabled() ? this.maxRating : 0.0F;
        animating = !ValueAnimator.areAnimatorsEnabled();
    }

    // Animates the fill once, on first attach; with animations off the stars start full.
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animating) return;
        animating = true;
        animator = ValueAnimator.ofFloat(0.0F, maxRating);
        animator.setStartDelay(140L);
        // The duration grows with the rating: a 4 runs 4 × 110 + 260 = 700 ms.
        animator.setDuration((long) (maxRating * 110.0F) + 260L);
        animator.setInterpolator(new DecelerateInterpolator(1.6F));
        animator.addUpdateListener(new AnimatorUpdateDispatcher(this, 4));
        animator.start();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Since animating stays true, a later reattach shows full stars without animating again.
        fillAmount = maxRating;
    }

    @Override
    public void onDraw(Canvas canvas) {
        float h = getHeight();
        float starW = h;
        // Each star is a square as wide as the view is tall; the width left over is split over the
        // four gaps.
        float spacing = (getWidth() - 5.0F * starW) / 4.0F;
        starPath.reset();
        for (int i = 0; i < 10; i++) {
            // Ten points 36° apart, starting at 90°, alternate between an outer radius of h/2 and
            // an inner one of h/4.6, and are nudged down by 4% of the height.
            double ang = i * Math.PI / 5.0D + 1.5707963267948966D;
            float rr = i % 2 == 0 ? h / 2.0F : h / 4.6F;
            float sx = (float) ((h / 2.0F) - Math.cos(ang) * rr);
            float sy = (float) ((h / 2.0F) - Math.sin(ang) * rr) + h * 0.04F;
            if (i == 0) starPath.moveTo(sx, sy);
            else starPath.lineTo(sx, sy);
        }
        starPath.close();
        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        for (int i = 0; i < 5; i++) {
            // In RTL, star 0 sits at the right edge and the rest run leftward.
            float left = rtl ? getWidth() - starW - (starW + spacing) * i : i * (starW + spacing);
            canvas.save();
            canvas.translate(left, 0.0F);
            canvas.drawPath(starPath, emptyPaint);
            // This star's share of the fill: with fillAmount 3.5, stars 0 to 2 get 1, star 3 gets
            // 0.5 and star 4 gets 0.
            float f = Math.max(0.0F, Math.min(1.0F, fillAmount - i));
            if (f > 0.0F) {
                canvas.save();
                // In RTL, the filled part is clipped from the right edge so the fill grows
                // leftward.
                if (rtl) canvas.clipRect((1.0F - f) * starW, 0.0F, starW, h);
                else canvas.clipRect(0.0F, 0.0F, f * starW, h);
                canvas.drawPath(starPath, filledPaint);
                canvas.restore();
            }
            canvas.restore();
        }
    }
}
