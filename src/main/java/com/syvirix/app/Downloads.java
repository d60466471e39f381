/*
 * Runs every download of the app inside a foreground service: game APKs and the app's own update
 * ("apk", "self"), web bundles ("web") and multi-volume worlds ("vol"). Commands arrive as intents
 * in onStartCommand, which edits the shared static tasks map and hands work to a single-thread
 * executor. runTask loops over runDownload, which takes the volume path, a delta rebuild or a
 * plain fetch, and each of these ends in downloadFile for HTTP, resume and SHA-256 checks.
 * Progress goes back through callbacks and postUpdate to the main thread. refreshNotification
 * keeps the notification, wake lock and Wi-Fi lock in step with pendingTasks, and saveTasks stores
 * the queue under "dl_tasks" so loadTasks and the resume job can pick it up after the process
 * dies.
 */
package com.syvirix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.system.Os;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.NamedThreadFactory;
import unnamed.DownloadItem;
import unnamed.ApiResult;
import unnamed.ApiRouter;
import unnamed.Logger;
import unnamed.DeltaRow;
import unnamed.DeltaBuildException;
import unnamed.TaskRunnable;
import unnamed.ForegroundNotifier;
import unnamed.DownloadUpdater;
import unnamed.DownloadTaskAction;
import unnamed.DownloadFinishedRunnable;
import unnamed.ChainedDownloadCallback;
import unnamed.ServiceStopRunnable;
import unnamed.DotIndicatorUpdater;
import unnamed.WidgetFactory;
import unnamed.DownloadActionHandler;
import unnamed.DefaultDownloadCallback;
import unnamed.KeyPair;
import unnamed.DeviceAttestation;
import unnamed.DownloadActionTask;
import unnamed.VerificationResult;
import unnamed.SessionWorkTask;
import unnamed.DownloadCallback;

/**
 * Downloads live here: in a foreground service.
 *
 * The activity only draws them, so a download keeps running while the app is
 * in the background.
 *
 * The file is checked by SHA-256 while it downloads and only then is it moved
 * to its final name.
 */
public class Downloads extends Service {
    /**
     * Set while the activity is showing. Every caller of onDownloadUpdate here checks it for null
     * first. refreshNotification posts a finished notification only while it is null.
     */
    public static MainActivity mainActivity;

    /** Task states: 0 queued, 1 running, 2 paused, 3 failed or cancelled, 4 done. */
    public static final LinkedHashMap<String, DownloadItem> tasks = new LinkedHashMap<>();
    /**
     * Main-thread handler for the static helpers, which have no service instance to post through.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** A finished task gets its notification only once. */
    public final LinkedHashMap<String, Boolean> notifiedStates = new LinkedHashMap<>();
    /**
     * The live service, or null after onDestroy. notifyChanged uses it to redraw the notification
     * from static code.
     */
    public static Downloads instance;

    /**
     * Jobs handed to it run one at a time in submission order. onDestroy stops it with
     * shutdownNow.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("quorvel-download"));
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Assigned in onCreate. The notification code uses it without a null check, so it relies on
     * onCreate having run first.
     */
    public NotificationManager notificationManager;
    /**
     * Partial wake lock, created lazily by refreshNotification. It is not reference counted, so a
     * single release frees it however often it was acquired.
     */
    public PowerManager.WakeLock wakeLock;
    /** Hold the network card awake too. Downloads should not stop when the screen goes off. */
    public WifiManager.WifiLock wifiLock;
    /**
     * Becomes true only after the foreground start succeeded. A refused start leaves it false, so
     * the next refreshNotification tries again.
     */
    public boolean foreground;
    /**
     * Elapsed-realtime stamp of the last progress redraw, used by the 900 ms throttle in
     * refreshNotification.
     */
    public long lastNotifyTime;

    /**
     * Only ever adds permission bits. A file at 0600 becomes 0644 and a directory at 0700 becomes
     * 0755, while a file at 0664 is left alone because 0664 | 0644 is still 0664. The 07777 mask
     * strips the file-type bits of st_mode before chmod. Failures are logged and swallowed, so
     * callers carry on.
     */
    public static void fixPermissions(File file) {
        if (file == null || !file.exists()) return;
        try {
            int bits = Os.stat(file.getPath()).st_mode & 07777;
            int want = bits | (file.isDirectory() ? 0755 : 0644);
            if (want != bits) Os.chmod(file.getPath(), want);
        } catch (Exception ex) {
            Logger.recordTrail("world: chmod " + file + ": " + ex);
            Log.w("QuorvelWorld", "chmod " + file + ": " + ex);
        }
    }

    /**
     * A queued or running task with the same id wins and the call does nothing. Otherwise the new
     * item replaces any paused, failed or done entry, and the service is asked to start it through
     * an intent.
     */
    public static void startTask(Context context, DownloadItem item) {
        DownloadItem existing = tasks.get(item.id);
        if (existing != null
                && (existing.state == 1 || existing.state == 0)) return;
        tasks.put(item.id, item);
        sendCommand(context, "start", item.id);
        if (mainActivity != null) mainActivity.onDownloadUpdate(item);
    }

    /**
     * Network, checksum, handoff to the installer. No UI.
     */
    public static VerificationResult runDownload(
            Service context, DownloadItem item, DownloadCallback callback) {
        // Every path needs the saved sign-in token. Without it the result is final, so runTask
        // does not retry it.
        SharedPreferences prefs = context.getSharedPreferences("syvirix", MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) return VerificationResult.absentWith(context.getString(R.string.err_sign_in_again));
        // A world is not a single file: it comes in several volumes, listed
        // in a manifest next to them.
        if ("vol".equals(item.kind)) {
            try {
                // Asks for the volume list of this world. A status code of 0 is passed on as
                // retryable; any other unsuccessful answer is final.
                ApiResult response = DeviceAttestation.requestApi("POST", "/api/app/volumes",
                        new JSONObject().put("slug", item.id), token);
                if (response.statusCode == 0) {
                    return VerificationResult.presentWith(response.describe(context));
                }
                if (!response.isSuccess()) {
                    return VerificationResult.absentWith(response.describe(context));
                }
                JSONArray listed = response.body.optJSONArray("volumes");
                JSONArray volumes = listed == null ? new JSONArray() : listed;
                String set = response.body.optString("set", "");
                // Only a set value of exactly 16 characters replaces item.checksum. That value
                // later goes into the manifest's set field and the world_ preference.
                if (set.length() == 16) item.checksum = set;
                File dir = item.dest.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    Logger.recordTrail("world: cannot create " + dir);
                    return VerificationResult.absentWith(context.getString(R.string.world_no_access));
                }
                // Both the world directory and its parent receive group and other read and search
                // bits.
                fixPermissions(dir.getParentFile());
                fixPermissions(dir);
                // Checksums of the volumes the previous manifest already recorded.
                JSONObject known = new JSONObject();
                // The previous manifest at item.dest supplies one recorded sha256 per file name.
                // If it is missing or unreadable, known stays empty, so no volume can count as
                // complete.
                try (InputStream in = new FileInputStream(item.dest)) {
                    JSONArray old = new JSONObject(new String(DeviceAttestation.readStream(in),
                            StandardCharsets.UTF_8)).optJSONArray("volumes");
                    for (int i = 0; old != null && i < old.length(); i++) {
                        JSONObject row = old.getJSONObject(i);
                        known.put(row.optString("file"), row.optString("sha256"));
                    }
                } catch (Exception ignored) {}
                boolean[] complete = new boolean[volumes.length()];
                HashSet<String> names = new HashSet<>();
                long done = 0;
                long missing = 0;
                long total = 0;
                for (int i = 0; i < volumes.length(); i++) {
                    JSONObject row = volumes.getJSONObject(i);
                    String name = row.optString("file");
                    long bytes = row.optLong("bytes");
                    // A name must be 1 to 128 letters, digits, dots, underscores or hyphens and
                    // must not start with a dot. This keeps it a single plain entry inside dir,
                    // with no slash and no "..". One bad name stops the whole world with a final
                    // error.
                    if (!name.matches("[A-Za-z0-9._-]{1,128}") || name.startsWith(".")) {
                        return VerificationResult.absentWith(context.getString(R.string.dl_failed_retry));
                    }
                    names.add(name);
                    File volume = new File(dir, name);
                    total += bytes;
                    // A volume counts as complete without rehashing when its length matches and
                    // the old manifest recorded the same sha256 the server now lists. A changed
                    // hash forces a new download even if the file is present.
                    boolean ok = volume.isFile() && volume.length() == bytes
                            && row.optString("sha256").equals(known.optString(name, null));
                    complete[i] = ok;
                    if (ok) {
                        done += bytes;
                        fixPermissions(volume);
                    } else {
                        // Example: an incomplete 500-byte volume with a 200-byte .part adds 300 to
                        // missing. A .part longer than the volume is ignored, so all 500 count.
                        File volumePart = new File(volume.getPath() + ".part");
                        missing += bytes
                                - (volumePart.isFile() && volumePart.length() <= bytes ? volumePart.length() : 0);
                    }
                }
                long volumeFree = dir.getUsableSpace();
                // Free space must cover the missing bytes plus 64 MiB. With 1 GiB missing that is
                // 1,140,850,688 bytes, and the error message names the shortfall.
                long volumeRequired = missing + 64 * 1024 * 1024;
                if (volumeFree < volumeRequired) {
                    return VerificationResult.absentWith(
                        context.getString(R.string.dl_no_space,
                            WidgetFactory.formatFileSize(context, volumeRequired - volumeFree)));
                }
                // Totals are set before any transfer, so volumes that are already complete show as
                // done straight away.
                item.bytesTotal = total;
                item.size = total;
                item.bytesDone = done;
                callback.onUpdate(item);
                JSONArray written = new JSONArray();
                for (int i = 0; i < volumes.length(); i++) {
                    if (complete[i]) written.put(manifestEntry(volumes.getJSONObject(i)));
                }
                // The manifest is rewritten before any fetch. It lists only the complete volumes
                // and has complete=false, so an interrupted run leaves a manifest the next run can
                // trust for those files.
                writeManifest(item, written, false);
                for (int i = 0; i < volumes.length(); i++) {
                    if (complete[i]) continue;
                    // Cancellation is checked between volumes as well as inside downloadFile.
                    // absentWith(null) carries no message.
                    if (item.cancelRequested) return VerificationResult.absentWith(null);
                    JSONObject row = volumes.getJSONObject(i);
                    File volume = new File(dir, row.optString("file"));
                    String url = row.optString("url");
                    // Each volume is fetched as a temporary DownloadItem with its own checksum,
                    // size and .part file. The world item keeps the overall totals.
                    DownloadItem piece = new DownloadItem(item.id, "vol", item.title, url,
                            row.optString("sha256"), row.optLong("bytes"), volume, null);
                    // The piece shares the world's CDN state, so a retry after a CDN failure asks
                    // the app server directly.
                    piece.cdnFailed = item.cdnFailed;
                    // Volumes are fetched without a license ticket (needLicense is false).
                    VerificationResult result = downloadFile(context, piece, token, url, piece.checksum,
                            piece.size, piece.partFile(), volume, false,
                            new ChainedDownloadCallback(item, done, callback));
                    item.cdnFailed = piece.cdnFailed;
                    // A piece whose announced build changed is reported as a retryable
                    // interruption of the whole world, not as a build change. runTask then
                    // retries, and the next pass requests a fresh volume list.
                    if (result.verified) {
                        return VerificationResult.presentWith(context.getString(R.string.dl_interrupted));
                    }
                    // Any other failure of a piece ends the world with that same result.
                    if (result != VerificationResult.EMPTY) return result;
                    fixPermissions(volume);
                    done += piece.size;
                    item.bytesDone = done;
                    // Each finished volume is appended and the manifest rewritten at once, so
                    // progress is kept after every volume.
                    written.put(manifestEntry(row));
                    writeManifest(item, written, false);
                }
                // Drop volumes that are no longer part of this world.
                File[] present = dir.listFiles();
                if (present != null) {
                    for (File old : present) {
                        String name = old.getName();
                        if (!name.equals("manifest.json") && !names.contains(name)
                                && (!name.endsWith(".part")
                                    || !names.contains(name.substring(0, name.length() - 5)))
                                && old.isFile() && old.delete()) {
                            Logger.recordTrail("world: removed old " + name);
                        }
                    }
                }
                // Only this last write sets complete=true, after every volume is in place and
                // stale files are gone.
                writeManifest(item, written, true);
                Logger.recordTrail("world ready " + item.id + " " + written.length() + " files "
                        + (total >> 20) + " MB set " + item.checksum);
                return VerificationResult.EMPTY;
            } catch (IOException network) {
                return VerificationResult.presentWith(context.getString(R.string.dl_conn_lost));
            } catch (Exception error) {
                Logger.recordTrail("world failed " + item.id + ": " + error);
                return VerificationResult.absentWith(context.getString(R.string.dl_failed_retry));
            }
        }
        // Plain and delta downloads need the destination directory before any .part or .build file
        // is written there.
        item.dest.getParentFile().mkdirs();

        // A new version may arrive as a small binary package computed on the
        // server. It is applied to the installed APK locally, and the rebuilt
        // file is accepted only if it matches the server checksum. Anything
        // that goes wrong falls through to the full download.
        if ((("apk".equals(item.kind) && item.game != null)
                || "self".equals(item.kind))
                && !item.deltaTried && !item.partFile().exists()) {
            // Every break out of this block falls through to the full download with deltaTried
            // set.
            deltaAttempt:
            {
                File installed;
                long versionCode;
                String tail;
                try {
                    // For a game, the base is the installed package or its declared delta base. An
                    // app installed as split APKs is skipped, since the delta is applied to
                    // sourceDir alone.
                    PackageInfo pi = "self".equals(item.kind)
                        ? context.getPackageManager()
                                .getPackageInfo(context.getPackageName(), 0)
                        : findPackageInfo(context, item.game);
                    if (pi.applicationInfo.splitSourceDirs != null
                            && pi.applicationInfo.splitSourceDirs.length > 0) {
                        break deltaAttempt;
                    }
                    installed = new File(pi.applicationInfo.sourceDir);
                    // The long version code exists from Android P onward; older releases only have
                    // the int field.
                    versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? pi.getLongVersionCode() : pi.versionCode;
                    if (!installed.canRead() || installed.length() <= 0) break deltaAttempt;
                    // The tail digest goes to the server together with the version and file size,
                    // so the server can match the exact installed file.
                    tail = DeviceAttestation.tailDigest(installed);
                } catch (Exception ignored) {
                    // Cannot prepare a delta: continue with the full download.
                    break deltaAttempt;
                }
                String prefixPath = "self".equals(item.kind)
                    ? "/api/app/self-delta"
                    : "/api/app/delta/" + item.id;
                // Example: /api/app/delta/abc?from=42&size=104857600&tail=<digest> for game abc at
                // version 42.
                String deltaUrl = prefixPath
                    + "?from=" + versionCode
                    + "&size=" + installed.length()
                    + "&tail=" + tail;
                ApiResult response = DeviceAttestation.requestApi("GET", deltaUrl, null, token);
                // A status code of 0 is handed back as retryable, here and at every later query.
                if (response.statusCode == 0) {
                    return VerificationResult.presentWith(response.describe(context));
                }
                // When the server answers with neither a delta nor a preparing flag, the entry
                // table is uploaded and the query is sent once more. requestDeltaList returns
                // non-null only on cancellation.
                if (response.isSuccess()
                        && response.body.optJSONObject("delta") == null
                        && !response.body.optBoolean("preparing")) {
                    // No delta for this exact base: send the installed file's
                    // entry list so the server can prepare one, then ask again.
                    VerificationResult listResult = requestDeltaList(context, item, token, installed,
                            versionCode, tail, callback);
                    if (listResult != null) return listResult;
                    response = DeviceAttestation.requestApi("GET", deltaUrl, null, token);
                    if (response.statusCode == 0) {
                        return VerificationResult.presentWith(response.describe(context));
                    }
                }
                if (response.isSuccess()
                        && response.body.optJSONObject("delta") == null
                        && response.body.optBoolean("preparing")) {
                    // The server is still preparing the delta: poll for up to 30 minutes.
                    item.statusText = context.getString(R.string.dl_smart_wait);
                    callback.onUpdate(item);
                    // The outer loop queries again about every 20 seconds for up to 30 minutes, so
                    // at most about 90 polls. The inner loop checks cancellation every 250 ms, so
                    // a pause takes effect quickly.
                    long readyBy = SystemClock.elapsedRealtime() + 30 * 60_000L;
                    while (SystemClock.elapsedRealtime() < readyBy
                            && response.isSuccess()
                            && response.body.optJSONObject("delta") == null
                            && response.body.optBoolean("preparing")) {
                        long pause = SystemClock.elapsedRealtime() + 20_000;
                        while (SystemClock.elapsedRealtime() < pause) {
                            if (item.cancelRequested) return VerificationResult.absentWith(null);
                            SystemClock.sleep(250);
                        }
                        response = DeviceAttestation.requestApi("GET", deltaUrl, null, token);
                        if (response.statusCode == 0) {
                            return VerificationResult.presentWith(response.describe(context));
                        }
                    }
                    item.statusText = null;
                }
                JSONObject delta = response.isSuccess()
                    ? response.body.optJSONObject("delta") : null;
                // The delta must rebuild exactly the checksum this item targets. A delta towards
                // another build is ignored and the full download runs.
                if (delta != null && item.checksum.equals(delta.optString("to"))) {
                    // A package above 70% of the full APK is not worth it.
                    long deltaBytes = delta.optLong("size");
                    String deltaSha = delta.optString("sha256");
                    if (deltaBytes > 0
                            && deltaSha.length() == 64
                            && deltaBytes <= item.size * 7 / 10) {
                        // The file is named after the destination plus the first 12 hex digits of
                        // the package hash, so different packages never share a file. A finished
                        // .zdl is reused without downloading it again.
                        File deltaDest = new File(item.dest.getPath()
                            + "." + deltaSha.substring(0, 12) + ".zdl");
                        File deltaPart = new File(deltaDest.getPath() + ".part");
                        File[] leftovers = item.dest.getParentFile().listFiles();
                        if (leftovers != null) for (File old : leftovers) {
                            // Packages for other versions are of no use any more.
                            String name = old.getName();
                            // For a dest named game.apk, files such as game.apk.<other>.zdl and
                            // their .part files are deleted. Anything starting with the current
                            // package's name, its .part included, is kept.
                            if (name.startsWith(item.dest.getName() + ".")
                                    && name.contains(".zdl")
                                    && !name.startsWith(deltaDest.getName()))
                                old.delete();
                        }
                        // Only the part of the package still to fetch counts: 0 when it is
                        // complete, otherwise its size minus any saved .part bytes.
                        long needed = deltaDest.exists()
                            ? 0 : deltaBytes - (deltaPart.exists() ? deltaPart.length() : 0);
                        // Reserve for the package, the rebuilt file and a small safety buffer.
                        long deltaRequired = 2 * item.size + needed + 64 * 1024 * 1024;
                        long deltaFree = item.dest.getParentFile().getUsableSpace();
                        if (deltaFree < deltaRequired) {
                            return VerificationResult.absentWith(
                                context.getString(R.string.dl_no_space,
                                    WidgetFactory.formatFileSize(context, deltaRequired - deltaFree)));
                        }
                        item.statusText = context.getString(R.string.dl_smart,
                            WidgetFactory.formatFileSize(context, deltaBytes));
                        if (!deltaDest.exists()) {
                            // The package needs a license ticket for games but not for the app's
                            // own update. Any failure is returned as it is, so downloadFile's
                            // retry rules apply.
                            VerificationResult deltaDownload = downloadFile(context, item, token,
                                delta.optString("path"), deltaSha, deltaBytes, deltaPart, deltaDest,
                                !"self".equals(item.kind), callback);
                            if (deltaDownload != VerificationResult.EMPTY) return deltaDownload;
                        }
                        item.statusText = context.getString(R.string.dl_smart_build);
                        item.building = true;
                        Logger.recordTrail("delta build " + item.id);
                        // Progress now follows the rebuild of the full file.
                        item.bytesTotal = item.size;
                        item.bytesDone = 0;
                        item.speed = 0;
                        callback.onUpdate(item);
                        File build = new File(item.dest.getPath() + ".build");
                        long[] last = {0};
                        String built;
                        try {
                            // applyDelta writes the rebuilt APK into the .build file and returns a
                            // hash that is compared with item.checksum below.
                            built = DeviceAttestation.applyDelta(installed, deltaDest, build,
                                new DotIndicatorUpdater(item, last, callback),
                                new DownloadActionHandler(item, 0));
                        } catch (DeltaBuildException cancelled) {
                            item.building = false;
                            build.delete();
                            return VerificationResult.absentWith(null);
                        } catch (Exception ignored) {
                            // Bad package: clear and fall through to the full path.
                            item.building = false;
                            build.delete();
                            deltaDest.delete();
                            break deltaAttempt;
                        }
                        item.building = false;
                        Logger.recordTrail("delta built " + item.id + " ok " + item.checksum.equals(built));
                        // The rebuilt file replaces dest only when both its hash and its length
                        // match. On a mismatch the build and the package are deleted and the full
                        // download follows.
                        if (item.checksum.equals(built) && build.length() == item.size) {
                            item.dest.delete();
                            if (!build.renameTo(item.dest)) {
                                build.delete();
                                return VerificationResult.absentWith(context.getString(R.string.dl_cant_save));
                            }
                            deltaDest.delete();
                            item.statusText = null;
                            return VerificationResult.EMPTY;
                        }
                        build.delete();
                        deltaDest.delete();
                    }
                }
            }
            // Marked after any fall-through, so a retry in runTask goes straight to the full
            // download. applyBuildChange clears the flag for a new build.
            item.deltaTried = true;
            item.statusText = null;
        }

        File part = item.partFile();
        long have = part.exists() ? part.length() : 0;
        // A .part longer than the expected size cannot be a prefix of the file, so it is
        // discarded.
        if (item.size > 0 && have > item.size) { part.delete(); have = 0; }

        // Room for the rest of the download plus, except for web bundles,
        // one more copy of the file, and a small safety buffer.
        long needed = (item.size - have)
            + ("web".equals(item.kind) ? 0 : item.size) + 64 * 1024 * 1024;
        long free = item.dest.getParentFile().getUsableSpace();
        if (item.size > 0 && free < needed) {
            return VerificationResult.absentWith(
                context.getString(R.string.dl_no_space,
                    WidgetFactory.formatFileSize(context, needed - free)));
        }

        // Only game APKs need a license ticket here; web bundles and the app's own update are
        // fetched without one.
        return downloadFile(context, item, token, item.path, item.checksum,
            item.size, part, item.dest, "apk".equals(item.kind), callback);
    }

    /** Writes the world manifest atomically through a temporary file. */
    public static void writeManifest(DownloadItem item, JSONArray volumes, boolean complete)
            throws IOException, JSONException {
        // Stores slug, set (item.checksum), complete, the write time in milliseconds and the
        // volume list, indented by one space.
        JSONObject manifest = new JSONObject().put("slug", item.id).put("set", item.checksum)
                .put("complete", complete).put("at", System.currentTimeMillis()).put("volumes", volumes);
        File temp = new File(item.dest.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(manifest.toString(1).getBytes(StandardCharsets.UTF_8));
        }
        // The temporary file is fully written and closed before the rename. A failed rename throws
        // an IOException, which runDownload treats as a lost connection.
        if (!temp.renameTo(item.dest)) {
            throw new IOException("manifest rename");
        }
        fixPermissions(item.dest);
    }

    public static boolean isActive(String id) {
        DownloadItem item = tasks.get(id);
        // Queued, running and paused tasks count as active. Failed, done and unknown ids do not.
        return item != null && (item.state == 0
                || item.state == 1
                || item.state == 2);
    }

    /** The server now announces another build: restart the task for it. */
    public static void applyBuildChange(Service context, DownloadItem item, VerificationResult result) {
        // Progress is reset and deltaTried cleared, so the new build gets its own delta attempt.
        // result.sha256 needs at least 12 characters for the log; runTask only calls this with 64.
        item.checksum = result.sha256;
        item.size = result.size;
        item.bytesTotal = result.size;
        item.bytesDone = 0;
        item.deltaTried = false;
        Logger.recordTrail("server build changed " + item.id + " -> " + result.sha256.substring(0, 12));
        JSONObject apk = item.game == null ? null : item.game.optJSONObject("apk");
        // The main-thread runnable receives the game's apk object, the new hash, the new size and
        // the server JSON.
        mainHandler.post(new DownloadFinishedRunnable(apk, result.sha256, result.size, result.json,
                item, context));
    }

    /**
     * Wait for the network instead of spending an attempt. The delay grows
     * with the time already waited; after a day without progress, give up.
     */
    public static long waitForNetwork(Service context, DownloadItem item, boolean announce) {
        long now = System.currentTimeMillis();
        // The wait keeps its original start only while no bytes were gained since the last call.
        // Any progress restarts the clock at now.
        long since = item.autoSince > 0 && item.bytesDone <= item.autoDone ? item.autoSince : now;
        long waited = now - since;
        if (waited > 86_400_000L) return -1;
        // The delay is a sixth of the time already waited, kept between 5 s and 30 min. Waiting 0
        // gives 5 s, one hour gives 10 min, and three hours or more give 30 min. After 24 hours
        // the method returns -1 and runTask reports a failure.
        long delay = Math.max(5000, Math.min(1_800_000L, waited / 6));
        item.autoSince = since;
        item.autoDone = item.bytesDone;
        // The delayed work is handed to the main thread. The return value only tells runTask to
        // stop without a failure message.
        mainHandler.post(new ServiceStopRunnable(item, context, announce, delay));
        Logger.recordTrail("download waits for the network " + item.id + " (" + delay / 1000 + " s)");
        return delay;
    }

    public static void notifyChanged(DownloadItem item) {
        // Used from static code: both the screen and the notification are redrawn when they exist.
        if (mainActivity != null) mainActivity.onDownloadUpdate(item);
        if (instance != null) instance.refreshNotification();
    }

    /** Package info for the installed game, or for its declared delta base. */
    public static PackageInfo findPackageInfo(Context context, JSONObject game)
            throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        try {
            // The deltaBase package is used only when the game package itself is not installed. An
            // empty deltaBase rethrows the original NameNotFoundException.
            return packageManager.getPackageInfo(game.optString("package"), 0);
        } catch (PackageManager.NameNotFoundException missing) {
            String base = game.optString("deltaBase");
            if (base.isEmpty()) {
                throw missing;
            }
            return packageManager.getPackageInfo(base, 0);
        }
    }

    public static void showFinishedNotification(Service context, DownloadItem item) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // This static method can run without the service's onCreate, so it creates the
        // low-importance channel itself when it is missing.
        if (manager.getNotificationChannel("downloads") == null) {
            manager.createNotificationChannel(new NotificationChannel("downloads",
                    context.getString(R.string.dl_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification.Builder builder = new Notification.Builder(context, "downloads");
        // State 3 shows the failure message or a generic failure text. Otherwise the text is
        // ready-to-play for web, tap-to-update for self, and tap-to-install for everything else.
        String text = item.state == 3
                ? (item.message == null ? context.getString(R.string.dl_failed) : item.message)
                : context.getString("web".equals(item.kind) ? R.string.dl_ready_play
                    : "self".equals(item.kind) ? R.string.dl_tap_update : R.string.dl_tap_install);
        // Notification id 2 and request code 3 differ from the ongoing notification's id 1 and
        // codes 0 to 2, so this notification neither replaces the progress notification nor reuses
        // its PendingIntents. For self there is no game extra.
        builder.setSmallIcon(R.drawable.ic_download).setColor(-871100).setAutoCancel(true)
                .setContentTitle(item.title)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, 3,
                    new Intent(context, MainActivity.class)
                        .putExtra("game", "self".equals(item.kind) ? null : item.id)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.notify(2, builder.build());
    }

    public static JSONObject manifestEntry(JSONObject volume) throws JSONException {
        // Keeps name, file, bytes and sha256 and leaves out the url. Missing values become empty
        // strings or 0.
        JSONObject entry = new JSONObject().put("name", volume.optString("name"))
                .put("file", volume.optString("file")).put("bytes", volume.optLong("bytes"))
                .put("sha256", volume.optString("sha256"));
        // step is copied only when the server sent one.
        if (volume.has("step")) {
            entry.put("step", volume.optString("step"));
        }
        return entry;
    }

    /**
     * Fetch one file and verify it against the SHA-256 announced by the server.
     *
     * Returns EMPTY for checked success, VerificationResult.fromJson(...) when
     * the announced build changed, retryable loss for network trouble, and any
     * other result for an authoritative stop.
     */
    public static VerificationResult downloadFile(Service context, DownloadItem item,
            String token, String path, String checksum, long size, File part,
            File destination, boolean needLicense, DownloadCallback callback) {
        long have = part.exists() ? part.length() : 0;
        // A .part longer than size cannot be a prefix of the file, so the file starts again from
        // byte 0.
        if (size > 0 && have > size) { part.delete(); have = 0; }

        HttpURLConnection connection = null;
        KeyPair from = null;
        boolean viaCdn = false;
        try {
            // Licensed files need a ticket, sent as a header.
            String ticket = null;
            if (needLicense) {
                ApiResult response = DeviceAttestation.requestApi("POST", "/api/app/license",
                        new JSONObject().put("slug", item.id), token);
                if (response.statusCode == 0)
                    return VerificationResult.presentWith(response.describe(context));
                if (!response.isSuccess())
                    return VerificationResult.absentWith(response.describe(context));
                ticket = response.body.optString("ticket");
                // The ticket names the build it was issued for; another build
                // means the server has published a new one.
                String authorizedBuild = response.body.optString("v", "");
                // The ticket's v field is compared only when it has exactly 12 characters. If
                // item.checksum does not start with it, the server JSON goes back as a changed
                // build.
                if (authorizedBuild.length() == 12
                        && !item.checksum.startsWith(authorizedBuild))
                    return VerificationResult.fromJson(response.body);
            }
            KeyPair server = ApiRouter.getCurrent();
            // Remembering the server lets an IOException report it to ApiRouter.failover.
            from = server;
            connection = DeviceAttestation.openConnection(server, path, token);
            // The read timeout is 30 s, matching the CDN connection below.
            connection.setReadTimeout(30000);
            if (ticket != null) connection.setRequestProperty("X-Syvirix-License", ticket);

            // Redirects to the CDN are followed by hand, so the request
            // headers of the app server never reach it.
            if (have > 0) {
                // Example: with 1,048,576 bytes saved the header is bytes=1048576-, which asks for
                // the rest of the file.
                connection.setRequestProperty("Range", "bytes=" + have + "-");
            }
            connection.setInstanceFollowRedirects(false);
            // The CDN header is sent only while the CDN has not failed for this item, so after a
            // CDN failure the app server is asked without it.
            if (!item.cdnFailed) connection.setRequestProperty("X-Syvirix-Cdn", "1");
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER
                    || code == 307 || code == 308) {
                // Redirects are followed only while the CDN is still allowed. Otherwise the 3xx
                // code falls through to the error handling below.
                if (!item.cdnFailed) {
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    connection = null;
                    // Counted as failed until the CDN has answered.
                    item.cdnFailed = true;
                    // Only an https Location is followed. Anything else ends the attempt as a
                    // retryable interruption with cdnFailed already set, so the next attempt goes
                    // straight to the app server.
                    if (location == null || !location.startsWith("https://"))
                        return VerificationResult.presentWith(context.getString(R.string.dl_interrupted));
                    // Clearing from keeps CDN failures away from ApiRouter.failover for the app
                    // server; viaCdn marks them for the IOException handler instead.
                    from = null;
                    viaCdn = true;
                    connection = (HttpURLConnection) new URL(location).openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(12000);
                    connection.setReadTimeout(30000);
                    connection.setRequestProperty("User-Agent", "QuorvelApp/1.24.13 Android");
                    // The CDN request carries only the user agent and Range, with no token and no
                    // ticket.
                    if (have > 0) connection.setRequestProperty("Range", "bytes=" + have + "-");
                    code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK
                            && code != HttpURLConnection.HTTP_PARTIAL) {
                        // The next attempt goes to the app server directly.
                        Logger.recordTrail("cdn " + code + " " + item.id
                                + ": direct");
                        return VerificationResult.presentWith(context.getString(R.string.dl_interrupted));
                    }
                    // The CDN answered with 200 or 206, so it stays in use for later attempts.
                    item.cdnFailed = false;
                }
            }

            // 416: the saved prefix no longer fits the file. Start clean.
            if (code == 416) {
                part.delete();
                return VerificationResult.presentWith(context.getString(R.string.dl_interrupted));
            }
            if (code == 401) return VerificationResult.absentWith(context.getString(R.string.err_sign_in_again));

            // Appending needs both a 206 and a saved prefix. A 200 after a Range request means the
            // whole file is coming, so the .part is overwritten from byte 0.
            boolean appending = code == HttpURLConnection.HTTP_PARTIAL && have > 0;
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                InputStream err = connection.getErrorStream();
                String raw = err == null ? "" : new String(
                    DeviceAttestation.readStream(err), StandardCharsets.UTF_8);
                // The error body is parsed as JSON only when it starts with "{". An
                // attestation_required error gets its own text; otherwise the server message is
                // used, or a generic text naming the code.
                JSONObject envelope = raw.startsWith("{")
                    ? new JSONObject(raw) : new JSONObject();
                String message = "attestation_required".equals(envelope.optString("error"))
                    ? context.getString(R.string.err_attestation)
                    : envelope.optString("message", "");
                if (message.isEmpty()) message = context.getString(R.string.dl_failed_code, code);
                // 5xx, 429 and 408 are worth retrying; anything else is final.
                return code >= 500 || code == 429 || code == 408
                    ? VerificationResult.presentWith(message)
                    : VerificationResult.absentWith(message);
            }

            // The digest covers the saved prefix and the new bytes, in file order.
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[128 * 1024];
            long done = 0;
            if (appending) {
                // Hash the saved prefix first, so the whole file is checked.
                try (InputStream in = new FileInputStream(part)) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        sha.update(buffer, 0, n);
                        done += n;
                        if (item.cancelRequested) return VerificationResult.absentWith(null);
                    }
                }
            }

            // The saved prefix plus this response must make up the whole file.
            long length = connection.getContentLengthLong();
            // An unknown length (-1) skips this check. Example: a 400-byte prefix and a 600-byte
            // body fit a 1,000-byte file; a 700-byte body does not, so the .part is dropped and
            // fromJson(null) is returned, the same factory used for a changed build.
            if (size > 0 && length > 0 && done + length != size) {
                part.delete();
                return VerificationResult.fromJson(null);
            }
            // With no length header, the total falls back to the expected size, or to the bytes
            // already held if that is larger.
            item.bytesTotal = length > 0 ? length + done : Math.max(size, done);
            item.bytesDone = done;

            long sampleAt = SystemClock.elapsedRealtime();
            long sampleBytes = 0;
            long notifyAt = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part, appending)) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    sha.update(buffer, 0, n);
                    done += n;
                    sampleBytes += n;
                    item.bytesDone = done;

                    // Speed is sampled every second and smoothed.
                    long now = SystemClock.elapsedRealtime();
                    long elapsed = now - sampleAt;
                    if (elapsed >= 1000) {
                        long instant = sampleBytes * 1000 / elapsed;
                        // The new speed is 30% of the latest sample plus 70% of the old value. For
                        // example, 1,000,000 B/s measured after 500,000 gives 650,000. The first
                        // sample is taken as it is.
                        item.speed = item.speed == 0 ? instant : (instant * 3 + item.speed * 7) / 10;
                        sampleAt = now;
                        sampleBytes = 0;
                    }
                    // The callback is called at most about every 300 ms, however small the reads
                    // are.
                    if (now - notifyAt >= 300) { callback.onUpdate(item); notifyAt = now; }
                    if (item.cancelRequested) return VerificationResult.absentWith(null);
                }
            }

            // More bytes than expected cannot be the announced file, so the .part is dropped and
            // the result is built like a changed build.
            if (size > 0 && done > size) {
                part.delete();
                return VerificationResult.fromJson(null);
            }
            // A short body keeps the .part, so the retry resumes from where it stopped with a
            // Range request.
            if (size > 0 && done != size) {
                return VerificationResult.presentWith(context.getString(R.string.dl_interrupted));
            }
            if (!DeviceAttestation.toHex(sha.digest()).equals(checksum)) {
                // All bytes arrived but the checksum is wrong: the file is damaged.
                part.delete();
                return new VerificationResult(false, true, context.getString(R.string.dl_damaged));
            }
            // An old destination is removed before the verified .part takes its name. A failed
            // rename is a final error.
            destination.delete();
            return part.renameTo(destination)
                ? VerificationResult.EMPTY
                : VerificationResult.absentWith(context.getString(R.string.dl_cant_save));
        } catch (IOException network) {
            // A failure after switching to the CDN marks it failed, so the next attempt asks the
            // app server directly.
            if (viaCdn) {
                item.cdnFailed = true;
                Logger.recordTrail("cdn failed " + item.id + ": direct");
            }
            // Only failures against the app server go to ApiRouter.failover, with the server that
            // was used.
            if (from != null) ApiRouter.failover(from, network, false);
            return VerificationResult.presentWith(context.getString(R.string.dl_conn_lost));
        } catch (Exception error) {
            // Any non-I/O failure, such as bad JSON or a missing digest algorithm, is final.
            return VerificationResult.absentWith(context.getString(R.string.dl_failed_retry));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public static DownloadItem getTask(String id) { return tasks.get(id); }

    /** Is there a download that still has to run, in memory or in the saved queue? */
    public static boolean hasPendingWork(ContextWrapper holder) {
        // In-memory tasks decide whenever there are any: queued, running, or paused with
        // autoResume means there is work.
        for (DownloadItem item : tasks.values())
            if (item.state == 0 || item.state == 1
                || (item.state == 2 && item.autoResume)) return true;
        if (!tasks.isEmpty()) return false; // In memory: no pending work.
        try {
            // The saved queue is read only when memory is empty. A missing state counts as paused,
            // and running tasks are saved as queued, so state 1 cannot appear here.
            JSONArray saved = new JSONArray(holder.getSharedPreferences("syvirix", MODE_PRIVATE)
                    .getString("dl_tasks", "[]"));
            for (int i = 0; i < saved.length(); i++) {
                JSONObject row = saved.getJSONObject(i);
                int state = row.optInt("state", 2);
                if (state == 0
                    || (state == 2 && row.optBoolean("auto")))
                    return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /** Running first, waiting after it, so queue order stays obvious. */
    public static ArrayList<DownloadItem> pendingTasks() {
        ArrayList<DownloadItem> pending = new ArrayList<>();
        for (DownloadItem item : tasks.values()) {
            // Running tasks are inserted at index 0 and queued ones appended in map order. With a
            // queued A and then a running B, the list is B, A.
            if (item.state == 1) pending.add(0, item);
            else if (item.state == 0) pending.add(item);
        }
        return pending;
    }

    public static ArrayList<DownloadItem> loadTasks(Context context) {
        ArrayList<DownloadItem> out = new ArrayList<>();
        // Returns an empty list, without touching the preferences, when tasks already has entries.
        if (!tasks.isEmpty()) return out;
        try {
            String raw = context.getSharedPreferences("syvirix", MODE_PRIVATE)
                .getString("dl_tasks", "[]");
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.getJSONObject(i);
                String id = row.getString("id");
                DownloadItem item = new DownloadItem(id,
                    row.getString("kind"), row.getString("title"), row.getString("path"),
                    row.getString("sha256"), row.getLong("size"), new File(row.getString("dest")),
                    row.isNull("game") ? null : row.getJSONObject("game"));
                item.state = row.optInt("state", 2);
                item.autoResume = row.optBoolean("auto");
                item.autoSince = row.optLong("autoSince");
                item.autoDone = row.optLong("autoDone");
                File partFile = item.partFile();
                // bytesDone comes from the .part size, so progress shows before any network call.
                if (partFile.exists()) item.bytesDone = partFile.length();
                tasks.put(id, item);
                out.add(item);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Persist the queue between restarts. */
    public static void saveTasks(Context context) {
        boolean pending = false;
        try {
            JSONArray array = new JSONArray();
            for (DownloadItem item : tasks.values()) {
                // Done tasks are not saved. Running tasks are stored as queued so a restart queues
                // them again; paused and failed tasks keep their state.
                if (item.state == 4) continue;
                if (item.state == 0 || item.state == 1
                    || (item.state == 2 && item.autoResume)) pending = true;
                array.put(new JSONObject().put("id", item.id).put("kind", item.kind)
                    .put("title", item.title).put("path", item.path)
                    .put("sha256", item.checksum).put("size", item.size)
                    .put("dest", item.dest.getPath())
                    .put("game", item.game == null ? JSONObject.NULL : item.game)
                    .put("state", item.state != 1 && item.state != 0
                        ? item.state : 0)
                    .put("auto", item.autoResume)
                    .put("autoSince", item.autoSince)
                    .put("autoDone", item.autoDone));
            }
            context.getSharedPreferences("syvirix", MODE_PRIVATE).edit()
                .putString("dl_tasks", array.toString()).apply();
        } catch (Exception ignored) {}
        if (pending) {
            // Arm the resume job now, so it survives the process being killed.
            ResumeJob.scheduleResume(context, -1);
        } else if (!ResumeJob.inJobFallback) {
            // The pending queue is empty: disarm the resume job.
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            if (scheduler != null) {
                try {
                    // The scheduler is asked first, so cancel and the log line happen only when a
                    // job is actually armed. Scheduler RuntimeExceptions are ignored.
                    if (scheduler.getPendingJob(ResumeJob.JOB_ID) != null) {
                        scheduler.cancel(ResumeJob.JOB_ID);
                        Log.i("QuorvelResume", "disarmed");
                    }
                } catch (RuntimeException ignored) {}
            }
        }
    }

    /** Size of the delta package for the installed version, or -1 when there is none worth using. */
    public static long probeSize(Context context, JSONObject game, String id, String kind,
            String checksum, long fullSize, String token) {
        // Does the same base lookup and queries as runDownload's delta step, but with a dummy item
        // whose file is size-probe in the cache directory, a callback, and a shorter wait. Any
        // failure returns -1.
        boolean self = "self".equals(kind);
        File installed;
        long versionCode;
        try {
            PackageInfo pi = self
                ? context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                : findPackageInfo(context, game);
            if (pi.applicationInfo.splitSourceDirs != null
                    && pi.applicationInfo.splitSourceDirs.length > 0) return -1;
            installed = new File(pi.applicationInfo.sourceDir);
            versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? pi.getLongVersionCode() : pi.versionCode;
            if (!installed.canRead() || installed.length() <= 0) return -1;
        } catch (Exception error) {
            return -1;
        }
        try {
            String tail = DeviceAttestation.tailDigest(installed);
            String prefixPath = self ? "/api/app/self-delta" : "/api/app/delta/" + id;
            String url = prefixPath + "?from=" + versionCode
                + "&size=" + installed.length() + "&tail=" + tail;
            // When the server has no delta for this base yet, send it the
            // entry list and wait up to 90 seconds for it to prepare one.
            ApiResult response = DeviceAttestation.requestApi("GET", url, null, token);
            JSONObject body = response.body;
            if (response.isSuccess()
                    && body.optJSONObject("delta") == null
                    && !body.optBoolean("preparing")) {
                // The dummy item exists only to give requestDeltaList an id, a kind and a place
                // for status text.
                DownloadItem proxy = new DownloadItem(id, kind, game == null
                    ? "" : game.optString("title"), "", checksum, fullSize,
                    new File(context.getCacheDir(), "size-probe"), game);
                requestDeltaList(context, proxy, token, installed, versionCode,
                    tail, new DefaultDownloadCallback(0));
                response = DeviceAttestation.requestApi("GET", url, null, token);
                body = response.body;
            }
            // Polls every 4 seconds for up to 90 seconds, so about 22 extra requests at most. The
            // loop has no cancellation check.
            long waitUntil = SystemClock.elapsedRealtime() + 90_000;
            while (response.isSuccess()
                    && body.optJSONObject("delta") == null
                    && body.optBoolean("preparing")
                    && SystemClock.elapsedRealtime() < waitUntil) {
                SystemClock.sleep(4_000);
                response = DeviceAttestation.requestApi("GET", url, null, token);
                body = response.body;
            }
            JSONObject delta = response.isSuccess() ? body.optJSONObject("delta") : null;
            // -1 when no delta came back or the delta rebuilds another checksum.
            long deltaSize = delta == null || !checksum.equals(delta.optString("to"))
                ? -1 : delta.optLong("size");
            Logger.recordTrail("size probe " + id
                + " from " + versionCode + ": " + deltaSize);
            // For a fullSize of 100,000,000, a delta of 70,000,000 bytes is returned and one of
            // 70,000,001 bytes gives -1.
            return deltaSize > 0 && deltaSize <= 7 * fullSize / 10
                ? deltaSize : -1;
        } catch (Exception error) {
            Logger.recordTrail("size probe " + id + " " + error);
            return -1;
        }
    }

    /** Remember which version is now on the device. */
    public static void saveVersion(Service context, DownloadItem item) {
        // Web bundles store an int v under v_<id>, APKs store the string v under apkfile_<id>, and
        // worlds store item.checksum under world_<id>. Other kinds, and web or APK items without
        // game metadata, write nothing.
        JSONObject row = item.game == null ? null : item.game.optJSONObject(
            "web".equals(item.kind) ? "bundle" : "apk");
        SharedPreferences prefs = context.getSharedPreferences("syvirix", MODE_PRIVATE);
        if ("web".equals(item.kind) && row != null)
            prefs.edit().putInt("v_" + item.id, row.optInt("v")).apply();
        if ("apk".equals(item.kind) && row != null)
            prefs.edit().putString("apkfile_" + item.id, row.optString("v")).apply();
        if ("vol".equals(item.kind))
            prefs.edit().putString("world_" + item.id, item.checksum).apply();
    }

    public static void sendCommand(Context context, String action, String id) {
        Intent request = new Intent(context, Downloads.class).setAction(action).putExtra("id", id);
        try {
            // startForegroundService can throw a RuntimeException when the system refuses a
            // foreground start; the command is then sent with startService.
            context.startForegroundService(request);
        } catch (RuntimeException ignored) {
            context.startService(request);
        }
    }

    /**
     * Send the installed file's entry list to the server so it can prepare a
     * delta from it; entries it asks for get their signatures sent as well.
     * Returns a result only when the task was cancelled.
     */
    public static VerificationResult requestDeltaList(Context context, DownloadItem item, String token,
            File installed, long versionCode, String tail, DownloadCallback callback) {
        try {
            // Each entry is sent as [name, offset, compressedSize, size, method, crc], together
            // with the base's version, size and tail digest.
            ArrayList<DeltaRow> rows = DeviceAttestation.readZipEntries(installed);
            JSONArray table = new JSONArray();
            for (DeltaRow row : rows) {
                table.put(new JSONArray().put(row.name).put(row.offset).put(row.compressedSize)
                        .put(row.size).put(row.method).put(row.crc));
            }
            JSONObject request = new JSONObject().put("from", versionCode).put("size", installed.length())
                    .put("tail", tail).put("rows", table);
            String endpoint = "self".equals(item.kind) ? "/api/app/self-delta-any" : "/api/app/delta-any/" + item.id;
            ApiResult response = DeviceAttestation.sendApiRequest("POST", endpoint, request, token, 60000, true);
            JSONArray need = response.isSuccess() ? response.body.optJSONArray("need") : null;
            // When the server names entries in need, block signatures are computed only for
            // entries stored uncompressed (ZIP method 0). Names with no such entry are skipped.
            if (need != null && need.length() > 0) {
                item.statusText = context.getString(R.string.dl_smart_wait);
                callback.onUpdate(item);
                JSONObject signatures = new JSONObject();
                for (int i = 0; i < need.length(); i++) {
                    String name = need.optString(i);
                    for (DeltaRow row : rows) {
                        if (row.name.equals(name) && row.method == 0) {
                            signatures.put(name, Base64.encodeToString(DeviceAttestation.blockSignatures(installed,
                                    row, new DownloadActionHandler(item, 1)), Base64.NO_WRAP));
                            break;
                        }
                    }
                }
                request.put("sigs", signatures);
                // The second POST resends the same body with a sigs object that maps each entry
                // name to base64 without line breaks.
                response = DeviceAttestation.sendApiRequest("POST", endpoint, request, token, 60000, true);
            }
            Logger.recordTrail("delta list " + item.id + " " + response.statusCode + " " + rows.size());
            return null;
        } catch (DeltaBuildException cancelled) {
            return VerificationResult.absentWith(null);
        } catch (Exception error) {
            Logger.recordTrail("delta list " + item.id + " " + error);
            return null;
        }
    }

    @Override
    public final void attachBaseContext(Context context) {
        // Every getString in this service, notification texts included, goes through the context
        // returned by applySavedLocale.
        super.attachBaseContext(DeviceAttestation.applySavedLocale(context));
    }

    public final Notification buildNotification(DownloadItem item, ArrayList<DownloadItem> list) {
        Notification.Builder builder = new Notification.Builder(this, "downloads");
        builder.setSmallIcon(R.drawable.ic_download).setColor(-871100)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class).putExtra("tab", 2)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (item == null) {
            // With no item, a generic preparing notification is shown, so the service can enter
            // the foreground before any task is pending.
            return builder.setContentTitle("Quorvel").setContentText(getString(R.string.dl_preparing)).build();
        }
        // The title mentions how many other pending tasks there are. A running task's message
        // replaces the usual description.
        builder.setContentTitle(list.size() > 1 ? getString(R.string.dl_more, item.title, list.size() - 1)
                : item.title)
                .setContentText(item.message != null && item.state == 1 ? item.message : item.describe(this))
                .setOngoing(item.state == 1 || item.state == 0);
        if (item.state == 1) {
            // Progress runs from 0 to 1000 and is indeterminate while the total is still unknown.
            builder.setProgress(1000, item.permille(), item.bytesTotal <= 0);
        }
        boolean paused = item.state == 2;
        Intent toggle = new Intent(this, Downloads.class).setAction(paused ? "resume" : "pause")
                .putExtra("id", item.id);
        Intent cancel = new Intent(this, Downloads.class).setAction("cancel").putExtra("id", item.id);
        // Request codes 0, 1 and 2 keep the open, toggle and cancel PendingIntents from replacing
        // one another.
        PendingIntent togglePending = PendingIntent.getForegroundService(this, 1, toggle,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent cancelPending = PendingIntent.getForegroundService(this, 2, cancel,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(new Notification.Action.Builder(null,
                getString(paused ? R.string.resume : R.string.pause), togglePending).build());
        builder.addAction(new Notification.Action.Builder(null, getString(R.string.cancel), cancelPending).build());
        return builder.build();
    }

    public final void releaseLocks() {
        // Each lock is released in its own try, so a failure with one does not skip the other.
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); }
        catch (Exception ignored) {}
        try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); }
        catch (Exception ignored) {}
    }

    public final void cancelTask(DownloadItem item) {
        // The executor job runs after any work already submitted. The item leaves tasks right away
        // and is marked as failed or cancelled.
        executor.execute(new DownloadTaskAction(item, 1));
        tasks.remove(item.id);
        item.state = 3;
        item.message = null;
    }

    public final void startForegroundIfNeeded() {
        // Returns early once the service is foreground, so repeated commands do not post the
        // foreground notification again.
        if (foreground) return;
        ArrayList<DownloadItem> list = pendingTasks();
        Notification notification = buildNotification(list.isEmpty() ? null : list.get(0), list);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundNotifier.runAsForeground(this, notification);
            } else {
                startForeground(1, notification);
            }
            foreground = true;
        } catch (RuntimeException notAllowed) {
            // When the foreground start is refused, the notification is still shown and foreground
            // stays false, so a later refreshNotification tries again.
            notificationManager.notify(1, notification);
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means the service is driven only by started intents.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        ApiRouter.init(this);
        // openConnection needs an application context to read the key alias for the
        // X-Syvirix-Kid header, and a download may be the first request of the process.
        DeviceAttestation.appContext = getApplicationContext();
        instance = this;
        notificationManager = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel("downloads", getString(R.string.dl_channel),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.dl_channel_desc));
        // The channel is created with its description before any notify or foreground call uses
        // it.
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    public final void onDestroy() {
        // Clears the static pointer only if it still points to this service.
        if (instance == this) {
            instance = null;
        }
        boolean interrupted = false;
        for (DownloadItem item : tasks.values()) {
            // Tasks already in their finishing stage are left alone. The others stop at their next
            // cancellation check and become paused with autoResume, which hasPendingWork and
            // resumeAuto treat as pending work.
            if (item.state != 1 && item.state != 0 || item.finishing) continue;
            item.cancelRequested = true;
            item.state = 2;
            item.autoResume = true;
            interrupted = true;
        }
        saveTasks(this);
        if (interrupted) {
            ResumeJob.scheduleResume(this, 5000L);
        }
        releaseLocks();
        // Interrupts the worker thread and drops queued jobs; the saved queue and the resume job
        // bring them back.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Comes first because a service started through startForegroundService must enter the
        // foreground soon after starting.
        startForegroundIfNeeded();
        // A null intent or a redelivery means the system restarted the service, so the saved queue
        // is reloaded and its queued tasks started.
        if (intent == null || (flags & START_FLAG_REDELIVERY) != 0) {
            resumeQueued();
        }
        String id = intent == null ? null : intent.getStringExtra("id");
        DownloadItem item = id == null ? null : tasks.get(id);
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        // An "auto" command resumes the saved queue and any paused tasks flagged autoResume.
        if ("auto".equals(action)) {
            resumeAuto();
            return START_REDELIVER_INTENT;
        }
        if (item != null) {
            switch (action) {
                case "cancel":
                    item.autoResume = false;
                    item.cancelRequested = true;
                    item.cancelled = true;
                    // A running task only gets its flags here, and runTask finishes it when it
                    // sees cancelRequested. A task in any other state is removed at once.
                    if (item.state != 1) {
                        cancelTask(item);
                    }
                    break;
                case "resume":
                case "start":
                    item.autoResume = false;
                    item.autoSince = 0L;
                    // A task in its finishing stage keeps running. A resume only clears the cancel
                    // flag and turns a pause back into queued, without a second executor job.
                    if (item.finishing) {
                        item.cancelRequested = false;
                        if (item.state == 2) {
                            item.state = 0;
                        }
                        break;
                    }
                    // resume is ignored unless the task is paused or failed; start is not filtered
                    // by state.
                    if (item.state != 2 && item.state != 3 && !action.equals("start")) {
                        break;
                    }
                    item.cancelRequested = false;
                    item.cancelled = false;
                    item.message = null;
                    item.state = 0;
                    executor.execute(new DownloadActionTask(this, item, 0));
                    break;
                case "pause":
                    item.autoResume = false;
                    item.cancelRequested = true;
                    // A queued task becomes paused at once. A running one stops at its next
                    // cancellation check.
                    if (item.state == 0) {
                        item.state = 2;
                    }
                    break;
                default:
                    break;
            }
            if (mainActivity != null) mainActivity.onDownloadUpdate(item);
        }
        // Runs after every command, unknown ids included, so the notification and the saved queue
        // always reflect the latest change.
        refreshNotification();
        saveTasks(this);
        // After the process is killed, the system delivers the last intent again, with
        // START_FLAG_REDELIVERY set.
        return START_REDELIVER_INTENT;
    }

    @Override
    public final void onTimeout(int startId, int fgsType) {
        for (DownloadItem item : tasks.values()) {
            if (item.state != 1 && item.state != 0 || item.finishing) continue;
            item.autoResume = true;
            item.cancelRequested = true;
        }
        ResumeJob.scheduleResume(this, 5000L);
        stopForeground(STOP_FOREGROUND_REMOVE);
        foreground = false;
        stopSelf();
    }

    public final void postUpdate(DownloadItem item, Runnable runnable) {
        // Progress changes go through the main-thread handler, so screen and notification work
        // happens on the main thread.
        handler.post(new TaskRunnable(this, item, runnable, 4));
    }

    public final void refreshNotification() {
        ArrayList<DownloadItem> list = pendingTasks();
        if (!list.isEmpty()) {
            try {
                // While any task is queued or running, a partial wake lock is held for up to
                // 14,400,000 ms (4 hours), so a stuck download cannot keep the CPU awake forever.
                if (wakeLock == null) {
                    (wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "quorvel:download"))
                            .setReferenceCounted(false);
                }
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire(14_400_000L);
                }
                if (wifiLock == null) {
                    WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifi != null) {
                        (wifiLock = wifi.createWifiLock(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                                "quorvel:download"))
                                .setReferenceCounted(false);
                    }
                }
                if (wifiLock != null && !wifiLock.isHeld()) {
                    wifiLock.acquire();
                }
            } catch (Exception ignored) {}
        }
        // When nothing is pending, the locks are released, the ongoing notification is removed, a
        // paused task gets a plain notification, and the service stops itself.
        if (list.isEmpty()) {
            releaseLocks();
            if (foreground) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                foreground = false;
            }
            DownloadItem paused = null;
            DownloadItem finished = null;
            for (DownloadItem item : tasks.values()) {
                if (item.state == 2) {
                    paused = item;
                }
                if (item.state == 4 || item.state == 3) {
                    finished = item;
                }
            }
            if (paused != null) {
                notificationManager.notify(1, buildNotification(paused, list));
            } else {
                notificationManager.cancel(1);
            }
            if (finished != null && mainActivity == null) {
                // Example: task abc that has finished gives the key "abc4", so only the last
                // finished or failed task in map order is announced, and only while the activity
                // is closed.
                String key = finished.id + finished.state;
                if (!Boolean.TRUE.equals(notifiedStates.get(key))) {
                    notifiedStates.put(key, Boolean.TRUE);
                    showFinishedNotification(this, finished);
                }
            }
            stopSelf();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (!foreground) {
            startForegroundIfNeeded();
            return;
        }
        // Progress of a running task is redrawn at most about once a second.
        if (now - lastNotifyTime < 900L && list.get(0).state == 1) {
            return;
        }
        lastNotifyTime = now;
        notificationManager.notify(1, buildNotification(list.get(0), list));
    }

    /** Start the queued tasks of the saved queue. */
    public final void resumeQueued() {
        // Only tasks read from the saved queue are started, and loadTasks returns none when tasks
        // is already filled.
        for (DownloadItem item : loadTasks(this)) {
            if (item.state == 0) {
                executor.execute(new DownloadActionTask(this, item, 2));
            }
        }
    }

    /** Restart tasks that were paused by the system rather than by the player. */
    public final void resumeAuto() {
        // Reloads the saved queue first, then requeues paused tasks flagged autoResume, skipping
        // any in their finishing stage.
        resumeQueued();
        for (DownloadItem item : tasks.values()) {
            if (item.state == 2 && item.autoResume && !item.finishing) {
                item.cancelRequested = false;
                item.cancelled = false;
                item.message = null;
                item.state = 0;
                if (mainActivity != null) mainActivity.onDownloadUpdate(item);
                executor.execute(new DownloadActionTask(this, item, 1));
            }
        }
        refreshNotification();
        saveTasks(this);
    }

    public final void runTask(DownloadItem item) {
        // A task that is no longer queued, or was cancelled before starting, is handed back
        // through postUpdate without any network work.
        if (item.state != 0 || item.cancelRequested) {
            postUpdate(item, new DownloadActionTask(this, item, 3));
            return;
        }
        item.state = 1;
        postUpdate(item, null);
        // size >> 20 gives whole MiB, so 157,286,400 bytes show as 150 MB.
        String label = ("apk".equals(item.kind) ? "apk " : "download ") + item.id + " "
                + (item.size >> 20) + " MB";
        // Start a diagnostics session for this download unless one is running.
        synchronized (Logger.class) {
            // Only a download that starts while no session is running sets the label and zeroes
            // the counters; later downloads join the running session.
            if (Logger.perfLabel == null) {
                Logger.perfLabel = label;
                Logger.perfStartMs = SystemClock.uptimeMillis();
                Context appContext = Logger.appContext;
                if (appContext != null) {
                    Logger.loggerExecutor.execute(new SessionWorkTask(appContext, label, 1));
                }
                Logger.slowCount = 0L;
                Logger.sampleMax = 0L;
                Logger.sampleSum = 0L;
                Logger.sampleCount = 0L;
                Logger.stallMs = 0L;
                Logger.idleMs = 0L;
                Logger.busyMs = 0L;
                HashMap<?, ?> counters = Logger.sessionCounters;
                synchronized (counters) {
                    counters.clear();
                }
                // Garbage-collector counters are read now as baselines for the report made by
                // dumpPerfReport.
                Logger.gcCountBase = Logger.readRuntimeStat("art.gc.gc-count");
                Logger.gcTimeBase = Logger.readRuntimeStat("art.gc.gc-time");
                Logger.blockingGcCountBase = Logger.readRuntimeStat("art.gc.blocking-gc-count");
                Logger.blockingGcTimeBase = Logger.readRuntimeStat("art.gc.blocking-gc-time");
            }
        }
        // retriedDamaged allows one extra pass for a result flagged absent. buildChanges allows at
        // most two switches to a new build. attempt counts retryable failures and is reset after a
        // build change.
        boolean retriedDamaged = false;
        int attempt = 0;
        int buildChanges = 0;
        VerificationResult result;
        boolean retryable;
        while (true) {
            result = runDownload(this, item, new DownloadActionHandler(this, 2));
            if (result == VerificationResult.EMPTY) {
                saveVersion(this, item);
                postUpdate(item, new DownloadTaskAction(item, 2));
                // APK downloads do not write the performance report here; every other kind writes
                // it as soon as the file is saved.
                if (!"apk".equals(item.kind)) {
                    Logger.dumpPerfReport(this, "downloaded");
                }
                return;
            }
            // A cancellation or pause reported by any path ends the loop, whatever result came
            // back.
            if (item.cancelRequested) {
                Logger.dumpPerfReport(this, "paused");
                postUpdate(item, new DownloadActionTask(this, item, 4));
                return;
            }
            // A damaged file is downloaded once more from scratch.
            if (result.absent && !retriedDamaged) {
                retriedDamaged = true;
                continue;
            }
            if (result.verified) {
                // The old .part belongs to the previous build, so it is removed before the new
                // build is fetched.
                item.partFile().delete();
                String newChecksum = result.sha256;
                // Switching builds needs a 64-character hash, a positive size and fewer than two
                // earlier switches. Otherwise the task fails with the build-changed message.
                if (newChecksum != null && newChecksum.length() == 64 && result.size > 0 && buildChanges < 2) {
                    buildChanges++;
                    applyBuildChange(this, item, result);
                    attempt = 0;
                    continue;
                }
                String message = getString(R.string.dl_changed);
                Logger.dumpPerfReport(this, "failed: build changed");
                postUpdate(item, new DownloadUpdater(item, message, 0));
                return;
            }
            retryable = result.present;
            // Retryable results are retried 12 times; the 13th retryable failure in a row leaves
            // the loop.
            if (!retryable || attempt >= 12) {
                break;
            }
            // Back off exponentially, up to one minute between attempts.
            long delay = Math.min(60L, 2L << attempt) * 1000L;
            attempt++;
            item.speed = 0L;
            String message = getString(R.string.dl_retrying, WidgetFactory.formatNumber(this, delay / 1000L, 0) + " s");
            postUpdate(item, new DownloadUpdater(item, message, 1));
            long until = SystemClock.elapsedRealtime() + delay;
            // The wait is checked every 250 ms, so a pause or cancel cuts it short.
            while (SystemClock.elapsedRealtime() < until && !item.cancelRequested) {
                SystemClock.sleep(250L);
            }
            postUpdate(item, new DownloadTaskAction(item, 0));
        }
        // When retries run out on a retryable error, the task waits for the network instead of
        // failing, unless more than 24 hours have passed without progress.
        if (retryable && waitForNetwork(this, item, true) >= 0L) {
            Logger.dumpPerfReport(this, "waiting for the network");
            return;
        }
        // The final failure shows the detail of the last result.
        String message = result.detail;
        Logger.dumpPerfReport(this, "failed: " + message);
        postUpdate(item, new DownloadUpdater(item, message, 2));
    }
}
