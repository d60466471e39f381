package unnamed;

import com.syvirix.app.Downloads;
import com.syvirix.app.ResumeJob;

import java.util.concurrent.Callable;

/**
 * Sets the item to status 2 and notifies listeners; returns null.
 */
public final class DownloadStarter implements Callable {
    public final DownloadItem task;
    public final boolean resume;

    public DownloadStarter(DownloadItem downloadItem, boolean z) {
        this.task = downloadItem;
        this.resume = z;
    }

    @Override
    public final Object call() {
        DownloadItem downloadItem = this.task;
        boolean z = this.resume;
        boolean z3 = ResumeJob.inJobFallback;
        downloadItem.status = 2;
        if (z) {
            downloadItem.resumed = true;
            // Only the first resume sets startTime and baseBytes, so later resumes keep the
            // original start point and byte baseline.
            if (downloadItem.startTime == 0) {
                downloadItem.startTime = System.currentTimeMillis();
                downloadItem.baseBytes = downloadItem.bytesDone;
            }
        }
        Downloads.notifyChanged(downloadItem);
        return null;
    }
}
