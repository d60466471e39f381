package com.syvirix.app;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.DownloadItem;
import unnamed.CleanupTask;
import unnamed.MultiTaskRunnable;
import unnamed.PullToRefreshLayout;
import unnamed.ImageCache;
import unnamed.PerfDiagnostics;
import unnamed.WelcomeRunnable;
import unnamed.ActionClickListener;
import unnamed.ShimmerProgressBar;
import unnamed.TaskRunnable;
import unnamed.ReportingService;
import unnamed.InstallResultReceiver;
import unnamed.MainRunnable;
import unnamed.DownloadWatchdog;
import unnamed.RoundOutlineProvider;
import unnamed.WeightedLinearLayoutParams;
import unnamed.AuthScreens;
import unnamed.MainActionTask;
import unnamed.WidgetFactory;
import unnamed.ApiClient;
import unnamed.ImageLoader;
import unnamed.SystemUiCompat;

public class MainActivity extends Activity {
    public static boolean devModeEnabled;
    /**
     * OR-ing in the low bit makes the value always odd, so it is never zero. It is fixed once per
     * process.
     */
    public static final long randomId = new SecureRandom().nextLong() | 1L;
    public static final ConcurrentHashMap pendingInstalls = new ConcurrentHashMap<>();
    public static final int[] tabOrder = {1, 0, 2, 3};
    public static final String[] editions = {"demo", "full", "dev"};
    public PullToRefreshLayout pullRefresh;
    public String pendingText;
    public String baseUrl;
    public String purchaseSlug;
    public String purchaseStatus;
    public String devLaunchId;
    public String authCode;
    public String googleResult;
    public String currentPackage;
    public String openReason;
    public LinearLayout contentColumn;
    public long downloadStartMillis;
    public SharedPreferences prefs;
    public String selectedSlug;
    public boolean isRefreshing;
    public Runnable pendingAction;
    public long lastSyncMillis;
    public String authState;
    public long lastRefreshMillis;
    public JSONObject appInfo;
    public JSONObject accountInfo;
    public boolean loading;
    public boolean loadingMore;
    public boolean syncing;
    public boolean offline;
    public boolean started;
    public long lastPollMillis;
    public long lastLoadMillis;
    public long lastCheckMillis;
    public String lastError;
    public View overlayView;
    public FrameLayout rootFrame;
    public final ThreadPoolExecutor executor;
    public final Handler mainHandler;
    public final AuthScreens accountHelper;
    public JSONArray items;
    public JSONObject storeConfig;
    public final HashSet activeSlugs;
    public final HashSet updatedApps;
    public int tab;
    public final HashMap rowViews;
    public final HashMap rowTexts;
    public final ConcurrentHashMap installProgress;
    public final HashMap editionMap;
    public final HashSet ownedSlugs;
    public final InstallResultReceiver adapter;
    public final MainRunnable pollTask;
    public final DownloadWatchdog hideTask;
    public final MainRunnable blurTask;
    public final DownloadWatchdog watchdog;
    public final DownloadWatchdog retryWatchdog;
    public final ArrayList inboxFiles;
    public JSONObject inboxLimits;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // files picked to attach to an inbox message
        if (requestCode == 7301 && resultCode == RESULT_OK && intent != null) {
            ArrayList<Uri> picked = new ArrayList<>();
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                    picked.add(intent.getClipData().getItemAt(i).getUri());
                }
            } else if (intent.getData() != null) {
                picked.add(intent.getData());
            }
            int maxFiles = inboxLimits.optInt("files", 10);
            long maxBytes = inboxLimits.optLong("file", 524288000L);
            for (Uri uri : picked) {
                // The duplicate check runs before the count check, so re-picking an attached file
                // neither counts twice nor triggers the too-many notice.
                if (inboxFiles.contains(uri)) {
                    continue;
                }
                // Stops at the first file over the count, so the notice shows once and later picks
                // are dropped.
                if (inboxFiles.size() >= maxFiles) {
                    showNotice(getString(R.string.inbox_tooMany, Integer.valueOf(maxFiles)), 0xFFFB7185);
                    break;
                }
                // An oversized file is skipped but the loop goes on, so smaller picks after it are
                // still added; the notice can repeat per file.
                if (getUriSize(uri) > maxBytes) {
                    showNotice(getString(R.string.inbox_tooBig), 0xFFFB7185);
                    continue;
                }
                inboxFiles.add(uri);
            }
            showPickedFiles();
        }
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);

        // Set before any of the tasks below are queued.
        ApiClient.acceptLanguage = ApiClient.getLanguageOrDefault(this);
        if (Build.VERSION.SDK_INT >= 30) {
            SystemUiCompat.setEdgeToEdge(getWindow());
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // From API 33 a runtime receiver must declare its export state. Older versions limit
        // senders with the app's own permission instead. Unregistered in onDestroy.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(adapter, new IntentFilter("com.syvirix.app.INSTALLED"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(adapter, new IntentFilter("com.syvirix.app.INSTALLED"),
                getPackageName() + ".permission.INSTALL_RESULT", null);
        }
        prefs = getSharedPreferences("syvirix", MODE_PRIVATE);

        // Art cache marker: anything stored below 1800 wipes the memory cache and the files in
        // cache/art once, then records 1800. Raising both numbers forces another wipe.
        if (prefs.getInt("art_v", 0) < 1800) {
            ImageLoader.memoryCache.evictAll();
            File dir = new File(getCacheDir(), "art");
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) f.delete();
            }
            prefs.edit().putInt("art_v", 1800).apply();
        }

        // Saved state is restored first. The launch intent is only read on a fresh start, so
        // recreation does not re-apply it over the saved tab.
        if (state != null) {
            tab = state.getInt("tab", 0);
            authState = state.getString("auth");
        }
        readIntent(state == null ? getIntent() : null);

        // The flag is static, so this cleanup runs once per process, not once per activity
        // instance.
        if (!devModeEnabled) {
            devModeEnabled = true;
            Context appContext = getApplicationContext();
            executor.execute(new CleanupTask(appContext, 2));
        }

        executor.execute(new MainRunnable(this, 8));
        executor.execute(new MainRunnable(this, 9));
        String token = getToken();
        // A signed-in user always gets the main layout. The auth and welcome screens below are
        // never reached.
        if (token != null) {
            executor.execute(new MainActionTask(this, token, 10));
            HashMap pending = ReportingService.pending;
            buildLayout();
            handlePurchaseResult();
            return;
        }

        // A recreated activity reopens whichever auth screen was showing, taken from the saved
        // "auth" value.
        if ("signup".equals(this.authState)) {
            this.accountHelper.showSignup();
            return;
        } else if ("login".equals(this.authState)) {
            this.accountHelper.showLogin(null, false);
            return;
        } else if ("forgot".equals(this.authState)) {
            this.accountHelper.showForgotPassword(null);
            return;
        }
        // The welcome page is shown until the "welcomed" preference is set. This branch returns
        // without building the main layout, so rootFrame stays null.
        if (!prefs.getBoolean("welcomed", false)) {
            AuthScreens screens = this.accountHelper;
            MainActivity host = screens.activity;
            host.authState = null;
            LinearLayout scroll = screens.createPage(null, "fantasy-dragon");

            ViewGroup emblem = new FrameLayout(host);
            View glow = new View(host);
            GradientDrawable glowGrad = new GradientDrawable();
            glowGrad.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            glowGrad.setColors(new int[]{0x668A7CFF, 0x224FD6FF, 0x00000000});
            glowGrad.setGradientRadius(WidgetFactory.dp(host, 90.0F));
            glow.setBackground(glowGrad);
            glow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            emblem.addView(glow, new FrameLayout.LayoutParams(WidgetFactory.dp(host, 180.0F), WidgetFactory.dp(host, 180.0F), Gravity.CENTER));

            ImageView mark = new ImageView(host);
            mark.setImageResource(R.drawable.ic_launcher_art);
            mark.setBackground(
                WidgetFactory.createRoundedBackground(0xFF121214, WidgetFactory.dp(host, 24.0F), 0x33FFFFFF, WidgetFactory.dp(host, 1.0F)));
            mark.setClipToOutline(true);
            mark.setContentDescription(host.getString(R.string.app_name));
            WidgetFactory.setElevationWithShadow(mark, 0xFFF2B544, 16.0F);
            emblem.addView(mark, new FrameLayout.LayoutParams(WidgetFactory.dp(host, 72.0F), WidgetFactory.dp(host, 72.0F), Gravity.CENTER));
            LinearLayout.LayoutParams emblemLp = new LinearLayout.LayoutParams(WidgetFactory.dp(host, 180.0F), WidgetFactory.dp(host, 120.0F));
            emblemLp.gravity = Gravity.CENTER_HORIZONTAL;
            scroll.addView(emblem, emblemLp);

            TextView wordmark = WidgetFactory.createTextView(host, host.getString(R.string.wordmark), 22.0F, Color.WHITE, true);
            wordmark.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            wordmark.setGravity(Gravity.CENTER);
            wordmark.setLetterSpacing(0.36f);
            scroll.addView(wordmark, WidgetFactory.createTopMarginParams(host, 0));
            // Entrance animations run only when the system has animators enabled.
            if (ValueAnimator.areAnimatorsEnabled()) {
                scroll.post(new MultiTaskRunnable(screens, mark, glow, wordmark, scroll));
            }

            TextView title = WidgetFactory.createDisplayText(host, host.getString(R.string.welcome_title).toUpperCase(ApiClient.getPrimaryLocale(host)), 30.0F);
            title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            title.setGravity(Gravity.CENTER);
            WidgetFactory.applyTextStyle(title);
            scroll.addView(title, WidgetFactory.createTopMarginParams(host, 8));

            LinearLayout list = WidgetFactory.createPaddedColumn(host, 0);
            list.setGravity(Gravity.CENTER_HORIZONTAL);
            int[] b = {R.string.w_b1, R.string.w_b2, R.string.w_b3};
            for (int r : b) {
                ViewGroup lr = WidgetFactory.createRowLayout(host);
                lr.addView(WidgetFactory.createTintedIcon(host, R.drawable.ic_check, 0xFFF2B544),
                    new LinearLayout.LayoutParams(WidgetFactory.dp(host, 18.0F), WidgetFactory.dp(host, 18.0F)));
                TextView bl = WidgetFactory.createTextView(host, host.getString(r), 15.0F, Color.WHITE, false);
                ViewGroup.MarginLayoutParams bp = new WeightedLinearLayoutParams(-2, -2);
                bp.setMarginStart(WidgetFactory.dp(host, 10.0F));
                lr.addView(bl, bp);
                list.addView(lr, WidgetFactory.createTopMarginParams(host, 8));
            }
            scroll.addView(list, WidgetFactory.createTopMarginParams(host, 14));

            // cover slugs bundled as assets under art/cover/<slug>.jpg
            ArrayList<String> picks = new ArrayList<>();
            for (String a : (Set<String>) ImageCache.listAssets(host)) {
                // Strips the 10-character "art/cover/" prefix and the 4-character ".jpg" suffix.
                // For example, "art/cover/abc.jpg" gives "abc".
                if (a.startsWith("art/cover/") && a.endsWith(".jpg")) picks.add(a.substring(10, a.length() - 4));
            }
            // Sorted so the strip order is stable between launches; at most 14 tiles are shown.
            Collections.sort(picks);
            if (!picks.isEmpty()) {
                HorizontalScrollView hs = new HorizontalScrollView(host);
                hs.setHorizontalScrollBarEnabled(false);
                hs.setOverScrollMode(View.OVER_SCROLL_NEVER);
                hs.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                ViewGroup strip = WidgetFactory.createRowLayout(host);
                int ts = WidgetFactory.dp(host, 78.0F);
                for (String p : picks.subList(0, Math.min(14, picks.size()))) {
                    ImageView cv = new ImageView(host);
                    FrameLayout tile = WidgetFactory.createCoverArt(host, p, 0xFFF2B544, 10.0F, cv);
                    ImageLoader.loadImage(screens.activity, "upcover", p, null, cv, ts);
                    // Tiles are 2:3. A 78dp width gives a 117dp height.
                    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ts, ts * 3 / 2);
                    tp.setMarginEnd(WidgetFactory.dp(host, 8.0F));
                    strip.addView(tile, tp);
                }
                hs.addView(strip);
                scroll.addView(hs, WidgetFactory.createTopMarginParams(host, 18));
                if (ValueAnimator.areAnimatorsEnabled()) {
                    hs.post(new TaskRunnable(screens, strip, hs, 1));
                }
            }

            TextView go = WidgetFactory.createPrimaryButton(host, host.getString(R.string.explore_store), true);
            WidgetFactory.setPressEffect(go);
            go.setMinHeight(WidgetFactory.dp(host, 56.0F));
            WidgetFactory.setElevationWithShadow(go, 0xFFF2B544, 10.0F);
            WidgetFactory.setClickAction(go, new WelcomeRunnable(screens, 4));
            scroll.addView(go, WidgetFactory.createTopMarginParams(host, 22));

            scroll.addView(screens.createLinkText(
                host.getString(R.string.welcome_have), 0xFFF2B544, new WelcomeRunnable(screens, 0)),
                WidgetFactory.createTopMarginParams(host, 8));
            return;
        }

        // A fresh signed-out start after the welcome page lands on tab 1. A recreated one keeps
        // its saved tab.
        if (state == null) {
            this.tab = 1;
        }
        buildLayout();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The static reference is cleared only if it still points here, so a newer instance that
        // already took it keeps it.
        if (Downloads.mainActivity == this) Downloads.mainActivity = null;
        try {
            // Unregistering a receiver that is not registered throws, so the failure is ignored.
            unregisterReceiver(adapter);
        } catch (Exception ignored) {
        }
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readIntent(intent);
        // Without the main layout, only the intent fields are stored here; they stay set until the
        // layout exists.
        if (rootFrame == null) return;
        // The game opens only if the slug is in the loaded items. baseUrl is cleared afterwards so
        // it is not opened again.
        if (baseUrl != null && findItemBySlug2(baseUrl) != null) {
            openGame(baseUrl, null);
            baseUrl = null;
            flushPendingMessage();
        } else {
            selectTab(tab);
        }
        handlePurchaseResult();
        restoreDeveloperSession();
    }

    @Override
    public final void onPause() {
        super.onPause();
        isRefreshing = false;
        mainHandler.removeCallbacks(blurTask);
        mainHandler.removeCallbacks(hideTask);
        PerfDiagnostics.recordTrail("pause");

        // Paired with onResume, which takes the reference back.
        if (Downloads.mainActivity == this) Downloads.mainActivity = null;
    }

    @Override
    public final void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(code, permissions, grants);
        refreshProgress();
    }

    @Override
    public final void onResume() {
        super.onResume();
        isRefreshing = true;
        PerfDiagnostics.recordTrail("resume");
        Downloads.mainActivity = this;
        Downloads downloader = Downloads.instance;
        if (downloader != null) downloader.resumeAuto();
        else if (Downloads.hasPendingWork(this)) {
            try {
                startForegroundService(new Intent(this, Downloads.class).setAction("auto"));
            } catch (RuntimeException e) {
                PerfDiagnostics.recordTrail("wake downloads: " + e.getMessage());
            }
        }
        scheduleInstallPoll();
        // finished downloads that nothing has reported yet
        for (Object task : new ArrayList<>(Downloads.tasks.values())) {
            DownloadItem it = (DownloadItem) task;
            if (it.status == 4 && !ReportingService.pending.containsKey(it.id)) onDownloadState(it);
        }
        flushInstalls();
        if (!editionMap.isEmpty()) {
            // Removed before posting so at most one poll is queued.
            mainHandler.removeCallbacks(pollTask);
            mainHandler.postDelayed(pollTask, 30000L);
        }
        // The refresh steps need the main layout, so they are skipped while an auth or welcome
        // screen is up.
        if (rootFrame != null) {
            refreshData(false);
            refreshProgress();
            resumePendingActions();
            mainHandler.postDelayed(new MainRunnable(this, 12), 2500L);
        }
        String auth = this.authCode;
        // Cleared before use, so a later resume does not submit the same code again.
        if (auth != null) {
            this.authCode = null;
            this.accountHelper.submitGoogleToken(auth, null);
        }
        String google = this.googleResult;
        // Both fields are cleared before acting, so each result is handled once. "verified" with a
        // code and a token starts the task. "verified" without a code shows the failure dialog. No
        // token returns silently.
        if (google != null) {
            String target = this.currentPackage;
            this.googleResult = null;
            this.currentPackage = null;
            if ("verified".equals(google)) {
                if (target != null && this.accountHelper != null) {
                    AuthScreens screens = this.accountHelper;
                    MainActivity manager = screens.activity;
                    String authCookie = manager.getToken();
                    if (authCookie == null) return;
                    manager.executor.execute(new TaskRunnable((Object) screens, (Object) target, (Object) authCookie, 0));
                    return;
                }
                showMessageDialog(getString(R.string.google_failed));
            } else {
                showMessageDialog(getString("other".equals(google) ? R.string.google_other : R.string.google_failed));
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("tab", tab);
        // Only written when set. A missing key restores as null, which shows no auth screen.
        if (authState != null) state.putString("auth", authState);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mainHandler.removeCallbacks(blurTask);
        if (hasFocus) {
            // downloadStartMillis holds the uptime when focus was lost; 0 means focus was not
            // lost. Being away 3000 ms or more marks every slug in editionMap as owned.
            if (downloadStartMillis != 0) {
                long away = SystemClock.uptimeMillis() - downloadStartMillis;
                PerfDiagnostics.recordTrail("focus back after " + away + " ms");
                if (away >= 3000 && !editionMap.isEmpty()) ownedSlugs.addAll(editionMap.keySet());
            }
            downloadStartMillis = 0;
        } else {
            downloadStartMillis = SystemClock.uptimeMillis();
            PerfDiagnostics.recordTrail("focus lost, top=" + getTopActivityName() + (isRefreshing ? "" : " (paused)"));
            // Focus changes cancel any queued blurTask, so it only runs if focus stays lost for 6
            // s.
            mainHandler.postDelayed(blurTask, 6000L);
        }
    }

    @Override
    public final void onBackPressed() {
        if (!handleBack()) super.onBackPressed();
    }

    public final LinearLayout createNoticeRow(int icon, String heading, String text, int color) {
        LinearLayout row = WidgetFactory.createRowLayout(this);
        row.setPadding(WidgetFactory.dp(this, 14.0F), WidgetFactory.dp(this, 12.0F), WidgetFactory.dp(this, 14.0F), WidgetFactory.dp(this, 12.0F));
        // only the warning color is kept, anything else gets the accent color
        if (color != 0xFFFB7185) {
            color = 0xFFF2B544;
        }
        row.setBackground(WidgetFactory.withRipple(WidgetFactory.createRoundedBackground(0xFF1A1A1E, WidgetFactory.dp(this, 8.0F),
            WidgetFactory.withAlpha(color, 77), WidgetFactory.dp(this, 1.0F)), WidgetFactory.dp(this, 8.0F)));
        FrameLayout badge = new FrameLayout(this);
        badge.setBackground(WidgetFactory.createRoundedBackground(WidgetFactory.withAlpha(color, 26), WidgetFactory.dp(this, 99.0F), 0, 0));
        badge.addView(WidgetFactory.createTintedIcon(this, icon, color),
            new FrameLayout.LayoutParams(WidgetFactory.dp(this, 20.0F), WidgetFactory.dp(this, 20.0F), Gravity.CENTER));
        row.addView(badge, new LinearLayout.LayoutParams(WidgetFactory.dp(this, 38.0F), WidgetFactory.dp(this, 38.0F)));
        LinearLayout texts = WidgetFactory.createPaddedColumn(this, 0);
        texts.setPaddingRelative(WidgetFactory.dp(this, 12.0F), 0, 0, 0);
        texts.addView(WidgetFactory.createTextView(this, heading, 15.0F, 0xFFE0E0E0, true));
        texts.addView(WidgetFactory.createTextView(this, text, 13.0F, 0xFF9A9AA3, false));
        row.addView(texts, WidgetFactory.createWeightedParams());
        return row;
    }

    public final void installGame(String slug) {
        JSONObject game = findGameBySlug(slug);
        if (game == null) {
            return;
        }
        JSONObject apk = game.optJSONObject("apk");
        // A game without an "apk" object installs with an empty version string.
        startInstall(slug, game.optString("package"), game.optString("title"), apk == null ? "" : apk.optString("v"));
    }

    public final void readIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.hasExtra("tab")) {
            tab = intent.getIntExtra("tab", 0);
        }
        String game = intent.getStringExtra("game");
        Uri data = intent.getData();
        if (data != null && "syvirix".equals(data.getScheme()) && "game".equals(data.getHost())
                && data.getPathSegments().size() == 1) {
            game = data.getLastPathSegment();
        }
        // Slugs must be 1–60 lowercase letters, digits or hyphens. Anything else leaves baseUrl
        // and openReason unchanged.
        if (game != null && game.matches("[a-z0-9-]{1,60}")) {
            baseUrl = game;
            openReason = intent.getStringExtra("why");
        }
        String devLaunch = intent.getStringExtra("devlaunch");
        // Accepted only as 1–16 lowercase hex digits.
        if (devLaunch != null && devLaunch.matches("[0-9a-f]{1,16}")) {
            devLaunchId = devLaunch;
        }
        if (data != null && "syvirix".equals(data.getScheme()) && "auth".equals(data.getHost())) {
            String code = data.getQueryParameter("code");
            // The code must be 20–64 characters from A–Z, a–z, 0–9, "_" and "-".
            if (code != null && code.matches("[A-Za-z0-9_-]{20,64}")) {
                authCode = code;
            }
        }
        if (data != null && "syvirix".equals(data.getScheme()) && "open".equals(data.getHost())) {
            String google = data.getQueryParameter("google");
            // An unknown value leaves any earlier googleResult in place.
            if (google != null && google.matches("verified|other|failed")) {
                googleResult = google;
            }
            String code = data.getQueryParameter("code");
            // Every "open" link resets currentPackage. It holds the code only when google is
            // "verified" and the code passes the same 20–64 character rule.
            currentPackage = !"verified".equals(google) || code == null
                    || !code.matches("[A-Za-z0-9_-]{20,64}") ? null : code;
        }
        if (data != null && "syvirix".equals(data.getScheme()) && "purchase".equals(data.getHost())
                && data.getPathSegments().size() == 1 && data.getLastPathSegment().matches("[a-z0-9-]{1,60}")) {
            purchaseSlug = data.getLastPathSegment();
            // The status is stored as given and may be null.
            purchaseStatus = data.getQueryParameter("status");
        }
    }

    public final LinearLayout.LayoutParams bannerParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, WidgetFactory.dp(this, 160.0F));
        lp.setMargins(WidgetFactory.dp(this, 20.0F), WidgetFactory.dp(this, 12.0F), WidgetFactory.dp(this, 20.0F), WidgetFactory.dp(this, 4.0F));
        return lp;
    }

    public final void startInstall(String slug, String packageName, String title, String version) {
        File file = getApkFile(this, slug);
        // Logged before the existence check. File.length() is 0 for a missing file.
        PerfDiagnostics.recordTrail("install " + slug + " v" + version + " file " + file.length());
        if (!file.exists()) {
            refreshProgress();
            return;
        }
        // Without permission to install packages, only the permission request is made and nothing
        // is recorded for the slug.
        if (!getPackageManager().canRequestPackageInstalls()) {
            requestInstallPermission(slug, title);
            return;
        }
        this.activeSlugs.add(slug);
        // The version is recorded before the install runs; the slug "app" never gets an inst_run_
        // entry.
        if (!"app".equals(slug)) {
            prefs.edit().putString("inst_run_" + slug, version).apply();
        }
        // copied bytes, total bytes, finished flag
        long[] progress = {0L, file.length(), 0L};
        installProgress.put(slug, progress);
        // Dropping the launch intent removes the Open button that createInstallProgress would show
        // for this slug.
        editionMap.remove(slug);
        ownedSlugs.remove(slug);
        refreshProgress();
        MultiTaskRunnable task = new MultiTaskRunnable(this, file, packageName, slug, version, 5);
        executor.execute(task);
    }

    public final void flushInstalls() {
        // Only slugs started in this activity that have an entry in the static pendingInstalls map
        // are handed on. That map outlives the activity.
        if (activeSlugs.isEmpty()) return;
        HashMap<String, Object[]> todo = new HashMap<>();
        for (String slug : (HashSet<String>) activeSlugs) {
            Object[] files = (Object[]) pendingInstalls.get(slug);
            if (files != null) todo.put(slug, files);
        }
        if (!todo.isEmpty()) {
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            executor.execute(new TaskRunnable(this, todo, installer, 10));
        }
    }

    public final JSONObject resolveGame(JSONObject game) {
        // The catalog copy wins when the slug is known; otherwise the given object is returned
        // unchanged.
        JSONObject known = findGameBySlug(game.optString("slug"));
        if (known != null) {
            return known;
        }
        return game;
    }

    public final LinearLayout createInstallProgress(String slug, int color) {
        long[] progress = (long[]) installProgress.get(slug);
        LinearLayout column = WidgetFactory.createPaddedColumn(this, 0);
        FrameLayout frame = new FrameLayout(this);
        ShimmerProgressBar bar = WidgetFactory.createProgressBar(this, color);
        int perMille;
        // A zero or missing total shows 0 instead of dividing by zero; the result is clamped to
        // 1000. For example, 3,000,000 of 4,000,000 bytes gives 750.
        if (progress != null && progress[1] > 0L) {
            perMille = (int) Math.min(1000L, progress[0] * 1000L / progress[1]);
        } else {
            perMille = 0;
        }
        bar.setProgress(perMille);
        // a finished copy shows a full bar
        if (progress != null && progress[2] > 0L) {
            bar.setIndeterminate(false);
            bar.setProgress(1000);
        }
        frame.addView(bar, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout labels = WidgetFactory.createPaddedColumn(this, 0);
        labels.setGravity(Gravity.CENTER);
        labels.setPadding(WidgetFactory.dp(this, 18.0F), 0, WidgetFactory.dp(this, 18.0F), 0);
        TextView head = WidgetFactory.createTextView(this, getString(R.string.inst_head), 15.0F, Color.WHITE, true);
        head.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        head.setGravity(Gravity.CENTER);
        head.setShadowLayer(WidgetFactory.dp(this, 4.0F), 0.0F, 0.0F, 0x99000000);
        labels.addView(head);
        TextView status = WidgetFactory.createTextView(this, installStatusText(slug), 12.0F, 0xE6EEF1F8, false);
        status.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        status.setGravity(Gravity.CENTER);
        status.setMaxLines(2);
        status.setEllipsize(TextUtils.TruncateAt.END);
        status.setLineSpacing(0.0F, 0.92F);
        status.setShadowLayer(WidgetFactory.dp(this, 4.0F), 0.0F, 0.0F, 0x99000000);
        labels.addView(status);
        frame.addView(labels, new FrameLayout.LayoutParams(-1, -1));
        WidgetFactory.setElevationWithShadow(frame, color, 8.0F);
        frame.setOutlineProvider(new RoundOutlineProvider(1));
        column.addView(frame, new LinearLayout.LayoutParams(-1, WidgetFactory.dp(this, 66.0F)));
        // editionMap holds a launch Intent per slug. When present, an Open button below the bar
        // fires it.
        Intent launch = (Intent) editionMap.get(slug);
        if (launch != null) {
            View open = WidgetFactory.createButton(this, getString(R.string.inst_open), 2);
            WidgetFactory.setPressEffect(open);
            open.setOnClickListener(new ActionClickListener(this, launch, 3));
            column.addView(open, WidgetFactory.createTopMarginParams(this, 10));
        }
        bindProgress("inst:" + slug, bar, status, 0);
        return column;
    }
}
