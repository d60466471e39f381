package unnamed;

import com.syvirix.app.Downloads;
import com.syvirix.app.ResumeJob;

import java.util.concurrent.Callable;

/**
 * Callable with two modes. Mode 0 runs a callable with a HandshakeSlot bound to the thread, and
 * any other mode resets a download.
 */
public final class WrappedTask implements Callable {
    public final Object target;
    public final Object payload;
    public final int mode;

    public WrappedTask(Object target, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final Object call() throws Exception {
        switch (this.mode) {
            case 0:
                // runs the callable with the slot bound to the current thread
                HandshakeSlot handshakeSlot = (HandshakeSlot) this.target;
                Callable callable = (Callable) this.payload;
                // The slot is visible through threadScope only for the duration of this call. The
                // finally clears it, so a pooled thread does not carry it into its next task.
                ApiRouter.threadScope.set(handshakeSlot);
                try {
                    return callable.call();
                } finally {
                    ApiRouter.threadScope.set(null);
                }
            default:
                ResumeJob job = (ResumeJob) this.target;
                DownloadItem item = (DownloadItem) this.payload;
                // Sets state 4, clears autoResume and the byte count, notifies listeners, then
                // persists the task list so the reset survives a restart.
                item.state = 4;
                item.autoResume = false;
                item.bytesDone = 0L;
                Downloads.notifyChanged(item);
                Downloads.saveTasks(job);
                return null;
        }
    }
}
