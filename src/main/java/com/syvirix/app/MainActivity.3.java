package com.syvirix.app;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import unnamed.DialogActionListener;
import unnamed.DialogClickListener;
import unnamed.DownloadItem;
import unnamed.DownloadWatchdog;
import unnamed.EditionChoice;
import unnamed.ImageLoader;
import unnamed.Logger;
import unnamed.MainActionTask;
import unnamed.MainRunnable;
import unnamed.ProductClickListener;
import unnamed.ReportStatusTask;
import unnamed.RunnableClickListener;
import unnamed.SlugAction;
import unnamed.WeightedLinearLayoutParams;
import unnamed.WidgetFactory;

public class MainActivity extends Activity {
    /**
     * OR-ing in 1 makes the seed odd, so it is never zero.
     */
    public static final long randomSeed = new SecureRandom().nextLong() | 1L;
    // tab bar child index -> tab id
    public static final int[] sortOrder = {1, 0, 2, 3};
    public static final String[] editionKeys = {"demo", "full", "dev"};
    /**
     * Parallel to editionKeys by index. Both must hold at least three entries because the edition
     * picker loops over exactly three.
     */
    public static final int[] editionLabelIds = {R.string.dev_demo, R.string.dev_full, R.string.dev_test};
    public static final String[] CATEGORIES = {"all", "free", "shooter", "rpg", "horror", "action", "racing", "openworld"};
    public volatile long updateSize;
    public String authMode;
    public String authEmail;
    public String currentSlug;
    public String authCode;
    public String pendingTask;
    public LinearLayout categoryContainer;
    public String pendingStatus;
    public LinearLayout buildsContainer;
    public String backTarget;
    public LinearLayout attachmentList;
    public SharedPreferences prefs;
    public Runnable pendingAction;
    public String pendingSlug;
    public JSONObject updateInfo;
    public JSONObject catalog;
    public boolean loading;
    public long lastDownloadTap;
    public boolean overlayShown;
    public long downloadStartedAt;
    public long lastProgressAt;
    public View tabIndicator;
    public JSONObject currentUser;
    public JSONArray appList;
    public FrameLayout container;
    public boolean viewRevert;
    public FrameLayout screenFrame;
    public FrameLayout overlay;
    public LinearLayout tabBar;
    public final ThreadPoolExecutor executor;
    public final Handler mainHandler;
    /**
     * Holds a tab id taken from sortOrder, not a tab bar child index.
     */
    public int selectedTab;
    public final DownloadWatchdog refreshTask;
    public final ConcurrentHashMap activeDownloads;
    public final DownloadWatchdog downloadWatchdog;
    public String activeFilter;
    public JSONObject currentProduct;

    public final void loadBuilds() {
        String token = authToken();
        LinearLayout list = buildsContainer;
        MainActionTask task = new MainActionTask(this, token, list, 0);
        executor.execute(task);
    }

    /**
     * Returns the declared size for non-APK entries and the staged size when findPackageInfo
     * throws. A partial staged size is returned as is. Otherwise this starts an APK download,
     * unless one is already active for the catalog key, and returns -1, so callers must treat a
     * negative result as no figure.
     */
    public final long getResumableBytes(JSONObject app) {
        long declared = getDeclaredSize(app);
        if (!"apk".equals(app.optString("kind"))) {
            return declared;
        }
        try {
            Downloads.findPackageInfo(this, app);
        } catch (Exception e) {
            return getDownloadSize(app);
        }
        long staged = getDownloadSize(app);
        if (staged > 0L && staged < declared) {
            return staged;
        }
        if (!activeDownloads.containsKey(catalogKey(app))) {
            startApkDownload(app, null);
        }
        return -1L;
    }

    public final LinearLayout buildEditionPicker(JSONObject app) {
        JSONObject dev = app.optJSONObject("dev");
        // Returns null when the entry has no "dev" object, so callers must check before adding it.
        if (dev == null) {
            return null;
        }
        JSONObject options = dev.optJSONObject("options");
        // With no edition given, "full" is shown as selected. mainSlug falls back to the entry's
        // own slug.
        String edition = dev.optString("edition", "full");
        String mainSlug = dev.optString("main", app.optString("slug"));
        LinearLayout row = WidgetFactory.horizontal(this);
        row.setGravity(Gravity.CENTER);
        for (int i = 0; i < 3; i++) {
            String key = editionKeys[i];
            String label = editionLabel(i, options);
            JSONObject option = options == null ? null : options.optJSONObject(key);
            boolean available = option != null && option.optBoolean("available");
            boolean selected = key.equals(edition);
            // Selected wins over available for text, fill and border colours.
            TextView chip = WidgetFactory.label(this, label, 12.0F, selected ? -15987698 : available ? -1 : -10592664, true);
            chip.setLetterSpacing(0.1F);
            chip.setGravity(Gravity.CENTER);
            int padH = WidgetFactory.dp(this, 14.0F);
            int padV = WidgetFactory.dp(this, 8.0F);
            chip.setPadding(padH, padV, padH, padV);
            chip.setBackground(WidgetFactory.roundRect(selected ? -871100 : 352321535, WidgetFactory.dp(this, 20.0F),
                    selected ? 0 : available ? 1090519039 : 452984831, WidgetFactory.dp(this, 1.0F)));
            String state;
            if (selected) {
                state = ", " + getString(R.string.dev_on);
            } else if (available) {
                state = "";
            } else {
                state = ", " + getString(R.string.dev_not_available_short);
            }
            // The state suffix tells screen readers which chip is on or unavailable.
            chip.setContentDescription(label + state);
            WidgetFactory.setOnTap(chip, new EditionChoice(this, available, label, selected, app, mainSlug, key));
            WidgetFactory.pressEffect(chip);
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0.0F);
            // The margin goes only between chips, so the row stays centred.
            if (i > 0) {
                params.setMarginStart(WidgetFactory.dp(this, 8.0F));
            }
            row.addView(chip, params);
        }
        LinearLayout column = WidgetFactory.vertical(this, 0);
        TextView caption = WidgetFactory.label(this, getString(R.string.dev_builds), 11.0F, -6645085, false);
        caption.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        caption.setGravity(Gravity.CENTER);
        column.addView(caption);
        column.addView(row, WidgetFactory.topMargin(this, 6));
        return column;
    }

    public final void onLoggedIn(JSONObject response, String username, boolean rebuild) {
        JSONObject user = response.optJSONObject("user");
        // Without a "user" object the account is stored as the given username with an empty email,
        // verified, and role "user". "store_cache" is removed in the same write, so the new
        // account does not start from it.
        prefs.edit().putString("token", response.optString("token"))
                .putString("user", user == null ? username : user.optString("username"))
                .putString("email", user == null ? "" : user.optString("email"))
                .putBoolean("verified", user == null || user.optBoolean("verified", true))
                .putString("role", user != null ? user.optString("role", "user") : "user").remove("store_cache")
                .apply();
        // Login lands on tab 0 and drops any action queued before it.
        selectedTab = 0;
        pendingAction = null;
        pendingSlug = null;
        prefs.edit().putString("last_login", user != null ? user.optString("username") : username).apply();
        if (rebuild) {
            rebuildUi();
        }
    }

    public final String editionLabel(int index, JSONObject options) {
        JSONObject option = options == null ? null : options.optJSONObject(editionKeys[index]);
        String label = "";
        // The isNull check keeps a JSON null from turning into the text "null". A blank label
        // falls back to the built-in string.
        if (option != null && !option.isNull("label")) {
            label = option.optString("label", "").trim();
        }
        if (label.isEmpty()) {
            return getString(editionLabelIds[index]);
        }
        return label.toUpperCase();
    }

    public final void onVerified() {
        if (authToken() == null) {
            return;
        }
        prefs.edit().putBoolean("verified", true).apply();
        Toast.makeText(this, R.string.verified_toast, Toast.LENGTH_LONG).show();
        // Before the UI exists there is nothing to refresh, so it is built from scratch with
        // pending work cleared.
        if (container == null) {
            pendingAction = null;
            pendingSlug = null;
            rebuildUi();
            return;
        }
        refreshScreen(true);
    }

    public final void reportStatus(String name, long amount, String status, String detail) {
        // A zero amount is never reported; negative amounts still are.
        if (amount == 0L) {
            return;
        }
        ReportStatusTask task = new ReportStatusTask(name, amount, status, detail);
        executor.execute(task);
    }

    public final boolean isStagedComplete(JSONObject app) {
        // Only an APK with no active download can count as complete. It also needs findPackageInfo
        // to succeed and the staged size to reach the declared size.
        if ("apk".equals(app.optString("kind")) && !activeDownloads.containsKey(catalogKey(app))) {
            try {
                Downloads.findPackageInfo(this, app);
            } catch (Exception e) {
                return false;
            }
            if (getDownloadSize(app) >= getDeclaredSize(app)) {
                return true;
            }
        }
        return false;
    }

    public final void moveTabIndicator(boolean animate) {
        if (tabBar != null && tabIndicator != null) {
            for (int i = 0; i < tabBar.getChildCount(); i++) {
                // sortOrder is indexed by child position with no bounds check, so the tab bar must
                // not have more children than sortOrder has entries.
                if (sortOrder[i] == selectedTab) {
                    View tab = tabBar.getChildAt(i);
                    if (tab.getWidth() == 0) {
                        // not laid out yet, retry after layout
                        tab.post(new MainRunnable(this, 17));
                        return;
                    }
                    int left = tabBar.getLeft();
                    float tabLeft = tab.getLeft() + left;
                    // Centres the indicator under the tab. A tab at left 100 in a bar at left 16,
                    // 200 wide, with a 40-wide indicator gives x = 80 + 116 = 196.
                    float x = (tab.getWidth() - tabIndicator.getWidth()) / 2.0F + tabLeft;
                    int top = tab.getTop();
                    float y = WidgetFactory.dp(this, 8.0F) + top;
                    // Animates only when the indicator is already visible and system animations
                    // are on; otherwise it jumps into place and is revealed.
                    if (animate && tabIndicator.getAlpha() > 0.0F && ValueAnimator.areAnimatorsEnabled()) {
                        tabIndicator.animate().translationX(x).translationY(y).setDuration(320L)
                                .setInterpolator(new OvershootInterpolator(1.2F)).start();
                    } else {
                        tabIndicator.setTranslationX(x);
                        tabIndicator.setTranslationY(y);
                        tabIndicator.setAlpha(1.0F);
                    }
                }
            }
        }
    }

    // dp value, negated in right-to-left layouts
    public final float directionalDp(int dp) {
        int sign = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? -1 : 1;
        return WidgetFactory.dp(this, dp) * sign;
    }

    public final void startDownload(String slug, boolean confirmed) {
        JSONObject app = findApp(slug);
        if (app != null) {
            Logger.log("tap download " + slug + (confirmed ? " (confirmed)" : ""));
            lastDownloadTap = SystemClock.uptimeMillis();
            String kind = app.optString("kind");
            String type = "apk";
            boolean isApk = "apk".equals(kind);
            // An installed APK whose appState is 4 needs no download; only the buttons are
            // refreshed.
            if (isApk && installedVersion(this, app.optString("package")) >= 0L && appState(app) == 4) {
                refreshButtons();
                return;
            }
            JSONObject asset = app.optJSONObject(isApk ? "apk" : "bundle");
            if (asset != null) {
                File file = isApk ? apkFile(this, slug) : bundleFile(slug);
                // The install permission is requested before any size check, and nothing is queued
                // in this call.
                if (isApk && !getPackageManager().canRequestPackageInstalls()) {
                    requestInstallPermission(slug, app.optString("title"));
                    return;
                }
                boolean metered = false;
                // A large APK that is fully staged, has no part file and is not confirmed is
                // handed to startApkDownload with a follow-up action for this slug instead of
                // being queued.
                if (isApk && !confirmed && asset.optLong("size") > 1073741824L && !partFile(file).exists()
                        && isStagedComplete(app)) {
                    Toast.makeText(this, R.string.dl_smart_wait, Toast.LENGTH_SHORT).show();
                    startApkDownload(app, new SlugAction(this, slug, 20));
                    return;
                }
                long size;
                // For APKs, size starts as the declared size and stays there if findPackageInfo
                // throws. Otherwise it becomes the partial staged size, or 0 when nothing or
                // everything is staged, and 0 skips the large-download dialog.
                staged: {
                    if (isApk) {
                        size = getDeclaredSize(app);
                        try {
                            Downloads.findPackageInfo(this, app);
                        } catch (Exception e) {
                            break staged;
                        }
                        long stagedSize = getDownloadSize(app);
                        if (stagedSize > 0L && stagedSize < size) {
                            size = stagedSize;
                        } else {
                            size = 0L;
                        }
                    } else {
                        size = asset.optLong("size");
                    }
                }
                // Confirmed requests, sizes up to 1 GiB and resumes of an existing part file are
                // queued at once. Everything else goes through the space check and the network
                // dialog.
                if (confirmed || size <= 1073741824L || partFile(file).exists()) {
                    collapse(false);
                    // Bundles are queued as "web" and APKs as "apk"; the download path follows the
                    // same split.
                    type = !isApk ? "web" : type;
                    Downloads.enqueue(this,
                            new DownloadItem(slug, type, app.optString("title"),
                            (isApk ? "/api/app/apk/" : "/api/app/bundle/") + slug,
                            asset.optString("sha256"), asset.optLong("size"), file, app));
                    onDownloadQueued();
                    downloadStartedAt = SystemClock.uptimeMillis();
                    lastProgressAt = 0L;
                    Handler handler = mainHandler;
                    DownloadWatchdog task = refreshTask;
                    // Removing before posting keeps a single pending watchdog run, restarted 400
                    // ms after each queued download.
                    handler.removeCallbacks(task);
                    handler.postDelayed(task, 400L);
                    refreshButtons();
                    return;
                }
                long assetSize = asset.optLong("size");
                SlugAction action = new SlugAction(this, slug, 21);
                long usableSpace = getFilesDir().getUsableSpace();
                // A large download needs room for twice the asset plus the figure left to fetch. A
                // 2 GiB asset with 2 GiB still to fetch asks for 6 GiB free in the internal files
                // directory.
                long needed = assetSize * 2L + size;
                String title = app.optString("title");
                if (usableSpace < needed) {
                    showDialog("no-space",
                            new AlertDialog.Builder(this).setTitle(R.string.big_no_space_title)
                            .setMessage(getString(R.string.dl_no_space, WidgetFactory.formatSize(this, needed - usableSpace)))
                            .setPositiveButton(R.string.ok, null));
                } else {
                    ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
                    NetworkCapabilities capabilities;
                    if (connectivity == null) {
                        capabilities = null;
                    } else {
                        capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
                    }
                    boolean mobile = capabilities != null
                            && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                    // Cellular always counts as metered, so mobile data also gets the "download
                    // anyway" and "wait for Wi-Fi" buttons. Only the message differs from other
                    // metered networks.
                    if (mobile || connectivity != null && connectivity.isActiveNetworkMetered()) {
                        metered = true;
                    }
                    // The size shown is the figure left to fetch, not the asset's full size.
                    String message = getString(mobile ? R.string.big_mobile
                            : metered ? R.string.big_metered : R.string.big_wifi,
                            WidgetFactory.formatSize(this, size));
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.big_title, title)).setMessage(message);
                    if (metered) {
                        builder.setPositiveButton(R.string.dl_anyway, new DialogClickListener(action, 0))
                                .setNegativeButton(R.string.wait_wifi, new DialogActionListener(this, 0));
                    } else {
                        builder.setPositiveButton(R.string.download, new DialogClickListener(action, 1))
                                .setNegativeButton(R.string.cancel, null);
                    }
                    showDialog("big-download", builder);
                }
            }
        }
    }

    // tab id under the touch point, or -1
    public final int tabAt(MotionEvent event) {
        if (tabBar != null && tabBar.getChildCount() != 0 && tabBar.getVisibility() == View.VISIBLE) {
            // A visible overlay with children swallows tab hits.
            if (overlay == null || overlay.getChildCount() <= 0 || overlay.getVisibility() != View.VISIBLE) {
                int[] location = new int[2];
                tabBar.getLocationInWindow(location);
                // The bar's position is taken in window coordinates, so the event must be in
                // window coordinates too. Child left and right are then relative to the bar.
                float x = event.getX() - location[0];
                float y = event.getY() - location[1];
                if (!(y < 0.0F) && !(y > tabBar.getHeight()) && !(x < 0.0F) && !(x > tabBar.getWidth())) {
                    for (int i = 0; i < tabBar.getChildCount(); i++) {
                        View tab = tabBar.getChildAt(i);
                        if (x >= tab.getLeft() && x <= tab.getRight()) {
                            // Children beyond the sortOrder table map to no tab.
                            if (i < sortOrder.length) {
                                return sortOrder[i];
                            }
                            return -1;
                        }
                    }
                    return -1;
                }
            }
        }
        return -1;
    }

    public final LinearLayout buildUpcomingCard(int width, JSONObject app) {
        String slug = app.optString("slug");
        String title = app.optString("title");
        int accent = WidgetFactory.parseColor(app.optString("accent"));
        LinearLayout card = WidgetFactory.vertical(this, 0);
        card.setClipToPadding(false);
        ImageView image = new ImageView(this);
        ViewGroup cover = WidgetFactory.cover(this, title, accent, 16.0F, image);
        ImageLoader.load(this, "upcover", slug, authToken(), image, width);
        cover.addView(WidgetFactory.gradient(this, false, 0, 0, 1997278222),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        String eta = app.optString("etaLabel");
        // Testing entries and entries without an ETA show their label; others show the ETA.
        TextView badge = WidgetFactory.badge(this, app.optBoolean("testing") || eta.isEmpty() ? app.optString("label") : eta,
                app.optBoolean("testing") ? -871100 : -30117);
        ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        params.setMargins(WidgetFactory.dp(this, 8.0F), WidgetFactory.dp(this, 8.0F), WidgetFactory.dp(this, 8.0F), 0);
        cover.addView(badge, params);
        if (app.optBoolean("free")) {
            ViewGroup.MarginLayoutParams freeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
            freeParams.setMargins(WidgetFactory.dp(this, 8.0F), 0, WidgetFactory.dp(this, 8.0F), WidgetFactory.dp(this, 8.0F));
            cover.addView(WidgetFactory.badge(this, getString(R.string.st_free), -13315175), freeParams);
        }
        WidgetFactory.accentShadow(cover, accent, 12.0F);
        // Cover height is 1.5 times the width, so 200 px wide gives 300 px.
        card.addView(cover, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width * 3 / 2));
        TextView titleView = WidgetFactory.heading(this, title, 15.0F);
        titleView.setMaxLines(2);
        TextUtils.TruncateAt end = TextUtils.TruncateAt.END;
        titleView.setEllipsize(end);
        card.addView(titleView, WidgetFactory.topMargin(this, 10));
        String developer = app.optString("developer");
        // Only the text before the first " · " is kept. A separator at index 0 keeps the whole
        // string.
        int separator = developer.indexOf(" \u00b7 ");
        TextView meta = WidgetFactory.label(this,
                (separator > 0 ? developer.substring(0, separator) : developer) + " \u00b7 " + app.optString("year"),
                12.0F, -6645085, false);
        meta.setMaxLines(1);
        meta.setEllipsize(end);
        card.addView(meta, WidgetFactory.topMargin(this, 2));
        card.setContentDescription(title + ", " + app.optString("label"));
        card.setClickable(true);
        card.setFocusable(true);
        card.setOnClickListener(new ProductClickListener(this, app, 2));
        WidgetFactory.pressEffect(card);
        return card;
    }

    public final long getDeclaredSize(JSONObject app) {
        // Sizes come from the catalog entry found by slug, so the passed object only supplies the
        // slug. A missing entry or asset gives 0.
        JSONObject entry = findApp(app.optString("slug"));
        if (entry == null) {
            return 0L;
        }
        JSONObject asset = entry.optJSONObject(!"apk".equals(entry.optString("kind")) ? "bundle" : "apk");
        if (asset == null) {
            return 0L;
        }
        return asset.optLong("size");
    }

    public final FrameLayout buildBanner(String imageKind, String slug, String title, String subtitle, TextView badge,
            Button button, Runnable onClick) {
        FrameLayout banner = new FrameLayout(this);
        banner.setBackground(WidgetFactory.roundRect(-15066594, WidgetFactory.dp(this, 18.0F), 536870911,
                WidgetFactory.dp(this, 1.0F)));
        banner.setClipToOutline(true);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        banner.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ImageLoader.load(this, imageKind, slug, authToken(), image, screenWidth());
        // Gradient stops are reversed in right-to-left layouts so the shading mirrors along with
        // the start-aligned text column.
        banner.addView(WidgetFactory.gradient(this, true,
                getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                ? new int[]{856427534, -972289010, -99873778} : new int[]{-99873778, -972289010, 856427534}),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        banner.addView(WidgetFactory.gradient(this, false, 0, 789518, 1712065550),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout textColumn = WidgetFactory.vertical(this, 0);
        textColumn.setGravity(Gravity.CENTER_VERTICAL);
        textColumn.setPadding(WidgetFactory.dp(this, 16.0F), WidgetFactory.dp(this, 12.0F),
                WidgetFactory.dp(this, 12.0F), WidgetFactory.dp(this, 12.0F));
        ViewGroup badgeRow = WidgetFactory.horizontal(this);
        // addView throws if the badge or button already has a parent, so each call needs fresh
        // views.
        badgeRow.addView(badge);
        textColumn.addView(badgeRow);
        TextView titleView = WidgetFactory.heading(this, title, 18.0F);
        titleView.setMaxLines(1);
        TextUtils.TruncateAt end = TextUtils.TruncateAt.END;
        titleView.setEllipsize(end);
        textColumn.addView(titleView, WidgetFactory.topMargin(this, 6));
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView subtitleView = WidgetFactory.label(this, subtitle, 12.0F, -638258710, false);
            // The subtitle gets one line when a button follows and two otherwise.
            subtitleView.setMaxLines(button != null ? 1 : 2);
            subtitleView.setEllipsize(end);
            textColumn.addView(subtitleView, WidgetFactory.topMargin(this, 3));
        }
        if (button != null) {
            LinearLayout.LayoutParams params = new WeightedLinearLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = WidgetFactory.dp(this, 10.0F);
            textColumn.addView(button, params);
        }
        // The text column takes 64% of the screen width, so 1080 px gives 691 px.
        banner.addView(textColumn, new FrameLayout.LayoutParams(screenWidth() * 64 / 100,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        banner.setClickable(true);
        banner.setFocusable(true);
        banner.setOnClickListener(new RunnableClickListener(onClick, 3));
        WidgetFactory.pressEffect(banner);
        return banner;
    }

    public final void startWorldDownload(String slug) {
        JSONObject app = findApp(slug);
        if (app != null && hasWorldPack(app) && !Downloads.isActive(slug)) {
            if (!getPackageManager().canRequestPackageInstalls()) {
                requestInstallPermission(slug, app.optString("title"));
                return;
            }
            JSONObject world = app.optJSONObject("world");
            // bytes >> 20 counts whole mebibytes, so 3221225472 bytes logs 3072 MB.
            Logger.log("tap world " + slug + " " + world.optInt("n") + " files " + (world.optLong("bytes") >> 20) + " MB");
            collapse(false);
            String title = app.optString("title");
            String set = world.optString("set");
            long bytes = world.optLong("bytes");
            String packageName = app.optString("package");
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            // Pack files go under the package's OBB directory on external storage, with
            // manifest.json as the item's target file.
            String packPath = "Android/obb/" + packageName + "/worldpack";
            File packDir = new File(externalStorageDirectory, packPath);
            File manifest = new File(packDir, "manifest.json");
            Downloads.enqueue(this, new DownloadItem(slug, "vol", title, "/api/app/volumes", set, bytes, manifest, app));
            onDownloadQueued();
            refreshButtons();
            return;
        }
        refreshButtons();
    }

    public final void promptUpdate() {
        // Prompts once per versionCode. The code is stored before the dialog shows, so dismissing
        // it does not bring it back. An updateSize of 0 skips the prompt, and a negative one
        // leaves the size out of the message.
        if (updateInfo != null && updateSize != 0L && prefs.getInt("upd_prompted", 0) < updateInfo.optInt("versionCode")
                && !isFinishing()) {
            prefs.edit().putInt("upd_prompted", updateInfo.optInt("versionCode")).apply();
            new AlertDialog.Builder(this).setTitle(R.string.update_title)
                    .setMessage(updateSize > 0L
                    ? getString(R.string.update_msg, updateInfo.optString("versionName"),
                            WidgetFactory.formatSize(this, updateSize))
                    : getString(R.string.update_msg_n, updateInfo.optString("versionName")))
                    .setPositiveButton(R.string.update, new DialogActionListener(this, 3))
                    .setNegativeButton(R.string.later, null).show();
        }
    }
}
