package com.syvirix.app;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;
import unnamed.PerfDiagnostics;
import unnamed.DownloadWatchdog;
import unnamed.DialogClickHandler;
import unnamed.WidgetFactory;
import unnamed.ApkInstallDialogListener;

public class MainActivity extends Activity {

    // slug -> {downloaded, total, state}
    public final ConcurrentHashMap<String, long[]> activeDownloads2;
    public final DownloadWatchdog refreshTask;

    public int retryCount;

    public final HashSet<String> activeSlugs;

    public String pendingSlug;

    public JSONObject updateInfo;

    public long cacheExpiresAt;

    public boolean loading;

    public JSONObject settings;

    public View headerView;

    public View footerView;

    public final Handler mainHandler;

    public FrameLayout rootFrame;

    public final void refreshProgress() {
        // Skips the rebuild once the views are gone or the activity is destroyed.
        if (rootFrame == null || isDestroyed()) return;
        long t0 = android.os.SystemClock.uptimeMillis();
        rebuildPage(false);
        // If the detail sheet is open, re-render it as well
        if (pendingSlug != null) renderDetail(false);
        long rebuildMs = android.os.SystemClock.uptimeMillis() - t0;
        PerfDiagnostics.rebuildCount++;
        PerfDiagnostics.rebuildTotalMs += rebuildMs;
        if (rebuildMs > PerfDiagnostics.worstRebuildMs) PerfDiagnostics.worstRebuildMs = rebuildMs;
    }

    public final void openUrl(String path) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://appstore.example" + path))); }
        catch (Exception ignored) {}
    }

    public final String getInstallStatus(String slug) {
        long[] dlData = activeDownloads2.get(slug);
        // With no entry there is no progress to show, so only the plain installing text appears.
        if (dlData == null) return getString(R.string.st_installing);
        long pkState = dlData[2];

        // State 0 means the download is running; any other state shows an install message instead.
        if (pkState == 0L) {
            long total = dlData[1];
            int pct = 0;
            if (total > 0L) {
                // Progress is in tenths of a percent: 512 of 2048 bytes gives 250. The cap keeps
                // it at 1000 if downloaded exceeds total; a zero total leaves it at 0.
                pct = (int) Math.min(1000L, dlData[0] * 1000L / total);
            }
            return getString(R.string.st_installing_pct, WidgetFactory.formatPercent(this, pct));
        }
        else {
            return getString(pkState == 2L || isXiaomiDevice() ? R.string.inst_confirm : R.string.inst_system);
        }
    }

    public final void showReinstallDialog(final JSONObject item, final String appName) {
        new AlertDialog.Builder(this)
        .setTitle(getString(R.string.dev_reinstall_q, appName))
        .setMessage(R.string.dev_reinstall_text)
        .setPositiveButton(R.string.uninstall, new DialogClickHandler(this, item, 2))
        .setNegativeButton(R.string.cancel, null)
        .show();
    }

    public final void updateProgress(String slug, int state) {
        ConcurrentHashMap<String, long[]> dls = activeDownloads2;
        long[] dlData = dls.get(slug);
        if (dlData == null) {
            dlData = new long[]{0L, 0L, state};
            dls.put(slug, dlData);
        }
        dlData[2] = state;

        // Sets downloaded equal to total, so a later status read shows the download as complete. A
        // new entry starts at 0 of 0.
        dlData[0] = dlData[1];

        // Removing first keeps a single watchdog pending, pushed 45 seconds past the latest
        // update.
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.postDelayed(refreshTask, 45000L);
        refreshProgress();
    }

    public final void showRemoveDialog(JSONObject item) {
        final String slug = item.optString("slug");
        final String pack = item.optString("package");
        final boolean isApk = "apk".equals(item.optString("kind"));
        new AlertDialog.Builder(this)
        .setTitle(getString(isApk ? R.string.uninstall_q : R.string.remove_q, item.optString("title")))
        .setMessage(R.string.remove_text)
        .setPositiveButton(isApk ? R.string.uninstall : R.string.remove, new ApkInstallDialogListener(this, isApk, slug, pack))
        .setNegativeButton(R.string.cancel, null).show();
    }

    public final File getGameFile(String slug) {
        return new File(new File(getFilesDir(), "games"), slug + ".zpk");
    }

    public final void checkAppUpdate() {
        startInstall("app", getPackageName(), getString(R.string.the_update),
                String.valueOf(updateInfo == null ? 0 : updateInfo.optInt("versionCode")));
    }

}
