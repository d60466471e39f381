/*
 * Packs a dozen unrelated deferred jobs into one Runnable, picked by kind, with up to three
 * untyped operands that each case casts back. Background cases do the blocking work: Google
 * verification, reporting installed games, probing the self-update size and checking install
 * sessions. They then post a follow-up to the activity's mainHandler, where the UI cases run: auth
 * dialogs, availability labels and install cleanup. Case 10 posts case 5, and case 8 posts
 * UiTaskRunnable kind 0. The two constructors put their second and third arguments into different
 * slots, so a caller must match the cast its case applies to value and arg.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvirix.app.Downloads;
import com.syvirix.app.MainActivity;
import com.syvirix.app.R;
import com.syvirix.app.UpdateJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TaskRunnable
implements Runnable {
    /**
     * Chooses the branch in run(): kinds 0 to 11 are handled explicitly, and any other value falls
     * to the default update-job branch.
     */
    public final int kind;
    public final Object target;
    public final Object value;
    public final Object arg;

    /**
     * The second argument goes to value and the third to arg.
     */
    public TaskRunnable(Object target, Object value, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.arg = arg;
    }

    /**
     * Unlike the other constructor, the second argument goes to arg and the String to value; for
     * example new TaskRunnable(activity, allGames, token, 7) leaves the games array in arg and the
     * token in value.
     */
    public TaskRunnable(Object target, Object arg, String value, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Runs the Google verify call on a worker thread. Any failure, including building the
            // JSON body, becomes a response with status -1 and an empty body, so a result is
            // always posted back.
            case 0: {
                AuthScreens screen = (AuthScreens)this.target;
                String code = (String)this.value;
                String token = (String)this.arg;
                ApiResult response;
                try {
                    JSONObject body = new JSONObject();
                    body.put("code", code);
                    response = DeviceAttestation.requestApi("POST", "/api/app/google-verify", body, token);
                }
                catch (Exception exception) {
                    response = new ApiResult(-1, new JSONObject());
                }
                // Hands the result to the main thread through TaskRunnable2 kind 0.
                screen.activity.mainHandler.post(new TaskRunnable2(screen, response, 0));
                return;
            }
            case 1: {
                AuthScreens screen = (AuthScreens)this.target;
                LinearLayout strip = (LinearLayout)this.value;
                HorizontalScrollView scroller = (HorizontalScrollView)this.arg;
                // How far the strip overflows the visible width; if the content fits, no
                // animation is created.
                int overflow = strip.getWidth() - scroller.getWidth();
                if (overflow <= 0) return;
                ValueAnimator animator = ValueAnimator.ofInt(0, overflow);
                // Speed is about 22 dp per second with a 4 s minimum; for example, 440 px of
                // overflow at 66 px per 22 dp gives 440*1000/66 = 6666 ms, while 100 px would give
                // 1515 ms and be raised to 4000 ms.
                animator.setDuration(Math.max(4000L, overflow * 1000L / WidgetFactory.dpToPx(screen.activity, 22.0f)));
                animator.setInterpolator(new LinearInterpolator());
                // REVERSE with an INFINITE count makes the scroll bounce back and forth without
                // end.
                animator.setRepeatMode(ValueAnimator.REVERSE);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.addUpdateListener(new AnimatorUpdateDispatcher(scroller, 1));
                animator.start();
                // The touch handler and the attach listener both receive the animator, so touches
                // and detaching from the window can act on the running loop.
                scroller.setOnTouchListener(new TouchHandler(animator, 0));
                scroller.addOnAttachStateChangeListener(new ViewAttachListener(animator, 0));
                return;
            }
            case 2: {
                AuthScreens screen = (AuthScreens)this.target;
                ApiResult response = (ApiResult)this.arg;
                String authCode = (String)this.value;
                MainActivity activity = screen.activity;
                // A result that arrives after the activity began finishing is dropped.
                if (activity.isFinishing()) return;
                if (response.isSuccess()) {
                    // On success the stored "g_verifier" entry is removed before the login is
                    // saved.
                    activity.prefs.edit().remove("g_verifier").apply();
                    activity.onLoggedIn(response.body, "", true);
                    return;
                }
                String error = response.getError();
                // Both errors ask for a second-factor code; "code" means a code was already sent
                // and rejected, so the dialog title switches to err_2fa_code.
                if ("code_required".equals(error) || "code".equals(error)) {
                    boolean codeRejected = "code".equals(error);
                    EditText codeField = WidgetFactory.createTextField(activity, activity.getString(R.string.hint_code), InputType.TYPE_CLASS_NUMBER);
                    // Input is capped at 6 characters.
                    codeField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                    FrameLayout container = new FrameLayout(activity);
                    container.setPadding(WidgetFactory.dpToPx(activity, 20.0f), WidgetFactory.dpToPx(activity, 8.0f), WidgetFactory.dpToPx(activity, 20.0f), 0);
                    container.addView(codeField);
                    // The sign-in button's listener gets the code field and the auth code from
                    // this task.
                    new AlertDialog.Builder(activity).setTitle(codeRejected ? R.string.err_2fa_code : R.string.google_2fa).setView(container).setPositiveButton(R.string.signin, new DialogClickListener2(screen, codeField, authCode)).setNegativeButton(android.R.string.cancel, new DialogActionListener(screen, 2)).show();
                    return;
                }
                // Every other failure also discards "g_verifier". The message is err_pubkey for
                // status -1, err_limit for the "limit" error, and google_failed otherwise.
                activity.prefs.edit().remove("g_verifier").apply();
                new AlertDialog.Builder(activity).setMessage(activity.getString(response.statusCode == -1 ? R.string.err_pubkey : ("limit".equals(error) ? R.string.err_limit : R.string.google_failed))).setPositiveButton(android.R.string.ok, null).show();
                return;
            }
            // Applies an availability result on the main thread. A null available means no answer,
            // which gets a neutral text rather than free or taken.
            case 3: {
                AuthScreens screen = (AuthScreens)this.target;
                CellHolder check = (CellHolder)this.value;
                Boolean available = (Boolean)this.arg;
                if (screen.activity.isFinishing()) return;
                // Text colour used for the taken state, shared by both the username and email
                // branches.
                int takenColor = -298619;
                switch (check.kind) {
                    case 0: {
                        AuthScreens owner = check.owner;
                        int requestId = check.requestId;
                        TextView statusView = check.statusView;
                        Context context = owner.activity;
                        // Drops a stale result whose requestId no longer matches the owner's
                        // usernameCheckId, so only the latest username check updates the label.
                        if (requestId != owner.usernameCheckId) return;
                        if (available == null) {
                            AuthScreens.setTextOrHide(statusView, context.getString(R.string.username_help), -10592664);
                            return;
                        }
                        AuthScreens.setTextOrHide(statusView, context.getString(available ? R.string.username_free : R.string.username_taken), available ? -13315175 : takenColor);
                        return;
                    }
                    default: {
                        AuthScreens owner = check.owner;
                        int requestId = check.requestId;
                        TextView statusView = check.statusView;
                        // The same stale-result guard for email checks, against emailCheckId,
                        // except that a null result clears the label instead of showing help.
                        if (requestId != owner.emailCheckId) return;
                        if (available == null) {
                            AuthScreens.setTextOrHide(statusView, "", -10592664);
                            return;
                        }
                        AuthScreens.setTextOrHide(statusView, owner.activity.getString(available ? R.string.email_free : R.string.email_taken), available ? -13315175 : takenColor);
                        return;
                    }
                }
            }
            // The item's state is captured before the optional runnable runs, so the task list is
            // saved only when that runnable changed it. For example, a state moving from 1 to 2 is
            // persisted, and a null runnable never triggers a save here.
            case 4: {
                Downloads downloads = (Downloads)this.target;
                DownloadItem item = (DownloadItem)this.value;
                Runnable runnable = (Runnable)this.arg;
                int stateBefore = item.state;
                if (runnable != null) {
                    runnable.run();
                }
                MainActivity mainActivity = Downloads.mainActivity;
                if (mainActivity != null) {
                    // The activity is notified only while Downloads holds one; the notification is
                    // refreshed either way.
                    mainActivity.onDownloadUpdate(item);
                }
                downloads.refreshNotification();
                if (item.state == stateBefore) return;
                Downloads.saveTasks(downloads);
                return;
            }
            // Main-thread half of case 10: value holds the slugs whose install sessions vanished
            // and arg holds the snapshot map those slugs were checked against.
            case 5: {
                MainActivity activity = (MainActivity)this.target;
                ArrayList goneSlugs = (ArrayList)this.value;
                HashMap snapshot = (HashMap)this.arg;
                if (activity.isDestroyed()) return;
                int size = goneSlugs.size();
                for (int i = 0; i < size; i++) {
                    String slug = (String)goneSlugs.get(i);
                    ConcurrentHashMap pendingInstalls = MainActivity.pendingInstalls;
                    Object[] session = (Object[])pendingInstalls.get(slug);
                    // Only drop entries that still belong to the session that was checked
                    if (session != snapshot.get(slug)) continue;
                    // Clears every per-slug install record, including the persisted "inst_run_"
                    // key, so the slug no longer shows as installing.
                    activity.activeSlugs.remove(slug);
                    pendingInstalls.remove(slug);
                    activity.prefs.edit().remove("inst_run_" + slug).apply();
                    activity.installProgress.remove(slug);
                    activity.installConfirmIntents.remove(slug);
                    activity.installPrompts.remove(slug);
                    activity.ownedSlugs.remove(slug);
                    // The "app" entry never gets an "apkv_" version record.
                    if ("app".equals(slug)) continue;
                    JSONObject game = activity.findGameBySlug(slug);
                    // Records the snapshot's version (element 1 of the session array) as "apkv_"
                    // only when the game's package is installed, meaning installedVersionCode is not
                    // negative.
                    if (MainActivity.installedVersionCode(activity, game == null ? "" : game.optString("package")) < 0L) continue;
                    activity.prefs.edit().putString("apkv_" + slug, String.valueOf(session[1])).apply();
                }
                activity.refreshProgress();
                return;
            }
            case 6: {
                MainActivity activity = (MainActivity)this.target;
                String slug = (String)this.value;
                FrameLayout coverContainer = (FrameLayout)this.arg;
                activity.openGame(slug, coverContainer);
                return;
            }
            // Reports installed games: builds a map from slug to version code of every game whose
            // package is installed, then posts it together with the list of slugs and device info.
            case 7: {
                MainActivity activity = (MainActivity)this.target;
                JSONArray games = (JSONArray)this.arg;
                String token = (String)this.value;
                JSONObject versions = new JSONObject();
                for (int i = 0; i < games.length(); i++) {
                    JSONObject game = games.optJSONObject(i);
                    // Null array entries and uninstalled packages (version -1) are skipped.
                    long versionCode = game == null ? -1L : MainActivity.installedVersionCode(activity, game.optString("package"));
                    if (versionCode >= 0L) {
                        try {
                            // A duplicate slug overwrites the earlier version; a put that fails is
                            // skipped without stopping the loop.
                            versions.put(game.optString("slug"), versionCode);
                        }
                        catch (Exception exception) {}
                    }
                }
                JSONObject body = new JSONObject();
                JSONArray installed = new JSONArray();
                // The "installed" array is exactly the keys of the versions map.
                Iterator<String> iterator = versions.keys();
                while (iterator.hasNext()) {
                    installed.put(iterator.next());
                }
                try {
                    body.put("installed", installed).put("versions", versions).put("dev", DeviceAttestation.collectDeviceInfo(activity));
                }
                catch (Exception exception) {}
                // The response is discarded, so a failed report is not retried here.
                DeviceAttestation.requestApi("POST", "/api/app/installed", body, token);
                return;
            }
            case 8: {
                MainActivity activity = (MainActivity)this.target;
                JSONObject update = (JSONObject)this.arg;
                String token = (String)this.value;
                // Without update info, -1 is used and no probe runs; otherwise the expected sha256
                // and size from the update are passed along with the token.
                long deltaSize = update != null ? Downloads.probeSize(activity, null, "syvirix", "self", update.optString("sha256"), update.optLong("size"), token) : -1L;
                // The result is applied on the main thread, where UiTaskRunnable ignores it if the
                // update info has since changed.
                activity.mainHandler.post(new UiTaskRunnable(activity, update, deltaSize, 0));
                return;
            }
            case 9: {
                MainActivity activity = (MainActivity)this.target;
                HorizontalScrollView scroller = (HorizontalScrollView)this.value;
                TextView tab = (TextView)this.arg;
                // Scrolls so the tab's left edge sits 24 dp from the start, clamped at 0; for
                // example, a left of 50 px with 24 dp = 72 px scrolls to 0.
                scroller.smoothScrollTo(Math.max(0, tab.getLeft() - WidgetFactory.dpToPx(activity, 24.0f)), 0);
                return;
            }
            case 10: {
                MainActivity activity = (MainActivity)this.target;
                HashMap snapshot = (HashMap)this.value;
                PackageInstaller installer = (PackageInstaller)this.arg;
                ArrayList goneSlugs = new ArrayList<>();
                // Each value is an Object[] whose element 0 is a session id. A session that still
                // exists is kept, while a null lookup or an exception counts the slug as gone.
                for (Map.Entry entry : (Set<Map.Entry>)snapshot.entrySet()) {
                    try {
                        if (installer.getSessionInfo((Integer)((Object[])entry.getValue())[0]) != null) continue;
                    }
                    catch (Exception exception) {}
                    goneSlugs.add((String)entry.getKey());
                }
                if (goneSlugs.isEmpty()) return;
                // Posts case 5 with the same map, so it can check that each pending entry is still
                // the one seen here before clearing it.
                activity.mainHandler.post(new TaskRunnable(activity, goneSlugs, snapshot, 5));
                return;
            }
            case 11: {
                Object[] result = (Object[])this.target;
                Callable callable = (Callable)this.value;
                CountDownLatch latch = (CountDownLatch)this.arg;
                try {
                    // Stores the callable's result in element 0 of the shared array; if it throws,
                    // that slot keeps its earlier content and the error is only logged.
                    result[0] = callable.call();
                }
                catch (Exception exception) {
                    Logger.recordTrail("resume job: " + exception);
                }
                finally {
                    // The countdown is in finally, so a waiting thread is released even when the
                    // callable fails.
                    latch.countDown();
                }
                return;
            }
            // Runs the update check and always reports back to the job scheduler.
            default: {
                UpdateJob job = (UpdateJob)this.target;
                SharedPreferences prefs = (SharedPreferences)this.value;
                JobParameters params = (JobParameters)this.arg;
                boolean retry;
                try {
                    retry = job.runUpdateCheck(prefs);
                }
                catch (Throwable throwable) {
                    Logger.recordTrail("update job failed: " + throwable);
                    Log.w("AppUpdates", "failed", throwable);
                    // Any Throwable ends the job without asking for a retry.
                    retry = false;
                }
                // A retry is requested only when the check asked for one and the job was not
                // cancelled meanwhile.
                job.jobFinished(params, retry && !job.cancelled);
                return;
            }
        }
    }
}
