/*
 * Sends a pause or resume command for one download item through Downloads.sendCommand; mode 1 and
 * every other mode behave the same.
 */
package unnamed;

import com.syvirix.app.Downloads;
import com.syvirix.app.MainActivity;

/** Deferred pause/resume toggles for the downloads drawer.
 * {@code resume} true -> "resume", false -> "pause". */
public final class DownloadToggleTask implements Runnable {
  public final int mode;
  public final MainActivity activity;
  public final boolean resume;
  public final DownloadItem item;
  /**
   * The paused argument is stored as resume, so a paused item (true) is sent "resume" and a
   * running one (false) is sent "pause".
   */
  public DownloadToggleTask(MainActivity activity, boolean paused, DownloadItem item, int mode) { this.mode = mode; this.activity = activity; resume = paused; this.item = item; }
  @Override public void run() {
    switch (mode) {
      default: {
        String id = item.id;
        if (resume) Downloads.sendCommand(activity, "resume", id);
        else Downloads.sendCommand(activity, "pause", id);
        break;
      }
      case 1: {
        String id = item.id;
        if (resume) Downloads.sendCommand(activity, "resume", id);
        else Downloads.sendCommand(activity, "pause", id);
        break;
      }
    }
  }
}
