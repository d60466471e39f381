package unnamed;

import android.content.Context;

import com.syvirix.app.R;

import java.io.File;
import java.text.NumberFormat;

import org.json.JSONObject;

/**
 * One download (and its hand-over to install): an APK game ("apk"), a web bundle ("web"), a world
 * pack ("vol") or the app's own update ("self"). Shared between the worker thread, the resume job
 * and the screens, so the fields the loops poll are volatile.
 *
 * States: 0 queued, 1 running, 2 paused, 3 failed or cancelled, 4 done.
 */
public final class DownloadItem {
    /** Map key in Downloads.tasks: the game slug, or "app" for the self-update. */
    public final String id;
    public final String kind;
    public String title;
    /** Server path (or, for a world volume, the path the volume list gave). */
    public String path;
    /** Expected SHA-256 in lower-case hex; a world keeps its 16-character set id here. */
    public String checksum;
    public long size;
    public File dest;
    /** The catalogue entry, or null. */
    public JSONObject game;

    public volatile int state;
    public volatile long bytesDone;
    /** 0 or less while the total is unknown. */
    public volatile long bytesTotal;
    /** Smoothed bytes per second. */
    public volatile long speed;
    /** Pause or cancel was asked for; every worker loop polls it. */
    public volatile boolean cancelRequested;
    /** The player cancelled, as opposed to a pause. */
    public volatile boolean cancelled;
    /** Retry or failure text. */
    public volatile String message;
    /** Smart-update hint shown while the task runs. */
    public volatile String statusText;
    /** Paused by the system or the network, not by the player: resume by itself. */
    public volatile boolean autoResume;
    /** Wall clock when the current wait for the network began. */
    public long autoSince;
    /** bytesDone when the last network wait began. */
    public long autoDone;
    /** A delta package is being applied. */
    public volatile boolean building;
    /** The delta path was tried for this build; the next attempt goes straight to the full file. */
    public boolean deltaTried;
    /** The CDN failed for this task, so the next request asks the app server directly. */
    public volatile boolean cdnFailed;
    /** Handed over to the install step; system stops and auto-resume leave it alone. */
    public volatile boolean finishing;
    /** The UI shows "installing" instead of "downloading". */
    public volatile boolean installing;
    /** Taken by the resume job's in-job run, so a second pass does not pick it up again. */
    public volatile boolean pending;

    public DownloadItem(String id, String kind, String title, String path, String checksum, long size,
            File dest, JSONObject game) {
        this.id = id;
        this.kind = kind;
        this.title = title;
        this.path = path;
        this.checksum = checksum;
        this.size = size;
        this.dest = dest;
        this.game = game;
    }

    /** Progress in tenths of a percent, 0 to 1000; the total falls back to the expected size. */
    public int permille() {
        long total = bytesTotal > 0 ? bytesTotal : size;
        if (total <= 0) return state == 4 ? 1000 : 0;
        return (int) Math.max(0L, Math.min(1000L, bytesDone * 1000L / total));
    }

    /** The partial file the download resumes from: dest plus ".part". */
    public File partFile() {
        return new File(dest.getPath() + ".part");
    }

    /**
     * The file a cancel or a build change throws away: the partial download, which belongs to the
     * build it was started for. A finished dest stays until it is installed or replaced.
     */
    public File file() {
        return partFile();
    }

    /** Status line for the notification and the lists when there is no smart-update hint. */
    public String describe(Context context) {
        String percent = NumberFormat.getPercentInstance(DeviceAttestation.getPrimaryLocale(context))
                .format(permille() / 1000d);
        switch (state) {
            case 0:
                return context.getString(R.string.dl_waiting);
            case 1: {
                StringBuilder line = new StringBuilder(context.getString(
                        installing ? R.string.st_installing_pct : R.string.st_downloading_pct, percent));
                long total = bytesTotal > 0 ? bytesTotal : size;
                if (total > 0) {
                    line.append(" · ").append(WidgetFactory.formatFileSize(context, bytesDone))
                            .append(" / ").append(WidgetFactory.formatFileSize(context, total));
                }
                if (speed > 0) line.append(" · ").append(WidgetFactory.formatFileSize(context, speed)).append("/s");
                return line.toString();
            }
            case 2:
                return context.getString(R.string.st_paused_pct, percent);
            case 3:
                return message != null ? message : context.getString(R.string.dl_failed);
            default:
                return context.getString("web".equals(kind) ? R.string.dl_ready_play
                        : "self".equals(kind) ? R.string.dl_tap_update : R.string.dl_tap_install);
        }
    }
}
