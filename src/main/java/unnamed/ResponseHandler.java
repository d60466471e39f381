package unnamed;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;
import com.syvirix.app.UpdateJob;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main-thread handler for three responses, by mode: 0 sign-in, 1 email verification, 2 the
 * combined refresh. In mode 2 the fields named button, view and statusView hold ApiResults.
 */
public final class ResponseHandler implements Runnable {
    public final int mode;
    public final Object context;
    public final Object value;
    public final ApiResult result;
    public final Object view;
    public final Object statusView;
    public final Object button;

    public ResponseHandler(AuthScreens authScreens, Button button, ApiResult apiResult, WelcomeRunnable welcomeRunnable, TextView textView, EditText editText) {
        this.mode = 1;
        this.context = authScreens;
        this.button = button;
        this.result = apiResult;
        this.value = welcomeRunnable;
        this.statusView = textView;
        this.view = editText;
    }

    @Override
    public final void run() {
        int i = this.mode;
        Object obj = this.context;
        Object obj2 = this.value;
        Object obj3 = this.view;
        Object obj4 = this.statusView;
        Object obj5 = this.button;
        int i2 = 3;
        switch (i) {
            case 0:
                AuthScreens authScreens = (AuthScreens) obj;
                Button button2 = (Button) obj5;
                ApiResult apiResult = this.result;
                String str = (String) obj2;
                EditText editText = (EditText) obj3;
                TextView textView = (TextView) obj4;
                MainActivity mainActivity = authScreens.activity;
                // Each mode does nothing once the activity is finishing.
                if (!mainActivity.isFinishing()) {
                    WidgetFactory.styleButton(button2, mainActivity.getString(R.string.signin), 0, true);
                    if (!apiResult.isSuccess()) {
                        // startsWith("code") covers both "code" and "code_required", so either one
                        // reveals and focuses the code field.
                        if (apiResult.getError().startsWith("code")) {
                            editText.setVisibility(0);
                            editText.requestFocus();
                        }
                        String string;
                        // Status -1 always shows the pubkey error, whatever the error key.
                        if (apiResult.statusCode == -1) {
                            string = mainActivity.getString(R.string.err_pubkey);
                        } else {
                            switch (apiResult.getError()) {
                                case "pubkey":
                                    string = mainActivity.getString(R.string.err_pubkey);
                                    break;
                                case "code":
                                    string = mainActivity.getString(R.string.err_2fa_code);
                                    break;
                                case "limit":
                                    string = mainActivity.getString(R.string.err_limit);
                                    break;
                                case "code_required":
                                    string = mainActivity.getString(R.string.err_code_required);
                                    break;
                                case "credentials":
                                    string = mainActivity.getString(R.string.err_credentials);
                                    break;
                                default:
                                    string = apiResult.describe(mainActivity);
                                    break;
                            }
                        }
                        AuthScreens.setTextOrHide(textView, string, -298619);
                        return;
                    }
                    mainActivity.onLoggedIn(apiResult.body, str, true);
                    return;
                }
                return;
            case 1:
                AuthScreens authScreens2 = (AuthScreens) obj;
                Button button3 = (Button) obj5;
                ApiResult apiResult2 = this.result;
                WelcomeRunnable welcomeRunnable = (WelcomeRunnable) obj2;
                TextView textView2 = (TextView) obj4;
                EditText editText2 = (EditText) obj3;
                MainActivity activity = authScreens2.activity;
                if (!activity.isFinishing()) {
                    WidgetFactory.styleButton(button3, activity.getString(R.string.verify_btn), 0, true);
                    // A success body without "verified" counts as verified, because optBoolean
                    // defaults to true here.
                    if (apiResult2.isSuccess() && apiResult2.body.optBoolean("verified", true)) {
                        activity.prefs.edit().putBoolean("verified", true).apply();
                        Toast.makeText(activity, R.string.verified_toast, 1).show();
                        welcomeRunnable.run();
                        return;
                    }
                    if (apiResult2.statusCode == 401) {
                        activity.signOut(true);
                        return;
                    }
                    AuthScreens.setTextOrHide(textView2, "code".equals(apiResult2.getError()) ? activity.getString(R.string.err_code) : "limit".equals(apiResult2.getError()) ? activity.getString(R.string.err_limit) : apiResult2.describe(activity), -298619);
                    // Selecting the code lets the user type straight over it.
                    editText2.selectAll();
                    return;
                }
                return;
            default:
                MainActivity mainActivity2 = (MainActivity) obj;
                String str2 = (String) obj2;
                ApiResult apiResult3 = this.result;
                ApiResult storeResult = (ApiResult) obj5;
                ApiResult apiResult4 = (ApiResult) obj3;
                ApiResult apiResult5 = (ApiResult) obj4;
                boolean z = MainActivity.devModeEnabled;
                // With no rootFrame there is no UI to update, so the response is dropped.
                if (!mainActivity2.isFinishing() && mainActivity2.rootFrame != null) {
                    // The busy flag and the spinner are cleared before the token check, so even a
                    // stale response stops them.
                    mainActivity2.busy3 = false;
                    PullToRefreshLayout pullToRefreshLayout = mainActivity2.catalogClient;
                    if (pullToRefreshLayout != null) {
                        pullToRefreshLayout.setRefreshing(false);
                    }
                    // A response for a token that is no longer current changes nothing beyond this
                    // point.
                    if (Objects.equals(str2, mainActivity2.getToken())) {
                        if (apiResult3 != null && apiResult3.statusCode == 401) {
                            mainActivity2.signOut(true);
                            return;
                        }
                        // storeResult is read without a null check here and below, so it must
                        // never be null.
                        mainActivity2.busy2 = (apiResult3 != null ? apiResult3 : storeResult).statusCode == 0;
                        // A failed library request keeps the previous allGames; a null library
                        // result also leaves errorMessage unchanged.
                        if (apiResult3 == null || !apiResult3.isSuccess()) {
                            if (apiResult3 != null) {
                                mainActivity2.errorMessage = apiResult3.describe(mainActivity2);
                            }
                        } else {
                            JSONArray optJSONArray = apiResult3.body.optJSONArray("games");
                            if (optJSONArray == null) {
                                optJSONArray = new JSONArray();
                            }
                            mainActivity2.fillApkInfo(optJSONArray);
                            mainActivity2.allGames = optJSONArray;
                            mainActivity2.pendingCount = apiResult3.body.optInt("inboxUnread", 0);
                            if (apiResult3.body.optBoolean("reattest")) {
                                // The task gets the application context, not the activity.
                                mainActivity2.executor.execute(new SessionWorkTask(mainActivity2.getApplicationContext(), str2, 2));
                            }
                            mainActivity2.bytesRead = System.currentTimeMillis();
                            mainActivity2.loading = true;
                            mainActivity2.errorMessage = null;
                            // MainRunnable mode 3 runs 1200 ms later.
                            mainActivity2.mainHandler.postDelayed(new MainRunnable(mainActivity2, i2), 1200L);
                            JSONObject optJSONObject = apiResult3.body.optJSONObject("user");
                            if (optJSONObject != null) {
                                try {
                                    // A user object without "verified" takes the stored value
                                    // (default true), so an omission never clears the local flag.
                                    // A failed put is ignored.
                                    if (!optJSONObject.has("verified")) {
                                        optJSONObject.put("verified", mainActivity2.prefs.getBoolean("verified", true));
                                    }
                                } catch (Exception exception) {
                                }
                                mainActivity2.settings = optJSONObject;
                                SharedPreferences.Editor editor = mainActivity2.prefs.edit();
                                // role falls back to "user" when missing.
                                editor.putString("user", optJSONObject.optString("username")).putString("email", optJSONObject.optString("email")).putBoolean("verified", optJSONObject.optBoolean("verified", true)).putString("role", optJSONObject.optString("role", "user")).apply();
                                if (!"admin".equals(optJSONObject.optString("role"))) {
                                    HashMap hashMap = ReportingService.pending;
                                }
                            }
                            mainActivity2.prefs.edit().putString("lib_cache", mainActivity2.allGames.toString()).apply();
                            mainActivity2.paused2 = true;
                            JSONArray jSONArray2 = mainActivity2.allGames;
                            String str3 = mainActivity2.getToken();
                            // The token is read again, and the follow-up task is skipped when it
                            // is null.
                            if (str3 != null) {
                                mainActivity2.executor.execute(new TaskRunnable(mainActivity2, jSONArray2, str3, 7));
                            }
                        }
                        // Store data replaces the cached values only when a games array is
                        // present; missing extras or categories are cached as "".
                        if (storeResult.isSuccess() && storeResult.body.optJSONArray("games") != null) {
                            mainActivity2.catalogItems = storeResult.body.optJSONArray("games");
                            mainActivity2.paused = true;
                            mainActivity2.appList = storeResult.body.optJSONArray("categories");
                            mainActivity2.settings2 = storeResult.body.optJSONObject("extras");
                            mainActivity2.prefs.edit().putString("extras_cache", mainActivity2.settings2 != null ? mainActivity2.settings2.toString() : "").apply();
                            SharedPreferences.Editor editor2 = mainActivity2.prefs.edit();
                            editor2.putString("store_cache", mainActivity2.catalogItems.toString());
                            JSONArray jSONArray = mainActivity2.appList;
                            // signup_open defaults to true.
                            editor2.putString("categories_cache", jSONArray != null ? jSONArray.toString() : "").putBoolean("signup_open", storeResult.body.optBoolean("signup", true)).apply();
                        }
                        // Player data is taken only when it contains "level".
                        if (apiResult4 != null && apiResult4.isSuccess() && apiResult4.body.has("level")) {
                            mainActivity2.catalog = apiResult4.body;
                            mainActivity2.prefs.edit().putString("player_cache", mainActivity2.catalog.toString()).apply();
                        }
                        JSONObject optJSONObject2 = (apiResult5 == null || !apiResult5.isSuccess()) ? null : apiResult5.body.optJSONObject("app");
                        // The update offer is kept only for this app's package with a versionCode
                        // above 12413 (12413 dropped, 12414 kept); otherwise updateInfo is
                        // cleared.
                        if (optJSONObject2 == null || !mainActivity2.getPackageName().equals(optJSONObject2.optString("package")) || optJSONObject2.optInt("versionCode") <= 12413) {
                            optJSONObject2 = null;
                        }
                        mainActivity2.updateInfo = optJSONObject2;
                        String str4 = mainActivity2.getToken();
                        // Only a new sha256 starts a fetch, so refreshes that return the same
                        // update do nothing. Without a token, downloadedBytes becomes -1 and
                        // nothing is fetched.
                        if (optJSONObject2 != null && !optJSONObject2.optString("sha256").equals(mainActivity2.pendingSlug2)) {
                            mainActivity2.pendingSlug2 = optJSONObject2.optString("sha256");
                            if (str4 == null) {
                                mainActivity2.downloadedBytes = -1L;
                            } else {
                                mainActivity2.downloadedBytes = 0L;
                                mainActivity2.executor.execute(new TaskRunnable(mainActivity2, optJSONObject2, str4, 8));
                            }
                        }
                        mainActivity2.refreshProgress();
                        // A pending baseUrl waits across refreshes until its slug is in the
                        // library, then opens once and is cleared.
                        if (mainActivity2.baseUrl != null && mainActivity2.findGameOrItem(mainActivity2.baseUrl) != null) {
                            mainActivity2.openGame(mainActivity2.baseUrl, null);
                            mainActivity2.baseUrl = null;
                            mainActivity2.showPendingMessage();
                        }
                        mainActivity2.promptUpdate();
                        UpdateJob.setEnabled(mainActivity2, mainActivity2.prefs.getBoolean("auto_update", false));
                        ViewGroup viewGroup;
                        // The auto-update prompt needs all of: never asked, not enabled, logged
                        // in, no overlay shown, and at least one "apk" entry whose package yields
                        // a version code >= 0.
                        if (!mainActivity2.prefs.getBoolean("auto_asked", false) && !mainActivity2.prefs.getBoolean("auto_update", false) && !mainActivity2.isLoggedOut() && !mainActivity2.isFinishing() && ((viewGroup = mainActivity2.overlay) == null || viewGroup.getChildCount() <= 0)) {
                            boolean z2 = false;
                            for (int i4 = 0; i4 < mainActivity2.allGames.length() && !z2; i4++) {
                                JSONObject optJSONObject3 = mainActivity2.allGames.optJSONObject(i4);
                                z2 = optJSONObject3 != null && "apk".equals(optJSONObject3.optString("kind")) && MainActivity.installedVersionCode(mainActivity2, optJSONObject3.optString("package")) >= 0;
                            }
                            if (z2) {
                                // auto_asked is saved before the dialog shows, so the prompt
                                // appears at most once, even if dismissed.
                                mainActivity2.prefs.edit().putBoolean("auto_asked", true).apply();
                                new AlertDialog.Builder(mainActivity2).setTitle(R.string.auto_ask_title).setMessage(R.string.auto_ask_msg).setPositiveButton(R.string.auto_ask_yes, new DialogClickListener(mainActivity2, 2)).setNegativeButton(R.string.auto_ask_no, null).show();
                            }
                        }
                        mainActivity2.restoreDeveloperSession();
                        mainActivity2.resumePendingActions();
                        return;
                    }
                    return;
                }
                return;
        }
    }

    /**
     * Mode 0: str is passed to onLoggedIn with the body on success.
     */
    public ResponseHandler(AuthScreens authScreens, Button button, ApiResult apiResult, String str, EditText editText, TextView textView) {
        this.mode = 0;
        this.context = authScreens;
        this.button = button;
        this.result = apiResult;
        this.value = str;
        this.view = editText;
        this.statusView = textView;
    }

    /**
     * Mode 2 argument order: apiResult is the library, apiResult2 the store, apiResult3 the
     * player, apiResult4 the update. apiResult may be null; apiResult2 must not.
     */
    public ResponseHandler(MainActivity mainActivity, String str, ApiResult apiResult, ApiResult apiResult2, ApiResult apiResult3, ApiResult apiResult4) {
        this.mode = 2;
        this.context = mainActivity;
        this.value = str;
        this.result = apiResult;
        this.button = apiResult2;
        this.view = apiResult3;
        this.statusView = apiResult4;
    }
}
