/*
 * Starts Google sign-in, or a verify-and-bind request, in two stages that share this class. Mode 0
 * runs off the main thread, builds the request body, calls the google-start API through
 * DeviceAttestation.requestApi and posts a mode 1 instance with the result to the main handler.
 * Mode 1 runs on the main thread and resets the button. Then it marks the user verified, signs
 * out, opens the returned https link in a browser, or shows an error in the status view.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.Button;
import android.widget.TextView;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONObject;

public final class GoogleSignInTask implements Runnable {
    public final int mode;
    public final AuthScreens owner;
    public final boolean verify;
    public final Object payload;
    public final Button button;
    public final int messageRes;
    public final TextView status;

    /**
     * Builds the background stage (mode 0); verifyToken is kept in payload and sent with the
     * request.
     */
    public GoogleSignInTask(AuthScreens owner, boolean verify, String verifyToken, Button button, int messageRes, TextView status) {
        mode = 0;
        this.owner = owner;
        this.verify = verify;
        payload = verifyToken;
        this.button = button;
        this.messageRes = messageRes;
        this.status = status;
    }

    /**
     * Builds the main-thread stage (mode 1); payload holds the API result.
     */
    public GoogleSignInTask(AuthScreens owner, Button button, int messageRes, ApiResult result, boolean verify, TextView status) {
        mode = 1;
        this.owner = owner;
        this.button = button;
        this.messageRes = messageRes;
        payload = result;
        this.verify = verify;
        this.status = status;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                var token = (String) payload;
                MainActivity activity = owner.activity;
                ApiResult result;
                try {
                    var body = new JSONObject();
                    if (verify) {
                        // A verify request sends only the verify and bind flags and no challenge,
                        // so it stores no verifier.
                        body.put("verify", true).put("bind", true);
                    } else {
                        // Keep a random verifier locally and send only its SHA-256 challenge.
                        byte[] bytes = new byte[32];
                        // 32 random bytes encode to a 43-character URL-safe verifier with no
                        // padding or line breaks, and the SHA-256 digest of 32 bytes also encodes
                        // to 43 characters.
                        new SecureRandom().nextBytes(bytes);
                        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
                        String verifier = Base64.encodeToString(bytes, flags);
                        body.put("challenge", Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                                .digest(verifier.getBytes(StandardCharsets.US_ASCII)), flags));
                        // The verifier is stored under "g_verifier" with apply(), which writes to
                        // disk in the background. Only the challenge derived from it goes out in
                        // the request.
                        activity.prefs.edit().putString("g_verifier", verifier).apply();
                    }
                    result = DeviceAttestation.requestApi("POST", "/api/app/google-start", body, token);
                } catch (Exception e) {
                    // Any failure, whether in JSON, hashing or the network call, becomes status -1
                    // with an empty body, which the main-thread stage shows as google_failed.
                    result = new ApiResult(-1, new JSONObject());
                }
                // The verify flag is passed on, so only a link request signs out on 401.
                activity.mainHandler.post(new GoogleSignInTask(
                        owner, button, messageRes, result, verify, status
                ));
            }
            default -> {
                var result = (ApiResult) payload;
                MainActivity activity = owner.activity;
                // Results arriving after the activity started finishing are ignored.
                if (!activity.isFinishing()) {
                    // The button is reset in every outcome, before the branches below.
                    WidgetFactory.styleButton(button, activity.getString(messageRes), 1, true);
                    // A success counts as verified only when the body holds "verified": true. Any
                    // other success goes on to the link branch.
                    if (result.isSuccess() && result.body.optBoolean("verified")) {
                        activity.onVerified();
                    } else if (result.statusCode == 401 && verify) {
                        activity.signOut(true);
                    } else {
                        // A link is taken only from a successful reply. A failure, or a reply
                        // without "url", gives an empty string, which fails the https check below.
                        var url = result.isSuccess() ? result.body.optString("url", "") : "";
                        if (!url.startsWith("https://")) {
                            // Status -1 comes from the catch block above and gets the generic
                            // message; any other failing status is described by the ApiResult
                            // itself.
                            String msg = result.statusCode == -1
                                    ? activity.getString(R.string.google_failed) : result.describe(activity);
                            AuthScreens.setTextOrHide(status, msg, 0xFFFB7185);
                        } else {
                            try {
                                // startActivity throws if no app can handle the link, which the
                                // catch turns into the google_failed message.
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            } catch (Exception e) {
                                AuthScreens.setTextOrHide(status, activity.getString(R.string.google_failed), 0xFFFB7185);
                            }
                        }
                    }
                }
            }
        }
    }
}
