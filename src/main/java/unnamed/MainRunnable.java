/*
 * Runnable whose mode, fixed at construction, picks one task on MainActivity, from switching tabs
 * and opening dialogs to resuming installs and refreshing data. A few modes carry their own logic:
 * deleting a stored app APK that is not newer than version code 12413, reopening install
 * confirmations that have waited at least 30 seconds, and reporting a focus loss while in the
 * foreground. That focus-loss mode also posts one notification per pending install, and another
 * mode builds the orders screen before a background fetch fills it. The install maps, prompt times
 * and focusLostAt live on the activity, while the last blocked-report time lives on Logger under
 * its class lock. Any mode outside 0 to 28 toggles auto-update.
 */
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
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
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
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class MainRunnable implements Runnable {
    public final int mode;
    public final MainActivity mainActivity;

    public MainRunnable(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.mainActivity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                mainActivity.goHome();
                return;
            case 1:
                MainActivity.showSearchDialog(mainActivity);
                return;
            case 2:
                mainActivity.selectTab(3);
                return;
            case 3:
                // Installs are resumed before auto-update runs; mode 12 does the same with the tag
                // "resume".
                mainActivity.resumeInstalls("library");
                mainActivity.runAutoUpdate("library");
                return;
            case 4:
                mainActivity.showCardSheet("bg:controller-neon", "", mainActivity.getString(R.string.why_title), "#8A7CFF", new SafetyDialogFiller(mainActivity, 1));
                return;
            case 5:
                mainActivity.refreshProgress();
                return;
            case 6:
                mainActivity.moveTabIndicator(false);
                return;
            case 7:
                mainActivity.setStatusMessage(mainActivity.getString(R.string.inbox_sending), -871100);
                return;
            case 8:
                // The stored "app" APK is deleted when its version code is 12413 or lower, or when
                // the package manager cannot read it, since versionCode is then 0.
                File apkFile = MainActivity.apkFile(mainActivity, "app");
                if (apkFile.exists()) {
                    PackageInfo archiveInfo = mainActivity.getPackageManager().getPackageArchiveInfo(apkFile.getPath(), 0);
                    // getLongVersionCode exists from Android P; older releases read the int
                    // versionCode field.
                    long versionCode = archiveInfo == null ? 0L : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archiveInfo.getLongVersionCode() : archiveInfo.versionCode;
                    if (versionCode <= 12413) {
                        apkFile.delete();
                        // Both paths break out of the switch and the method ends, the same as a
                        // return.
                        break;
                    }
                }
                break;
            case 9:
                Logger.sendPendingCrashes(mainActivity.getApplicationContext());
                return;
            case 10:
                mainActivity.loadBuilds();
                return;
            case 11:
                mainActivity.closePanel();
                mainActivity.selectTab(1);
                return;
            case 12:
                mainActivity.resumeInstalls("resume");
                mainActivity.runAutoUpdate("resume");
                return;
            case 13:
                // Acts only while the activity is alive, in the foreground and focused.
                if (!mainActivity.isDestroyed() && mainActivity.inForeground && mainActivity.hasWindowFocus()) {
                    // Loops over a copy of the keys, so changes to installConfirmIntents during
                    // the loop do not affect it.
                    Iterator it = new ArrayList(mainActivity.installConfirmIntents.keySet()).iterator();
                    while (it.hasNext()) {
                        String slug = (String) it.next();
                        Long promptedAt = (Long) mainActivity.installPrompts.get(slug);
                        // A slug qualifies when its last prompt was at least 30000 ms of uptime
                        // ago, it is still active and not yet owned; prompted at 100000 and
                        // checked at 131000 gives 31000, so it is reopened.
                        if (promptedAt != null && SystemClock.uptimeMillis() - promptedAt >= 30000 && mainActivity.activeSlugs.contains(slug) && !mainActivity.ownedSlugs.contains(slug)) {
                            Intent intent = (Intent) mainActivity.installConfirmIntents.get(slug);
                            if (intent != null) {
                                Logger.recordTrail("install prompt reopened ".concat(slug));
                                try {
                                    // Starts a copy so the stored intent keeps its own flags.
                                    mainActivity.startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                } catch (Exception ignored) {
                                }
                            }
                            // The prompt time is reset even when no intent is stored, so the next
                            // attempt for this slug waits another 30 seconds.
                            mainActivity.installPrompts.put(slug, SystemClock.uptimeMillis());
                        }
                    }
                    return;
                }
                return;
            case 14:
                // Acts only while the app is in the foreground and its window has lost focus. In that
                // state install prompts may be hidden behind other windows.
                if (!mainActivity.isDestroyed() && !mainActivity.hasWindowFocus() && mainActivity.focusLostAt != 0 && mainActivity.inForeground) {
                    // For example "for 42 s, top=<activity> last dialog=<name>". Time is measured
                    // on the uptime clock.
                    String detail = "for " + (SystemClock.uptimeMillis() - mainActivity.focusLostAt) / 1000 + " s, top=" + mainActivity.getTopActivityName() + " last dialog=" + mainActivity.openDialogName;
                    long now = SystemClock.uptimeMillis();
                    // At most one blocked-window report every ten minutes
                    boolean shouldReport;
                    // Logger.class guards lastBlockedReportMillis, so the check and the update
                    // happen as one step.
                    synchronized (Logger.class) {
                        long lastReport = Logger.lastBlockedReportMillis;
                        // 0 means no report yet. With a last report at 1000000 and now at 1300000,
                        // the gap of 300000 is under 600000 and nothing is sent; at 1700000 a
                        // report is sent and the time moves on.
                        if (lastReport != 0L && now - lastReport < 600000L) {
                            shouldReport = false;
                        } else {
                            Logger.lastBlockedReportMillis = now;
                            shouldReport = true;
                        }
                    }
                    if (shouldReport) {
                        String report = "blocked " + detail + "\n\n-- trail --\n" + Logger.trailText();
                        Context applicationContext = mainActivity.getApplicationContext();
                        try {
                            // Saving is best-effort; any Throwable is dropped so the send below
                            // still runs.
                            Logger.saveCrashReport(applicationContext, "perf", Instant.now().toString(), report);
                        } catch (Throwable ignored) {
                        }
                        Logger.sendReportAsync(applicationContext);
                    }
                    // Notifications follow only when install confirmations are pending; the report
                    // above is made either way.
                    if (mainActivity.installConfirmIntents.isEmpty()) {
                        return;
                    }
                    try {
                        NotificationManager notificationManager = (NotificationManager) mainActivity.getSystemService("notification");
                        // Creating a channel that already exists leaves it in place.
                        notificationManager.createNotificationChannel(new NotificationChannel("installs", mainActivity.getString(R.string.inst_head), NotificationManager.IMPORTANCE_HIGH));
                        Iterator it = mainActivity.installConfirmIntents.entrySet().iterator();
                        int index = 0;
                        while (it.hasNext()) {
                            Map.Entry entry = (Map.Entry) it.next();
                            JSONObject game = mainActivity.findGameBySlug((String) entry.getKey());
                            // IDs start at 700 in map iteration order, so the third entry gets
                            // 702; the same id on a later run replaces the earlier notification.
                            int notificationId = index + 700;
                            // The id doubles as request code, so each notification gets its own
                            // PendingIntent; FLAG_UPDATE_CURRENT refreshes a matching one, and
                            // FLAG_IMMUTABLE is added from Android S.
                            PendingIntent contentIntent = PendingIntent.getActivity(mainActivity, notificationId, new Intent((Intent) entry.getValue()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
                            // The title falls back to the slug when no game matches it; tapping
                            // opens the confirmation and removes the notification.
                            Notification.Builder builder = new Notification.Builder(mainActivity, "installs").setSmallIcon(R.mipmap.ic_launcher).setContentTitle(mainActivity.getString(R.string.inst_head) + " · " + (game == null ? (String) entry.getKey() : game.optString("title"))).setContentText(mainActivity.getString(R.string.inst_confirm)).setContentIntent(contentIntent).setAutoCancel(true);
                            // setPriority carries the importance where notification channels do
                            // not exist; the channel above carries it where they do.
                            builder.setPriority(Notification.PRIORITY_HIGH);
                            notificationManager.notify(notificationId, builder.build());
                            Logger.recordTrail("install notification " + ((String) entry.getKey()));
                            index++;
                        }
                        return;
                    } catch (Exception ignored) {
                        // A failure ends the loop; notifications already posted stay shown.
                        return;
                    }
                }
                return;
            case 15:
                mainActivity.refreshData(true);
                return;
            case 16:
                mainActivity.closeDetail();
                return;
            case 17:
                mainActivity.moveTabIndicator(false);
                return;
            case 18:
                // Nothing is resumed while the activity is finishing.
                if (!mainActivity.isFinishing()) {
                    mainActivity.resumePendingActions();
                    return;
                }
                return;
            case 19:
                mainActivity.onLogin(null);
                return;
            case 20:
                mainActivity.refreshData(true);
                return;
            case 21:
                mainActivity.selectTab(1);
                return;
            case 22:
                MainActivity.showAvatarPicker(mainActivity);
                return;
            case 23:
                mainActivity.openUrl("/account/security");
                return;
            case 24:
                // Only the positive button acts, through DialogClickListener mode 1; Cancel just
                // closes the dialog.
                new AlertDialog.Builder(mainActivity).setTitle(R.string.sign_out_q).setMessage(R.string.sign_out_text).setPositiveButton(R.string.sign_out, new DialogClickListener(mainActivity, 1)).setNegativeButton(R.string.cancel, null).show();
                return;
            case 25:
                // Builds the orders screen inside the overlay; without an overlay nothing happens.
                if (mainActivity.overlay != null) {
                    // Clears pendingSlug and marks a detail page as open with no back target
                    // before the back handling is refreshed.
                    mainActivity.pendingSlug = null;
                    mainActivity.overlayShown = false;
                    mainActivity.detailOpen = true;
                    mainActivity.backTarget = null;
                    mainActivity.updateBackCallback();
                    FrameLayout screen = new FrameLayout(mainActivity);
                    screen.setBackgroundColor(-15987698);
                    // Clickable so touches stop at this screen instead of reaching the views
                    // below.
                    screen.setClickable(true);
                    ScrollView scrollView = new ScrollView(mainActivity);
                    scrollView.setVerticalScrollBarEnabled(false);
                    scrollView.setClipToPadding(false);
                    screen.addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    LinearLayout column = WidgetFactory.createPaddedColumn(mainActivity, 0);
                    // topInset and bottomInset are added to 8 dp and 24 dp of padding.
                    column.setPadding(WidgetFactory.dpToPx(mainActivity, 20.0f), mainActivity.topInset + WidgetFactory.dpToPx(mainActivity, 8.0f), WidgetFactory.dpToPx(mainActivity, 20.0f), mainActivity.bottomInset + WidgetFactory.dpToPx(mainActivity, 24.0f));
                    scrollView.addView(column);
                    ViewGroup topBar = WidgetFactory.createRowLayout(mainActivity);
                    View backButton = WidgetFactory.createIconButton(mainActivity, R.drawable.ic_back, mainActivity.getString(R.string.back), Color.WHITE);
                    // Mode 6 of MainActionClickListener closes the panel.
                    backButton.setOnClickListener(new MainActionClickListener(mainActivity, 6));
                    topBar.addView(backButton, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(mainActivity, 48.0f), WidgetFactory.dpToPx(mainActivity, 48.0f)));
                    column.addView(topBar);
                    mainActivity.getString(R.string.orders_eyebrow);
                    mainActivity.addSectionHeader(column, mainActivity.getString(R.string.orders), null);
                    LinearLayout ordersColumn = WidgetFactory.createPaddedColumn(mainActivity, 0);
                    column.addView(ordersColumn, WidgetFactory.createTopMarginParams(mainActivity, 18));
                    ProgressBar progressBar = new ProgressBar(mainActivity);
                    progressBar.setIndeterminateTintList(ColorStateList.valueOf(-871100));
                    progressBar.setContentDescription(mainActivity.getString(R.string.orders_loading));
                    LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(WidgetFactory.dpToPx(mainActivity, 40.0f), WidgetFactory.dpToPx(mainActivity, 40.0f));
                    spinnerParams.gravity = Gravity.CENTER_HORIZONTAL;
                    spinnerParams.topMargin = WidgetFactory.dpToPx(mainActivity, 40.0f);
                    // A 40 dp spinner, centred below 40 dp of space, stands in the orders column
                    // until the fetch fills it.
                    ordersColumn.addView(progressBar, spinnerParams);
                    // The overlay's earlier content is removed so only this screen shows.
                    mainActivity.overlay.removeAllViews();
                    mainActivity.overlay.addView(screen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // The screen starts invisible and shifted by directionalDp(40), then
                    // slides and fades in over 200 ms.
                    screen.setAlpha(0.0f);
                    screen.setTranslationX(mainActivity.directionalDp(40));
                    screen.animate().alpha(1.0f).translationX(0.0f).setDuration(200L).start();
                    // The fetch runs on the executor with the current token and receives
                    // ordersColumn to fill.
                    mainActivity.executor.execute(new InboxOrdersFetcher(mainActivity, mainActivity.getToken(), ordersColumn, 1));
                }
                return;
            case 26:
                mainActivity.showInbox(null);
                return;
            case 27:
                mainActivity.showLanguageDialog();
                return;
            case 28:
                mainActivity.requestNotificationPermission(true);
                return;
            default:
                // Flips auto_update; an unset preference counts as false, so the first run turns
                // it on.
                mainActivity.setAutoUpdate(!mainActivity.prefs.getBoolean("auto_update", false));
                return;
        }
    }
}
