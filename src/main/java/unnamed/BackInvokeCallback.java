/*
 * Forwards the platform's back-invoked event to the activity's handleBack, so system back gestures
 * reach the activity's own back logic.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

import com.syvirix.app.MainActivity;

public final class BackInvokeCallback implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackInvokeCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        activity.handleBack();
    }
}
