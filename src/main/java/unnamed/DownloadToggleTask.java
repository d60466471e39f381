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
  public DownloadToggleTask(MainActivity a, boolean paused, DownloadItem it, int m) { mode = m; activity = a; resume = paused; item = it; }
  @Override public void run() {
    // Both modes send the same command. resume picks "resume" over "pause", and the item id is
    // read at run time.
    switch (mode) {
      default: {
        String id = item.id;
        MainActivity act = activity;
        if (resume) Downloads.sendCommand(act, "resume", id);
        else Downloads.sendCommand(act, "pause", id);
        break;
      }
      case 1: {
        String id = item.id;
        MainActivity act = activity;
        if (resume) Downloads.sendCommand(act, "resume", id);
        else Downloads.sendCommand(act, "pause", id);
        break;
      }
    }
  }
}
