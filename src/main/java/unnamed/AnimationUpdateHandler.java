/*
 * Updates a view or a text on each animation frame, choosing the action by mode. In mode 0 the
 * animated Integer becomes the layout width of the indicator view. In any other mode a function
 * turns the animated Integer into the text shown.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntFunction;

public final class AnimationUpdateHandler implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    public final Object target;
    public final Object argument;

    public AnimationUpdateHandler(Object target, Object argument, int mode) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        switch (mode) {
            case 0 -> {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) target;
                View indicator = (View) argument;
                // The animator must produce Integer values, or this cast fails. The params object
                // is changed in place and then set again, so that the view lays out with the new
                // width.
                params.width = (Integer) animator.getAnimatedValue();
                indicator.setLayoutParams(params);
            }
            default -> ((TextView) target).setText(
                (CharSequence) ((IntFunction<?>) argument).apply((Integer) animator.getAnimatedValue()));
        }
    }
}
