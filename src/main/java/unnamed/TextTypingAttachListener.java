/*
 * Counts a number up in a TextView once the view is attached. On attach it replaces itself with
 * ViewAttachListener kind 2 and starts a decelerating ValueAnimator from 0 to duration, whose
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
     * Despite its name, this is the count's end value, and the animation time is derived from it.
     */
    public final int duration;
    public final TextView textView;
    public final IntFunction formatter;
    public final String originalText;

    public TextTypingAttachListener(int n, TextView textView, IntFunction intFunction, String string) {
        this.duration = n;
        this.textView = textView;
        this.formatter = intFunction;
        this.originalText = string;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        // The listener removes itself first, so the animation starts only on the first attach.
        view.removeOnAttachStateChangeListener(this);
        view.addOnAttachStateChangeListener(new ViewAttachListener(this, 2));
        ValueAnimator valueAnimator = ValueAnimator.ofInt(new int[]{0, this.duration});
        this.animator = valueAnimator;
        // Time is duration*4 + 420 ms, capped at 900; for example, 50 gives 620 ms, and 120 or
        // more gives 900 ms.
        valueAnimator.setDuration(Math.min(900L, this.duration * 4L + 420L));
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
