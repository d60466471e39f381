/*
 * Finishes a download's bookkeeping: it stamps the game info with digest, size, a short version
 * tag and optional version fields, then reports the change and saves the task list.
 */
package unnamed;

import android.app.Service;

import com.syvirix.app.Downloads;

import org.json.JSONObject;

/**
 * Records the file's digest, size and version into the game info, then notifies
 * about the download and saves the download list.
 */
public final class DownloadFinishedRunnable implements Runnable {
    public final JSONObject info;

    public final String sha256;

    public final long size;

    public final JSONObject versionInfo;

    public final DownloadItem task;

    public final Service service;

    public DownloadFinishedRunnable(JSONObject info, String sha256, long size, JSONObject versionInfo, DownloadItem task, Service service) {
        this.info = info;
        this.sha256 = sha256;
        this.size = size;
        this.versionInfo = versionInfo;
        this.task = task;
        this.service = service;
    }

    @Override
    public void run() {
        if (info != null) {
            try {
                // "v" is the first 12 characters of the digest; a shorter digest throws here,
                // after sha256 and size are already stored.
                info.put("sha256", sha256).put("size", size).put("v", sha256.substring(0, 12));
                // The version fields are copied only when versionCode is present, and they are
                // copied as a pair.
                if (versionInfo != null && versionInfo.has("versionCode")) {
                    info.put("versionCode", versionInfo.opt("versionCode")).put("versionName", versionInfo.opt("versionName"));
                }
            } catch (Exception ignored) {
            }
        }
        // The notify and save steps run even when info is null or the puts failed.
        Downloads.notifyChanged(task);
        Downloads.saveTasks(service);
    }
}
