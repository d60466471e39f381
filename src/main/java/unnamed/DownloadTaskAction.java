package unnamed;

import com.syvirix.app.Downloads;

/**
 * One small action on a download item, picked by kind.
 */
public final class DownloadTaskAction implements Runnable {
    public final int kind;

    public final DownloadItem task;

    public DownloadTaskAction(DownloadItem task, int kind) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public void run() {
        // Kind 0 clears the retry text, 1 deletes the partial file, 2 resets the task, and any other
        // kind reports a change.
        switch (kind) {
            case 0: {
                task.message = null;
                return;
            }
            case 1: task.file().delete(); return;
            // The reset sets state 4, clears autoResume and zeroes bytesDone.
            case 2: task.state = 4; task.autoResume = false; task.bytesDone = 0L; return;
            default: Downloads.notifyChanged(task);
        }
    }
}
