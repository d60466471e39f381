package unnamed;

import com.syvirix.app.Downloads;
import com.syvirix.app.ResumeJob;

import java.util.concurrent.Callable;

/**
 * Main-thread half of ResumeJob.failDownload: the download ends as failed (state 3) with the
 * cause as its message, the screens and the notification are told, and the queue is saved so the
 * failure survives a restart. The caller shows the failure notice and writes the trail line.
 */
public final class DownloadFailTask implements Callable {
    public final ResumeJob job;
    public final DownloadItem download;
    public final String cause;

    public DownloadFailTask(ResumeJob job, DownloadItem download, String cause) {
        this.job = job;
        this.download = download;
        this.cause = cause;
    }

    @Override
    public final Object call() {
        download.state = 3;
        download.message = cause;
        Downloads.notifyChanged(download);
        Downloads.saveTasks(job);
        return null;
    }
}
