package unnamed;

import com.syvirix.app.Downloads;

import java.util.concurrent.Callable;

/**
 * Sets the item to state 2 and notifies listeners; returns null.
 */
public final class DownloadStarter implements Callable {
    public final DownloadItem task;
    public final boolean resume;

    public DownloadStarter(DownloadItem task, boolean resume) {
        this.task = task;
        this.resume = resume;
    }

    @Override
    public final Object call() {
        task.state = 2;
        if (resume) {
            task.autoResume = true;
            // Only the first resume sets autoSince and autoDone, so later resumes keep the
            // original start point and byte baseline.
            if (task.autoSince == 0) {
                task.autoSince = System.currentTimeMillis();
                task.autoDone = task.bytesDone;
            }
        }
        Downloads.notifyChanged(task);
        return null;
    }
}
