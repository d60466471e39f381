package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One Runnable for several jobs, chosen by mode. p0..p3 change meaning per mode, so each branch's
 * casts must match the constructor call that set that mode.
 */
public final class NetworkTask implements Runnable {
    public final int mode;
    public final Object p0;
    public final Object p1;
    public final Object p2;
    public final Object p3;

    /**
     * Modes 0 to 3 take an AuthScreens as p0.
     */
    public NetworkTask(AuthScreens authScreens, Object obj, Object obj2, Object obj3, int i) {
        this.mode = i;
        this.p0 = authScreens;
        this.p1 = obj;
        this.p2 = obj2;
        this.p3 = obj3;
    }

    @Override
    public final void run() {
        int i = 2;
        int i2 = this.mode;
        int i3 = -298619;
        Object obj = this.p2;
        Object obj2 = this.p1;
        Object obj3 = this.p3;
        Object obj4 = this.p0;
        int i4 = 0;
        switch (i2) {
            case 0:
                AuthScreens authScreens = (AuthScreens) obj4;
                String str = (String) obj2;
                String str2 = (String) obj;
                String str3 = (String) obj3;
                MainActivity mainActivity = authScreens.activity;
                ApiResult loginResult;
                try {
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("code", str);
                    jSONObject.put("verifier", str2);
                    jSONObject.put("device", AuthScreens.getDeviceName());
                    // TOTP is sent only when given; a null str3 leaves the field out.
                    if (str3 != null) {
                        jSONObject.put("totp", str3);
                    }
                    // A fresh device key is made per attempt. It is kept only if the server
                    // accepts the login; otherwise its alias is deleted, so failed attempts leave
                    // no stale key.
                    AttestationPayload generateDeviceKey = DeviceAttestation.generateDeviceKey(mainActivity, DeviceAttestation.fetchAttestChallenge());
                    generateDeviceKey.writeTo(jSONObject);
                    ApiResult requestApi = DeviceAttestation.requestApi("POST", "/api/app/google", jSONObject, null);
                    if (requestApi.isSuccess()) {
                        DeviceAttestation.saveAttestation(mainActivity, generateDeviceKey);
                    } else {
                        DeviceAttestation.deleteKeyAlias(generateDeviceKey.appId);
                    }
                    loginResult = requestApi;
                } catch (Exception e) {
                    loginResult = new ApiResult(-1, new JSONObject());
                }
                mainActivity.mainHandler.post(new TaskRunnable(authScreens, loginResult, str, i));
                return;
            case 1:
                AuthScreens authScreens2 = (AuthScreens) obj4;
                EditText editText = (EditText) obj2;
                View[] viewArr = (View[]) obj;
                TextView textView = (TextView) obj3;
                Context context = authScreens2.activity;
                String obj5 = editText.getText().toString();
                // A password under 10 chars scores 0. Otherwise 3 or 4 of the four character
                // classes give 2, two give 1, one gives 0; add 1 at 12 chars and 1 at 16. A listed
                // common word forces 0, then the clamp lifts any 10+ char password into 1..4.
                // Example: "Abcdefgh1234" has three classes and 12 chars: 2+1 = 3.
                if (obj5.length() < 10) {
                    i4 = 0;
                } else {
                    int matches = obj5.matches(".*[a-z].*") ? 0 + 1 : 0;
                    if (obj5.matches(".*[A-Z].*")) {
                        matches++;
                    }
                    if (obj5.matches(".*[0-9].*")) {
                        matches++;
                    }
                    if (obj5.matches(".*[^A-Za-z0-9].*")) {
                        matches++;
                    }
                    int i5 = matches >= 3 ? 2 : matches >= 2 ? 1 : 0;
                    if (obj5.length() >= 12) {
                        i5++;
                    }
                    if (obj5.length() >= 16) {
                        i5++;
                    }
                    i4 = Math.max(1, Math.min(4, !obj5.toLowerCase().matches(".*(password|12345|qwerty|quorvex).*") ? i5 : 0));
                }
                int[] iArr = new int[5];
                iArr[0] = -298619;
                iArr[1] = -298619;
                iArr[2] = -30117;
                iArr[3] = -871100;
                iArr[4] = -13315175;
                // Four bars. The first max(1, score) bars light in the score's color and the rest
                // take the dim value. Empty input lights none, and score 0 lights one bar in
                // iArr[0].
                for (int i6 = 0; i6 < 4; i6++) {
                    viewArr[i6].setBackground(WidgetFactory.createRoundedBackground(i6 < Math.max(1, i4) && !obj5.isEmpty() ? iArr[i4] : 536870911, WidgetFactory.dpToPx(context, 99.0f), 0, 0));
                }
                int[] iArr2 = {R.string.pw_too_short, R.string.pw_weak, R.string.pw_fair, R.string.pw_good, R.string.pw_strong};
                // Empty input shows the plain help text, not a "too short" rating.
                if (obj5.isEmpty()) {
                    AuthScreens.setTextOrHide(textView, context.getString(R.string.pw_help), -10592664);
                    return;
                }
                String string = context.getString(R.string.pw_strength, context.getString(iArr2[i4]));
                StringBuilder append = new StringBuilder(String.valueOf(string));
                // Only a score of 0 appends the separator and the help text to the rating.
                if (i4 == 0) {
                    string = context.getString(R.string.sep) + context.getString(R.string.pw_help);
                } else {
                    string = "";
                }
                String append2 = append.append(string).toString();
                if (i4 != 0) {
                    i3 = iArr[i4];
                }
                AuthScreens.setTextOrHide(textView, append2, i3);
                return;
            case 2:
                AuthScreens authScreens3 = (AuthScreens) obj4;
                String str4 = (String) obj2;
                String str5 = (String) obj;
                CellHolder cellHolder = (CellHolder) obj3;
                Boolean bool = null;
                try {
                    // The query key is str4 as given; only the value is URL-encoded.
                    ApiResult requestApi2 = DeviceAttestation.requestApi("GET", "/api/app/available?" + str4 + "=" + URLEncoder.encode(str5, "UTF-8"), null, null);
                    // bool stays null on failure, a non-success status or a missing key, so the
                    // callback gets three states: true, false or null.
                    if (requestApi2.isSuccess()) {
                        JSONObject jSONObject2 = requestApi2.body;
                        if (jSONObject2.has(str4)) {
                            bool = Boolean.valueOf(jSONObject2.optBoolean(str4));
                        }
                    }
                } catch (Exception e2) {
                    bool = null;
                }
                authScreens3.activity.mainHandler.post(new TaskRunnable(authScreens3, cellHolder, bool, 3));
                return;
            case 3:
                AuthScreens authScreens4 = (AuthScreens) obj4;
                ApiResult apiResult = (ApiResult) obj2;
                TextView textView2 = (TextView) obj;
                Button button = (Button) obj3;
                MainActivity mainActivity2 = authScreens4.activity;
                // Nothing is updated once the activity is finishing.
                if (!mainActivity2.isFinishing()) {
                    boolean isSuccess = apiResult.isSuccess();
                    int i7 = apiResult.statusCode;
                    // Success alone is not enough; the body must also report "sent".
                    if (isSuccess && apiResult.body.optBoolean("sent")) {
                        AuthScreens.setTextOrHide(textView2, mainActivity2.getString(R.string.resent), -13315175);
                        authScreens4.startResendCountdown(button, 60, true);
                        return;
                    }
                    WidgetFactory.styleButton(button, mainActivity2.getString(R.string.resend), 1, true);
                    // A 401 ends the session instead of showing an error.
                    if (i7 == 401) {
                        mainActivity2.signOut(true);
                        return;
                    }
                    String string2;
                    // A success without "sent" shows the generic failure; "limit" gets its own
                    // text.
                    if (apiResult.isSuccess()) {
                        i4 = R.string.resend_failed;
                        string2 = mainActivity2.getString(i4);
                    } else if ("limit".equals(apiResult.getError())) {
                        i4 = R.string.err_limit;
                        string2 = mainActivity2.getString(i4);
                    } else {
                        string2 = apiResult.describe(mainActivity2);
                    }
                    AuthScreens.setTextOrHide(textView2, string2, -298619);
                    // A 429 restarts the same 60 countdown, so the button cannot be retried
                    // straight away.
                    if (i7 == 429) {
                        authScreens4.startResendCountdown(button, 60, true);
                        return;
                    }
                    return;
                }
                return;
            // Mode 4, set only by the MainActivity constructor: the result of a developer-game
            // request. str6 is named in the 409 message; str7 is matched against each game's
            // dev.main.
            default:
                MainActivity mainActivity3 = (MainActivity) obj4;
                ApiResult apiResult2 = (ApiResult) obj3;
                String str6 = (String) obj2;
                String str7 = (String) obj;
                boolean z = MainActivity.devModeEnabled;
                if (!mainActivity3.isFinishing()) {
                    if (apiResult2.statusCode == 401) {
                        mainActivity3.signOut(true);
                        return;
                    }
                    if (!apiResult2.isSuccess()) {
                        mainActivity3.showMessageDialog(apiResult2.statusCode == 409 ? mainActivity3.getString(R.string.dev_not_available, str6) : apiResult2.describe(mainActivity3));
                        return;
                    }
                    JSONObject optJSONObject = apiResult2.body.optJSONObject("game");
                    if (optJSONObject != null) {
                        // Rebuilds the library. The first entry whose dev.main equals str7 is
                        // replaced in place, null entries are dropped, and with no match the game
                        // goes at the end. Example: [A, B(main=str7), C] becomes [A, G, C].
                        JSONArray jSONArray = new JSONArray();
                        int i8 = 0;
                        boolean z2 = false;
                        while (true) {
                            if (i8 >= mainActivity3.allGames.length()) {
                                break;
                            }
                            JSONObject optJSONObject2 = mainActivity3.allGames.optJSONObject(i8);
                            JSONObject optJSONObject3 = optJSONObject2 == null ? null : optJSONObject2.optJSONObject("dev");
                            if (!z2 && optJSONObject3 != null && str7.equals(optJSONObject3.optString("main"))) {
                                jSONArray.put(optJSONObject);
                                z2 = true;
                            } else if (optJSONObject2 != null) {
                                jSONArray.put(optJSONObject2);
                            }
                            i8++;
                        }
                        if (!z2) {
                            jSONArray.put(optJSONObject);
                        }
                        mainActivity3.fillApkInfo(jSONArray);
                        mainActivity3.allGames = jSONArray;
                        mainActivity3.prefs.edit().putString("lib_cache", mainActivity3.allGames.toString()).apply();
                        // pendingSlug is retargeted only when already set, so an open detail view
                        // follows the new game; no view is opened otherwise.
                        String str8 = mainActivity3.pendingSlug;
                        if (str8 != null && !str8.equals(optJSONObject.optString("slug"))) {
                            mainActivity3.pendingSlug = optJSONObject.optString("slug");
                        }
                    }
                    View view = mainActivity3.rootFrame;
                    Typeface typeface = WidgetFactory.typeface;
                    if (view != null) {
                        view.performHapticFeedback(6);
                    }
                    mainActivity3.refreshProgress();
                    // The detail view is redrawn only while one is pending; the full refresh runs
                    // in any case.
                    if (mainActivity3.pendingSlug != null) {
                        mainActivity3.renderDetail(false);
                    }
                    mainActivity3.refreshData(true);
                    return;
                }
                return;
        }
    }

    /**
     * Order matters: str goes to p1, the name in the 409 message, and str2 to p2, the value
     * matched against dev.main.
     */
    public NetworkTask(MainActivity mainActivity, ApiResult apiResult, String str, String str2) {
        this.mode = 4;
        this.p0 = mainActivity;
        this.p3 = apiResult;
        this.p1 = str;
        this.p2 = str2;
    }
}
