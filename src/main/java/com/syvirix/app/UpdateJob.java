package com.syvirix.app;

import unnamed.ApiRouter;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiResult;
import unnamed.DeviceAttestation;
import unnamed.DownloadItem;
import unnamed.Logger;
import unnamed.TaskRunnable;

/**
 * The background half of the "auto_update" setting. While the app is open, runAutoUpdate does the
 * same pass; this periodic job does it when the app is closed: on an unmetered network it fetches
 * the library and queues the APK games whose installed build is older than the catalogue's. The
 * finished download then offers the install through the Downloads notification.
 */
public class UpdateJob extends JobService {
    /** Fixed id, distinct from ResumeJob's 7102, so scheduling again replaces the pending job. */
    public static final int JOB_ID = 7103;
    /** Set by the system stop; a stopped pass asks for no retry. */
    public volatile boolean cancelled;

    /** Turns the periodic job on or off; scheduling an already scheduled job changes nothing. */
    public static void setEnabled(Context context, boolean enable) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        try {
            if (!enable) {
                scheduler.cancel(JOB_ID);
                Log.i("AppUpdates", "off");
                return;
            }
            if (scheduler.getPendingJob(JOB_ID) != null) return;
            // Every 6 hours, only on Wi-Fi-like networks, and across reboots.
            scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, UpdateJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                    .setPersisted(true)
                    .setPeriodic(6 * 3_600_000L)
                    .build());
            Log.i("AppUpdates", "on");
        } catch (RuntimeException schedulingFailure) {
            Logger.recordTrail("update job: " + schedulingFailure.getMessage());
        }
    }

    @Override public boolean onStartJob(JobParameters params) {
        ApiRouter.init(this);
        cancelled = false;
        SharedPreferences prefs = getSharedPreferences("syvirix", MODE_PRIVATE);
        // The check does network work, so it runs on its own thread; TaskRunnable calls
        // jobFinished when it is done.
        Thread worker = new Thread(new TaskRunnable(this, prefs, params, 12), "syvirix-update");
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        cancelled = true;
        // The periodic schedule brings the next pass.
        return false;
    }

    /**
     * One background update pass. Returns true when it should be tried again soon (no network or
     * no server reached), false when it is done or nothing can be done.
     */
    public boolean runUpdateCheck(SharedPreferences prefs) {
        String token = prefs.getString("token", null);
        if (token == null || !prefs.getBoolean("auto_update", false)) return false;
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        if (connectivity == null || connectivity.getActiveNetwork() == null
                || connectivity.isActiveNetworkMetered()) {
            Log.i("AppUpdates", "no unmetered network");
            return true;
        }
        ApiResult result = DeviceAttestation.requestApi("GET", "/api/app/library", null, token);
        if (result.statusCode == 0) return true;
        JSONArray games = result.isSuccess() ? result.body.optJSONArray("games") : null;
        if (games == null) {
            Logger.recordTrail("update job: library " + result.statusCode);
            return false;
        }
        ArrayList<DownloadItem> updates = new ArrayList<>();
        for (int i = 0; i < games.length() && !cancelled; i++) {
            JSONObject game = games.optJSONObject(i);
            if (game == null || !"apk".equals(game.optString("kind"))) continue;
            JSONObject apk = game.optJSONObject("apk");
            String slug = game.optString("slug");
            long installed = MainActivity.installedVersionCode(this, game.optString("package"));
            // Only installed games with a newer build; installing new games is the player's call.
            if (apk == null || installed < 0L || apk.optLong("versionCode") <= installed) continue;
            // Skipped when this build is already downloaded and waits for its install.
            File file = MainActivity.apkFile(this, slug);
            if (file.exists() && apk.optString("v").equals(prefs.getString("apkfile_" + slug, null))) continue;
            updates.add(new DownloadItem(slug, "apk", game.optString("title"), "/api/app/apk/" + slug,
                    apk.optString("sha256"), apk.optLong("size"), file, game));
        }
        if (updates.isEmpty() || cancelled) return false;
        Log.i("AppUpdates", "queueing " + updates.size());
        Logger.recordTrail("update job: queueing " + updates.size());
        // The queue lives on the main thread. The saved queue is loaded first, so it is not lost
        // when this process has not loaded it yet.
        final ArrayList<DownloadItem> queue = updates;
        final Context context = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                Downloads.loadTasks(context);
                for (DownloadItem item : queue) Downloads.startTask(context, item);
            }
        });
        return false;
    }
}
