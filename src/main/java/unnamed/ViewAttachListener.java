/*
 * Ties animators and a typing effect to a view's window attachment; kind chooses both the
 * behaviour and the type target must have. For kind 0, target is a ValueAnimator cancelled on
 * detach. For kind 1, it is an ObjectAnimator started on attach and cancelled on detach, and for
 * any other kind it is a TextTypingAttachListener whose animator is stopped on detach.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

public final class ViewAttachListener implements View.OnAttachStateChangeListener {
    public final int kind;
    public final Object target;

    public ViewAttachListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    private final void onAttachNoop(View view) {
    }

    private final void onDetachNoop(View view) {
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewAttachedToWindow(View view) {
        switch (this.kind) {
            case 0:
                onAttachNoop(view);
                return;
            case 1:
                ObjectAnimator animator = (ObjectAnimator) this.target;
                // Reattaching while it still runs does not restart it from the beginning.
                if (animator.isStarted()) {
                    return;
                }
                animator.start();
                return;
            default:
                return;
        }
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewDetachedFromWindow(View view) {
        switch (this.kind) {
            case 0:
                ((ValueAnimator) this.target).cancel();
                return;
            case 1:
                ((ObjectAnimator) this.target).cancel();
                // Cancelling can leave a partial alpha, so the view is made fully opaque again.
                view.setAlpha(1.0f);
                return;
            default:
                // The listener removes itself on the first detach, so this branch runs once.
                view.removeOnAttachStateChangeListener(this);
                TextTypingAttachListener listener = (TextTypingAttachListener) this.target;
                ValueAnimator typing = listener.animator;
                if (typing != null) {
                    typing.cancel();
                    return;
                }
                return;
        }
    }
}
