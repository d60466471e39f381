/*
 * Counts drawn frames for the activity: on each draw pass reported by the view tree, it stores the
 * uptime of that pass in lastFrameTime and increments frameCount.
 */
package unnamed;

import android.os.SystemClock;
import android.view.ViewTreeObserver;

import com.syvirix.app.MainActivity;

public final class FrameCounter implements ViewTreeObserver.OnDrawListener {
    public final MainActivity activity;

    public FrameCounter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDraw() {
        this.activity.getClass();
        this.activity.lastFrameTime = SystemClock.uptimeMillis();
        this.activity.frameCount++;
    }
}
