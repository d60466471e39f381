/*
 * Runs cleanup work when an animator ends, choosing the work by mode. In mode 0 it drops the
 * progress bar's entry from the shared WidgetFactory.progressAnimators map. In mode 1 it puts back
 * the text that the typing effect replaced, both on end and on cancel.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.ProgressBar;

public final class AnimatorCleanupListener extends AnimatorListenerAdapter {
    public final int mode;
    public final Object target;

    public AnimatorCleanupListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override public void onAnimationEnd(Animator animation) {
        switch (mode) {
            case 0 -> {
                var progressBar = (ProgressBar) target;
                // The entry is removed only if it still holds this animation, so a newer animator
                // registered since for the same bar stays in the map.
                if (WidgetFactory.progressAnimators.get(progressBar) == animation) WidgetFactory.progressAnimators.remove(progressBar);
            }
            default -> {
                var listener = (TextTypingAttachListener) target;
                listener.textView.setText(listener.originalText);
                listener.textView.setContentDescription(null);
            }
        }
    }


    @Override
    public void onAnimationCancel(Animator animation) {
        switch (mode) {
            case 1 -> {
                var listener = (TextTypingAttachListener) target;
                listener.textView.setText(listener.originalText);
                listener.textView.setContentDescription(null);
            }
            // In mode 0 a cancel does nothing here, because AnimatorListenerAdapter's methods are
            // empty; the map cleanup is left to onAnimationEnd.
            default -> super.onAnimationCancel(animation);
        }
    }
}
