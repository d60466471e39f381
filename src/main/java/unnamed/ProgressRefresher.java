/*
 * Applies one progress update for a key on the UI thread. It writes the byte counts into the
 * activity's installProgress entry, then refreshes every view pair registered under "inst:" plus
 * the key.
 */
package unnamed;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvirix.app.MainActivity;

import java.util.List;

import org.json.JSONObject;

/**
 * One progress wake-up, run on the UI thread.
 */
public final class ProgressRefresher implements Runnable {
    public final MainActivity activity;

    public final String key;

    public final long downloaded;

    public final long total;

    public ProgressRefresher(MainActivity activity, String key, long downloaded, long total) {
        this.activity = activity;
        this.key = key;
        this.downloaded = downloaded;
        this.total = total;
    }

    @Override
    public void run() {
        long[] traffic = activity.installProgress.get(key);
        // An update for a key no longer tracked, or one arriving after the activity is destroyed,
        // is dropped.
        if (traffic == null || activity.isDestroyed()) return;
        traffic[0] = downloaded;
        traffic[1] = total;
        List<View[]> reg = (List<View[]>) activity.detailCache.get("inst:" + key);
        long[] state = activity.installProgress.get(key);
        if (reg == null || state == null) return;
        long tot = state[1];
        // Progress is in thousandths, capped at 1000; 512 of 1024 bytes gives 500, and an unknown
        // total of 0 gives 0.
        int pct = tot > 0 ? (int) Math.min(1000L, state[0] * 1000L / tot) : 0;
        for (View[] ref : reg) {
            // Each pair is a progress bar and a label; either may be null.
            if (ref[0] != null) WidgetFactory.setProgressAnimated((ProgressBar) ref[0], pct);
            // The label's tag picks its text: null shows the install status, "badge" the key's
            // status label, any other tag the label built from the game JSON, or an empty object
            // when the game is missing.
            if (ref[1] != null) {
                ((TextView) ref[1]).setText(ref[1].getTag() == null ? activity.getInstallStatus(key)
                        : "badge".equals(ref[1].getTag()) ? activity.statusLabel(key)
                        : activity.statusLabel(
                        activity.findGameBySlug(key) == null ? new JSONObject() : activity.findGameBySlug(key), new int[1]));
            }
        }
    }
}
