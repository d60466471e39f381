package com.syvirix.app;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import unnamed.AuthScreens;
import unnamed.DialogClickHandler;
import unnamed.DownloadItem;
import unnamed.DownloadWatchdog;
import unnamed.ImageLoader;
import unnamed.InstallQueue;
import unnamed.LocaleHelper;
import unnamed.Logger;
import unnamed.MainRunnable;
import unnamed.RunnableClickListener;
import unnamed.SlimProgressBar;
import unnamed.SwipePagerLayout;
import unnamed.TileClickListener;
import unnamed.WeightedLinearLayoutParams;
import unnamed.WidgetFactory;
import unnamed.ZoomImageView;

public class MainActivity extends Activity {

    // Cadena de categorías
    public static final String[] CATEGORIES = {"all", "free", "shooter", "rpg", "horror", "action", "racing", "openworld"};
    public static final ConcurrentHashMap sharedCache = new ConcurrentHashMap<>();
    public FrameLayout overlayFrame;
    public int heroIndex;
    public long lastAutoUpdateMillis; // último disparo de auto-actualización (anti-spam)
    public String detailSlug;
    public ScrollView mainScroll;
    public volatile long lastProgressPost;
    public String selectedSlug;
    public String buyingSlug;
    public String purchaseStatus; // resultado del checkout: "paid" | "cancelled" | otro
    public String searchQuery;
    public boolean searchOpen;
    public SharedPreferences prefs;
    public String noticeText;
    public boolean resumed;
    public Runnable pendingTask;
    public long lastActivityMillis;
    public String pendingSlug;
    public long lastSyncMillis;
    public JSONObject updateInfo;
    public JSONObject accountInfo;
    public boolean loading;
    public long lastRefreshMillis;
    public boolean refreshing;
    public long lastPollMillis;
    public boolean syncing;
    public long downloadStartedAt;
    public boolean paused;
    public long progressStartedAt;
    public long lastProgressValue;
    public String errorMessage;
    public int listPosition;
    public JSONArray appList;
    public FrameLayout rootFrame;
    public boolean menuOpen;
    public final Handler mainHandler;
    public final AuthScreens accountHelper;
    public JSONArray allGames;
    public JSONArray featured;
    public JSONObject catalog;
    public final HashSet activeSlugs;
    public int selectedTab;
    public final HashMap detailCache;
    public final ConcurrentHashMap pendingInstalls;
    public final HashMap installPrompts;
    public final HashMap editionMap;
    public final DownloadWatchdog refreshTask;
    public final MainRunnable blurTask;
    public final DownloadWatchdog progressTask;
    public final HashSet autoUpdateAttempts;
    public final ConcurrentHashMap.KeySetView activeDownloadKeys;
    public final DownloadWatchdog hideTask;

    public final LinearLayout buildCard(String imageKind, String imageKey, String title, String accent, String badge,
            int badgeColor, String kicker, String subtitle, int width, Runnable onClick) {
        int accentColor = WidgetFactory.parseColorOrDefaultWithException(accent);
        LinearLayout card = WidgetFactory.createColumnLayout(this, 0);
        card.setClipToPadding(false);
        ImageView image = new ImageView(this);
        FrameLayout cover = WidgetFactory.createCoverFrame(this, title, accentColor, 12.0F, image);
        cover.setForeground(getDrawable(com.syvirix.app.R.drawable.fg_frame));
        // A null image kind skips loading, and the cover keeps only its title and accent colour.
        if (imageKind != null) {
            ImageLoader.load(this, imageKind, imageKey, authToken(), image, width);
        }
        cover.addView(WidgetFactory.createScrim(this, false, 0, 571214862, -2012476402), new FrameLayout.LayoutParams(-1, -1));
        if (badge != null && !badge.isEmpty()) {
            TextView badgeView = WidgetFactory.createBadge(this, badge, badgeColor);
            // Las noticias llevan la etiqueta abajo; el resto, arriba
            boolean isNews = "newsimg".equals(imageKind);
            // Gravity 80 is BOTTOM and 48 is TOP, each combined with START. News badges sit
            // bottom-left and all others top-left. The vertical margin goes only on the edge the
            // badge touches.
            ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(-2, -2, (isNews ? 80 : 48) | 0x800003);
            params.setMargins(WidgetFactory.dpToPx(this, 10.0F), isNews ? 0 : WidgetFactory.dpToPx(this, 10.0F), WidgetFactory.dpToPx(this, 10.0F),
                    isNews ? WidgetFactory.dpToPx(this, 10.0F) : 0);
            cover.addView(badgeView, params);
        }
        WidgetFactory.applyAccentShadow(cover, accentColor, 10.0F);
        // The cover keeps a 16:9 ratio, so a width of 320 px gives a height of 180 px.
        card.addView(cover, new LinearLayout.LayoutParams(-1, width * 9 / 16));
        int titleMargin = 10;
        if (kicker != null && !kicker.isEmpty()) {
            TextView kickerView = WidgetFactory.createLabel(this, kicker, mutedAccent(accentColor));
            kickerView.setMaxLines(1);
            kickerView.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(kickerView, WidgetFactory.topMarginParams(this, 10));
        }
        TextView titleView = WidgetFactory.createText(this, title, 15.0F, -1, true);
        titleView.setMaxLines(2);
        TextUtils.TruncateAt at = TextUtils.TruncateAt.END;
        titleView.setEllipsize(at);
        card.addView(titleView, WidgetFactory.topMarginParams(this, kicker != null && !kicker.isEmpty() ? 4 : titleMargin));
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView subtitleView = WidgetFactory.createText(this, subtitle, 12.0F, -6645085, false);
            subtitleView.setMaxLines(1);
            subtitleView.setEllipsize(at);
            card.addView(subtitleView, WidgetFactory.topMarginParams(this, 3));
        }
        card.setContentDescription(title);
        card.setClickable(true);
        card.setFocusable(true);
        // The click is routed through RunnableClickListener, so onClick is passed in as given.
        card.setOnClickListener(new RunnableClickListener(onClick, 2));
        WidgetFactory.setPressEffect(card);
        return card;
    }

    // Vuelta atrás en cascada: overlay, menú, búsqueda, detalle y por último la pestaña inicial
    public final boolean handleBack() {
        FrameLayout root = rootFrame;
        // With no root layout built yet, back runs the pending task if there is one, before any
        // other check.
        if (root == null) {
            Runnable task = this.pendingTask;
            if (task != null) {
                task.run();
                return true;
            }
        }
        ViewGroup overlay = overlayFrame;
        if (overlay != null) {
            View firstChild;
            if (overlay.getChildCount() > 0) {
                firstChild = overlayFrame.getChildAt(0);
            } else {
                firstChild = null;
            }
            if (firstChild instanceof SwipePagerLayout) {
                SwipePagerLayout pager = (SwipePagerLayout) firstChild;
                View page = pager.getChildAt(pager.currentPage);
                if (page instanceof ZoomImageView) {
                    ZoomImageView zoomView = (ZoomImageView) page;
                    // A zoomed image in the overlay pager is zoomed out first. Only a second back
                    // press closes the overlay.
                    if (zoomView.zoomed) {
                        zoomView.resetZoom(true);
                        return true;
                    }
                }
            }
            closeOverlay();
            return true;
        }
        if (menuOpen) {
            closeMenu();
            return true;
        }
        if (searchOpen) {
            closeSearch();
            return true;
        }
        if (detailSlug != null) {
            closeDetail();
            return true;
        }
        // The home tab is 1 when logged out and 0 otherwise. Back only switches tabs when the root
        // exists and another tab is showing.
        if (root != null && selectedTab != (isLoggedOut() ? 1 : 0)) {
            selectTab(isLoggedOut() ? 1 : 0);
            return true;
        }
        return false;
    }

    public final void showLanguageDialog() {
        String current = LocaleHelper.currentLanguage(this);
        String[] labels = new String[14];
        int checked = 0;
        // This assumes LocaleHelper.CODES and LABELS hold at least 14 entries. Entry 0 shows the
        // "system" label instead of its own. If no code matches the current language, entry 0
        // stays checked.
        for (int index = 0; index < 14; index++) {
            labels[index] = getString(index == 0 ? com.syvirix.app.R.string.lang_system : LocaleHelper.LABELS[index]);
            if (LocaleHelper.CODES[index].equals(current)) {
                checked = index;
            }
        }
        new AlertDialog.Builder(this).setTitle(com.syvirix.app.R.string.choose_language)
                .setSingleChoiceItems(labels, checked, new DialogClickHandler(this, current, 1))
                .setNegativeButton(com.syvirix.app.R.string.cancel, null).show();
    }

    public final void startSelfUpdate() {
        if (updateInfo == null) {
            return;
        }
        // If the update file is already on disk, it is installed right away and nothing is
        // downloaded.
        if (downloadFile(this, "app").exists()) {
            installSelfUpdate();
            return;
        }
        requestNotificationPermission(false);
        Downloads.enqueue(this,
                new DownloadItem("app", "self", getString(com.syvirix.app.R.string.self_update_title, updateInfo.optString("versionName")),
                updateInfo.optString("path", "/api/app/update"), updateInfo.optString("sha256"), updateInfo.optLong("size"), downloadFile(this, "app"), null));
        // Both timestamps and the last progress value are reset here so the watchdogs measure from
        // this download's start.
        downloadStartedAt = SystemClock.uptimeMillis();
        scheduleRefresh();
        progressStartedAt = SystemClock.uptimeMillis();
        lastProgressValue = 0L;
        Handler handler = this.mainHandler;
        DownloadWatchdog task = this.progressTask;
        // Removing before posting keeps at most one pending progress check, whatever the number of
        // calls.
        handler.removeCallbacks(task);
        handler.postDelayed(task, 400L);
        syncNavigation();
    }

    public final void addProgressBar(FrameLayout frame, String slug, int sideMargin) {
        DownloadItem item = Downloads.get(slug);
        // A bar is added only while the download is active, as a 4 dp strip at the bottom with
        // sideMargin dp on each side.
        if (item != null && Downloads.isActive(slug)) {
            SlimProgressBar bar = WidgetFactory.createProgressBar(this);
            bar.setProgress(item.progress());
            ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(-1, WidgetFactory.dpToPx(this, 4.0F), 80);
            float side = sideMargin;
            params.setMargins(WidgetFactory.dpToPx(this, side), 0, WidgetFactory.dpToPx(this, side), WidgetFactory.dpToPx(this, 10.0F));
            frame.addView(bar, params);
            trackProgress(slug, bar, null, item.state);
        }
    }

    public final boolean isLoggedOut() {
        return authToken() == null;
    }

    /**
     * Every call pushes the refresh back to 3 s after the latest call, so a burst of calls runs it
     * only once.
     */
    public final void scheduleRefresh() {
        Handler handler = this.mainHandler;
        DownloadWatchdog task = this.refreshTask;
        handler.removeCallbacks(task);
        lastActivityMillis = SystemClock.uptimeMillis();
        handler.postDelayed(task, 3000L);
    }

    public final void onLogin(String slug) {
        // A null slug keeps the previous selection.
        if (slug != null) {
            selectedSlug = slug;
        }
        refreshCatalog();
        renderScreen();
        String lastLogin = prefs.getString("last_login", null);
        accountHelper.restore(lastLogin, true);
    }

    public final LinearLayout addHorizontalRow(LinearLayout parent) {
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        // Mode 2 turns overscroll off. With clipping off, card shadows and press effects can draw
        // outside the row.
        scroller.setOverScrollMode(2);
        scroller.setClipToPadding(false);
        LinearLayout row = WidgetFactory.createRowLayout(this);
        row.setGravity(48);
        row.setPadding(WidgetFactory.dpToPx(this, 20.0F), WidgetFactory.dpToPx(this, 14.0F), WidgetFactory.dpToPx(this, 6.0F), WidgetFactory.dpToPx(this, 16.0F));
        row.setClipToPadding(false);
        row.setClipChildren(false);
        scroller.addView(row);
        parent.addView(scroller, new LinearLayout.LayoutParams(-1, -2));
        return row;
    }

    public final LinearLayout buildGameTile(int width, JSONObject game) {
        String slug = game.optString("slug");
        String title = game.optString("title");
        int accentColor = WidgetFactory.parseColorOrDefaultWithException(game.optString("accent"));
        LinearLayout tile = WidgetFactory.createColumnLayout(this, 0);
        tile.setClipToPadding(false);
        ImageView image = new ImageView(this);
        FrameLayout cover = WidgetFactory.createCoverFrame(this, title, accentColor, 6.0F, image);
        ImageLoader.load(this, "cover", slug, authToken(), image, width);
        addBadges(cover, game, 0);
        addProgressBar(cover, slug, 10);
        // Covers are 2:3 portrait, so a width of 200 px gives a height of 300 px.
        tile.addView(cover, new LinearLayout.LayoutParams(-1, width * 3 / 2));
        TextView titleView = WidgetFactory.createTitle(this, title, 15.0F);
        titleView.setMaxLines(2);
        TextUtils.TruncateAt at = TextUtils.TruncateAt.END;
        titleView.setEllipsize(at);
        tile.addView(titleView, WidgetFactory.topMarginParams(this, 10));
        int[] statusColor = new int[1];
        int showGenre;
        // When installState is 0, the tile shows the genre. Any other state shows the status text
        // in its own colour.
        if (installState(game) == 0) {
            showGenre = 1;
        } else {
            showGenre = 0;
        }
        String genre = game.optString("genre");
        // Only the part before the first " · " is kept, so "Shooter · Co-op" shows as "Shooter".
        String mainGenre = genre.contains(" \u00b7 ") ? genre.substring(0, genre.indexOf(" \u00b7 ")) : genre;
        ViewGroup statusRow = WidgetFactory.createRowLayout(this);
        TextView statusView = WidgetFactory.createText(this, showGenre == 0 ? statusText(game, statusColor) : mainGenre, 12.0F, showGenre != 0 ? -6645085 : statusColor[0], false);
        statusView.setMaxLines(1);
        statusView.setEllipsize(at);
        if (showGenre == 0) {
            styleStatus(statusView, game);
        }
        ViewGroup.MarginLayoutParams params = new WeightedLinearLayoutParams(0, -2, 1.0F);
        params.setMarginStart(0);
        statusRow.addView(statusView, params);
        tile.addView(statusRow, WidgetFactory.topMarginParams(this, 4));
        // The preorder line wins over the price. The price shows only on genre tiles and only when
        // it is above zero.
        if (!isPreordered(game) && getPreorderInfo(game) != null) {
            TextView extraView = WidgetFactory.createText(this, preorderText(com.syvirix.app.R.string.badge_preorder, game), 12.0F, -871100, true);
            extraView.setMaxLines(1);
            extraView.setEllipsize(at);
            styleStatus(extraView, game);
            tile.addView(extraView, WidgetFactory.topMarginParams(this, 3));
        } else if (showGenre != 0 && priceCents(game) > 0) {
            TextView extraView = WidgetFactory.createText(this, priceText(game), 12.0F, -871100, true);
            extraView.setMaxLines(1);
            extraView.setEllipsize(at);
            styleStatus(extraView, game);
            tile.addView(extraView, WidgetFactory.topMarginParams(this, 3));
        }
        DownloadItem item = Downloads.get(slug);
        if (item != null && Downloads.isActive(slug)) {
            // The tag is set before tracking so the progress updates can find this status view.
            statusView.setTag("status");
            trackProgress(slug, null, statusView, item.state);
        } else if (pendingInstalls.containsKey(slug)) {
            statusView.setTag("status");
            // Pending installs are tracked under an "inst:" prefix so they don't collide with the
            // download entry for the same slug.
            trackProgress("inst:" + slug, null, statusView, 0);
        }
        // The accessibility text captures the status as it was when the tile was built.
        tile.setContentDescription(title + ", " + statusView.getText());
        tile.setClickable(true);
        tile.setFocusable(true);
        tile.setOnClickListener(new TileClickListener(this, slug, cover, 1));
        WidgetFactory.setPressEffect(tile);
        return tile;
    }

    public final boolean hasWorldUpdate(JSONObject game) {
        JSONObject world;
        if (game == null) {
            world = null;
        } else {
            world = game.optJSONObject("world");
        }
        // Returns false for a null game or a world count of 0. Otherwise it is true while the
        // world set differs from the one stored under "world_<slug>".
        return world != null && world.optInt("n") > 0
                && !world.optString("set").equals(prefs.getString("world_" + game.optString("slug"), ""));
    }

    public final void showInstallPermissionDialog(String slug, String title) {
        showDialog("allow-installs",
                new AlertDialog.Builder(this).setTitle(com.syvirix.app.R.string.allow_installs_title)
                .setMessage(getString(com.syvirix.app.R.string.allow_installs_steps, title))
                .setPositiveButton(com.syvirix.app.R.string.open_settings, new DialogClickHandler(this, slug, 0))
                .setNegativeButton(com.syvirix.app.R.string.not_now, null));
        syncNavigation();
    }

    public final void handlePurchaseResult() {
        String slug = buyingSlug;
        // Nothing happens until both a purchase and the root layout exist. The result is kept
        // until then.
        if (slug != null && rootFrame != null) {
            String status = purchaseStatus;
            // State and the persisted "buying" entry are cleared before branching, so each result
            // is handled only once.
            purchaseStatus = null;
            buyingSlug = null;
            prefs.edit().remove("buying").apply();
            if ("cancelled".equals(status)) {
                Toast.makeText(this, com.syvirix.app.R.string.purchase_cancelled, 1).show();
                return;
            }
            // Any status other than "paid" or "cancelled" is treated as still pending, and the
            // library is refreshed to pick it up.
            if (!"paid".equals(status)) {
                Toast.makeText(this, com.syvirix.app.R.string.purchase_pending, 1).show();
                refreshLibrary(true);
                return;
            }
            selectedSlug = slug;
            refreshLibrary(true);
            JSONObject game = findGame(slug);
            new AlertDialog.Builder(this).setTitle(com.syvirix.app.R.string.purchase_ok_title)
                    .setMessage(game == null ? getString(com.syvirix.app.R.string.purchase_ok_generic)
                    : getString(com.syvirix.app.R.string.purchase_ok, game.optString("title")))
                    .setPositiveButton(com.syvirix.app.R.string.ok, null).show();
        }
    }

    public final JSONObject getPreorderInfo(JSONObject game) {
        JSONObject edition = edition(editions(game), "full");
        // Preorder info is offered only when the full edition is neither owned nor preordered yet.
        if (edition != null && !edition.optBoolean("owned") && !edition.optBoolean("preordered")) {
            return edition.optJSONObject("preorder");
        }
        return null;
    }

    public final void requestNotificationPermission(boolean explicit) {
        // This runs only on API 33+ when the permission isn't granted (0 means granted). Outside
        // an explicit request, it asks only once ever.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0
                && (explicit || !prefs.getBoolean("notif_asked", false))) {
            // Ya se negó sin opción de volver a preguntar: se abren los ajustes de notificaciones
            if (explicit && prefs.getBoolean("notif_asked", false)
                    && !shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")) {
                // If opening the settings screen fails, the request ends silently, with no
                // fallback to the system prompt.
                try {
                    startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                            .putExtra("android.provider.extra.APP_PACKAGE", getPackageName()));
                    return;
                } catch (Exception ex) {
                    return;
                }
            }
            // "notif_asked" is stored before the prompt, so a later explicit request can detect a
            // permanent denial. Request code 7 marks this request in the result callback.
            prefs.edit().putBoolean("notif_asked", true).apply();
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 7);
        }
    }

    public final String preorderText(int resId, JSONObject game) {
        String extra = preorderPriceText(game);
        // The price, when present, follows the release text after two spaces.
        return new StringBuilder().append(getString(resId, releaseText(game))).append(extra == null ? "" : "  ".concat(extra)).toString();
    }

    // Auto-actualización en segundo plano: como mucho dos acciones por pasada y solo en red no medida
    public final void runAutoUpdate(String reason) {
        SharedPreferences preferences = prefs;
        int index = 0;
        // Requires the auto_update pref, a built layout, a resumed activity and a login.
        if (preferences.getBoolean("auto_update", false) && rootFrame != null && resumed && authToken() != null) {
            long now = SystemClock.uptimeMillis();
            // Passes are throttled to one per 15 s, except when the reason is "switch". The
            // timestamp is taken before the network check, so a pass that finds no network still
            // counts.
            if (now - lastAutoUpdateMillis >= 15000L || "switch".equals(reason)) {
                lastAutoUpdateMillis = now;
                ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
                if (connectivity != null && connectivity.getActiveNetwork() != null) {
                    if (connectivity.isActiveNetworkMetered()) {
                        Logger.log("auto-update (" + reason + "): metered network, waiting");
                        return;
                    }
                    // Missing install permission is only logged. Downloads still start, and
                    // installs are attempted anyway.
                    if (!getPackageManager().canRequestPackageInstalls()) {
                        Logger.log("auto-update (" + reason + "): installs not allowed yet");
                    }
                    int started = 0;
                    for (; index < allGames.length(); index++) {
                        JSONObject game = allGames.optJSONObject(index);
                        if (game != null && "apk".equals(game.optString("kind"))) {
                            String slug = game.optString("slug");
                            int state = installState(game);
                            HashSet attempted = autoUpdateAttempts;
                            // States 1 and 2 start a download. State 3 starts an install unless
                            // one is already running or prompted, or the user declined this apk
                            // version.
                            if (state != 2 && state != 1) {
                                if (state == 3 && !this.activeSlugs.contains(slug) && !installPrompts.containsKey(slug)) {
                                    // The ":inst" and ":dl" keys in autoUpdateAttempts let each
                                    // action run once per slug for as long as the set is kept,
                                    // even if it failed.
                                    if (attempted.contains(slug + ":inst")) {
                                        continue;
                                    }
                                    JSONObject apk = game.optJSONObject("apk");
                                    if (apk != null
                                            && apk.optString("v").equals(prefs.getString("inst_declined_" + slug, null))) {
                                        continue;
                                    }
                                    attempted.add(slug + ":inst");
                                    Logger.log("auto-update: install " + slug);
                                    install(slug);
                                    started++;
                                }
                            } else {
                                if (attempted.contains(slug + ":dl")) {
                                    continue;
                                }
                                attempted.add(slug + ":dl");
                                Logger.log("auto-update: download " + slug);
                                startDownload(slug, true);
                                started++;
                            }
                            // Checked after every apk game, so at most two actions start per pass.
                            // The rest wait for a later pass.
                            if (started >= 2) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    public final void addSectionHeader(LinearLayout parent, String title, String subtitle) {
        LinearLayout row = WidgetFactory.createRowLayout(this);
        row.setGravity(80);
        ViewGroup column = WidgetFactory.createColumnLayout(this, 0);
        // Uppercasing uses the app's chosen locale, not the device default, so letter casing
        // matches the UI language.
        TextView titleView = WidgetFactory.createHeadline(this, title.toUpperCase(LocaleHelper.locale(this)), 30.0F);
        titleView.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
        WidgetFactory.applyTextStyle(titleView);
        column.addView(titleView, WidgetFactory.topMarginParams(this, 2));
        if (subtitle != null) {
            column.addView(WidgetFactory.createText(this, subtitle, 14.0F, -6645085, false), WidgetFactory.topMarginParams(this, 2));
        }
        row.addView(column, WidgetFactory.createWeightedLayoutParams());
        parent.addView(row, WidgetFactory.topMarginParams(this, 8));
    }

    public final boolean isPreordered(JSONObject game) {
        JSONObject edition = edition(editions(game), "full");
        return edition != null && edition.optBoolean("preordered");
    }

    public final void goHome() {
        // Pending navigation is dropped before rebuilding, so the new layout does not reopen it.
        pendingTask = null;
        pendingSlug = null;
        if (isLoggedOut()) {
            selectedTab = 1;
        }
        rebuildLayout();
    }

    public final int heroSize() {
        // This is the smaller of 80% of the width minus 32 dp and 60% of the screen height. With
        // 1080x2340 px at 2.625 density, that is min(796, 1404) = 796 px.
        return Math.min((screenWidth() - WidgetFactory.dpToPx(this, 32.0F)) * 4 / 5, getResources().getDisplayMetrics().heightPixels * 60 / 100);
    }

    public final String statusLabel(String slug) {
        DownloadItem item = Downloads.get(slug);
        if (item != null && Downloads.isActive(slug)) {
            // The order matters: paused (state 2), then waiting (state 0), then connecting while
            // no bytes have arrived, then installing or downloading with a percentage.
            if (item.state == 2) {
                return getString(com.syvirix.app.R.string.badge_paused, WidgetFactory.formatPercent(this, item.progress()));
            }
            if (item.state == 0) {
                return getString(com.syvirix.app.R.string.dl_waiting);
            }
            if (item.receivedBytes == 0L) {
                return getString(com.syvirix.app.R.string.st_connecting);
            }
            return getString(item.installing ? com.syvirix.app.R.string.st_installing_pct : com.syvirix.app.R.string.badge_dl,
                    WidgetFactory.formatPercent(this, item.progress()));
        }
        // With no active download, a slug counts as installed unless it is still in any install
        // set or queue.
        if (!this.activeSlugs.contains(slug) && !InstallQueue.pending.contains(slug) && !pendingInstalls.containsKey(slug)) {
            return getString(com.syvirix.app.R.string.st_installed);
        }
        return getString(com.syvirix.app.R.string.st_installing);
    }
}
