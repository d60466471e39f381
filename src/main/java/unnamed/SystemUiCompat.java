/*
 * Wrappers over Android 11 (API 30) window and ActivityManager calls.
 */
package unnamed;

import android.app.ActivityManager;
import android.view.Window;
import android.view.WindowInsetsController;

import java.util.List;

// API 30+ window and process-exit-reason helpers
public abstract class SystemUiCompat {
  /**
   * A null package name means this app and pid 0 means all its processes; the call returns up to
   * 10 records, newest first.
   */
  public static List exitReasons(ActivityManager am) { return am.getHistoricalProcessExitReasons(null, 0, 10); }
  public static void setEdgeToEdge(Window w) { w.setDecorFitsSystemWindows(false); }
  public static void setTransientBarsSwipe(WindowInsetsController c) { c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); }
  /**
   * The same query, limited to the single latest record.
   */
  public static List latestExitReasons(ActivityManager am) { return am.getHistoricalProcessExitReasons(null, 0, 1); }
}
