package unnamed;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * The kind decides what target is. 0 means a ValueAnimator that is cancelled on detach. 1 means an
 * ObjectAnimator that runs while attached. Any other value means a TextTypingAttachListener.
 */
public final class ViewAttachListener implements View.OnAttachStateChangeListener {
    public final int kind;
    public final Object target;

    public ViewAttachListener(Object obj, int i) {
        this.kind = i;
        this.target = obj;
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
                ObjectAnimator objectAnimator = (ObjectAnimator) this.target;
                // Reattaching never restarts an animator that is already running.
                if (objectAnimator.isStarted()) {
                    return;
                }
                objectAnimator.start();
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
                // Restores full alpha so a view that is reattached or reused is not left mid-fade.
                view.setAlpha(1.0f);
                return;
            default:
                // One-shot: this listener removes itself on the first detach.
                view.removeOnAttachStateChangeListener(this);
                TextTypingAttachListener textTypingAttachListener = (TextTypingAttachListener) this.target;
                ValueAnimator valueAnimator = textTypingAttachListener.animator;
                if (valueAnimator != null) {
                    valueAnimator.cancel();
                    return;
                }
                return;
        }
    }
}
