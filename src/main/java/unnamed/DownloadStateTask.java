package unnamed;

import com.syvirix.app.Downloads;

import java.util.concurrent.Callable;

/**
 * The mode picks which state change is applied. Every mode notifies listeners afterwards.
 */
public final class DownloadStateTask implements Callable {
    public final int mode;
    public final DownloadItem download;

    public DownloadStateTask(DownloadItem download, int mode) {
        this.mode = mode;
        this.download = download;
    }

    @Override
    public final Object call() {
        switch (mode) {
            case 0 :
                // Mode 0 drops the download from the task map, sets state 3 and clears its message.
                Downloads.tasks.remove(download.id);
                download.state = 3;
                download.message = null;
                Downloads.notifyChanged(download);
                return null;
            case 1 :
                // Mode 1 clears the resume job's pending flag in every case, but moves only state 0
                // to state 2 with auto-resume.
                download.pending = false;
                if (download.state == 0) {
                    download.state = 2;
                    download.autoResume = true;
                }

                Downloads.notifyChanged(download);
                return null;
            default :
                // The default mode sets state 1 unless the download is being handed to the installer.
                if (!download.finishing) {
                    download.state = 1;
                }

                Downloads.notifyChanged(download);
                return null;
        }
    }
}
