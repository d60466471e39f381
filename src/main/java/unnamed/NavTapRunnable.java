package unnamed;

import android.os.SystemClock;
import android.view.KeyEvent;

import com.syvirix.app.MainActivity;

/**
 * Kind 0 checks that a nav tap actually switched tabs; if not, it logs the stall and
 * recreates the activity, at most once every 10 seconds. Other kinds pass the value
 * on to a progress bar.
 */
public final class NavTapRunnable implements Runnable {
    public final int kind;

    public final KeyEvent.Callback target;

    public final int tabIndex;

    public NavTapRunnable(KeyEvent.Callback callback, int value, int kind) {
        this.kind = kind;
        target = callback;
        tabIndex = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) target;
                if (activity.isDestroyed()) return;
                // A stall counts only while inForeground is set, the tab didn't change and the
                // window has focus.
                if (activity.inForeground && activity.selectedTab != tabIndex && activity.hasWindowFocus()) {
                    long now = SystemClock.uptimeMillis();
                    Logger.recordTrail("nav tap for tab " + tabIndex
                            + " ignored (tab still " + activity.selectedTab + ", last draw "
                            + (now - activity.lastFrameTime) + " ms ago, " + activity.frameCount + " draws): recreate");
                    // The trail is recorded on every stall. A recreate happens at most once per 10
                    // s of uptime.
                    if (now - activity.lastAnimTime >= 10000L) {
                        activity.lastAnimTime = now;
                        activity.recreate();
                    }
                }
                return;
            // Other kinds fill a ShimmerProgressBar to the value, in thousandths, once it is
            // attached (posted by ProgressDetachListener).
            default: WidgetFactory.setShimmerTier((ShimmerProgressBar) target, tabIndex);
        }
    }
}
