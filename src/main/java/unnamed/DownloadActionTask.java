package unnamed;

import com.syvirix.app.Downloads;

/** Deferred download actions. modes 0-2 run the item; mode 3 and up remove it
 * when the player cancelled it, else set its state to 2 (mode 3 only when queued). */
public final class DownloadActionTask implements Runnable {
  public final int mode;
  public final Downloads downloads;
  public final DownloadItem item;
  public DownloadActionTask(Downloads d, DownloadItem it, int m) { mode = m; downloads = d; item = it; }
  @Override public void run() {
    switch (mode) {
      default: {
        // Modes 4 and up remove a cancelled item, otherwise set state 2 (paused) whether queued or not.
        Downloads d = downloads; DownloadItem s = item; if (s.cancelled) d.cancelTask(s); else s.state = 2;
        break;
      }
      case 0: {
        // Modes 0, 1 and 2 all do the same thing.
        Downloads d = downloads; DownloadItem s = item; d.runTask(s);
        break;
      }
      case 1: {
        Downloads d = downloads; DownloadItem s = item; d.runTask(s);
        break;
      }
      case 2: {
        Downloads d = downloads; DownloadItem s = item; d.runTask(s);
        break;
      }
      case 3: {
        // Mode 3 leaves an item that is neither cancelled nor queued untouched.
        Downloads d = downloads; DownloadItem s = item; if (s.cancelled) d.cancelTask(s); else if (s.state == 0) s.state = 2;
        break;
      }
    }
  }
}
