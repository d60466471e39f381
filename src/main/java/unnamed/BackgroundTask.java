package unnamed;

import com.syvirix.app.Downloads;
import com.syvirix.app.ResumeJob;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * Mode 0 reloads downloads and returns those requeued. Mode 1 saves them. Any other mode sends a
 * HEAD to the meta endpoint and returns its status.
 */
public final class BackgroundTask implements Callable {
    public final int mode;
    public final Object target;

    public BackgroundTask(Object target, int n) {
        this.mode = n;
        this.target = target;
    }

    @Override
    public final Object call() throws IOException {
        switch (this.mode) {
            case 0:
                ResumeJob job = (ResumeJob) this.target;
                boolean inJobFallback = ResumeJob.inJobFallback;
                Downloads.loadTasks(job);
                ArrayList<DownloadItem> arrayList = new ArrayList<>();
                for (DownloadItem t : (Collection<DownloadItem>) Downloads.tasks.values()) {
                    // && binds tighter than ||. The check reads: not pending, and either status 0
                    // or status 2 that is resumable.
                    if (!t.pending && (t.state == 0 || t.state == 2 && t.autoResume)) {
                        // The task is fully reset to a fresh queued state before listeners are
                        // notified, as Downloads does on "resume": a pause or cancel request left
                        // over from the system stop would end the job's run at once.
                        t.pending = true;
                        t.cancelRequested = false;
                        t.cancelled = false;
                        t.message = null;
                        t.state = 0;
                        arrayList.add(t);
                        Downloads.notifyChanged(t);
                    }
                }
                return arrayList;
            case 1: {
                ResumeJob resumeJob = (ResumeJob) this.target;
                boolean z = ResumeJob.inJobFallback;
                Downloads.saveTasks(resumeJob);
                return null;
            }
            default:
                KeyPair keyPair = (KeyPair) this.target;
                HttpURLConnection connection = null;
                try {
                    connection = ApiRouter.openConnection(keyPair, "/api/app/meta");
                    // Each timeout is 8 s, one for connecting and one for reading.
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.setRequestMethod("HEAD");
                    int code = connection.getResponseCode();
                    return Integer.valueOf(code);
                } finally {
                    // Disconnects even when getResponseCode throws. The IOException still reaches
                    // the caller.
                    if (connection != null) connection.disconnect();
                }
        }
    }
}
