/*
 * Counts a number up in a TextView once the view is attached. On attach it replaces itself with
 * ViewAttachListener kind 2 and starts a decelerating ValueAnimator from 0 to endValue, whose
 * updates go through AnimationUpdateHandler with the formatter. On detach it puts originalText
 * back and clears the content description.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import java.util.function.IntFunction;

public final class TextTypingAttachListener
implements View.OnAttachStateChangeListener {
    public ValueAnimator animator;
    /**
     * The count's end value; the animation time is derived from it.
     */
    public final int endValue;
    public final TextView textView;
    public final IntFunction formatter;
    public final String originalText;

    public TextTypingAttachListener(int endValue, TextView textView, IntFunction formatter, String originalText) {
        this.endValue = endValue;
        this.textView = textView;
        this.formatter = formatter;
        this.originalText = originalText;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        // The listener removes itself first, so the animation starts only on the first attach.
        view.removeOnAttachStateChangeListener(this);
        view.addOnAttachStateChangeListener(new ViewAttachListener(this, 2));
        this.animator = ValueAnimator.ofInt(new int[]{0, this.endValue});
        // Time is endValue*4 + 420 ms, capped at 900; for example, 50 gives 620 ms, and 120 or
        // more gives 900 ms.
        this.animator.setDuration(Math.min(900L, this.endValue * 4L + 420L));
        this.animator.setStartDelay(160L);
        this.animator.setInterpolator(new DecelerateInterpolator(1.6f));
        this.animator.addUpdateListener(new AnimationUpdateHandler(this.textView, this.formatter, 1));
        this.animator.addListener(new AnimatorCleanupListener(this, 1));
        this.animator.start();
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        view.removeOnAttachStateChangeListener(this);
        this.textView.setText(this.originalText);
        this.textView.setContentDescription(null);
    }
}
