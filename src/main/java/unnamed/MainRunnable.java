package unnamed;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Runs one MainActivity action picked by mode, for posting to handlers or executors.
 */
public final class MainRunnable implements Runnable {
    public final int mode;
    public final MainActivity mainActivity;

    public MainRunnable(MainActivity mainActivity, int i) {
        this.mode = i;
        this.mainActivity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.mode;
        MainActivity mainActivity = this.mainActivity;
        switch (i) {
            case 0:
                mainActivity.goHome();
                return;
            case 1:
                MainActivity.showSearchDialog(mainActivity);
                return;
            case 2:
                boolean z2 = MainActivity.devModeEnabled;
                mainActivity.selectTab(3);
                return;
            case 3:
                boolean z3 = MainActivity.devModeEnabled;
                mainActivity.resumeInstalls("library");
                mainActivity.runAutoUpdate("library");
                return;
            case 4:
                boolean z4 = MainActivity.devModeEnabled;
                mainActivity.showCardSheet("bg:controller-neon", "", mainActivity.getString(R.string.why_title), "#8A7CFF", new SafetyDialogFiller(mainActivity, 1));
                return;
            case 5:
                boolean z5 = MainActivity.devModeEnabled;
                mainActivity.refreshProgress();
                return;
            case 6:
                boolean z6 = MainActivity.devModeEnabled;
                mainActivity.moveTabIndicator(false);
                return;
            case 7:
                boolean z7 = MainActivity.devModeEnabled;
                mainActivity.setStatusMessage(mainActivity.getString(R.string.inbox_sending), -871100);
                return;
            case 8:
                // Removes a stored "app" APK whose version code is 12413 or lower. An archive that
                // cannot be parsed reads as 0 and is removed too.
                File apkFile = MainActivity.apkFile(mainActivity, "app");
                if (apkFile.exists()) {
                    PackageInfo packageArchiveInfo = mainActivity.getPackageManager().getPackageArchiveInfo(apkFile.getPath(), 0);
                    // getLongVersionCode exists only from API 28. Older releases use the int
                    // versionCode.
                    long longVersionCode = packageArchiveInfo == null ? 0L : Build.VERSION.SDK_INT >= 28 ? packageArchiveInfo.getLongVersionCode() : packageArchiveInfo.versionCode;
                    if (longVersionCode <= 12413) {
                        apkFile.delete();
                        break;
                    }
                }
                break;
            case 9:
                boolean z8 = MainActivity.devModeEnabled;
                Logger.sendPendingCrashes(mainActivity.getApplicationContext());
                return;
            case 10:
                boolean z9 = MainActivity.devModeEnabled;
                mainActivity.loadBuilds();
                return;
            case 11:
                boolean z10 = MainActivity.devModeEnabled;
                mainActivity.closePanel();
                mainActivity.selectTab(1);
                return;
            case 12:
                boolean z11 = MainActivity.devModeEnabled;
                mainActivity.resumeInstalls("resume");
                mainActivity.runAutoUpdate("resume");
                return;
            case 13:
                HashMap hashMap = mainActivity.installPrompts;
                HashMap hashMap2 = mainActivity.editionMap;
                // Only works while the activity is live, refreshing and focused, so prompts are
                // not reopened over other apps.
                if (!mainActivity.isDestroyed() && mainActivity.isRefreshing && mainActivity.hasWindowFocus()) {
                    // Iterates over a snapshot of the keys rather than the live key set.
                    Iterator it = new ArrayList(hashMap2.keySet()).iterator();
                    while (it.hasNext()) {
                        String str = (String) it.next();
                        Long l = (Long) hashMap.get(str);
                        // Reopens a prompt only when at least 30 s have passed since the stored
                        // time, the slug is active and the slug is not owned. Slugs with no stored
                        // time are skipped.
                        if (l != null && SystemClock.uptimeMillis() - l.longValue() >= 30000 && mainActivity.activeSlugs.contains(str) && !mainActivity.ownedSlugs.contains(str)) {
                            Intent intent = (Intent) hashMap2.get(str);
                            if (intent != null) {
                                Logger.recordTrail("install prompt reopened ".concat(str));
                                try {
                                    // Starts a copy so the stored intent keeps its own flags.
                                    // 268435456 is FLAG_ACTIVITY_NEW_TASK.
                                    mainActivity.startActivity(new Intent(intent).addFlags(268435456));
                                } catch (Exception unused) {
                                }
                            }
                            // The time is reset even when the intent is missing or the start
                            // fails, so the next try waits another 30 s.
                            hashMap.put(str, Long.valueOf(SystemClock.uptimeMillis()));
                        }
                    }
                    return;
                }
                return;
            case 14:
                boolean z12 = MainActivity.devModeEnabled;
                // Acts only while a download is running and the window has lost focus. In that
                // state install prompts may be hidden behind other windows.
                if (!mainActivity.isDestroyed() && !mainActivity.hasWindowFocus() && mainActivity.downloadStartMillis != 0 && mainActivity.isRefreshing) {
                    // For example "for 42 s, top=<activity> last dialog=<url>". Time is measured
                    // on the uptime clock.
                    String m = "for " + (SystemClock.uptimeMillis() - mainActivity.downloadStartMillis) / 1000 + " s, top=" + mainActivity.getTopActivityName() + " last dialog=" + mainActivity.baseUrl2;
                    String[] reportKinds = Logger.reportKinds;
                    long uptimeMillis = SystemClock.uptimeMillis();
                    // At most one blocked-window report every ten minutes
                    boolean shouldReport;
                    // Locking on the class means two threads racing here cannot both claim the
                    // report slot.
                    synchronized (Logger.class) {
                        long lastReport = Logger.lastBlockedReportMillis;
                        if (lastReport != 0L && uptimeMillis - lastReport < 600000L) {
                            shouldReport = false;
                        } else {
                            Logger.lastBlockedReportMillis = uptimeMillis;
                            shouldReport = true;
                        }
                    }
                    if (shouldReport) {
                        String report = "blocked " + m + "\n\n-- trail --\n" + Logger.trailText();
                        Context applicationContext = mainActivity.getApplicationContext();
                        try {
                            Logger.saveCrashReport(applicationContext, "perf", Instant.now().toString(), report);
                        } catch (Throwable ignored) {
                        }
                        Logger.sendReportAsync(applicationContext);
                    }
                    HashMap hashMap3 = mainActivity.editionMap;
                    if (hashMap3.isEmpty()) {
                        return;
                    }
                    try {
                        NotificationManager notificationManager = (NotificationManager) mainActivity.getSystemService("notification");
                        // 4 is IMPORTANCE_HIGH. Creating a channel that already exists leaves it
                        // in place.
                        notificationManager.createNotificationChannel(new NotificationChannel("installs", mainActivity.getString(R.string.inst_head), 4));
                        Iterator it2 = hashMap3.entrySet().iterator();
                        int i2 = 0;
                        while (it2.hasNext()) {
                            Map.Entry entry = (Map.Entry) it2.next();
                            JSONObject findGameBySlug = mainActivity.findGameBySlug((String) entry.getKey());
                            // Ids run 700, 701, … within one pass. Distinct ids keep each
                            // notification and its PendingIntent separate. HashMap order decides
                            // which slug gets which id.
                            int i3 = i2 + 700;
                            // FLAG_UPDATE_CURRENT refreshes the extras. FLAG_IMMUTABLE is added on
                            // API 31+, where a mutability flag is required.
                            PendingIntent activity = PendingIntent.getActivity(mainActivity, i3, new Intent((Intent) entry.getValue()).addFlags(268435456), (Build.VERSION.SDK_INT >= 31 ? 67108864 : 0) | 134217728);
                            Notification.Builder autoCancel = new Notification.Builder(mainActivity, "installs").setSmallIcon(R.mipmap.ic_launcher).setContentTitle(mainActivity.getString(R.string.inst_head) + " · " + (findGameBySlug == null ? (String) entry.getKey() : findGameBySlug.optString("title"))).setContentText(mainActivity.getString(R.string.inst_confirm)).setContentIntent(activity).setAutoCancel(true);
                            autoCancel.setPriority(1);
                            notificationManager.notify(i3, autoCancel.build());
                            Logger.recordTrail("install notification " + ((String) entry.getKey()));
                            i2++;
                        }
                        return;
                    } catch (Exception unused2) {
                        return;
                    }
                }
                return;
            case 15:
                boolean z13 = MainActivity.devModeEnabled;
                mainActivity.refreshData(true);
                return;
            case 16:
                boolean z14 = MainActivity.devModeEnabled;
                mainActivity.closeDetail();
                return;
            case 17:
                boolean z15 = MainActivity.devModeEnabled;
                mainActivity.moveTabIndicator(false);
                return;
            case 18:
                boolean z16 = MainActivity.devModeEnabled;
                // Skips pending actions when the activity is already finishing.
                if (!mainActivity.isFinishing()) {
                    mainActivity.resumePendingActions();
                    return;
                }
                return;
            case 19:
                boolean z17 = MainActivity.devModeEnabled;
                mainActivity.onLogin(null);
                return;
            case 20:
                boolean z18 = MainActivity.devModeEnabled;
                mainActivity.refreshData(true);
                return;
            case 21:
                boolean z19 = MainActivity.devModeEnabled;
                mainActivity.selectTab(1);
                return;
            case 22:
                MainActivity.showAvatarPicker(mainActivity);
                return;
            case 23:
                boolean z20 = MainActivity.devModeEnabled;
                mainActivity.openUrl("/account/security");
                return;
            case 24:
                boolean z21 = MainActivity.devModeEnabled;
                new AlertDialog.Builder(mainActivity).setTitle(R.string.sign_out_q).setMessage(R.string.sign_out_text).setPositiveButton(R.string.sign_out, new DialogClickListener(mainActivity, 1)).setNegativeButton(R.string.cancel, null).show();
                return;
            case 25:
                // Builds the orders screen inside the overlay. Nothing happens when no overlay
                // exists.
                if (mainActivity.overlay != null) {
                    mainActivity.pendingSlug = null;
                    mainActivity.overlayShown = false;
                    mainActivity.detailOpen = true;
                    mainActivity.backTarget = null;
                    mainActivity.updateBackCallback();
                    FrameLayout frameLayout = new FrameLayout(mainActivity);
                    frameLayout.setBackgroundColor(-15987698);
                    frameLayout.setClickable(true);
                    ScrollView scrollView = new ScrollView(mainActivity);
                    scrollView.setVerticalScrollBarEnabled(false);
                    scrollView.setClipToPadding(false);
                    frameLayout.addView(scrollView, new FrameLayout.LayoutParams(-1, -1));
                    LinearLayout createPaddedColumn = WidgetFactory.createPaddedColumn(mainActivity, 0);
                    // The system-bar insets are added to the padding so content clears the status
                    // and navigation bars.
                    createPaddedColumn.setPadding(WidgetFactory.dpToPx(mainActivity, 20.0f), mainActivity.topInset + WidgetFactory.dpToPx(mainActivity, 8.0f), WidgetFactory.dpToPx(mainActivity, 20.0f), mainActivity.bottomInset + WidgetFactory.dpToPx(mainActivity, 24.0f));
                    scrollView.addView(createPaddedColumn);
                    ViewGroup createRowLayout = WidgetFactory.createRowLayout(mainActivity);
                    View createIconButton = WidgetFactory.createIconButton(mainActivity, R.drawable.ic_back, mainActivity.getString(R.string.back), -1);
                    // Mode 6 hides the panel.
                    createIconButton.setOnClickListener(new MainActionClickListener(mainActivity, 6));
                    createRowLayout.addView(createIconButton, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(mainActivity, 48.0f), WidgetFactory.dpToPx(mainActivity, 48.0f)));
                    createPaddedColumn.addView(createRowLayout);
                    mainActivity.getString(R.string.orders_eyebrow);
                    mainActivity.addSectionHeader(createPaddedColumn, mainActivity.getString(R.string.orders), null);
                    LinearLayout createPaddedColumn2 = WidgetFactory.createPaddedColumn(mainActivity, 0);
                    createPaddedColumn.addView(createPaddedColumn2, WidgetFactory.createTopMarginParams(mainActivity, 18));
                    ProgressBar progressBar = new ProgressBar(mainActivity);
                    progressBar.setIndeterminateTintList(ColorStateList.valueOf(-871100));
                    progressBar.setContentDescription(mainActivity.getString(R.string.orders_loading));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(WidgetFactory.dpToPx(mainActivity, 40.0f), WidgetFactory.dpToPx(mainActivity, 40.0f));
                    layoutParams.gravity = 1;
                    layoutParams.topMargin = WidgetFactory.dpToPx(mainActivity, 40.0f);
                    createPaddedColumn2.addView(progressBar, layoutParams);
                    // Replaces whatever the overlay held before adding the new screen.
                    mainActivity.overlay.removeAllViews();
                    mainActivity.overlay.addView(frameLayout, new FrameLayout.LayoutParams(-1, -1));
                    // The screen starts invisible and shifted by directionalDp(40), then
                    // slides and fades in over 200 ms.
                    frameLayout.setAlpha(0.0f);
                    frameLayout.setTranslationX(mainActivity.directionalDp(40));
                    frameLayout.animate().alpha(1.0f).translationX(0.0f).setDuration(200L).start();
                    // The spinner column is handed to the fetcher, which loads the orders off the
                    // main thread.
                    mainActivity.executor.execute(new InboxOrdersFetcher(mainActivity, mainActivity.getToken(), createPaddedColumn2, 1));
                }
                return;
            case 26:
                boolean z22 = MainActivity.devModeEnabled;
                mainActivity.showInbox(null);
                return;
            case 27:
                mainActivity.showLanguageDialog();
                return;
            case 28:
                boolean z23 = MainActivity.devModeEnabled;
                mainActivity.requestNotificationPermission(true);
                return;
            default:
                boolean z24 = MainActivity.devModeEnabled;
                // Flips the stored setting. The default is false, so the first toggle turns
                // auto-update on.
                mainActivity.setAutoUpdate(!mainActivity.prefs.getBoolean("auto_update", false));
                return;
        }
    }
}
