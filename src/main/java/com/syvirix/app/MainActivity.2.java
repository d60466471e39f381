package com.syvirix.app;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.icu.text.DateFormat;
import android.icu.util.ULocale;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import unnamed.ClickDispatcher;
import unnamed.ClickForwarder;
import unnamed.DeviceAttestation;
import unnamed.DialogDismissListener;
import unnamed.DownloadItem;
import unnamed.FrameCounter;
import unnamed.ImageLoader;
import unnamed.InsetsLayoutListener;
import unnamed.LayoutChangeListener;
import unnamed.ListItem;
import unnamed.MainActionTask;
import unnamed.MultiTaskRunnable;
import unnamed.PageState;
import unnamed.PerfDiagnostics;
import unnamed.PullToRefreshLayout;
import unnamed.ScrollToViewListener;
import unnamed.ScrollTopClickListener;
import unnamed.SectionBuilder;
import unnamed.ShimmerProgressBar;
import unnamed.ViewRemoveTask;
import unnamed.WeightedLinearLayoutParams;
import unnamed.WidgetFactory;

public class MainActivity extends Activity {
    // Tab order is row order: Store, Library, Downloads, Account.
    public static final int[] sortOrder = {1, 0, 2, 3};
    public static final String[] editionKeys = {"demo", "full", "dev"};
    public PullToRefreshLayout catalogClient;
    public FrameLayout contentFrame;
    public int listPosition;
    public ScrollView mainScroll;
    public volatile long downloadedBytes;
    public String purchaseStatus;
    public volatile long lastProgressPost;
    public PageState pageState;
    public String errorMessage;
    public String pendingSlug;
    public SharedPreferences prefs;
    public String pendingSlug2;
    public Runnable pendingTask;
    public long cacheExpiresAt;
    public JSONObject catalog;
    public boolean loading;
    public boolean paused3;
    public boolean busy3;
    public boolean paused2;
    public long lastRedrawTime;
    public String baseUrl;
    public View headerView;
    public View footerView;
    public JSONObject settings2;
    public JSONArray appList;
    public FrameLayout rootFrame;
    public boolean overlayShown;
    public FrameLayout container;
    public FrameLayout overlay;
    public HorizontalScrollView chipScroll;
    public LinearLayout tabBar;
    public final ThreadPoolExecutor executor;
    public JSONArray allGames;
    public JSONArray catalogItems;
    public JSONObject settings;
    public final HashSet activeSlugs;
    public int selectedTab;
    public final HashMap detailCache;
    public final HashMap editionMap;
    public String genreFilter;
    public final ConcurrentHashMap activeDownloads;
    public final SectionBuilder refreshTask;
    public JSONObject currentProduct;

    public final void addProductGrid(LinearLayout list, ArrayList source, JSONObject demoMeta) {
        // The demo tile is highlighted only if a positive "last_<slug>" time is stored for it. The
        // default of -1 means no highlight.
        boolean demoFirst = prefs.getLong("last_" + demoMeta.optString("slug"), -1) > 0;
        // Tiles are laid out three per row inside 40dp of side space with two gaps. For example,
        // if dpToPx(40) is 120 and gap is 24 on a 1080px screen, each tile is (1080 - 120 - 48) /
        // 3 = 304px wide and 456px tall.
        int gap = WidgetFactory.dpToPx(this, 8), tileW = (screenWidth() - WidgetFactory.dpToPx(this, 40) - gap * 2) / 3;
        for (int gridRow = 0; gridRow < source.size(); gridRow += 3) {
            LinearLayout currentRow = WidgetFactory.createRowLayout(this);
            currentRow.setGravity(Gravity.TOP);
            currentRow.setClipChildren(false);
            for (int col = 0; col < 3 && gridRow + col < source.size(); col++) {
                LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(tileW, tileW * 3 / 2);
                if (col > 0) tileParams.setMarginStart(gap);
                JSONObject game = (JSONObject) source.get(gridRow + col);
                // This is an identity comparison, so only the very object passed as demoMeta gets
                // the outline; an equal copy does not.
                boolean isDemo = demoFirst && source.get(gridRow + col) == demoMeta;
                String slug = game.optString("slug"), title = game.optString("title");
                int accent = WidgetFactory.parseColorOrDefault(game.optString("accent"));
                ImageView cover = new ImageView(this);
                FrameLayout tile = WidgetFactory.createCoverArt(this, title, accent, 12, cover);
                tile.setClipToOutline(true);
                ImageLoader.loadImage(this, "cover", slug, getToken(), cover, tileW);
                // The shade is 10dp plus a third of the tile height. A 456px-tall tile gets 152px
                // plus 10dp.
                tile.addView(WidgetFactory.createGradientView(this, false, 0, 0x660B0B0D, 0xE60B0B0D), new FrameLayout.LayoutParams(-1, WidgetFactory.dpToPx(this, 10) + tileW * 3 / 2 / 3, Gravity.BOTTOM));
                JSONObject dev = game.optJSONObject("dev");
                TextView devBadge = null;
                if (dev != null) {
                    JSONObject visible = dev.optJSONObject("options");
                    String devEdition = dev.optString("edition", "full"); String main = dev.optString("main", game.optString("slug"));
                    // If the edition is not one of editionKeys, the index falls back to 1
                    // ("full").
                    int keyIndex = 1; for (int k = 0; k < 3; k++) if (editionKeys[k].equals(devEdition)) keyIndex = k;
                    String badge = getEditionLabel(keyIndex, visible);
                    // The label must be non-empty, because charAt on an empty string throws
                    // StringIndexOutOfBoundsException. The mark is the upper-cased first letter
                    // plus a trailing digit if there is one, so "beta2" gives "B2" and "demo"
                    // gives "D".
                    char lastChar = badge.charAt(badge.length() - 1);
                    String badgeMark = badge.length() > 1 && Character.isDigit(lastChar) ? badge.substring(0, 1).toUpperCase() + lastChar : badge.substring(0, 1).toUpperCase();
                    devBadge = WidgetFactory.createTextView(this, badgeMark, 10.0f, 0xFF0C0C0E, true);
                    devBadge.setGravity(Gravity.CENTER);
                    int marker = WidgetFactory.dpToPx(this, 24); devBadge.setMinWidth(marker); devBadge.setMinHeight(marker);
                    devBadge.setPadding(WidgetFactory.dpToPx(this, 7), 0, WidgetFactory.dpToPx(this, 7), 0);
                    devBadge.setBackground(WidgetFactory.createRoundedBackground(0xFFF2B544, marker / 2f, 0x66000000, WidgetFactory.dpToPx(this, 1)));
                    devBadge.setContentDescription(getString(R.string.dev_builds) + ", " + badge);
                    WidgetFactory.setClickAction(devBadge, new MultiTaskRunnable(this, visible, devEdition, game, main, 3));
                    WidgetFactory.setPressEffect(devBadge);
                }
                // 36 is passed when the dev marker will take the top end corner, and 0 otherwise.
                addStatusBadges(tile, game, devBadge == null ? 0 : 36);
                // The marker is added after the status badges so the FrameLayout draws it above
                // them.
                if (devBadge != null) {
                    FrameLayout.LayoutParams markerParams = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.TOP);
                    markerParams.setMargins(0, WidgetFactory.dpToPx(this, 6), WidgetFactory.dpToPx(this, 6), 0);
                    tile.addView(devBadge, markerParams);
                }
                // This button is never attached to a layout here. It only carries the label and
                // click behaviour that the state badge copies and forwards to.
                Button tileButton = WidgetFactory.createPrimaryButton(this, "", true);
                bindActionButton(tileButton, game);
                int gameInstallState = getInstallState(game);
                LinearLayout footer = WidgetFactory.createRowLayout(this);
                footer.setGravity(Gravity.CENTER_VERTICAL);
                TextView label = WidgetFactory.createTextView(this, title, 11, 0xFFFFFFFF, true);
                label.setMaxLines(2); label.setEllipsize(TextUtils.TruncateAt.END);
                label.setLineSpacing(0, 0.95F);
                label.setShadowLayer(WidgetFactory.dpToPx(this, 4), 0, WidgetFactory.dpToPx(this, 1), 0xCC000000);
                footer.addView(label, WidgetFactory.createWeightedLayoutParams());
                // State badge: background, outline, icon and icon tint per install state.
                int bg = 0xFFF5B62A, stroke = 0x80F5B62A, tint, badgeRes;
                switch (gameInstallState) {
                    case 0: case 1:
                        badgeRes = R.drawable.ic_download; tint = bg; bg = 0xCC141418; break;
                    case 2: case 3:
                        badgeRes = R.drawable.ic_update; stroke = 0xB3FF8A5B; tint = 0xFFFF8A5B; bg = 0xCC141418; break;
                    case 4:
                        badgeRes = R.drawable.ic_play; tint = 0xFF0B0B0D; stroke = 0; break;
                    case 8: case 10:
                        badgeRes = R.drawable.ic_download; tint = bg; bg = 0xCC141418; break;
                    case 9:
                        badgeRes = R.drawable.ic_store; tint = bg; bg = 0xCC141418; break;
                    default:
                        badgeRes = 0; tint = 0;
                }
                FrameLayout badge = null;
                if (badgeRes != 0) {
                    badge = new FrameLayout(this);
                    badge.setBackground(WidgetFactory.createRoundedBackground(bg, WidgetFactory.dpToPx(this, 14), stroke, stroke == 0 ? 0 : WidgetFactory.dpToPx(this, 1)));
                    ImageView stateIcon = WidgetFactory.createTintedIcon(this, badgeRes, tint);
                    badge.addView(stateIcon, new FrameLayout.LayoutParams(WidgetFactory.dpToPx(this, 16), WidgetFactory.dpToPx(this, 16), Gravity.CENTER));
                    // This reads the text set by bindActionButton above, so that call must come
                    // first.
                    badge.setContentDescription(tileButton.getText());
                    badge.setClickable(true); badge.setFocusable(true);
                    badge.setOnClickListener(new ClickForwarder(tileButton, 0));
                    WidgetFactory.setPressEffect(badge);
                }
                if (badge != null) {
                    ViewGroup.MarginLayoutParams badgeParams = new WeightedLinearLayoutParams(WidgetFactory.dpToPx(this, 28), WidgetFactory.dpToPx(this, 28));
                    badgeParams.setMarginStart(WidgetFactory.dpToPx(this, 6));
                    footer.addView(badge, badgeParams);
                }
                FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
                footerParams.setMargins(WidgetFactory.dpToPx(this, 8), 0, WidgetFactory.dpToPx(this, 8), WidgetFactory.dpToPx(this, 8));
                tile.addView(footer, footerParams);
                DownloadItem dTask = Downloads.getTask(slug);
                // A bar is shown only for an active task. It is registered so later progress
                // updates reach this view.
                if (dTask != null && Downloads.isActive(slug)) {
                    ShimmerProgressBar bar = WidgetFactory.createProgressBar(this);
                    bar.setProgress(dTask.getProgress());
                    tile.addView(bar, new FrameLayout.LayoutParams(-1, WidgetFactory.dpToPx(this, 3), Gravity.BOTTOM));
                    registerBinding(slug, bar, null, dTask.state);
                }
                if (isDemo) tile.setForeground(WidgetFactory.createRoundedBackground(0, WidgetFactory.dpToPx(this, 12), 0xFFF2B544, WidgetFactory.dpToPx(this, 2)));
                // This is an out-parameter for statusLabel. Its value is not used here.
                int[] revision = new int[1];
                tile.setContentDescription(title + ", " + statusLabel(game, revision));
                tile.setClickable(true);
                tile.setFocusable(true);
                tile.setOnClickListener(new ClickDispatcher(this, slug, tile, 0));
                WidgetFactory.setPressEffect(tile);
                tile.setLayoutParams(new LinearLayout.LayoutParams(tileW, tileW * 3 / 2));
                currentRow.addView(tile, tileParams);
            }
            // The first row sits 18dp below the content above it, and later rows sit 10dp apart.
            list.addView(currentRow, WidgetFactory.createTopMarginParams(this, gridRow == 0 ? 18 : 10));
        }
    }

    public final TextView createTitle(String text) {
        TextView headerView = WidgetFactory.createLargeTitle(this, text, 20.0f);
        WidgetFactory.applyTextStyle(headerView);
        return headerView;
    }

    public final void dismissOverlay() {
        // The flag is cleared before the fade so repeat calls do nothing and the back callback
        // sees the overlay as closed right away. The panel is removed only when the animation
        // ends.
        if (!overlayShown) return;
        overlayShown = false;
        View panel = overlay != null && overlay.getChildCount() > 0 ? overlay.getChildAt(0) : null;
        if (panel != null) panel.animate().alpha(0).translationX(getDirectionalOffset(32)).setDuration(160).withEndAction(new ViewRemoveTask(overlay, panel, 1)).start();
        updateBackCallback();
    }

    public final void selectTab(int target) {
        // An empty container counts as a move, so the first build still renders a page.
        boolean moved = target != selectedTab || container.getChildCount() == 0;
        // Page transition direction: sign of the move along the tab row.
        int[] tabs = sortOrder;
        int step;
        if (moved && container.getChildCount() > 0) {
            int newIndex = 0; for (int k = 0; k < tabs.length; k++) if (tabs[k] == target) { newIndex = k; break; }
            int oldIndex = 0; for (int k = 0; k < tabs.length; k++) if (tabs[k] == selectedTab) { oldIndex = k; break; }
            step = Integer.signum(newIndex - oldIndex);
        } else step = 0;
        listPosition = step; selectedTab = target;
        // Tab bar children are assumed to follow sortOrder, with an icon frame at child 0 and a
        // label at child 1, as buildLayout creates them.
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            LinearLayout child = (LinearLayout) tabBar.getChildAt(i);
            boolean active = tabs[i] == target;
            ImageView icon = (ImageView) ((FrameLayout) child.getChildAt(0)).getChildAt(0);
            icon.setImageTintList(ColorStateList.valueOf(active ? 0xFFF2B544 : 0xFF5E5E68));
            // Bounce the icon of a newly selected tab.
            if (active && moved && ValueAnimator.areAnimatorsEnabled()) {
                icon.setScaleX(0.7f); icon.setScaleY(0.7f);
                icon.animate().scaleX(1f).scaleY(1f).setDuration(260).setInterpolator(new OvershootInterpolator(3f)).start();
            }
            ((TextView) child.getChildAt(1)).setTextColor(active ? 0xFFF2B544 : 0xFF5E5E68);
            child.setSelected(active);
            CharSequence tabName = ((TextView) child.getChildAt(1)).getText();
            child.setContentDescription(active ? getString(R.string.tab_selected, tabName) : tabName);
        }
        positionIndicator(true);
        rebuildPage(moved);
        updateBackCallback();
    }

    public final void dismissPopup() {
        // The field is cleared before the fade, so a second call finds nothing to dismiss.
        View top = contentFrame;
        contentFrame = null;
        if (top != null) top.animate().alpha(0).scaleX(0.96f).scaleY(0.96f).setDuration(180).withEndAction(new ListItem(top, 1)).start();
        updateBackCallback();
    }

    public final String getDisplayName(DownloadItem task) {
        // Custom status text is used only in state 1. Every other state uses the task's own
        // description.
        return task.statusText != null && task.state == 1 ? task.statusText : task.describe(this);
    }

    public final void setAutoUpdate(boolean enable) {
        // "auto_asked" is stored as true whichever choice is made.
        prefs.edit().putBoolean("auto_update", enable).putBoolean("auto_asked", true).apply();
        PerfDiagnostics.recordTrail("auto-update " + (enable ? "on" : "off"));
        UpdateJob.setEnabled(this, enable);
        // Notification permission is requested only when turning updates on, and an update pass
        // starts at once.
        if (enable) requestNotificationPermission(false);
        refreshProgress();
        if (enable) autoUpdate("switch");
    }

    public final LinearLayout createRow(int leadingIcon, String primary, String detail, Runnable onTap) {
        LinearLayout row = WidgetFactory.createRowLayout(this);
        row.setMinimumHeight(WidgetFactory.dpToPx(this, 60));
        row.setPadding(WidgetFactory.dpToPx(this, 12), WidgetFactory.dpToPx(this, 8), WidgetFactory.dpToPx(this, 12), WidgetFactory.dpToPx(this, 8));
        row.setBackground(WidgetFactory.wrapWithRipple(WidgetFactory.createRoundedBackground(Color.TRANSPARENT, WidgetFactory.dpToPx(this, 16), 0, 0), WidgetFactory.dpToPx(this, 16)));
        row.setClickable(true); row.setFocusable(true);
        FrameLayout iconBox = new FrameLayout(this);
        iconBox.setBackground(WidgetFactory.createRoundedBackground(0x14FFFFFF, WidgetFactory.dpToPx(this, 12), 0, 0));
        iconBox.addView(WidgetFactory.createTintedIcon(this, leadingIcon, 0xFFF2B544), new FrameLayout.LayoutParams(WidgetFactory.dpToPx(this, 20), WidgetFactory.dpToPx(this, 20), Gravity.CENTER));
        row.addView(iconBox, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 40), WidgetFactory.dpToPx(this, 40)));
        LinearLayout text = WidgetFactory.createPaddedColumn(this, 0); text.setPaddingRelative(WidgetFactory.dpToPx(this, 14), 0, 0, 0);
        text.addView(WidgetFactory.createTextView(this, primary, 15, 0xFFFFFFFF, true));
        text.addView(WidgetFactory.createTextView(this, detail, 12, 0xFF9A9AA3, false));
        row.addView(text, WidgetFactory.createWeightedLayoutParams());
        View chevron = WidgetFactory.createTintedIcon(this, R.drawable.ic_back, 0xFF5E5E68);
        chevron.setRotation(180);
        row.addView(chevron, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 18), WidgetFactory.dpToPx(this, 18)));
        WidgetFactory.setClickAction(row, onTap);
        return row;
    }

    public final void selectCategory(String category, boolean followRefresh) {
        // Picking the current category again is ignored unless followRefresh is set.
        if (category.equals(genreFilter) && !followRefresh) return;
        genreFilter = category; refreshProgress();
        HorizontalScrollView strip = chipScroll;
        // Bring the chip strip into view once it is next drawn.
        if (followRefresh && strip != null && catalogClient != null) {
            ScrollView vertical = catalogClient.scrollView;
            ViewTreeObserver treeObserver = strip.getViewTreeObserver();
            treeObserver.addOnPreDrawListener(new ScrollToViewListener(this, treeObserver, strip, vertical));
        }
    }

    public final String getOriginalPriceText(JSONObject game) {
        JSONObject purchase = getEdition(resolveSlug(game), "full");
        if (purchase == null || !isPurchasable(game)) return null;
        long listCents = purchase.optLong("listPriceCents"), actualCents = purchase.optLong("priceCents");
        // A list price is returned only when the item is discounted. For example, list 2999 and
        // price 1999 cents show 2999. A zero price or no discount returns null, and the currency
        // defaults to USD.
        return actualCents > 0 && listCents > actualCents ? WidgetFactory.formatCurrency(this, listCents, purchase.optString("currency", "USD")) : null;
    }

    /**
     * The overlay is added after the page so it draws above the tab bar and content.
     */
    public final void buildLayout() {
        rootFrame = new FrameLayout(this); rootFrame.setBackgroundColor(0xFF0C0C0E);
        rootFrame.getViewTreeObserver().addOnDrawListener(new FrameCounter(this));
        FrameLayout page = new FrameLayout(this);
        container = new FrameLayout(this);
        page.addView(container, new FrameLayout.LayoutParams(-1, -1));
        footerView = WidgetFactory.createGradientView(this, false, 0xF50C0C0E, 0xC70C0C0E, 0x0C0C0E);
        page.addView(footerView, new FrameLayout.LayoutParams(-1, 0, Gravity.TOP));
        // Scrim behind the bottom bar.
        View barScrim = WidgetFactory.createGradientView(this, false, 0x0C0C0E, 0xF50C0C0E, 0xFF0C0C0E);
        page.addView(barScrim, new FrameLayout.LayoutParams(-1,  WidgetFactory.dpToPx(this, 96), Gravity.BOTTOM));
        FrameLayout bar = new FrameLayout(this);
        bar.setBackground(WidgetFactory.createRoundedBackground(0xFA141418, WidgetFactory.dpToPx(this, 26), 0x1AFFFFFF, WidgetFactory.dpToPx(this, 1)));
        bar.setClipToOutline(true);
        bar.setElevation(WidgetFactory.dpToPx(this, 12));
        bar.setPadding(WidgetFactory.dpToPx(this, 8), WidgetFactory.dpToPx(this, 4), WidgetFactory.dpToPx(this, 8), WidgetFactory.dpToPx(this, 4));
        headerView = new View(this);
        headerView.setBackground(WidgetFactory.createRoundedBackground(0x2EF2B544, WidgetFactory.dpToPx(this, 12), 0, 0));
        // The tab indicator stays invisible until it is positioned.
        headerView.setAlpha(0f);
        bar.addView(headerView, new FrameLayout.LayoutParams(WidgetFactory.dpToPx(this, 60), WidgetFactory.dpToPx(this, 32), Gravity.TOP | Gravity.LEFT));
        tabBar = WidgetFactory.createRowLayout(this);
        int[] order = sortOrder; String[] names = new String[order.length]; int[] icons = new int[order.length];
        // Tab id 1 is Store, 0 is Library, 2 is Downloads, and any other id is Account.
        for (int i = 0; i < order.length; i++) { names[i] = getString(order[i] == 1 ? R.string.tab_store : order[i] == 0 ? R.string.tab_library : order[i] == 2 ? R.string.tab_downloads : R.string.tab_account); icons[i] = order[i] == 1 ? R.drawable.ic_store : order[i] == 0 ? R.drawable.ic_library : order[i] == 2 ? R.drawable.ic_download : R.drawable.ic_account; }
        for (int i = 0; i < names.length; i++) {
            LinearLayout tabItem = WidgetFactory.createPaddedColumn(this, 0);
            tabItem.setGravity(Gravity.CENTER_HORIZONTAL);
            tabItem.setMinimumHeight(WidgetFactory.dpToPx(this, 58));
            tabItem.setPadding(0, WidgetFactory.dpToPx(this, 8), 0, WidgetFactory.dpToPx(this, 6));
            tabItem.setBackground(WidgetFactory.wrapWithRipple(WidgetFactory.createRoundedBackground(Color.TRANSPARENT, WidgetFactory.dpToPx(this, 16), 0, 0), WidgetFactory.dpToPx(this, 16)));
            tabItem.setClickable(true); tabItem.setFocusable(true);
            ImageView iconView = WidgetFactory.createTintedIcon(this, icons[i], 0xFF5E5E68);
            FrameLayout iconWrap = new FrameLayout(this);
            iconWrap.addView(iconView, new FrameLayout.LayoutParams(WidgetFactory.dpToPx(this, 22), WidgetFactory.dpToPx(this, 22), Gravity.CENTER));
            tabItem.addView(iconWrap, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 60), WidgetFactory.dpToPx(this, 32)));
            TextView labelView = WidgetFactory.createTextView(this, names[i], 11, 0xFF5E5E68, true);
            labelView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            labelView.setGravity(Gravity.CENTER);
            WidgetFactory.setSingleEllipsizedLine(labelView);
            tabItem.addView(labelView, WidgetFactory.createTopMarginParams(this, 3));
            tabItem.setOnClickListener(new ScrollTopClickListener(this, order[i]));
            tabBar.addView(tabItem, WidgetFactory.createWeightedLayoutParams());
        }
        bar.addView(tabBar, new FrameLayout.LayoutParams(-1, -2));
        tabBar.addOnLayoutChangeListener(new LayoutChangeListener(this, 0));
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        barParams.leftMargin = barParams.rightMargin = WidgetFactory.dpToPx(this, 14);
        barParams.bottomMargin = WidgetFactory.dpToPx(this, 12);
        page.addView(bar, barParams);
        bar.addOnLayoutChangeListener(new LayoutChangeListener(this, 1));
        rootFrame.addView(page, new FrameLayout.LayoutParams(-1, -1));
        overlay = new FrameLayout(this); rootFrame.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        rootFrame.setOnApplyWindowInsetsListener(new InsetsLayoutListener(this, page, barParams, bar));
        setContentView(rootFrame);
        // All caches share one try block, so a parse error in one skips the caches read after it.
        // The loading and paused3 flags are set only when the matching list cache exists.
        try {
            String libraryCache = prefs.getString("lib_cache", null), storeCache = prefs.getString("store_cache", null);
            if (libraryCache != null) { allGames = new JSONArray(libraryCache); loading = true; }
            if (storeCache != null) { catalogItems = new JSONArray(storeCache); paused3 = true; }
            String devicesCache = prefs.getString("extras_cache", "");
            if (!devicesCache.isEmpty()) settings2 = new JSONObject(devicesCache);
            String popularCache = prefs.getString("categories_cache", "");
            if (!popularCache.isEmpty()) appList = new JSONArray(popularCache);
            String demoCache = prefs.getString("player_cache", "");
            if (!demoCache.isEmpty()) catalog = new JSONObject(demoCache);
        } catch (Exception ignored) {}
        settings = new JSONObject();
        // Verification defaults to true when nothing is stored.
        try { settings.put("username", prefs.getString("user", "")).put("email", prefs.getString("email", "")).put("verified", prefs.getBoolean("verified", true)); } catch (Exception ignored2) {}
        // The container is still empty here, so this always builds the first page with no slide
        // direction.
        selectTab(selectedTab);
        refreshData(true);
    }

    public final String formatDate(String when, String pattern) {
        try {
            Locale locale = DeviceAttestation.getPrimaryLocale(this);
            // Persian-language locales format with the Persian calendar.
            ULocale calendarLocale = "fa".equals(locale.getLanguage()) ? new ULocale("fa_IR@calendar=persian") : ULocale.forLocale(locale);
            // The value must be an ISO-8601 instant ending in Z or an offset. Anything unparsable
            // shows "—".
            return DateFormat.getInstanceForSkeleton(pattern, calendarLocale).format(new Date(Instant.parse(when).toEpochMilli()));
        } catch (Exception ignored) { return "—"; }
    }

    public final void refreshData(boolean full) {
        // The token is read on this thread before the work moves to the executor.
        String authToken = getToken();
        // A non-full refresh is skipped while busy3 is set. A full refresh always starts.
        if (busy3 && !full) return; busy3 = true;
        if (catalogClient != null && full) catalogClient.setRefreshing(true);
        executor.execute(new MainActionTask(this, authToken, 11));
    }

    public final void showDialog(String permissionGroup, AlertDialog.Builder builder) {
        // The permission group is recorded before the dialog shows, and the dismiss listener
        // receives the same group.
        pendingSlug2 = permissionGroup; PerfDiagnostics.recordTrail("dialog " + permissionGroup);
        Dialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogDismissListener(this, permissionGroup));
        dialog.show();
    }

    public final boolean isDemoAvailable(JSONObject game) {
        JSONObject purchase = getEdition(resolveSlug(game), "demo");
        // A demo needs both a "demo" edition entry and its "available" flag set.
        return purchase != null && purchase.optBoolean("available");
    }

}
