package com.syvirix.app;

import unnamed.ApiRouter;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import unnamed.BackgroundTask;
import unnamed.DownloadFailTask;
import unnamed.TaskRunnable;
import unnamed.DownloadItem;
import unnamed.DownloadStateTask;
import unnamed.DownloadStarter;
import unnamed.Logger;
import unnamed.ProgressAnimator;
import unnamed.TaskRunnable2;
import unnamed.VerificationResult;
import unnamed.WrappedTask;

/**
 * A JobScheduler job that resumes downloads when a network appears: it starts the Downloads
 * service, and if starting it is not allowed, finishes the downloads itself on a background thread.
 */
public class ResumeJob extends JobService {
    /**
     * A fixed id means only one resume job exists at a time. Scheduling again replaces the pending
     * one.
     */
    static final int JOB_ID = 7102;
    /** The downloads are being finished inside the job — no new jobs are scheduled. */
    public static volatile boolean inJobFallback;
    /** The system asked to stop the job. */
    public volatile boolean stopRequested;
    public volatile DownloadItem activeDownload;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Schedules the resume job in {@code delayMs}; a negative delay —
     * a watchdog job in 15 minutes.
     */
    public static void scheduleResume(Context context, long delayMs) {
        // While this job is downloading by itself, no new job is scheduled.
        if (inJobFallback) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        try {
            // The watchdog does not replace a job that is already scheduled.
            if (delayMs < 0L && scheduler.getPendingJob(JOB_ID) != null) return;
            scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, ResumeJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY) // any network
                    .setPersisted(true) // survives a reboot too
                    .setMinimumLatency(delayMs < 0L ? 900000L : delayMs)
                    .setBackoffCriteria(60000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build());
            // Integer division truncates, so 1500 ms is logged as "1 s".
            Log.i("SyvirixResume", delayMs < 0L ? "watch armed" : "armed in " + (delayMs / 1000) + " s");
        } catch (RuntimeException schedulingFailure) {
            Logger.recordTrail("resume job: " + schedulingFailure.getMessage());
        }
    }

    /** Resumes downloads via the live service, by starting it, or, if that is forbidden, on its own thread. */
    @Override public final boolean onStartJob(JobParameters params) {
        ApiRouter.init(this);
        Downloads service = Downloads.instance;
        if (service != null) {
            Log.i("SyvirixResume", "service alive");
            service.resumeAuto();
            // Returning false tells the system the job's work is already done.
            return false;
        }
        if (!Downloads.hasPendingWork(this)) {
            Log.i("SyvirixResume", "nothing to resume");
            return false;
        }
        try {
            // Starting a foreground service from the background can throw, which leads to the
            // in-job fallback below.
            startForegroundService(new Intent(this, Downloads.class).setAction("auto"));
            Log.i("SyvirixResume", "service started");
            Logger.recordTrail("resume job: service started");
            return false;
        } catch (RuntimeException blocked) {
            Log.i("SyvirixResume", "in job: " + blocked.getClass().getSimpleName());
            Logger.recordTrail("resume job: in job (" + blocked.getClass().getSimpleName() + ")");
            inJobFallback = true; // while the downloads are finished here, no new jobs are scheduled
            stopRequested = false;
            Thread resume = new Thread(new TaskRunnable2(this, params, 10), "syvirix-resume");
            resume.setPriority(Thread.MIN_PRIORITY);
            resume.start();
            // Returning true keeps the job active while the thread does the downloading.
            return true;
        }
    }

    @Override public final boolean onStopJob(JobParameters params) {
        stopRequested = true;
        DownloadItem active = activeDownload;
        if (active != null) active.cancelRequested = true; // interrupt the current download
        Log.i("SyvirixResume", "stopped by the system");
        // Returning false asks the system not to reschedule. Retries come from this class's own
        // scheduling.
        return false;
    }

    /** Runs {@code callable} on the main thread and waits for its result. */
    public final Object runOnMainThread(Callable callable) {
        // This blocks the calling thread until the main thread runs the callable. Calling it from
        // the main thread would wait forever.
        Object[] result = new Object[1];
        CountDownLatch latch = new CountDownLatch(1);
        mainHandler.post(new TaskRunnable(result, callable, latch, 11));
        try {
            latch.await();
        } catch (InterruptedException interrupted) {
            // On interrupt it returns whatever was stored, which can be null.
            Thread.currentThread().interrupt();
        }
        return result[0];
    }

    /**
     * Finishes all pending downloads one by one. Returns in how many milliseconds to
     * retry, or -1 if no retry is needed.
     */
    @SuppressWarnings("unchecked")
    public final long resumeDownloads()  {
        List<DownloadItem> work = (List<DownloadItem>) runOnMainThread(new BackgroundTask(this, 0));
        Log.i("SyvirixResume", "resuming " + work.size());
        // This keeps the smallest non-negative retry across all downloads. Example: 5000 and 30000
        // give 5000, and -1 means no retry.
        long postpone = -1L;
        for (DownloadItem download : work) {
            long retryIn = -1L;
            if (stopRequested) {
                // the system is already asking to stop — postpone the download and retry later
                runOnMainThread(new DownloadStateTask(download, 1));
                retryIn = 5000L;
            } else {
                activeDownload = download;
                try {
                    runOnMainThread(new DownloadStateTask(download, 2));
                    // One holder is shared across every attempt of this download.
                    long[] savedDirect = new long[]{0L};
                    int attempts = 0, identityFixes = 0, manifestChecks = 0;
                    while (true) {
                        // A cancelled download makes no network call and is treated as absent with
                        // no detail.
                        VerificationResult verified = download.cancelRequested
                            ? VerificationResult.absentWith(null)
                            : Downloads.runDownload(this, download, new ProgressAnimator(this, savedDirect));
                        // EMPTY is the success result: the version is saved and a notification is
                        // shown.
                        if (verified == VerificationResult.EMPTY) {
                            Downloads.saveVersion(this, download);
                            runOnMainThread(new WrappedTask(this, download, 1));
                            Downloads.showFinishedNotification(this, download);
                            Log.i("SyvirixResume", "done " + download.id);
                            Logger.recordTrail("resume job: done " + download.id);
                            break;
                        }
                        if (download.cancelRequested) {
                            // A cancel either deletes the file or pauses the download. Only a
                            // pause caused by a system stop gets the 5 s retry.
                            if (download.cancelled) {
                                download.file().delete();
                                runOnMainThread(new DownloadStateTask(download, 0));
                            } else {
                                boolean pauseArrived = stopRequested;
                                runOnMainThread(new DownloadStarter(download, pauseArrived));
                                if (pauseArrived) retryIn = 5000L;
                            }
                            break;
                        }
                        // the first such answer — retry once right away
                        if (verified.absent && manifestChecks == 0) {
                            manifestChecks = 1;
                            continue;
                        }
                        if (verified.verified) {
                            download.file().delete();
                            // the build changed: start over with the new hash, no more than twice
                            String returned = verified.sha256;
                            // The download restarts only for a 64-character hash with a positive
                            // size, at most twice. Each restart resets the network retry count.
                            if (returned != null && returned.length() == 64 && verified.size > 0L
                                    && identityFixes < 2) {
                                identityFixes++;
                                Downloads.applyBuildChange(this, download, verified);
                                attempts = 0;
                                continue;
                            }
                            failDownload(download, getString(R.string.dl_changed));
                            break;
                        }
                        // network error: up to three retries with a doubling pause
                        if (verified.present && attempts < 3) {
                            long began = SystemClock.elapsedRealtime();
                            // The waits are 5 s, 10 s and 20 s (5000 shifted left by 0, 1 and 2).
                            // Sleeping in 250 ms steps means a cancel is noticed within a quarter
                            // second.
                            long untilDeadline = began + (5000L << attempts);
                            attempts++;
                            while (SystemClock.elapsedRealtime() < untilDeadline && !download.cancelRequested) {
                                SystemClock.sleep(250L);
                            }
                            continue;
                        }
                        // retries are used up — wait for the network, if that is possible
                        if (verified.present) {
                            retryIn = Downloads.waitForNetwork(this, download, false);
                            // A negative result from waitForNetwork means no wait is possible, so
                            // the download fails.
                            if (retryIn >= 0L) break;
                        }
                        failDownload(download, verified.detail);
                        break;
                    }
                } finally {
                    // This runs even when an exception escapes, so the download is never left
                    // marked as running.
                    activeDownload = null;
                    download.pending = false;
                }
            }
            if (retryIn >= 0L) {
                postpone = postpone < 0L ? retryIn : Math.min(postpone, retryIn);
            }
        }
        runOnMainThread(new BackgroundTask(this, 1));
        return postpone;
    }

    /** Marks the download as failed, shows a notification and writes the cause to the log. */
    public final void failDownload(DownloadItem download, String cause) {
        runOnMainThread(new DownloadFailTask(this, download, cause));
        Downloads.showFinishedNotification(this, download);
        Logger.recordTrail("resume job: failed " + download.id + ": " + cause);
    }

    /** A non-negative delay — schedule a retry; otherwise hand the tasks to Downloads.saveTasks. */
    public static void resumeOrWatch(ResumeJob job, long delay) {
        // A negative delay schedules nothing and hands the tasks to Downloads.saveTasks instead.
        if (delay >= 0L) scheduleResume(job, delay);
        else Downloads.saveTasks(job);
    }

}
