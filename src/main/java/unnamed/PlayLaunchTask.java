/*
 * Asks the server for a play license for one game, sending the slug and the signature hashes taken
 * from certSource. A returned token is stored with its expiry under "play_" and "playexp_" keys. A
 * failed request that has a status code clears those keys. A result with no status falls back to
 * the cached token if it has not expired. Every path ends by posting a LaunchTask to the
 * activity's handler, carrying the token or an error message.
 */
package unnamed;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlayLaunchTask implements Runnable {
    public final String authToken;
    public final MainActivity activity;
    public final JSONObject appInfo;
    public final String certSource;
    /**
     * requestTime and sessionId are not used here; they are passed on unchanged to LaunchTask.
     */
    public final long requestTime;
    public final String sessionId;
    public final String slug;

    public PlayLaunchTask(MainActivity launchActivity, String slug, String certSource,
                          String authToken, JSONObject appInfo, long requestTime, String sessionId) {
        this.activity = launchActivity;
        this.slug = slug;
        this.certSource = certSource;
        this.authToken = authToken;
        this.appInfo = appInfo;
        this.requestTime = requestTime;
        this.sessionId = sessionId;
    }

    @Override
    public final void run() {
        // Requests a play license, falling back to a cached unexpired token when there is no status
        MainActivity launchActivity = this.activity;
        String slug = this.slug;
        String certSource = this.certSource;
        String authToken = this.authToken;
        JSONObject appInfo = this.appInfo;
        boolean isDebug = MainActivity.devModeEnabled;
        String playToken = null;
        String errorMessage = null;
        try {
            JSONObject licenseRequest = new JSONObject()
                    .put("slug", slug)
                    .put("purpose", "play")
                    .put("certs", new JSONArray(MainActivity.signatureHashes(launchActivity, certSource)));
            ApiResult result = DeviceAttestation.requestApi("POST", "/api/app/license", licenseRequest, authToken);
            // A success without a non-empty "play" value counts as no token. It then falls to the
            // status check below.
            boolean hasToken = result.isSuccess()
                    && !result.body.optString("play").isEmpty();

            if (hasToken) {
                playToken = result.body.optString("play");
                launchActivity.prefs.edit()
                        .putString("play_" + slug, playToken)
                        .putString("playexp_" + slug, result.body.optString("playExpiresAt"))
                        .apply();
            } else if (result.statusCode != 0) {
                // any other status: drop the cached token
                launchActivity.prefs.edit().remove("play_" + slug).remove("playexp_" + slug).apply();
                errorMessage = result.describe(launchActivity);
            } else {
                // no status: use the cached token if it has not expired
                playToken = launchActivity.prefs.getString("play_" + slug, null);
                // Instant.parse throws on a missing (empty) or malformed expiry, which drops the
                // token. Because isAfter is strict, an expiry equal to now also counts as expired.
                if (playToken != null) {
                    try {
                        if (!Instant.parse(launchActivity.prefs.getString("playexp_" + slug, "")).isAfter(Instant.now()))
                            playToken = null;
                    } catch (Exception ignored) {
                        playToken = null;
                    }
                }
                // With no usable cached token, the message asks the user to connect and names the
                // game by its title.
                if (playToken == null) {
                    errorMessage = launchActivity.getString(R.string.connect_to_start, appInfo.optString("title"));
                }
            }
        } catch (Exception ignored) {
            // Any failure while building the request or calling the API gives a generic retry
            // message.
            errorMessage = launchActivity.getString(R.string.cant_start_retry);
        }
        // The outcome is always posted to the handler, even on error, so the launch flow is always
        // told the result.
        launchActivity.handler.post(new LaunchTask(launchActivity, errorMessage, authToken, requestTime, certSource, playToken, sessionId, appInfo));
    }
}
