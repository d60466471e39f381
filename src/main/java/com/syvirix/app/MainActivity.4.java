package com.syvirix.app;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import unnamed.DownloadItem;
import unnamed.NewsTask;
import unnamed.PerfDiagnostics;
import unnamed.ActionClickListener;
import unnamed.ShimmerProgressBar;
import unnamed.ClickDispatcher;
import unnamed.ReportingService;
import unnamed.DownloadWatchdog;
import unnamed.WeightedLinearLayoutParams;
import unnamed.WidgetFactory;
import unnamed.DeviceAttestation;
import unnamed.ImageLoader;
import unnamed.DownloadToggleTask;

public class MainActivity extends Activity {
    /**
     * ORing in the low bit makes the nonce always odd, so it can never be zero whatever the
     * generator returns.
     */
    public static final long SESSION_NONCE = new SecureRandom().nextLong() | 1L;
    public static final String[] GENRES = {"all", "free", "shooter", "rpg", "horror", "action", "racing", "openworld"};
    public String openSlug;
    public volatile long progressStamp;
    public String pendingSlug;
    public String noticeText;
    public LinearLayout footerBar;
    public boolean overlayClosing;
    public SharedPreferences prefs;
    public String bannerText;
    public String deviceId;
    public JSONObject settings;
    public JSONObject data;
    public long lastPingMs;
    public long lastRefreshMs;
    public long lastSyncMs;
    public JSONObject profile;
    public FrameLayout rootFrame;
    public boolean overlayExpanded;
    public FrameLayout detailHost;
    public LinearLayout contentColumn;
    public Rect openOrigin;
    public final ThreadPoolExecutor executor;
    public JSONArray games;
    public JSONArray news;
    public final HashSet busySlugs;
    public final HashSet seenSlugs;
    public final DownloadWatchdog watchdog;

    /**
     * Adds a stars section built from data.catalog[key]. Nothing is added when data, the catalog
     * or the array is missing, or when the array is empty.
     */
    public final void addStarsSection(LinearLayout layout, String key) {
        JSONObject data = this.data;
        JSONArray stars = null;
        JSONObject catalog;
        if (data == null) {
            catalog = null;
        } else {
            catalog = data.optJSONObject("catalog");
        }
        if (catalog != null) {
            stars = catalog.optJSONArray(key);
        }
        if (stars != null && stars.length() != 0) {
            int total = 0;
            // The header total counts only earned entries. Unearned stars never add to it, even if
            // their "stars" value is set.
            for (int index = 0; index < stars.length(); index++) {
                JSONObject item = stars.optJSONObject(index);
                if (item != null && item.optBoolean("earned")) {
                    total += item.optInt("stars");
                }
            }
            layout.addView(WidgetFactory.sectionLabel(this, getString(R.string.stars_title), -6645085),
                    WidgetFactory.topMargin(this, 26));
            LinearLayout card = WidgetFactory.column(this, 14);
            card.setBackground(WidgetFactory.cardBackground(this, 22.0F));
            card.addView(WidgetFactory.text(this, getString(R.string.stars_count, Integer.valueOf(total)), 15.0F,
                    total > 0 ? -1455752 : -1, true));
            for (int index = 0; index < stars.length(); index++) {
                JSONObject item = stars.optJSONObject(index);
                if (item != null) {
                    boolean earned = item.optBoolean("earned");
                    int count = item.optInt("stars");
                    // A missing or non-positive "max" becomes 1, so the fraction never shows a
                    // zero or negative denominator.
                    int max = Math.max(1, item.optInt("max", 1));
                    LinearLayout row = WidgetFactory.row(this);
                    row.setGravity(16);
                    View starIcon = WidgetFactory.text(this, "\u2605", 18.0F, earned ? -871100 : -10592664, false);
                    // The star glyph is decorative, so it is hidden from accessibility services;
                    // the title and score carry the meaning.
                    starIcon.setImportantForAccessibility(2);
                    row.addView(starIcon, new LinearLayout.LayoutParams(WidgetFactory.dp(this, 28.0F), -2));
                    TextView titleView = WidgetFactory.text(this, item.optString("title"), 14.0F,
                            earned ? -1 : -6645085, earned);
                    titleView.setMaxLines(2);
                    titleView.setEllipsize(TextUtils.TruncateAt.END);
                    row.addView(titleView, WidgetFactory.weightParams());
                    // Wrapped in directional isolates so the fraction reads the same in RTL layouts.
                    TextView scoreView = WidgetFactory.text(this,
                            new StringBuilder("\u2066").append(earned ? count : 0).append("/").append(max)
                            .append("\u2069").toString(), 12.0F, earned ? -1455752 : -10592664, true);
                    scoreView.setTypeface(Typeface.MONOSPACE, 1);
                    scoreView.setGravity(17);
                    scoreView.setMinWidth(WidgetFactory.dp(this, 42.0F));
                    scoreView.setPadding(WidgetFactory.dp(this, 6.0F), WidgetFactory.dp(this, 3.0F),
                            WidgetFactory.dp(this, 6.0F), WidgetFactory.dp(this, 3.0F));
                    scoreView.setBackground(WidgetFactory.roundRect(352321535, WidgetFactory.dp(this, 8.0F), 0, 0));
                    row.addView(scoreView, WidgetFactory.startMargin(this, 10));
                    card.addView(row, WidgetFactory.topMargin(this, 10));
                }
            }
            card.addView(WidgetFactory.text(this, getString(R.string.stars_sub), 12.0F, -10592664, false),
                    WidgetFactory.topMargin(this, 10));
            layout.addView(card, WidgetFactory.topMargin(this, 10));
        }
    }

    /**
     * Builds the downloads tab. Active transfers come first, then either an empty state or a short
     * notice, then the games already on the device.
     */
    public final void renderDownloads(LinearLayout layout) {
        Object[] freeSpaceArgs = new Object[1];
        long usableSpace = getFilesDir().getUsableSpace();
        getString(R.string.dl_eyebrow);
        String title = getString(R.string.tab_downloads);
        freeSpaceArgs[0] = WidgetFactory.formatSize(this, usableSpace);
        addHeader(layout, title, getString(R.string.free_space, freeSpaceArgs));
        // Iterates over a copy of the active map's values, so the map can change while the cards
        // are being built.
        ArrayList items = new ArrayList<>(Downloads.active.values());
        int size = items.size();
        int shownActive = 0;
        int index = 0;
        while (index < size) {
            Object element = items.get(index);
            index++;
            DownloadItem item = (DownloadItem) element;
            // Items in state 4 never get a card, and they do not count toward shownActive.
            if (item.state == 4) {
                continue;
            }
            // The "active" label is added only once, just before the first card that is actually
            // shown.
            if (shownActive == 0) {
                layout.addView(WidgetFactory.sectionLabel(this, getString(R.string.active), -6645085),
                        WidgetFactory.topMargin(this, 22));
            }
            LinearLayout card = WidgetFactory.column(this, 0);
            card.setBackground(DeviceAttestation.cardSurface(this));
            card.setPadding(WidgetFactory.dp(this, 14.0F), WidgetFactory.dp(this, 14.0F),
                    WidgetFactory.dp(this, 14.0F), WidgetFactory.dp(this, 14.0F));
            ViewGroup header = WidgetFactory.row(this);
            card.addView(header);
            JSONObject game = item.game;
            int accent = game == null ? -871100 : WidgetFactory.parseColor(game.optString("accent"));
            ImageView cover = new ImageView(this);
            ViewGroup cardView;
            if (game != null) {
                FrameLayout coverFrame = WidgetFactory.coverFrame(this, item.title, accent, 12.0F, cover);
                String slug = item.slug;
                String token = sessionToken();
                int coverSize = WidgetFactory.dp(this, 60.0F);
                cardView = card;
                ImageLoader.load(this, "cover", slug, token, cover, coverSize);
                WidgetFactory.applyAccentBorder(coverFrame, accent, 8.0F);
                header.addView(coverFrame, new LinearLayout.LayoutParams(WidgetFactory.dp(this, 48.0F),
                        WidgetFactory.dp(this, 64.0F)));
            } else {
                cardView = card;
                cover.setImageResource(R.drawable.ic_launcher_art);
                cover.setBackground(WidgetFactory.roundRect(-15592940, WidgetFactory.dp(this, 10.0F), 0, 0));
                cover.setClipToOutline(true);
                header.addView(cover, new LinearLayout.LayoutParams(WidgetFactory.dp(this, 48.0F),
                        WidgetFactory.dp(this, 48.0F)));
            }
            LinearLayout texts = WidgetFactory.column(this, 0);
            texts.setPaddingRelative(WidgetFactory.dp(this, 12.0F), 0, WidgetFactory.dp(this, 4.0F), 0);
            TextView titleView = WidgetFactory.titleText(this, item.title, 16.0F);
            titleView.setMaxLines(2);
            TextUtils.TruncateAt end = TextUtils.TruncateAt.END;
            titleView.setEllipsize(end);
            if (game != null && !game.optString("genre").isEmpty()) {
                TextView genreView = WidgetFactory.sectionLabel(this, game.optString("genre"), accent);
                genreView.setMaxLines(1);
                genreView.setEllipsize(end);
                texts.addView(genreView);
            }
            texts.addView(titleView, WidgetFactory.topMargin(this, 2));
            header.addView(texts, WidgetFactory.weightParams());
            ShimmerProgressBar progressBar = WidgetFactory.progressBar(this, accent);
            progressBar.setProgress(item.progress());
            LinearLayout.LayoutParams params = new WeightedLinearLayoutParams(-1, WidgetFactory.dp(this, 10.0F));
            params.topMargin = WidgetFactory.dp(this, 14.0F);
            cardView.addView(progressBar, params);
            TextView statusView = WidgetFactory.text(this, describeStatus(item), 12.0F,
                    item.state == 3 ? -298619 : -6645085, false);
            statusView.setAccessibilityLiveRegion(0);
            cardView.addView(statusView, WidgetFactory.topMargin(this, 8));
            bindProgress(item.slug, progressBar, statusView, item.state);
            boolean stopped;
            // States 2 and 3 count as stopped and show a start-style button. State 3 also gets the
            // retry icon and label and the warning colour on the status line. Every other state
            // shows pause.
            if (item.state != 2 && item.state != 3) {
                stopped = false;
            } else {
                stopped = true;
            }
            View toggleButton = WidgetFactory.iconButton(this,
                    stopped ? item.state == 3 ? R.drawable.ic_refresh : R.drawable.ic_download
                    : R.drawable.ic_pause,
                    getString(stopped ? item.state == 3 ? R.string.retry_x : R.string.resume_x
                    : R.string.pause_x, item.title), stopped ? -15987698 : -1);
            if (stopped) {
                toggleButton.setBackground(WidgetFactory.withRipple(
                        WidgetFactory.accentPill(WidgetFactory.dp(this, 99.0F)), WidgetFactory.dp(this, 99.0F)));
            }
            WidgetFactory.addPressFeedback(toggleButton);
            WidgetFactory.onTap(toggleButton, new DownloadToggleTask(this, stopped, item, 1));
            header.addView(toggleButton, new LinearLayout.LayoutParams(WidgetFactory.dp(this, 48.0F),
                    WidgetFactory.dp(this, 48.0F)));
            View cancelButton = WidgetFactory.iconButton(this, R.drawable.ic_close,
                    getString(R.string.cancel_x, item.title), -6645085);
            cancelButton.setBackground(null);
            cancelButton.setOnClickListener(new ActionClickListener(this, item, 4));
            header.addView(cancelButton, new LinearLayout.LayoutParams(WidgetFactory.dp(this, 48.0F),
                    WidgetFactory.dp(this, 48.0F)));
            layout.addView(cardView, WidgetFactory.topMargin(this, 10));
            shownActive = 1;
        }
        ArrayList onDevice = new ArrayList<>();
        for (int gameIndex = 0; gameIndex < games.length(); gameIndex++) {
            if (isOnDevice(games.optJSONObject(gameIndex))) {
                onDevice.add(games.optJSONObject(gameIndex));
            }
        }
        // With no active cards and nothing on the device, the full empty state is shown. With no
        // active cards but games on the device, a compact one-line notice is shown instead.
        // Otherwise neither is shown.
        if (shownActive == 0 && onDevice.isEmpty()) {
            layout.addView(emptyState(R.drawable.ic_download, getString(R.string.nothing_dl),
                    getString(R.string.nothing_dl_text), null, null), WidgetFactory.topMargin(this, 22));
        } else if (shownActive == 0) {
            LinearLayout row = WidgetFactory.row(this);
            row.setGravity(16);
            row.setBackground(DeviceAttestation.cardSurface(this));
            row.setPadding(WidgetFactory.dp(this, 14.0F), WidgetFactory.dp(this, 14.0F),
                    WidgetFactory.dp(this, 14.0F), WidgetFactory.dp(this, 14.0F));
            row.addView(WidgetFactory.icon(this, R.drawable.ic_download, -11184811),
                    new LinearLayout.LayoutParams(WidgetFactory.dp(this, 22.0F), WidgetFactory.dp(this, 22.0F)));
            TextView messageView = WidgetFactory.text(this, getString(R.string.nothing_dl), 14.0F, -6646130, false);
            messageView.setPaddingRelative(WidgetFactory.dp(this, 12.0F), 0, 0, 0);
            row.addView(messageView, WidgetFactory.weightParams());
            layout.addView(row, WidgetFactory.topMargin(this, 22));
        }
        if (!onDevice.isEmpty()) {
            layout.addView(WidgetFactory.sectionLabel(this, getString(R.string.on_phone), -6645085),
                    WidgetFactory.topMargin(this, 26));
            int deviceCount = onDevice.size();
            int deviceIndex = 0;
            while (deviceIndex < deviceCount) {
                Object element = onDevice.get(deviceIndex);
                deviceIndex++;
                JSONObject game = (JSONObject) element;
                String slug = game.optString("slug");
                LinearLayout row = WidgetFactory.row(this);
                row.setBackground(WidgetFactory.withRipple(DeviceAttestation.cardSurface(this),
                        WidgetFactory.dp(this, 16.0F)));
                row.setClickable(true);
                row.setFocusable(true);
                WidgetFactory.addPressFeedback(row);
                row.setPadding(WidgetFactory.dp(this, 12.0F), WidgetFactory.dp(this, 10.0F),
                        WidgetFactory.dp(this, 10.0F), WidgetFactory.dp(this, 10.0F));
                ImageView cover = new ImageView(this);
                FrameLayout coverFrame = WidgetFactory.coverFrame(this, game.optString("title"),
                        WidgetFactory.parseColor(game.optString("accent")), 10.0F, cover);
                ImageLoader.load(this, "cover", slug, sessionToken(), cover, WidgetFactory.dp(this, 44.0F));
                row.addView(coverFrame, new LinearLayout.LayoutParams(WidgetFactory.dp(this, 44.0F),
                        WidgetFactory.dp(this, 58.0F)));
                LinearLayout texts = WidgetFactory.column(this, 0);
                texts.setPaddingRelative(WidgetFactory.dp(this, 12.0F), 0, WidgetFactory.dp(this, 8.0F), 0);
                TextView titleView = WidgetFactory.text(this, game.optString("title"), 15.0F, -1, true);
                titleView.setMaxLines(1);
                TextUtils.TruncateAt end = TextUtils.TruncateAt.END;
                titleView.setEllipsize(end);
                texts.addView(titleView);
                boolean isApk = "apk".equals(game.optString("kind"));
                String detail;
                if (isApk) {
                    String packageName = game.optString("package");
                    String versionName;
                    try {
                        // A package that is not installed, or one with a null versionName, shows
                        // an empty version rather than failing the row.
                        versionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
                        if (versionName == null) {
                            versionName = "";
                        }
                    } catch (Exception e) {
                        versionName = "";
                    }
                    detail = getString(R.string.native_app_v, versionName);
                } else {
                    Object[] sizeArgs = new Object[1];
                    // The size comes from the bundle file on disk; File.length() gives 0 when the
                    // file is absent.
                    sizeArgs[0] = WidgetFactory.formatSize(this, bundleFile(slug).length());
                    detail = getString(R.string.plays_in_size, sizeArgs);
                }
                TextView detailView = WidgetFactory.text(this, detail, 12.0F, -6645085, false);
                detailView.setMaxLines(1);
                detailView.setEllipsize(end);
                texts.addView(detailView, WidgetFactory.topMargin(this, 2));
                row.addView(texts, WidgetFactory.weightParams());
                int state = installState(game);
                // Only states 1, 2, 3, 4, 6, 7 and 10 get an action button. States 0, 5, 8 and 9
                // show just the delete icon.
                if (state == 4 || state == 10 || state == 2 || state == 1 || (state == 3 || state == 6 || state == 7)) {
                    Button button = WidgetFactory.button(this, "", true);
                    bindActionButton(button, game);
                    button.setTextSize(13.0F);
                    ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                    params.setMarginEnd(WidgetFactory.dp(this, 4.0F));
                    row.addView(button, params);
                }
                ImageView deleteButton = WidgetFactory.iconButton(this, R.drawable.ic_delete,
                        getString(isApk ? R.string.uninstall : R.string.remove),
                        -6645085);
                WidgetFactory.onTap(deleteButton, new NewsTask(this, game, 3));
                row.addView(deleteButton, new LinearLayout.LayoutParams(WidgetFactory.dp(this, 44.0F),
                        WidgetFactory.dp(this, 44.0F)));
                row.setOnClickListener(new ClickDispatcher(this, slug, coverFrame, 2));
                layout.addView(row, WidgetFactory.topMargin(this, 10));
            }
        }
    }

    /**
     * Does nothing unless the slug is a known game and the detail host exists. Opening a second
     * game while one is shown reuses the open overlay and gets no origin rect.
     */
    public final void openGame(String slug, View view) {
        PerfDiagnostics.recordTrail("open game " + slug);
        if (findGame(slug) != null && detailHost != null) {
            JSONObject entry = libraryEntry(slug);
            // An installed game with an update available (state 2) starts downloading on open when
            // shouldAutoUpdate allows it.
            if (entry != null && installState(entry) == 2 && shouldAutoUpdate(entry)) {
                startDownload(entry, null);
            }
            boolean alreadyOpen;
            if (openSlug != null) {
                alreadyOpen = true;
            } else {
                alreadyOpen = false;
            }
            // Data is refreshed only on a fresh open, with a session token, and when more than 20
            // s have passed since the last refresh. Switching between games never triggers it.
            if (!alreadyOpen && sessionToken() != null && System.currentTimeMillis() - lastRefreshMs > 20000L) {
                refreshData(false);
            }
            // The overlay flags and origin are reset before the new origin is measured, so a stale
            // rect from an earlier open can never be reused.
            overlayClosing = false;
            overlayExpanded = false;
            openSlug = slug;
            openOrigin = null;
            // Remember where the tapped view sits inside the root so the detail can open from it.
            if (view != null && !alreadyOpen && rootFrame != null && view.isAttachedToWindow()) {
                int[] viewLocation = new int[2];
                int[] rootLocation = new int[2];
                view.getLocationInWindow(viewLocation);
                rootFrame.getLocationInWindow(rootLocation);
                // The origin is relative to rootFrame, and its size includes the view's current
                // scale. For example, a view at window (120, 400) inside a root at (0, 80), 200 px
                // wide at scaleX 0.95, gives left 120, top 320 and right 120 + 190 = 310.
                int left = viewLocation[0] - rootLocation[0];
                int top = viewLocation[1] - rootLocation[1];
                float width = view.getWidth();
                int right = Math.round(view.getScaleX() * width) + left;
                int topAgain = viewLocation[1] - rootLocation[1];
                float height = view.getHeight();
                int bottom = Math.round(view.getScaleY() * height) + topAgain;
                openOrigin = new Rect(left, top, right, bottom);
            }
            showDetail(!alreadyOpen);
            renderDetail();
        }
    }

    // State codes: 0 not downloaded, 1 partly downloaded, 2 update available, 3 downloaded and ready
    // to install, 4 installed, 5 nothing to download, 6 downloading, 7 being processed, 8 obtainable,
    // 9 locked, 10 installed but flagged by needsRecheck.
    public final int installState(JSONObject game) {
        // The order of checks decides the state. Not in library (8 or 9) comes first, then active
        // download (6), then busy or pending (7), then the apk or bundle file checks.
        String slug = game.optString("slug");
        if (libraryEntry(slug) == null) {
            // A game outside the library is obtainable (8) if it is free, on promo or owned.
            // Otherwise it is locked (9).
            if (!game.optBoolean("free") && !game.optBoolean("promo") && !isOwned(game)) {
                return 9;
            }
            return 8;
        }
        JSONObject entry = libraryEntry(slug);
        if (Downloads.isActive(slug)) {
            return 6;
        }
        // A slug in busySlugs or in ReportingService.pendingSlugs is reported as being processed
        // (7) before any file or version check runs.
        if (!this.busySlugs.contains(slug) && !ReportingService.pendingSlugs.contains(slug)) {
            boolean isApk = "apk".equals(entry.optString("kind"));
            boolean updateAvailable = false;
            if (isApk) {
                JSONObject apk = entry.optJSONObject("apk");
                long installedCode = installedVersionCode(this, entry.optString("package"));
                boolean hasDownload;
                if (apkFile(this, slug).exists() && apk != null
                        && apk.optString("v").equals(prefs.getString("apkfile_" + slug, apk.optString("v")))) {
                    hasDownload = true;
                } else {
                    hasDownload = false;
                }
                // A negative installed version code is treated as not installed.
                if (installedCode >= 0L) {
                    // When the catalog gives a positive versionCode, the installed code decides
                    // whether there is an update. Without one, an update is flagged only if a
                    // recorded "apkv_" string exists and differs from "v". With neither, no update
                    // is reported.
                    if (apk != null && (apk.optLong("versionCode") > 0L ? installedCode < apk.optLong("versionCode")
                            : prefs.getString("apkv_" + slug, null) != null
                            && !prefs.getString("apkv_" + slug, "").equals(apk.optString("v")))) {
                        updateAvailable = true;
                    }
                    // Entries marked "dev" with the same versionCode but a different recorded "v"
                    // are handled like an update. This lets a rebuild be reinstalled without
                    // bumping the code.
                    boolean devRebuild = !updateAvailable && apk != null && entry.has("dev")
                            && installedCode == apk.optLong("versionCode")
                            && prefs.getString("apkv_" + slug, null) != null
                            && !prefs.getString("apkv_" + slug, "").equals(apk.optString("v"));
                    if (!updateAvailable && !devRebuild) {
                        if (needsRecheck(entry)) {
                            return 10;
                        }
                        return 4;
                    }
                    // If there is an update or rebuild but no matching download, a partial file
                    // gives 1 and no file gives 2. A complete matching download falls through to 3
                    // (ready to install).
                    if (!hasDownload) {
                        if (partialFile(apkFile(this, slug)).exists()) {
                            return 1;
                        }
                        return 2;
                    }
                } else {
                    // An apk entry without an "apk" object has nothing to download (5), even when
                    // a file is on disk.
                    if (apk == null) {
                        return 5;
                    }
                    if (!hasDownload) {
                        return partialFile(apkFile(this, slug)).exists() ? 1 : 0;
                    }
                }
                return 3;
            }
            JSONObject bundle = entry.optJSONObject("bundle");
            File file = bundleFile(slug);
            if (bundle != null) {
                // The bundle counts as installed only when the file exists and the stored "v_"
                // equals the bundle's "v". The stored value defaults to 0, so a bundle whose "v"
                // is 0 counts as installed as soon as its file exists.
                if (file.exists() && prefs.getInt("v_" + slug, 0) == bundle.optInt("v")) {
                    return 4;
                }
                // A bundle file whose recorded version differs from the catalog is reported as an
                // update (2), not as ready to install.
                if (file.exists()) {
                    return 2;
                }
                return partialFile(file).exists() ? 1 : 0;
            }
            return 5;
        }
        return 7;
    }
}
