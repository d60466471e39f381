/*
 * Applies an API result to the screen in one of three modes chosen by the constructor: mode 0
 * handles a sign-in reply, mode 1 a verification-code reply, and mode 2 the combined reply of a
 * full data refresh (library, store, player and update). The six Object slots hold different
 * things in each mode, and run casts them back by mode, so each constructor's argument order fixes
 * what the slots contain. Each branch does nothing once the activity is finishing. The refresh
 * path writes MainActivity fields and SharedPreferences caches, queues follow-up work on
 * activity.executor and schedules delayed work on mainHandler.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;
import com.syvirix.app.UpdateJob;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResponseHandler implements Runnable {
    /**
     * 0 means sign-in and 1 means verify. Any other value (the constructor sets 2) means the
     * refresh result.
     */
    public final int mode;
    public final Object context;
    public final Object value;
    /**
     * The sign-in or verify reply. In mode 2 it is the library result, which may be null.
     */
    public final ApiResult result;
    /**
     * In mode 2, view, statusView and button hold the player, update and store results instead of
     * widgets.
     */
    public final Object view;
    public final Object statusView;
    public final Object button;

    /**
     * Mode 1 constructor. onVerified runs only after a successful verification.
     */
    public ResponseHandler(AuthScreens screens, Button button, ApiResult result, WelcomeRunnable onVerified, TextView statusText, EditText codeInput) {
        this.mode = 1;
        this.context = screens;
        this.button = button;
        this.result = result;
        this.value = onVerified;
        this.statusView = statusText;
        this.view = codeInput;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                AuthScreens screens = (AuthScreens) this.context;
                Button actionButton = (Button) this.button;
                String login = (String) this.value;
                EditText codeInput = (EditText) this.view;
                TextView statusText = (TextView) this.statusView;
                MainActivity activity = screens.activity;
                if (!activity.isFinishing()) {
                    // The sign-in button label is restored before the outcome is checked, so it
                    // resets on both success and failure.
                    WidgetFactory.styleButton(actionButton, activity.getString(R.string.signin), 0, true);
                    if (!result.isSuccess()) {
                        // Any error starting with "code", such as "code" or "code_required",
                        // reveals and focuses the code field so a code can be entered.
                        if (result.getError().startsWith("code")) {
                            codeInput.setVisibility(View.VISIBLE);
                            codeInput.requestFocus();
                        }
                        String message;
                        // Status -1 is reported with the same message as the error "pubkey".
                        if (result.statusCode == -1) {
                            message = activity.getString(R.string.err_pubkey);
                        } else {
                            switch (result.getError()) {
                                case "pubkey":
                                    message = activity.getString(R.string.err_pubkey);
                                    break;
                                case "code":
                                    message = activity.getString(R.string.err_2fa_code);
                                    break;
                                case "limit":
                                    message = activity.getString(R.string.err_limit);
                                    break;
                                case "code_required":
                                    message = activity.getString(R.string.err_code_required);
                                    break;
                                case "credentials":
                                    message = activity.getString(R.string.err_credentials);
                                    break;
                                default:
                                    message = result.describe(activity);
                                    break;
                            }
                        }
                        AuthScreens.setTextOrHide(statusText, message, -298619);
                        return;
                    }
                    // On success, the body and the login go to onLoggedIn.
                    activity.onLoggedIn(result.body, login, true);
                    return;
                }
                return;
            }
            case 1: {
                AuthScreens screens = (AuthScreens) this.context;
                Button actionButton = (Button) this.button;
                WelcomeRunnable onVerified = (WelcomeRunnable) this.value;
                TextView statusText = (TextView) this.statusView;
                EditText codeInput = (EditText) this.view;
                MainActivity activity = screens.activity;
                if (!activity.isFinishing()) {
                    // The verify button label is restored before the outcome is checked.
                    WidgetFactory.styleButton(actionButton, activity.getString(R.string.verify_btn), 0, true);
                    // A success counts as verified unless the body explicitly sets verified to
                    // false. A missing key defaults to true.
                    if (result.isSuccess() && result.body.optBoolean("verified", true)) {
                        // The verified flag is saved before the toast and the callback run.
                        activity.prefs.edit().putBoolean("verified", true).apply();
                        Toast.makeText(activity, R.string.verified_toast, Toast.LENGTH_LONG).show();
                        onVerified.run();
                        return;
                    }
                    // A 401 signs the user out instead of showing an error.
                    if (result.statusCode == 401) {
                        activity.signOut(true);
                        return;
                    }
                    // Error "code" gets the wrong-code text and "limit" the rate-limit text.
                    // Anything else uses the result's description.
                    AuthScreens.setTextOrHide(statusText, "code".equals(result.getError()) ? activity.getString(R.string.err_code) : "limit".equals(result.getError()) ? activity.getString(R.string.err_limit) : result.describe(activity), -298619);
                    // Selecting the whole code lets the next code typed replace it.
                    codeInput.selectAll();
                    return;
                }
                return;
            }
            default: {
                // The slots follow the mode-2 constructor: value is the token, button the store
                // result, view the player result and statusView the update result.
                MainActivity activity = (MainActivity) this.context;
                String token = (String) this.value;
                ApiResult storeResult = (ApiResult) this.button;
                ApiResult playerResult = (ApiResult) this.view;
                ApiResult updateResult = (ApiResult) this.statusView;
                // Skipped when the activity is finishing or its root frame is gone.
                if (!activity.isFinishing() && activity.rootFrame != null) {
                    // The in-flight flag and the pull-to-refresh spinner are cleared before the
                    // token check, so even a reply for an old token ends the refresh indicator.
                    activity.refreshInFlight = false;
                    PullToRefreshLayout refreshLayout = activity.refreshLayout;
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                    // If the token the requests were made with no longer equals the current token,
                    // the rest of the reply is ignored.
                    if (Objects.equals(token, activity.getToken())) {
                        if (result != null && result.statusCode == 401) {
                            activity.signOut(true);
                            return;
                        }
                        // Offline means status 0 on the library result, or on the store result
                        // when the library result is null.
                        activity.offline = (result != null ? result : storeResult).statusCode == 0;
                        // Without a successful library result the previous library stays in place.
                        // Only a non-null failure sets errorMessage.
                        if (result == null || !result.isSuccess()) {
                            if (result != null) {
                                activity.errorMessage = result.describe(activity);
                            }
                        } else {
                            // A missing games array is treated as an empty library.
                            JSONArray games = result.body.optJSONArray("games");
                            if (games == null) {
                                games = new JSONArray();
                            }
                            activity.fillApkInfo(games);
                            activity.allGames = games;
                            activity.pendingCount = result.body.optInt("inboxUnread", 0);
                            // When the body asks for reattest, a SessionWorkTask in mode 2 is
                            // queued with the token.
                            if (result.body.optBoolean("reattest")) {
                                activity.executor.execute(new SessionWorkTask(activity.getApplicationContext(), token, 2));
                            }
                            // bytesRead is set to the current wall-clock time in milliseconds.
                            activity.bytesRead = System.currentTimeMillis();
                            activity.libraryLoaded = true;
                            activity.errorMessage = null;
                            // MainRunnable mode 3 is scheduled to run 1200 ms later.
                            activity.mainHandler.postDelayed(new MainRunnable(activity, 3), 1200L);
                            JSONObject user = result.body.optJSONObject("user");
                            if (user != null) {
                                try {
                                    // A user object without a verified flag takes the stored flag
                                    // (default true), so the putBoolean below does not reset a
                                    // stored false to true.
                                    if (!user.has("verified")) {
                                        user.put("verified", activity.prefs.getBoolean("verified", true));
                                    }
                                } catch (Exception ignored) {
                                }
                                activity.account = user;
                                SharedPreferences.Editor editor = activity.prefs.edit();
                                // The user fields are saved to preferences. Role defaults to
                                // "user" when absent.
                                editor.putString("user", user.optString("username")).putString("email", user.optString("email")).putBoolean("verified", user.optBoolean("verified", true)).putString("role", user.optString("role", "user")).apply();
                                if (!"admin".equals(user.optString("role"))) {
                                }
                            }
                            activity.prefs.edit().putString("lib_cache", activity.allGames.toString()).apply();
                            activity.libraryFetched = true;
                            JSONArray libraryGames = activity.allGames;
                            String currentToken = activity.getToken();
                            // TaskRunnable mode 7 is queued with the new library and the current
                            // token, and only when a token exists.
                            if (currentToken != null) {
                                activity.executor.execute(new TaskRunnable(activity, libraryGames, currentToken, 7));
                            }
                        }
                        // Store data is applied only when the store result succeeded and has a
                        // games array. Otherwise the previous store state and caches remain.
                        if (storeResult.isSuccess() && storeResult.body.optJSONArray("games") != null) {
                            activity.catalogItems = storeResult.body.optJSONArray("games");
                            activity.storeLoaded = true;
                            activity.appList = storeResult.body.optJSONArray("categories");
                            activity.storeExtras = storeResult.body.optJSONObject("extras");
                            // An absent extras or categories object is cached as an empty string,
                            // and signup_open defaults to true.
                            activity.prefs.edit().putString("extras_cache", activity.storeExtras != null ? activity.storeExtras.toString() : "").apply();
                            SharedPreferences.Editor editor = activity.prefs.edit();
                            editor.putString("store_cache", activity.catalogItems.toString());
                            JSONArray categories = activity.appList;
                            editor.putString("categories_cache", categories != null ? categories.toString() : "").putBoolean("signup_open", storeResult.body.optBoolean("signup", true)).apply();
                        }
                        // The player profile is replaced only by a successful reply whose body has
                        // a level.
                        if (playerResult != null && playerResult.isSuccess() && playerResult.body.has("level")) {
                            activity.playerProfile = playerResult.body;
                            activity.prefs.edit().putString("player_cache", activity.playerProfile.toString()).apply();
                        }
                        // An update is kept only if the update result succeeded and has an app
                        // object whose package equals this app's package name and whose
                        // versionCode exceeds 12413. Anything else sets updateInfo to null.
                        JSONObject update = (updateResult == null || !updateResult.isSuccess()) ? null : updateResult.body.optJSONObject("app");
                        if (update == null || !activity.getPackageName().equals(update.optString("package")) || update.optInt("versionCode") <= 12413) {
                            update = null;
                        }
                        activity.updateInfo = update;
                        String currentToken = activity.getToken();
                        // Only a new sha256 starts a fetch, so refreshes that return the same
                        // update do nothing. Without a token, selfUpdateSize becomes -1 and
                        // nothing is fetched.
                        if (update != null && !update.optString("sha256").equals(activity.updateSha256)) {
                            activity.updateSha256 = update.optString("sha256");
                            if (currentToken == null) {
                                activity.selfUpdateSize = -1L;
                            } else {
                                activity.selfUpdateSize = 0L;
                                activity.executor.execute(new TaskRunnable(activity, update, currentToken, 8));
                            }
                        }
                        // The remaining steps run whether or not the library part succeeded.
                        activity.refreshProgress();
                        // A pendingOpenSlug waits across refreshes until its slug is in the
                        // library, then opens once and is cleared.
                        if (activity.pendingOpenSlug != null && activity.findGameOrItem(activity.pendingOpenSlug) != null) {
                            activity.openGame(activity.pendingOpenSlug, null);
                            activity.pendingOpenSlug = null;
                            activity.showPendingMessage();
                        }
                        activity.promptUpdate();
                        // The background update job is switched on or off to match auto_update on
                        // every refresh.
                        UpdateJob.setEnabled(activity, activity.prefs.getBoolean("auto_update", false));
                        ViewGroup overlay;
                        // The auto-update question is asked at most once. It is asked only when it
                        // has never been asked, auto_update is off, isLoggedOut is false, the
                        // activity is live and the overlay is absent or has no children.
                        if (!activity.prefs.getBoolean("auto_asked", false) && !activity.prefs.getBoolean("auto_update", false) && !activity.isLoggedOut() && !activity.isFinishing() && ((overlay = activity.overlay) == null || overlay.getChildCount() <= 0)) {
                            boolean hasInstalledApk = false;
                            // Stops at the first game of kind "apk" whose package reports an
                            // installed version code of 0 or more.
                            for (int i = 0; i < activity.allGames.length() && !hasInstalledApk; i++) {
                                JSONObject game = activity.allGames.optJSONObject(i);
                                hasInstalledApk = game != null && "apk".equals(game.optString("kind")) && MainActivity.installedVersionCode(activity, game.optString("package")) >= 0;
                            }
                            if (hasInstalledApk) {
                                // auto_asked is saved before the dialog shows, so closing the
                                // dialog without choosing still counts as asked.
                                activity.prefs.edit().putBoolean("auto_asked", true).apply();
                                new AlertDialog.Builder(activity).setTitle(R.string.auto_ask_title).setMessage(R.string.auto_ask_msg).setPositiveButton(R.string.auto_ask_yes, new DialogClickListener(activity, 2)).setNegativeButton(R.string.auto_ask_no, null).show();
                            }
                        }
                        // Each refresh that passes the token check ends by restoring the developer
                        // session and resuming pending actions.
                        activity.restoreDeveloperSession();
                        activity.resumePendingActions();
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }

    /**
     * Mode 0: login is passed to onLoggedIn with the body on success.
     */
    public ResponseHandler(AuthScreens screens, Button button, ApiResult result, String login, EditText codeInput, TextView statusText) {
        this.mode = 0;
        this.context = screens;
        this.button = button;
        this.result = result;
        this.value = login;
        this.view = codeInput;
        this.statusView = statusText;
    }

    /**
     * Mode 2 argument order: libraryResult is the library, storeResult the store, playerResult the
     * player, updateResult the update. libraryResult may be null; storeResult must not.
     */
    public ResponseHandler(MainActivity activity, String token, ApiResult libraryResult, ApiResult storeResult, ApiResult playerResult, ApiResult updateResult) {
        // Mode 2 stores the library result in result and the store result in button, which the
        // default branch of run reads back.
        this.mode = 2;
        this.context = activity;
        this.value = token;
        this.result = libraryResult;
        this.button = storeResult;
        this.view = playerResult;
        this.statusView = updateResult;
    }
}
