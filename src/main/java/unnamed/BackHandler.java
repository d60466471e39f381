package unnamed;

import android.window.OnBackInvokedDispatcher;

public abstract class BackHandler {
    // registers the callback at the default priority
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackInvokeCallback callback) {
        // OnBackInvokedDispatcher exists only from API 33 on.
        dispatcher.registerOnBackInvokedCallback(0, callback);
    }
}
