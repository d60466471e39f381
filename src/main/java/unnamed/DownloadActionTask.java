package unnamed;

import com.syvirix.app.Downloads;

/** Deferred download actions. modes 0-2 run the item; mode 3 and up remove it
 * when the player cancelled it, else set its state to 2 (mode 3 only when queued). */
public final class DownloadActionTask implements Runnable {
  public final int mode;
  public final Downloads downloads;
  public final DownloadItem item;
  public DownloadActionTask(Downloads downloads, DownloadItem item, int mode) { this.mode = mode; this.downloads = downloads; this.item = item; }
  @Override public void run() {
    switch (mode) {
      default: {
        // Modes 4 and up remove a cancelled item, otherwise set state 2 (paused) whether queued or not.
        if (item.cancelled) downloads.cancelTask(item); else item.state = 2;
        break;
      }
      case 0: {
        // Modes 0, 1 and 2 all do the same thing.
        downloads.runTask(item);
        break;
      }
      case 1: {
        downloads.runTask(item);
        break;
      }
      case 2: {
        downloads.runTask(item);
        break;
      }
      case 3: {
        // Mode 3 leaves an item that is neither cancelled nor queued untouched.
        if (item.cancelled) downloads.cancelTask(item); else if (item.state == 0) item.state = 2;
        break;
      }
    }
  }
}
