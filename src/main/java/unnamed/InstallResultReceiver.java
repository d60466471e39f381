/*
 * Handles PackageInstaller status broadcasts for a MainActivity, keyed by a "slug" extra. A status
 * of -1 launches the confirmation screen, stores a copy of it in editionMap and reschedules the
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

    public InstallResultReceiver(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onReceive(Context context, Intent object) {
        MainActivity activity = this.activity;
        HashSet installing = activity.activeSlugs;
        Runnable pollTask = activity.pollTask;
        HashMap hashMap = activity.installPrompts;
        HashMap hashMap2 = activity.editionMap;
        Handler handler = activity.mainHandler;
        String string = object.getStringExtra("slug");
        // A missing status reads as 1, so it never takes the confirmation branch.
        int n = object.getIntExtra("android.content.pm.extra.STATUS", 1);
        Logger.recordTrail("install result " + string + " status " + n + " " + object.getStringExtra("android.content.pm.extra.STATUS_MESSAGE"));
        // A non-zero "dev" extra bypasses all install tracking and starts NavigationTask kind 3
        // after 300 ms.
        if (object.getLongExtra("dev", 0L) != 0L) {
            handler.postDelayed(new NavigationTask(activity, 3), 300L);
            return;
        }
        ComponentName componentName = null;
        // Status -1 carries a confirmation Intent in EXTRA_INTENT.
        if (n == -1) {
            Intent confirm = (Intent)object.getParcelableExtra("android.intent.extra.INTENT");
            if (confirm != null) {
                componentName = confirm.resolveActivity(activity.getPackageManager());
            }
            // The confirmation is launched only when it resolves to nothing or to another package,
            // never to this app's own package.
            if (confirm != null && (componentName == null || !activity.getPackageName().equals(componentName.getPackageName()))) {
                try {
                    // Strip URI permission grant flags before launching the confirmation
                    confirm.setFlags(confirm.getFlags() & ~0xc3);
                    if (string != null) {
                        // A copy is kept per slug in editionMap, separate from the flags added for
                        // launching.
                        hashMap2.put(string, new Intent(confirm));
                    }
                    // If the launch throws, the error is ignored and progress and polling below
                    // still run.
                    activity.startActivity(confirm.addFlags(268435456));
                }
                catch (Exception exception) {}
            }
            if (string != null) {
                boolean bl = MainActivity.devModeEnabled;
                // Marks the slug as progress state 2 and records when, then replaces any pending
                // pollTask so only one 30 s poll is queued.
                activity.updateProgress(string, 2);
                hashMap.put(string, SystemClock.uptimeMillis());
                handler.removeCallbacks(pollTask);
                handler.postDelayed(pollTask, 30000L);
            }
        } else if (string == null || n == 0 || object.getLongExtra("run", 0L) == MainActivity.randomSeed) {
            if (string != null) {
                activity.prefs.edit().remove("inst_run_".concat(string)).apply();
            }
            // Removing a null slug from the set is harmless, so this runs even without a slug.
            installing.remove(string);
            if (string != null) {
                MainActivity.pendingInstalls.remove(string);
                activity.installProgress.remove(string);
                hashMap2.remove(string);
                hashMap.remove(string);
                activity.ownedSlugs.remove(string);
            }
            Logger.dumpPerfReport(activity, "install status " + n);
            // On success: record version "v" as "apkv_", delete the downloaded APK, report
            // installed games when a token exists, set activeKey, start any world update, and open
            // the game if the overlay is showing.
            if (n == 0) {
                if (!"app".equals(string)) {
                    activity.prefs.edit().putString("apkv_" + string, object.getStringExtra("v")).apply();
                }
                MainActivity.apkFile(activity, string).delete();
                if (!"app".equals(string)) {
                    JSONArray allGames = activity.allGames;
                    String token = activity.getToken();
                    if (token != null) {
                        activity.executor.execute(new TaskRunnable(activity, allGames, token, 7));
                    }
                    Logger.recordTrail("ready " + string);
                    activity.activeKey = string;
                    if (activity.hasWorldUpdate(activity.findGameBySlug(string))) {
                        activity.startWorldDownload(string);
                    }
                    if (activity.findGameBySlug(string) != null && activity.overlay != null) {
                        activity.openGame(string, null);
                    }
                }
            } else if (n == 3) {
                if (!"app".equals(string)) {
                    activity.prefs.edit().putString("inst_declined_" + string, object.getStringExtra("v")).apply();
                    activity.showMessageDialog(activity.getString(R.string.install_aborted));
                }
            } else {
                // Other failures show the installer's message when present, otherwise a generic
                // failure text.
                String message = object.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
                activity.showMessageDialog(message == null ? activity.getString(R.string.install_failed) : activity.getString(R.string.install_failed_x, message));
            }
            activity.refreshProgress();
        } else {
            Logger.recordTrail("install " + string + " from a run that died ended " + n + ": resume");
            // A stale result from an earlier run schedules UiTask kind 6 after 800 ms, unless
            // the slug is already installing.
            if (!installing.contains(string)) {
                handler.postDelayed(new UiTask(this, 6), 800L);
            }
        }
    }
}
