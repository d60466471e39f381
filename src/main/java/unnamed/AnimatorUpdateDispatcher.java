/*
 * Writes each animated value to one view or drawable, chosen by kind. The animator's value type
 * must match the cast: Float for kinds 0 and 2 and the default, Integer for kinds 1 and 3.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

/**
 * A ValueAnimator update forwarded to a view or drawable; the kind picks which
 * property is driven.
 */
public final class AnimatorUpdateDispatcher implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;

    public final Drawable.Callback target;

    public AnimatorUpdateDispatcher(Drawable.Callback callback, int kind) {
        this.kind = kind;
        this.target = callback;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator anim) {
        switch (kind) {
            case 0: ((TextView) target).setLetterSpacing((Float) anim.getAnimatedValue()); return;
            case 1: ((HorizontalScrollView) target).scrollTo((Integer) anim.getAnimatedValue(), 0); return;
            case 2: {
                SwipePagerLayout pager = (SwipePagerLayout) target;
                pager.dragOffset = (Float) anim.getAnimatedValue();
                // The offset is stored first; the relayout then places the pages from it.
                pager.layoutChildren();
                return;
            }
            // A ClipDrawable level runs from 0 to 10000, so the animator must produce values in
            // that range.
            case 3: { ClipDrawable fill = (ClipDrawable) target; fill.setLevel((Integer) anim.getAnimatedValue()); return; }
            // StarRatingView uses kind 4 and lands here; invalidate makes onDraw repaint with the
            // new fill.
            default: StarRatingView stars = (StarRatingView) target; stars.fillAmount = (Float) anim.getAnimatedValue(); stars.invalidate();
        }

    }
}
