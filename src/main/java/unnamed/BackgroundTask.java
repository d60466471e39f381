/*
 * Callable run on a worker, with a mode that picks the job. Mode 0 loads the saved download tasks
 * for a ResumeJob and requeues the eligible ones, mode 1 saves them, and any other mode sends a
 * HEAD request to a server's meta endpoint and returns its status code.
 */
package unnamed;

import com.syvirix.app.Downloads;
import com.syvirix.app.ResumeJob;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class BackgroundTask implements Callable {
    public final int mode;
    public final Object target;

    public BackgroundTask(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object call() throws IOException {
        switch (this.mode) {
            case 0:
                Downloads.loadTasks((ResumeJob) this.target);
                ArrayList<DownloadItem> requeued = new ArrayList<>();
                for (DownloadItem task : Downloads.tasks.values()) {
                    // A task is requeued when it is not already pending and its state is 0, or its
                    // state is 2 with autoResume on; && binds tighter than ||, so autoResume only
                    // matters for state 2.
                    if (!task.pending && (task.state == 0 || task.state == 2 && task.autoResume)) {
                        // The task is fully reset to a fresh queued state before listeners are
                        // notified, as Downloads does on "resume": a pause or cancel request left
                        // over from the system stop would end the job's run at once.
                        task.pending = true;
                        task.cancelRequested = false;
                        task.cancelled = false;
                        task.message = null;
                        task.state = 0;
                        requeued.add(task);
                        Downloads.notifyChanged(task);
                    }
                }
                // The caller gets only the tasks requeued here; an empty list means none
                // qualified.
                return requeued;
            case 1: {
                Downloads.saveTasks((ResumeJob) this.target);
                return null;
            }
            default:
                KeyPair server = (KeyPair) this.target;
                HttpURLConnection connection = null;
                try {
                    connection = ApiRouter.openConnection(server, "/api/app/meta");
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.setRequestMethod("HEAD");
                    // A failed connect or a timeout throws IOException out of call, and the
                    // finally block still disconnects.
                    return connection.getResponseCode();
                } finally {
                    if (connection != null) connection.disconnect();
                }
        }
    }
}
