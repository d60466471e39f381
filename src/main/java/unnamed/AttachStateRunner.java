package unnamed;

import android.view.View;

import com.syvirix.app.MainActivity;

/** Runs the pending task when the view is attached and cancels it when detached. */
public final class AttachStateRunner implements View.OnAttachStateChangeListener {
    public final MainActivity activity;
    public final Runnable[] pending;

    public AttachStateRunner(MainActivity activity, Runnable[] pending) {
        this.activity = activity;
        this.pending = pending;
    }

    @Override public void onViewAttachedToWindow(View view) {
        // Removing the queued copy first keeps it from running twice. pending[0] is read on each
        // call, so a replaced task is honoured.
        activity.mainHandler.removeCallbacks(pending[0]);
        pending[0].run();
    }

    @Override public void onViewDetachedFromWindow(View view) {
        // Detaching cancels the queued task without running it.
        activity.mainHandler.removeCallbacks(pending[0]);
    }
}
