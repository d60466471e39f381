package unnamed;

import com.syvirix.app.Downloads;
import com.syvirix.app.ResumeJob;

import java.util.concurrent.Callable;

/**
 * Sets the item to state 2 and notifies listeners; returns null.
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
        downloadItem.state = 2;
        if (z) {
            downloadItem.autoResume = true;
            // Only the first resume sets autoSince and autoDone, so later resumes keep the
            // original start point and byte baseline.
            if (downloadItem.autoSince == 0) {
                downloadItem.autoSince = System.currentTimeMillis();
                downloadItem.autoDone = downloadItem.bytesDone;
            }
        }
        Downloads.notifyChanged(downloadItem);
        return null;
    }
}
