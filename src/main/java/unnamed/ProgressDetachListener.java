/*
 * One-shot attach listener for a ShimmerProgressBar. On attach it posts a NavTapRunnable after 160
 * ms. On detach it cancels the bar's running animator and jumps the bar straight to the target
 * progress.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

public final class ProgressDetachListener implements View.OnAttachStateChangeListener {
    public final ShimmerProgressBar progressBar;
    public final int progress;

    public ProgressDetachListener(ShimmerProgressBar progressBar, int progress) {
        this.progressBar = progressBar;
        this.progress = progress;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        // The listener removes itself on whichever event comes first, so it acts only once.
        view.removeOnAttachStateChangeListener(this);
        view.postDelayed(new NavTapRunnable(
                progressBar, progress, 1), 160);
    }

    @Override public void onViewDetachedFromWindow(View view) {
        view.removeOnAttachStateChangeListener(this);
        ObjectAnimator animation =
                (ObjectAnimator) WidgetFactory.progressAnimators.remove(progressBar);
        if (animation != null) animation.cancel();
        // The target value is set directly, so a detached bar ends at its final progress and not
        // at a value from partway through the animation.
        progressBar.setProgress(progress);
    }
}
