/*
 * Handles PackageInstaller status broadcasts for a MainActivity, keyed by a "slug" extra. A status
 * of -1 launches the confirmation screen, stores a copy of it in installConfirmIntents and reschedules the
 * activity's pollTask. A final status from the current run, or with no slug, clears all per-slug
 * install tracking and then handles success, user abort or failure. A final status from an earlier
 * run only schedules a resume. Broadcasts marked "dev" skip all of this and go to a navigation
 * task.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.SystemClock;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;

public final class InstallResultReceiver
extends BroadcastReceiver {
    public final MainActivity activity;

    public InstallResultReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        HashSet installing = activity.activeSlugs;
        Runnable pollTask = activity.pollTask;
        HashMap prompts = activity.installPrompts;
        HashMap confirmIntents = activity.installConfirmIntents;
        Handler handler = activity.mainHandler;
        String slug = intent.getStringExtra("slug");
        // A missing status reads as STATUS_FAILURE, so it never takes the confirmation branch.
        int status = intent.getIntExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE);
        Logger.recordTrail("install result " + slug + " status " + status + " " + intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE"));
        // A non-zero "dev" extra bypasses all install tracking and starts NavigationTask kind 3
        // after 300 ms.
        if (intent.getLongExtra("dev", 0L) != 0L) {
            handler.postDelayed(new NavigationTask(activity, 3), 300L);
            return;
        }
        ComponentName componentName = null;
        // STATUS_PENDING_USER_ACTION carries a confirmation Intent in EXTRA_INTENT.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = (Intent)intent.getParcelableExtra("android.intent.extra.INTENT");
            if (confirm != null) {
                componentName = confirm.resolveActivity(activity.getPackageManager());
            }
            // The confirmation is launched only when it resolves to nothing or to another package,
            // never to this app's own package.
            if (confirm != null && (componentName == null || !activity.getPackageName().equals(componentName.getPackageName()))) {
                try {
                    // Strip URI permission grant flags before launching the confirmation
                    confirm.setFlags(confirm.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                    if (slug != null) {
                        // A copy is kept per slug in installConfirmIntents, separate from the flags added for
                        // launching.
                        confirmIntents.put(slug, new Intent(confirm));
                    }
                    // If the launch throws, the error is ignored and progress and polling below
                    // still run.
                    activity.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                catch (Exception exception) {}
            }
            if (slug != null) {
                // Marks the slug as progress state 2 and records when, then replaces any pending
                // pollTask so only one 30 s poll is queued.
                activity.updateProgress(slug, 2);
                prompts.put(slug, SystemClock.uptimeMillis());
                handler.removeCallbacks(pollTask);
                handler.postDelayed(pollTask, 30000L);
            }
        } else if (slug == null || status == PackageInstaller.STATUS_SUCCESS || intent.getLongExtra("run", 0L) == MainActivity.randomSeed) {
            if (slug != null) {
                activity.prefs.edit().remove("inst_run_".concat(slug)).apply();
            }
            // Removing a null slug from the set is harmless, so this runs even without a slug.
            installing.remove(slug);
            if (slug != null) {
                MainActivity.pendingInstalls.remove(slug);
                activity.installProgress.remove(slug);
                confirmIntents.remove(slug);
                prompts.remove(slug);
                activity.ownedSlugs.remove(slug);
            }
            Logger.dumpPerfReport(activity, "install status " + status);
            // On success: record version "v" as "apkv_", delete the downloaded APK, report
            // installed games when a token exists, set activeKey, start any world update, and open
            // the game if the overlay is showing.
            if (status == PackageInstaller.STATUS_SUCCESS) {
                if (!"app".equals(slug)) {
                    activity.prefs.edit().putString("apkv_" + slug, intent.getStringExtra("v")).apply();
                }
                MainActivity.apkFile(activity, slug).delete();
                if (!"app".equals(slug)) {
                    JSONArray allGames = activity.allGames;
                    String token = activity.getToken();
                    if (token != null) {
                        activity.executor.execute(new TaskRunnable(activity, allGames, token, 7));
                    }
                    Logger.recordTrail("ready " + slug);
                    activity.activeKey = slug;
                    if (activity.hasWorldUpdate(activity.findGameBySlug(slug))) {
                        activity.startWorldDownload(slug);
                    }
                    if (activity.findGameBySlug(slug) != null && activity.overlay != null) {
                        activity.openGame(slug, null);
                    }
                }
            } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                if (!"app".equals(slug)) {
                    activity.prefs.edit().putString("inst_declined_" + slug, intent.getStringExtra("v")).apply();
                    activity.showMessageDialog(activity.getString(R.string.install_aborted));
                }
            } else {
                // Other failures show the installer's message when present, otherwise a generic
                // failure text.
                String message = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
                activity.showMessageDialog(message == null ? activity.getString(R.string.install_failed) : activity.getString(R.string.install_failed_x, message));
            }
            activity.refreshProgress();
        } else {
            Logger.recordTrail("install " + slug + " from a run that died ended " + status + ": resume");
            // A stale result from an earlier run schedules UiTask kind 6 after 800 ms, unless
            // the slug is already installing.
            if (!installing.contains(slug)) {
                handler.postDelayed(new UiTask(this, 6), 800L);
            }
        }
    }
}
