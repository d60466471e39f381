package unnamed;

import android.content.SharedPreferences;

import com.syvirix.app.GamesActivity;
import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The games launcher's licence request, off the UI thread: asks for a play token for the installed
 * copy (its signing certificates go along), caches it, and hands the token or an error to
 * GameLaunchTask on the main thread. Offline, a cached token that has not expired is used.
 */
public final class LicenseFetcher implements Runnable {
    public final GamesActivity activity;
    public final String slug;
    public final String pkg;
    public final String token;
    public final JSONObject game;
    public final boolean linkMode;

    public LicenseFetcher(GamesActivity activity, String slug, String pkg, String token, JSONObject game,
            boolean linkMode) {
        this.activity = activity;
        this.slug = slug;
        this.pkg = pkg;
        this.token = token;
        this.game = game;
        this.linkMode = linkMode;
    }

    @Override
    public final void run() {
        SharedPreferences prefs = activity.prefs;
        String play = null;
        String error = null;
        try {
            JSONObject request = new JSONObject()
                    .put("slug", slug)
                    .put("purpose", "play")
                    .put("certs", new JSONArray(MainActivity.signatureHashes(activity, pkg)));
            ApiResult result = DeviceAttestation.requestApi("POST", "/api/app/license", request, token);
            if (result.isSuccess() && !result.body.optString("play").isEmpty()) {
                play = result.body.optString("play");
                prefs.edit()
                        .putString("play_" + slug, play)
                        .putString("playexp_" + slug, result.body.optString("playExpiresAt"))
                        .apply();
            } else if (result.statusCode != 0) {
                // The server refused: a cached token must not outlive that answer.
                prefs.edit().remove("play_" + slug).remove("playexp_" + slug).apply();
                error = result.describe(activity);
            } else {
                // No server reached: a cached token is good until it expires.
                play = prefs.getString("play_" + slug, null);
                if (play != null) {
                    try {
                        if (!Instant.parse(prefs.getString("playexp_" + slug, "")).isAfter(Instant.now())) play = null;
                    } catch (Exception badDate) {
                        play = null;
                    }
                }
                if (play == null) error = activity.getString(R.string.connect_to_start, game.optString("title"));
            }
        } catch (Exception failure) {
            error = activity.getString(R.string.cant_start_retry);
        }
        // linkMode is the only flag the launcher has for this start, so it decides skipIntro
        // (links start the game straight away).
        activity.mainHandler.post(new GameLaunchTask(activity, error, game, pkg, play, slug, linkMode));
    }
}
