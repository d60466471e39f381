/*
 * Runs endAction when an animation finishes, but not after a cancel. Android calls
 * onAnimationCancel before onAnimationEnd, so the flag set on cancel suppresses the action. A null
 * action is skipped.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class CancellableEndListener extends AnimatorListenerAdapter {
        public final Runnable endAction;
        public boolean cancelled;

        public CancellableEndListener(Runnable endAction) {
            this.endAction = endAction;
        }

        @Override
        public final void onAnimationCancel(Animator animation) {
            cancelled = true;
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            if (!cancelled && endAction != null) endAction.run();
        }
    }
