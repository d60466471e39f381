package unnamed;

import android.os.SystemClock;
import android.view.ViewTreeObserver;

import com.syvirix.app.MainActivity;

/**
 * Runs on every draw pass on the UI thread, stamping the last draw time and counting frames, so it
 * must stay cheap.
 */
public final class FrameCounter implements ViewTreeObserver.OnDrawListener {
    public final MainActivity activity;

    public FrameCounter(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onDraw() {
        boolean z = MainActivity.devModeEnabled;
        MainActivity mainActivity2 = this.activity;
        mainActivity2.getClass();
        mainActivity2.lastCheckTime = SystemClock.uptimeMillis();
        mainActivity2.cacheStamp++;
    }
}
