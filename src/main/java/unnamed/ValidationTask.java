/*
 * Runs one of three background jobs chosen by mode: a username check (0), an email check (1), or,
 * for any other mode, a game-license flow that checks for tampering, posts the slug to the license
 * endpoint, compares the returned version, and decrypts the local bundle. The license flow sends
 * each outcome back through the activity's mainHandler: an error text for every failure, or the
 * decrypted assets plus the remaining validity time on success. The two checks only queue a
 * NetworkTask on the activity's executor.
 */
package unnamed;

import android.os.Handler;
import android.widget.TextView;

import com.syvirix.app.PlayActivity;
import com.syvirix.app.R;

import java.io.File;
import java.time.Instant;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Different kinds of small tasks.
 * @see UiTaskRunnable
 * @see CellHolder
 */
public final class ValidationTask implements Runnable {
    public final int mode;
    public final Object target;
    public final String slug;
    public final Object extra;
    public final int version;

    /**
     * Fixes mode at 2, so run takes the default branch. str2 becomes the last argument to
     * requestApi, and i is the bundle version the server must report.
     */
    public ValidationTask(PlayActivity playActivity, String str, String str2, int i) {
        this.mode = 2;
        this.target = playActivity;
        this.slug = str;
        this.extra = str2;
        this.version = i;
    }

    /**
     * Only modes 0 and 1 suit this constructor; any other mode reaches the default branch, where
     * casting target to PlayActivity throws ClassCastException.
     */
    public ValidationTask(AuthScreens screens, String value, int checkId, TextView statusView, int mode) {
        this.mode = mode;
        this.target = screens;
        this.slug = value;
        this.extra = statusView;
        this.version = checkId;
    }

    @Override
    public final void run() {
        String string;
        int i = this.mode;
        int i2 = this.version;
        Object obj = this.extra;
        Object obj2 = this.target;
        switch (i) {
            case 0:
                AuthScreens usernameOwner = (AuthScreens) obj2;
                TextView usernameStatus = (TextView) obj;
                // Throws NullPointerException on a null target before anything is queued.
                usernameOwner.getClass();
                usernameOwner.activity.executor.execute(new NetworkTask(usernameOwner, "username", this.slug, new CellHolder(usernameOwner, i2, usernameStatus, 0), 2));
                return;
            case 1:
                AuthScreens emailOwner = (AuthScreens) obj2;
                TextView emailStatus = (TextView) obj;
                emailOwner.getClass();
                emailOwner.activity.executor.execute(new NetworkTask(emailOwner, "email", this.slug, new CellHolder(emailOwner, i2, emailStatus, 1), 2));
                return;
            default:
                PlayActivity playActivity = (PlayActivity) obj2;
                Handler mainHandler = playActivity.mainHandler;
                String str = this.slug;
                String str2 = (String) obj;
                int i3 = PlayActivity.DEFAULT_FLAGS;
                // A non-null warning ends the flow before any network request or file access.
                String warning = DeviceAttestation.getTamperWarning(playActivity);
                if (warning != null) {
                    mainHandler.post(new TaskRunnable2(playActivity, warning, 9));
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("slug", str);
                } catch (Exception unused) {
                }
                ApiResult apiResult = DeviceAttestation.requestApi("POST", "/api/app/license", json, str2);
                if (!apiResult.isSuccess()) {
                    String msg = apiResult.describe(playActivity);
                    mainHandler.post(new TaskRunnable2(playActivity, msg, 9));
                    return;
                }
                JSONObject body = apiResult.body;
                // optInt yields 0 when "v" is absent, so a missing version passes only when
                // version is 0.
                if (body.optInt("v") != i2) {
                    String string2 = playActivity.getString(R.string.new_version_ready);
                    mainHandler.post(new TaskRunnable2(playActivity, string2, 9));
                    return;
                }
                try {
                    // For slug "chess" the bundle read is <filesDir>/games/chess.zpk.
                    HashMap assets = DeviceAttestation.decryptBundle(playActivity, new File(new File(playActivity.getFilesDir(), "games"), str + ".zpk"), body.optString("key"), str, i2);
                    // The delay passed on is expiry minus now: an expiresAt 60 seconds ahead gives
                    // 60000 ms, and one already past gives a negative value.
                    mainHandler.post(new UiTaskRunnable(playActivity, assets, Instant.parse(body.optString("expiresAt")).toEpochMilli() - System.currentTimeMillis(), 2));
                    return;
                } catch (Exception unused2) {
                    string = playActivity.getString(R.string.cant_open_game);
                    mainHandler.post(new TaskRunnable2(playActivity, string, 9));
                    return;
                }
        }
    }
}
