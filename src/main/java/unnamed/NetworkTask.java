/*
 * Runs one of several jobs picked by mode, using four untyped slots p0 to p3 whose meaning depends
 * on the mode. Modes 0 and 2 make network calls and post their outcome back through the activity's
 * mainHandler as a TaskRunnable (TaskRunnable modes 2 and 3). Mode 1 scores a password and paints
 * strength bars and a hint. Modes 3 and 4 apply a finished API result to the screen. The casts in
 * run rely on each caller filling the slots with the types its mode expects.
 */
package unnamed;

import android.content.Context;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NetworkTask implements Runnable {
    /**
     * Selects the branch in run: 0 is the sign-in exchange, 1 the password meter, 2 the
     * availability check, 3 the resend result, and any other value the developer-game result.
     */
    public final int mode;
    /**
     * For modes 0 to 3, p0 holds the AuthScreens. For mode 4 it holds the MainActivity.
     */
    public final Object p0;
    public final Object p1;
    public final Object p2;
    public final Object p3;

    /**
     * Used for modes 0 to 3. The slots p1 to p3 must match the casts of the chosen branch; mode 2,
     * for example, needs a field name, a value and a CellHolder.
     */
    public NetworkTask(AuthScreens screens, Object p1, Object p2, Object p3, int mode) {
        this.mode = mode;
        this.p0 = screens;
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            // Sign-in exchange: p1 is the code, p2 the verifier and p3 an optional TOTP. The
            // result and the code go on to TaskRunnable mode 2.
            case 0: {
                AuthScreens screens = (AuthScreens) this.p0;
                String code = (String) this.p1;
                String verifier = (String) this.p2;
                String totp = (String) this.p3;
                MainActivity activity = screens.activity;
                ApiResult loginResult;
                try {
                    JSONObject body = new JSONObject();
                    body.put("code", code);
                    body.put("verifier", verifier);
                    body.put("device", AuthScreens.getDeviceName());
                    // TOTP is sent only when given; a null totp leaves the field out.
                    if (totp != null) {
                        body.put("totp", totp);
                    }
                    // A new device key is generated against a freshly fetched attestation
                    // challenge, and its payload fields are written into the same request body as
                    // the login data.
                    AttestationPayload payload = DeviceAttestation.generateDeviceKey(activity, DeviceAttestation.fetchAttestChallenge());
                    payload.writeTo(body);
                    ApiResult reply = DeviceAttestation.requestApi("POST", "/api/app/google", body, null);
                    // The key is kept only when the server accepts the request. Success saves the
                    // attestation, and any other status deletes the key alias named by
                    // payload.appId.
                    if (reply.isSuccess()) {
                        DeviceAttestation.saveAttestation(activity, payload);
                    } else {
                        DeviceAttestation.deleteKeyAlias(payload.appId);
                    }
                    loginResult = reply;
                } catch (Exception e) {
                    // Any exception becomes a result with status -1 and an empty body, so the
                    // posted UI step still runs and can report the failure.
                    loginResult = new ApiResult(-1, new JSONObject());
                }
                activity.mainHandler.post(new TaskRunnable(screens, loginResult, code, 2));
                return;
            }
            // Password meter: p1 is the input field, p2 an array of at least four bar views
            // (indexes 0 to 3 are used), and p3 the hint text.
            case 1: {
                AuthScreens screens = (AuthScreens) this.p0;
                EditText passwordField = (EditText) this.p1;
                View[] strengthBars = (View[]) this.p2;
                TextView passwordHint = (TextView) this.p3;
                Context context = screens.activity;
                String password = passwordField.getText().toString();
                int score;
                // Passwords under 10 characters score 0, whatever they contain.
                if (password.length() < 10) {
                    score = 0;
                } else {
                    // Counts the character classes present: lowercase, uppercase, digit and other.
                    int classes = password.matches(".*[a-z].*") ? 1 : 0;
                    if (password.matches(".*[A-Z].*")) {
                        classes++;
                    }
                    if (password.matches(".*[0-9].*")) {
                        classes++;
                    }
                    if (password.matches(".*[^A-Za-z0-9].*")) {
                        classes++;
                    }
                    // Three or four classes give a base of 2, two classes give 1, and fewer give
                    // 0. Length 12 adds one, and length 16 adds another.
                    int rawScore = classes >= 3 ? 2 : classes >= 2 ? 1 : 0;
                    if (password.length() >= 12) {
                        rawScore++;
                    }
                    if (password.length() >= 16) {
                        rawScore++;
                    }
                    // A common pattern, matched case-insensitively, forces the raw score to 0, and
                    // the result is then clamped to 1..4, so any password of 10 or more characters
                    // scores at least 1. Example: "Abcdefgh12" has three classes, giving 2, and
                    // length 10 adds nothing, so it scores 2. "password12345" has two classes (1),
                    // gets +1 for length 13 (2), is zeroed by "password" and is clamped to 1.
                    score = Math.max(1, Math.min(4, !password.toLowerCase().matches(".*(password|12345|qwerty|quorvex).*") ? rawScore : 0));
                }
                // Indexed by score 0..4. Scores 0 and 1 share the same value.
                int[] strengthColors = new int[5];
                strengthColors[0] = -298619;
                strengthColors[1] = -298619;
                strengthColors[2] = -30117;
                strengthColors[3] = -871100;
                strengthColors[4] = -13315175;
                // Four bars. The first max(1, score) bars light in the score's color and the rest
                // take the dim value. Empty input lights none, and score 0 lights one bar in
                // strengthColors[0].
                for (int i = 0; i < 4; i++) {
                    strengthBars[i].setBackground(WidgetFactory.createRoundedBackground(i < Math.max(1, score) && !password.isEmpty() ? strengthColors[score] : 536870911, WidgetFactory.dpToPx(context, 99.0f), 0, 0));
                }
                // Label resource for each score, indexed the same way as strengthColors.
                int[] strengthLabels = {R.string.pw_too_short, R.string.pw_weak, R.string.pw_fair, R.string.pw_good, R.string.pw_strong};
                // Empty input shows the help text in place of a rating and returns before the
                // label lookup.
                if (password.isEmpty()) {
                    AuthScreens.setTextOrHide(passwordHint, context.getString(R.string.pw_help), -10592664);
                    return;
                }
                String rating = context.getString(R.string.pw_strength, context.getString(strengthLabels[score]));
                StringBuilder hintText = new StringBuilder(String.valueOf(rating));
                String suffix;
                // Only score 0 (too short) appends the separator and the help text after the
                // rating.
                if (score == 0) {
                    suffix = context.getString(R.string.sep) + context.getString(R.string.pw_help);
                } else {
                    suffix = "";
                }
                String hint = hintText.append(suffix).toString();
                // The hint uses strengthColors[score] for scores 1 to 4. Score 0 keeps the value
                // it shares with strengthColors[0].
                int hintColor = -298619;
                if (score != 0) {
                    hintColor = strengthColors[score];
                }
                AuthScreens.setTextOrHide(passwordHint, hint, hintColor);
                return;
            }
            // Availability check: p1 is the field name, used both as the query key and as the
            // response key; p2 is the value; p3 is the CellHolder passed on to TaskRunnable mode
            // 3.
            case 2: {
                AuthScreens screens = (AuthScreens) this.p0;
                String field = (String) this.p1;
                String value = (String) this.p2;
                CellHolder check = (CellHolder) this.p3;
                Boolean available = null;
                try {
                    // The query key is field as given; only the value is URL-encoded.
                    ApiResult reply = DeviceAttestation.requestApi("GET", "/api/app/available?" + field + "=" + URLEncoder.encode(value, "UTF-8"), null, null);
                    // available stays null on failure, a non-success status or a missing key, so
                    // the callback gets three states: true, false or null.
                    if (reply.isSuccess()) {
                        JSONObject body = reply.body;
                        // A present value that optBoolean cannot read as a boolean gives false,
                        // not null.
                        if (body.has(field)) {
                            available = body.optBoolean(field);
                        }
                    }
                } catch (Exception e) {
                    available = null;
                }
                screens.activity.mainHandler.post(new TaskRunnable(screens, check, available, 3));
                return;
            }
            // Resend outcome: p1 is the ApiResult, p2 the status view and p3 the resend button.
            // Nothing is done once the activity is finishing.
            case 3: {
                AuthScreens screens = (AuthScreens) this.p0;
                ApiResult result = (ApiResult) this.p1;
                TextView status = (TextView) this.p2;
                Button button = (Button) this.p3;
                MainActivity activity = screens.activity;
                if (!activity.isFinishing()) {
                    boolean isSuccess = result.isSuccess();
                    int statusCode = result.statusCode;
                    // Only a success whose body has sent set to true counts. The status then shows
                    // the resent text, and the button starts a countdown of 60 through
                    // startResendCountdown.
                    if (isSuccess && result.body.optBoolean("sent")) {
                        AuthScreens.setTextOrHide(status, activity.getString(R.string.resent), -13315175);
                        screens.startResendCountdown(button, 60, true);
                        return;
                    }
                    // Every other outcome first restores the resend button's label and then
                    // reports the failure.
                    WidgetFactory.styleButton(button, activity.getString(R.string.resend), 1, true);
                    // A 401 signs the user out instead of showing a message.
                    if (statusCode == 401) {
                        activity.signOut(true);
                        return;
                    }
                    String message;
                    // A success without sent=true gets the generic failure text. A failure whose
                    // error is "limit" gets the rate-limit text, and any other failure uses the
                    // result's own description.
                    if (result.isSuccess()) {
                        message = activity.getString(R.string.resend_failed);
                    } else if ("limit".equals(result.getError())) {
                        message = activity.getString(R.string.err_limit);
                    } else {
                        message = result.describe(activity);
                    }
                    AuthScreens.setTextOrHide(status, message, -298619);
                    // A 429 also starts the countdown, so the button is held back while the error
                    // text stays visible.
                    if (statusCode == 429) {
                        screens.startResendCountdown(button, 60, true);
                        return;
                    }
                    return;
                }
                return;
            }
            // Mode 4, set only by the MainActivity constructor: the result of a developer-game
            // request. label is named in the 409 message; game is matched against each game's
            // dev.main.
            default: {
                // The slots follow the mode-4 constructor: p1 is the label, p2 the game matched
                // against dev.main, and p3 the result.
                MainActivity activity = (MainActivity) this.p0;
                ApiResult editionResult = (ApiResult) this.p3;
                String label = (String) this.p1;
                String game = (String) this.p2;
                if (!activity.isFinishing()) {
                    // A 401 signs out before any other handling.
                    if (editionResult.statusCode == 401) {
                        activity.signOut(true);
                        return;
                    }
                    if (!editionResult.isSuccess()) {
                        // A 409 names the label in the not-available message. Every other failure
                        // uses the result's description.
                        activity.showMessageDialog(editionResult.statusCode == 409 ? activity.getString(R.string.dev_not_available, label) : editionResult.describe(activity));
                        return;
                    }
                    // A success without a game object skips the library rebuild but still runs the
                    // haptic and refresh steps below.
                    JSONObject updated = editionResult.body.optJSONObject("game");
                    if (updated != null) {
                        // Rebuilds the library. The first entry whose dev.main equals game is
                        // replaced in place, null entries are dropped, and with no match the game
                        // goes at the end. Example: [A, B(main=game), C] becomes [A, G, C].
                        JSONArray games = new JSONArray();
                        int i = 0;
                        boolean replaced = false;
                        while (true) {
                            if (i >= activity.allGames.length()) {
                                break;
                            }
                            JSONObject entry = activity.allGames.optJSONObject(i);
                            JSONObject dev = entry == null ? null : entry.optJSONObject("dev");
                            if (!replaced && dev != null && game.equals(dev.optString("main"))) {
                                games.put(updated);
                                replaced = true;
                            } else if (entry != null) {
                                games.put(entry);
                            }
                            i++;
                        }
                        if (!replaced) {
                            games.put(updated);
                        }
                        // fillApkInfo runs on the rebuilt array before it replaces allGames, and
                        // lib_cache is then rewritten from the new array.
                        activity.fillApkInfo(games);
                        activity.allGames = games;
                        activity.prefs.edit().putString("lib_cache", activity.allGames.toString()).apply();
                        // Any pending slug other than the updated game's slug is switched to that
                        // slug. A null pendingSlug stays null, so renderDetail below runs only if
                        // a slug was already pending.
                        String pendingSlug = activity.pendingSlug;
                        if (pendingSlug != null && !pendingSlug.equals(updated.optString("slug"))) {
                            activity.pendingSlug = updated.optString("slug");
                        }
                    }
                    // Haptic feedback is given only while the root frame exists.
                    View root = activity.rootFrame;
                    if (root != null) {
                        root.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                    }
                    // The screen is refreshed in order: progress, then the detail view if a slug
                    // is pending, then a data refresh.
                    activity.refreshProgress();
                    if (activity.pendingSlug != null) {
                        activity.renderDetail(false);
                    }
                    activity.refreshData(true);
                    return;
                }
                return;
            }
        }
    }

    /**
     * Order matters: label goes to p1, the name in the 409 message, and game to p2, the value
     * matched against dev.main.
     */
    public NetworkTask(MainActivity activity, ApiResult result, String label, String game) {
        // Mode 4 is handled by the default branch of run.
        this.mode = 4;
        this.p0 = activity;
        this.p3 = result;
        this.p1 = label;
        this.p2 = game;
    }
}
