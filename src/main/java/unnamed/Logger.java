package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crash and diagnostic reporting. Reports are saved as JSON files under filesDir/crashes and
 * uploaded by {@link #sendPendingCrashes}; a report whose send failed is kept for a later sweep.
 *
 * <p>A ring buffer of recent events (the "trail") is kept so a report can show what happened
 * right before it. The perf report adds main-thread lateness, screen rebuilds, GC and heap figures.
 */
public abstract class Logger {
    /**
     * Also the SharedPreferences file name that holds "token" and "crash_exit_seen", so changing
     * it loses both stored values.
     */
    private static final String TAG = "syvirix";

    public static volatile Context appContext;

    // --- event trail: a ring of recent "time message" lines -------------
    private static final String TRAIL_FILE = "trail.log";
    private static final int TRAIL_MAX_LINES = 40;
    // breadcrumb of the op in progress; if it is still there at the next launch, the previous
    // run died during that op
    private static final String INFLIGHT_FILE = "inflight";
    /**
     * Ring of 40 slots. trailCount only grows, and an event goes into slot trailCount % 40, so the
     * newest 40 events overwrite the oldest.
     */
    public static final String[] trailLines = new String[TRAIL_MAX_LINES];
    public static int trailCount = 0;
    // true between the "resume" and "pause" trail events
    public static volatile boolean resumed = false;
    public static final ExecutorService loggerExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(TAG + "-trail"));

    public static long lastSampleMs;
    public static long lastSampleCount;

    public static void recordTrail(String msg) {
        if ("resume".equals(msg)) { resumed = true; } else if ("pause".equals(msg)) { resumed = false; }
        String ts = java.time.Instant.now().toString();
        // Instant.toString is ISO-8601 in UTC, so characters 11 to 23 are "hh:mm:ss.SSS". When the
        // instant has no fraction the string is shorter, and ".000" is padded on instead.
        String line = (ts.length() >= 23 ? ts.substring(11, 23) : ts.substring(11, 19) + ".000") + " " + msg;
        synchronized (trailLines) {
            // Both the slot write and the counter bump happen under the trailLines lock, which
            // trailText also takes.
            trailLines[trailCount++ % TRAIL_MAX_LINES] = line;
        }
        Context context = appContext;
        if (context == null) return;
        // Before the app context is set, events stay only in memory. After that each line is
        // queued on the single-thread executor, so queued work runs in event order.
        loggerExecutor.execute(new SessionWorkTask(context, line, 0));
    }

    public static String trailText() {
        StringBuilder sb = new StringBuilder();
        synchronized (trailLines) {
            // Prints oldest first. After 45 events, start is 5 and i runs 5 to 44, which reads
            // slots 5 to 39 and then 0 to 4.
            int start = Math.max(0, trailCount - TRAIL_MAX_LINES);
            for (int i = start; i < trailCount; i++) sb.append(trailLines[i % TRAIL_MAX_LINES]).append('\n');
        }
        return sb.toString();
    }

    /**
     * If the inflight breadcrumb survived to this launch, the previous run died during that op.
     * This saves a "perf" report with the last exit reason and the saved trail.
     */
    public static void reportInflightDeath(Context context) {
        java.io.File f = new java.io.File(context.getFilesDir(), INFLIGHT_FILE);
        if (!f.exists()) return;
        try {
            String op = new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            String exit = "unknown";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    java.util.List<android.app.ApplicationExitInfo> infos = SystemUiCompat.latestExitReasons(context.getSystemService(android.app.ActivityManager.class));
                    if (!infos.isEmpty()) {
                        android.app.ApplicationExitInfo exitInfo = infos.get(0);
                        exit = "reason " + exitInfo.getReason() + " status " + exitInfo.getStatus() + " at " + java.time.Instant.ofEpochMilli(exitInfo.getTimestamp()) + " importance " + exitInfo.getImportance() + " pss " + exitInfo.getPss() + " KB: " + exitInfo.getDescription();
                    }
                } catch (Throwable ignored) {}
            }
            java.io.File trailFile = new java.io.File(context.getFilesDir(), TRAIL_FILE);
            String trail = trailFile.exists() ? new String(java.nio.file.Files.readAllBytes(trailFile.toPath()), StandardCharsets.UTF_8) : "";
            // Keeps only the last 20000 characters, which is the newest end of the trail.
            if (trail.length() > 20000) trail = trail.substring(trail.length() - 20000);
            String body = "prevrun died during: " + op + "\n" + "app exit: " + exit + "\n\n-- saved trail --\n" + trail;
            saveCrashReport(context, "perf", java.time.Instant.now().toString(), body);
        } catch (Throwable ignored) {
        }
        // These deletes sit outside the try, so they run even when building or saving the report
        // failed. A death is reported at most once.
        f.delete();
        new java.io.File(context.getFilesDir(), TRAIL_FILE).delete();
    }

    /**
     * Returns -1 when the stat is missing or not a number, and the perf deltas then come out
     * wrong.
     */
    public static long readRuntimeStat(String key) {
        try { return Long.parseLong(android.os.Debug.getRuntimeStat(key)); }
        catch (Exception e) { return -1L; }
    }

    // --- perf report: main-thread lateness + where-it-was + GC/heap ---
    public static volatile long checkCount = 0, lateCount = 0, lateTotalMs = 0, worstLateMs = 0;
    public static volatile long rebuildCount = 0, rebuildTotalMs = 0, worstRebuildMs = 0;

    public static long perfStartMs = 0, gcCountBase = 0, gcTimeBase = 0;
    public static long blockingGcCountBase = 0, blockingGcTimeBase = 0;
    public static String perfLabel = null;
    public static final HashMap whereMap = new HashMap<>();

    /**
     * Stands for the diagnostics singleton: always present, so the main-thread watchdog only has
     * to look at enabled.
     */
    public static final Object instance = new Object();
    // the watchdog measures and reports only while this is on; nothing in this build turns it off
    public static volatile boolean enabled = true;
    // uptime of the last "main late" trail line; the watchdog writes at most one every 2 s
    public static long lastLateLog = 0;
    // uptime of the last blocked-window report; at most one every 10 minutes
    public static long lastBlockedReportMillis = 0;
    // download-session counters, reset under the Logger class lock when a download session starts
    public static long slowCount = 0, sampleMax = 0, sampleSum = 0, sampleCount = 0;
    public static long stallMs = 0, idleMs = 0, busyMs = 0;
    public static final HashMap sessionCounters = new HashMap<>();

    public static void dumpPerfReport(Context context, String reason) {
        String body;
        synchronized (Logger.class) {
            // Without a label no measurement is running. Clearing it below makes each measured run
            // report only once.
            if (perfLabel == null) return;
            long ms = SystemClock.uptimeMillis() - perfStartMs;

            StringBuilder sb = new StringBuilder();
            sb.append("perf ").append(perfLabel).append(" -> ").append(reason).append(" in ").append(ms / 1000).append(" s\n");
            sb.append("main thread: ").append(checkCount).append(" checks, ").append(lateCount).append(" late, ").append("late total ").append(lateTotalMs).append(" ms, worst ").append(worstLateMs).append(" ms\n");
            sb.append("screen rebuilds: ").append(rebuildCount).append(", ").append(rebuildTotalMs).append(" ms in all, worst ").append(worstRebuildMs).append(" ms\n");
            // Deltas from the base values taken when the measurement began.
            long gc = readRuntimeStat("art.gc.gc-count") - gcCountBase;
            long gcMs = readRuntimeStat("art.gc.gc-time") - gcTimeBase;
            long gcb = readRuntimeStat("art.gc.blocking-gc-count") - blockingGcCountBase;
            long gcbMs = readRuntimeStat("art.gc.blocking-gc-time") - blockingGcTimeBase;
            sb.append("gc: ").append(gc).append(" runs ").append(gcMs).append(" ms, blocking ").append(gcb).append(" runs ").append(gcbMs).append(" ms\n");
            Runtime rt = Runtime.getRuntime();
            // Bytes to MB. For example, 268435456 / 1048576 = 256.
            long mb = 1024 * 1024;
            sb.append("heap ").append(rt.totalMemory() / mb).append("/").append(rt.maxMemory() / mb).append(" MB\n");

            // up to 8 recorded main-thread locations
            sb.append("-- where the main thread was when late --\n");
            synchronized (whereMap) {
                whereMap.entrySet().stream().sorted(new CountDescComparator()).limit(8).forEach(new SafetyDialogFiller(sb, 0));
            }
            sb.append("\n-- trail --\n").append(trailText());
            perfLabel = null;
            body = sb.toString();
        }
        // Application context, because saving and sending carry on after the caller may be gone.
        Context app = context.getApplicationContext();
        try { saveCrashReport(app, "perf", java.time.Instant.now().toString(), body); } catch (Throwable ignored) {}
        loggerExecutor.execute(new CleanupTask(app, 1));
        sendReportAsync(app);
    }

    private static final int MAX_PENDING_REPORTS = 20;

    // version label stamped on crash reports
    private static final String APP_VERSION = "1.24.13";
    /**
     * Cuts the text to 60000 characters. The file is named "<millis>-<kind>.json"; a name already
     * taken gets the next millisecond.
     */
    public static void saveCrashReport(Context context, String kind, String timestamp, String report) throws JSONException, IOException {
        if (report.length() > 60000) report = report.substring(0, 60000);
        File dir = new File(context.getFilesDir(), "crashes");
        dir.mkdirs();
        // keep at most 20 queued reports
        String[] pending = dir.list();
        // When 20 or more files are queued, the new report is dropped and the older ones stay.
        if (pending != null && pending.length >= MAX_PENDING_REPORTS) return;
        String json = new JSONObject().put("kind", kind).put("at", timestamp).put("text", report).put("version", APP_VERSION).toString();
        long stamp = System.currentTimeMillis();
        File fileOut;
        while ((fileOut = new File(dir, stamp + "-" + kind + ".json")).exists()) stamp++;
        try (FileOutputStream out = new FileOutputStream(fileOut)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    // runs the report task on a daemon thread
    public static void sendReportAsync(Context context) {
        Context app = context.getApplicationContext();
        Thread thread = new Thread(new CleanupTask(app, 0), TAG + "-report");
        // A daemon thread does not hold the process open.
        thread.setDaemon(true);
        thread.start();
    }

    // Uploads every queued report to the backend. A send that fails with status 0, 429 or 5xx stops
    // the sweep and keeps the report for a later retry; any other status deletes it. Unreadable files are dropped.
    public static synchronized void sendPendingCrashes(Context context) {
        // Both of these queue their findings as files first, so they go out in this same sweep.
        try { reportInflightDeath(context); } catch (Throwable ignored) {}
        try { reportExitInfo(context); } catch (Throwable ignored) {}
        File dir = new File(context.getFilesDir(), "crashes");
        File[] files = dir.listFiles();
        if (files == null) return;
        String token = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).getString("token", null);
        for (File f : files) {
            try {
                String data = new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                // a report keeps the version it was saved with; files without one get the current version
                JSONObject report = new JSONObject(data);
                if (!report.has("version")) report.put("version", APP_VERSION);
                report.put("android", Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")").put("model", Build.MANUFACTURER + " " + Build.MODEL);
                int code = DeviceAttestation.requestApi("POST", "/api/app/crash", report, token).statusCode;
                // Returns instead of continuing, so this file and every file after it wait for the
                // next sweep.
                if (code == 0 || code == 429 || code >= 500) return;
                f.delete();
            } catch (Throwable t) {
                // Any failure, including unparsable JSON, deletes the file so it cannot block
                // later sweeps.
                f.delete();
            }
        }
    }

    // Saves the ANR and native-crash exits the system recorded since the last check. On the first
    // run only the newest exit time is remembered.
    public static void reportExitInfo(Context context) throws IOException, JSONException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        android.content.SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        long seen = prefs.getLong("crash_exit_seen", 0);
        long newest = seen;
        for (Object item : SystemUiCompat.exitReasons(context.getSystemService(android.app.ActivityManager.class))) {
            android.app.ApplicationExitInfo e = (android.app.ApplicationExitInfo) item;
            // Skips exits at or before the stored mark, including one with the exact same
            // timestamp.
            if (e.getTimestamp() <= seen) continue;
            newest = Math.max(newest, e.getTimestamp());
            // A mark of 0 means nothing is stored yet, so older history only sets the mark.
            if (seen == 0) continue;
            String kind = e.getReason() == android.app.ApplicationExitInfo.REASON_ANR ? "anr"
                : e.getReason() == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE ? "native" : null;
            if (kind == null) continue;
            StringBuilder sb = new StringBuilder();
            if (e.getDescription() != null) sb.append(e.getDescription());
            sb.append("\nprocess ").append(e.getProcessName())
                .append("\nimportance ").append(e.getImportance())
                .append(", pss ").append(e.getPss()).append(" KB").append("\n");
            try (InputStream in = e.getTraceInputStream()) {
                if (in != null) {
                    // The trace is read into a buffer of at most 60000 bytes, which matches the
                    // report cap.
                    byte[] buf = new byte[60000];
                    int n = 0;
                    while (n < buf.length) {
                        int r = in.read(buf, n, buf.length - n);
                        if (r <= 0) break;
                        n += r;
                    }
                    // ISO-8859-1 turns every byte into one char, so decoding never fails on any
                    // byte sequence.
                    sb.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
                }
            } catch (Exception ignored) {}
            saveCrashReport(context, kind, java.time.Instant.ofEpochMilli(e.getTimestamp()).toString(), sb.toString());
        }
        // If a save above throws, the mark is not moved and those exits are tried again on the
        // next check.
        if (newest != seen) prefs.edit().putLong("crash_exit_seen", newest).apply();
    }
}
