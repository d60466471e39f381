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
import com.syvirix.app.ResumeJob;
import com.syvirix.app.UpdateJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
    public TaskRunnable(Object object, Object object2, Object object3, int n) {
        this.kind = n;
        this.target = object;
        this.value = object2;
        this.arg = object3;
    }

    /**
     * Unlike the other constructor, the second argument goes to arg and the String to value; for
     * example new TaskRunnable(activity, allGames, token, 7) leaves the games array in arg and the
     * token in value.
     */
    public TaskRunnable(Object object, Object object2, String string, int n) {
        this.kind = n;
        this.target = object;
        this.arg = object2;
        this.value = string;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Runs the Google verify call on a worker thread. Any failure, including building the
            // JSON body, becomes a response with status -1 and an empty body, so a result is
            // always posted back.
            case 0: {
                AuthScreens screen = (AuthScreens)this.target;
                String string = (String)this.value;
                String string2 = (String)this.arg;
                ApiResult response;
                try {
                    JSONObject body = new JSONObject();
                    body.put("code", string);
                    response = DeviceAttestation.requestApi("POST", "/api/app/google-verify", body, string2);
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
                LinearLayout linearLayout = (LinearLayout)this.value;
                HorizontalScrollView horizontalScrollView = (HorizontalScrollView)this.arg;
                // n is how far the strip overflows the visible width; if the content fits, no
                // animation is created.
                int n = linearLayout.getWidth() - horizontalScrollView.getWidth();
                if (n <= 0) return;
                ValueAnimator valueAnimator = ValueAnimator.ofInt(0, n);
                // Speed is about 22 dp per second with a 4 s minimum; for example, 440 px of
                // overflow at 66 px per 22 dp gives 440*1000/66 = 6666 ms, while 100 px would give
                // 1515 ms and be raised to 4000 ms.
                valueAnimator.setDuration(Math.max(4000L, n * 1000L / WidgetFactory.dpToPx(screen.activity, 22.0f)));
                valueAnimator.setInterpolator(new LinearInterpolator());
                // Repeat mode 2 with a count of -1 makes the scroll bounce back and forth without
                // end.
                valueAnimator.setRepeatMode(2);
                valueAnimator.setRepeatCount(-1);
                valueAnimator.addUpdateListener(new AnimatorUpdateDispatcher(horizontalScrollView, 1));
                valueAnimator.start();
                // The touch handler and the attach listener both receive the animator, so touches
                // and detaching from the window can act on the running loop.
                horizontalScrollView.setOnTouchListener(new TouchHandler(valueAnimator, 0));
                horizontalScrollView.addOnAttachStateChangeListener(new ViewAttachListener(valueAnimator, 0));
                return;
            }
            case 2: {
                AuthScreens screen = (AuthScreens)this.target;
                ApiResult response = (ApiResult)this.arg;
                String string = (String)this.value;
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
                    boolean bl = "code".equals(error);
                    EditText editText = WidgetFactory.createTextField(activity, activity.getString(R.string.hint_code), 2);
                    // Input is capped at 6 characters.
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                    FrameLayout frameLayout = new FrameLayout(activity);
                    frameLayout.setPadding(WidgetFactory.dpToPx(activity, 20.0f), WidgetFactory.dpToPx(activity, 8.0f), WidgetFactory.dpToPx(activity, 20.0f), 0);
                    frameLayout.addView(editText);
                    // The sign-in button's listener gets the code field and the value string from
                    // this task.
                    new AlertDialog.Builder(activity).setTitle(bl ? R.string.err_2fa_code : R.string.google_2fa).setView(frameLayout).setPositiveButton(R.string.signin, new DialogClickListener2(screen, editText, string)).setNegativeButton(android.R.string.cancel, new DialogActionListener(screen, 2)).show();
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
                int n2 = -298619;
                switch (check.kind) {
                    case 0: {
                        AuthScreens owner = check.owner;
                        int requestId = check.requestId;
                        TextView textView = check.statusView;
                        Context context = owner.activity;
                        // Drops a stale result whose requestId no longer matches the owner's
                        // pendingSeconds, so only the latest username check updates the label.
                        if (requestId != owner.pendingSeconds) return;
                        if (available == null) {
                            AuthScreens.setTextOrHide(textView, context.getString(R.string.username_help), -10592664);
                            return;
                        }
                        AuthScreens.setTextOrHide(textView, context.getString(available.booleanValue() ? R.string.username_free : R.string.username_taken), available.booleanValue() ? -13315175 : n2);
                        return;
                    }
                    default: {
                        AuthScreens owner = check.owner;
                        int requestId = check.requestId;
                        TextView textView = check.statusView;
                        // The same stale-result guard for email checks, against resultCode, except
                        // that a null result clears the label instead of showing help.
                        if (requestId != owner.resultCode) return;
                        if (available == null) {
                            AuthScreens.setTextOrHide(textView, "", -10592664);
                            return;
                        }
                        AuthScreens.setTextOrHide(textView, owner.activity.getString(available.booleanValue() ? R.string.email_free : R.string.email_taken), available.booleanValue() ? -13315175 : n2);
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
                LinkedHashMap tasks = Downloads.tasks;
                int n = item.state;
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
                if (item.state == n) return;
                Downloads.saveTasks(downloads);
                return;
            }
            // Main-thread half of case 10: value holds the slugs whose install sessions vanished
            // and arg holds the snapshot map those slugs were checked against.
            case 5: {
                MainActivity activity = (MainActivity)this.target;
                ArrayList arrayList = (ArrayList)this.value;
                HashMap hashMap = (HashMap)this.arg;
                boolean bl = MainActivity.devModeEnabled;
                if (activity.isDestroyed()) return;
                int size = arrayList.size();
                for (int i = 0; i < size; i++) {
                    String string = (String)arrayList.get(i);
                    ConcurrentHashMap pendingInstalls = MainActivity.pendingInstalls;
                    Object[] arrobject = (Object[])pendingInstalls.get(string);
                    // Only drop entries that still belong to the session that was checked
                    if (arrobject != hashMap.get(string)) continue;
                    // Clears every per-slug install record, including the persisted "inst_run_"
                    // key, so the slug no longer shows as installing.
                    activity.activeSlugs.remove(string);
                    pendingInstalls.remove(string);
                    activity.prefs.edit().remove("inst_run_" + string).apply();
                    activity.installProgress.remove(string);
                    activity.editionMap.remove(string);
                    activity.installPrompts.remove(string);
                    activity.ownedSlugs.remove(string);
                    // The "app" entry never gets an "apkv_" version record.
                    if ("app".equals(string)) continue;
                    JSONObject game = activity.findGameBySlug(string);
                    // Records the snapshot's version (element 1 of the session array) as "apkv_"
                    // only when the game's package is installed, meaning installedVersionCode is not
                    // negative.
                    if (MainActivity.installedVersionCode(activity, game == null ? "" : game.optString("package")) < 0L) continue;
                    activity.prefs.edit().putString("apkv_" + string, String.valueOf(arrobject[1])).apply();
                }
                activity.refreshProgress();
                return;
            }
            case 6: {
                MainActivity mainActivity = (MainActivity)this.target;
                String string = (String)this.value;
                FrameLayout frameLayout = (FrameLayout)this.arg;
                boolean bl = MainActivity.devModeEnabled;
                mainActivity.openGame(string, frameLayout);
                return;
            }
            // Reports installed games: builds a map from slug to version code of every game whose
            // package is installed, then posts it together with the list of slugs and device info.
            case 7: {
                MainActivity activity = (MainActivity)this.target;
                JSONArray games = (JSONArray)this.arg;
                String token = (String)this.value;
                boolean bl = MainActivity.devModeEnabled;
                JSONObject jSONObject = new JSONObject();
                for (int n = 0; n < games.length(); n++) {
                    JSONObject game = games.optJSONObject(n);
                    // Null array entries and uninstalled packages (version -1) are skipped.
                    long l = game == null ? -1L : MainActivity.installedVersionCode(activity, game.optString("package"));
                    if (l >= 0L) {
                        try {
                            // A duplicate slug overwrites the earlier version; a put that fails is
                            // skipped without stopping the loop.
                            jSONObject.put(game.optString("slug"), l);
                        }
                        catch (Exception exception) {}
                    }
                }
                JSONObject jSONObject2 = new JSONObject();
                JSONArray installed = new JSONArray();
                // The "installed" array is exactly the keys of the versions map.
                Iterator<String> iterator = jSONObject.keys();
                while (iterator.hasNext()) {
                    installed.put(iterator.next());
                }
                try {
                    jSONObject2.put("installed", installed).put("versions", jSONObject).put("dev", DeviceAttestation.collectDeviceInfo(activity));
                }
                catch (Exception exception) {}
                // The response is discarded, so a failed report is not retried here.
                DeviceAttestation.requestApi("POST", "/api/app/installed", jSONObject2, token);
                return;
            }
            case 8: {
                MainActivity activity = (MainActivity)this.target;
                JSONObject update = (JSONObject)this.arg;
                String token = (String)this.value;
                boolean bl = MainActivity.devModeEnabled;
                LinkedHashMap tasks = Downloads.tasks;
                // Without update info, -1 is used and no probe runs; otherwise the expected sha256
                // and size from the update are passed along with the token.
                long l = update != null ? Downloads.probeSize(activity, null, "syvirix", "self", update.optString("sha256"), update.optLong("size"), token) : -1L;
                // The result is applied on the main thread, where UiTaskRunnable ignores it if the
                // update info has since changed.
                activity.mainHandler.post(new UiTaskRunnable(activity, update, l, 0));
                return;
            }
            case 9: {
                MainActivity activity = (MainActivity)this.target;
                HorizontalScrollView horizontalScrollView = (HorizontalScrollView)this.value;
                TextView textView = (TextView)this.arg;
                boolean bl = MainActivity.devModeEnabled;
                // Scrolls so the tab's left edge sits 24 dp from the start, clamped at 0; for
                // example, a left of 50 px with 24 dp = 72 px scrolls to 0.
                horizontalScrollView.smoothScrollTo(Math.max(0, textView.getLeft() - WidgetFactory.dpToPx(activity, 24.0f)), 0);
                return;
            }
            case 10: {
                MainActivity mainActivity = (MainActivity)this.target;
                HashMap hashMap = (HashMap)this.value;
                PackageInstaller packageInstaller = (PackageInstaller)this.arg;
                boolean bl = MainActivity.devModeEnabled;
                ArrayList list = new ArrayList<>();
                // Each value is an Object[] whose element 0 is a session id. A session that still
                // exists is kept, while a null lookup or an exception counts the slug as gone.
                for (Map.Entry entry : (Set<Map.Entry>)hashMap.entrySet()) {
                    try {
                        if (packageInstaller.getSessionInfo((Integer)((Object[])entry.getValue())[0]) != null) continue;
                    }
                    catch (Exception exception) {}
                    list.add((String)entry.getKey());
                }
                if (list.isEmpty()) return;
                // Posts case 5 with the same map, so it can check that each pending entry is still
                // the one seen here before clearing it.
                mainActivity.mainHandler.post(new TaskRunnable(mainActivity, list, hashMap, 5));
                return;
            }
            case 11: {
                Object[] arrobject = (Object[])this.target;
                Callable callable = (Callable)this.value;
                CountDownLatch latch = (CountDownLatch)this.arg;
                boolean bl = ResumeJob.inJobFallback;
                try {
                    // Stores the callable's result in element 0 of the shared array; if it throws,
                    // that slot keeps its earlier content and the error is only logged.
                    arrobject[0] = callable.call();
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
                int n = UpdateJob.JOB_ID;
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
