package com.syvirix.app;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import org.json.JSONObject;

import unnamed.DownloadState;
import unnamed.ActivityClickListener;
import unnamed.MultiTaskRunnable;
import unnamed.ChoiceClickListener;
import unnamed.MainRunnable;
import unnamed.ProgressAnimator;
import unnamed.WeightedLinearLayoutParams;
import unnamed.BackInvokeCallback;
import unnamed.DotIndicatorUpdater;
import unnamed.MainActionTask;
import unnamed.WidgetFactory;
import unnamed.SwipePagerLayout;
import unnamed.ImageLoader;

public class MainActivity extends Activity {

    public static boolean devModeEnabled;

    /**
     * OR-ing in the low bit makes the seed always odd, so it can never be zero.
     */
    public static final long randomSeed = new SecureRandom().nextLong() | 1L;

    public static final String[] CATEGORIES = {
        "all", "free", "shooter", "rpg", "horror", "action", "racing", "openworld"
    };

    public int topInset;
    public BackInvokeCallback backCallback;
    public String authState;
    public SharedPreferences prefs;
    public Runnable pendingTask;
    public long cacheExpiresAt;
    public String selectedSlug;
    public boolean loading;
    public boolean busy;
    public long lastRedrawTime;
    public boolean refreshing;
    public long downloadStartMillis;
    public JSONObject catalog;
    public int heroIndex;
    public final ThreadPoolExecutor executor;
    public JSONObject settings;
    public final HashSet activeSlugs;
    public final HashMap cachedIcons;
    public final ConcurrentHashMap activeDownloads;
    public final ConcurrentHashMap.KeySetView activeDownloadKeys;

    public final LinearLayout buildHeroCarousel(ArrayList list, boolean autoScroll) {
        LinearLayout page = WidgetFactory.createPaddedColumn(this, 0);

        LinearLayout topBar = WidgetFactory.createRowLayout(this);
        // topInset is added to the top padding so the bar starts below the top inset.
        topBar.setPadding(WidgetFactory.dpToPx(this, 20), WidgetFactory.dpToPx(this, 8) + topInset,
            WidgetFactory.dpToPx(this, 12), 0);
        TextView logo = WidgetFactory.createTextView(this, getString(R.string.wordmark), 22, Color.WHITE, true);
        logo.setTypeface(WidgetFactory.getTypeface(this, 800));
        logo.setLetterSpacing(0.22f);
        logo.setIncludeFontPadding(false);
        CharSequence logoText = logo.getText();
        SpannableString logoLabel = new SpannableString(logoText);
        // The index comes from an upper-cased copy, so either 'o' or 'O' matches. Only the first
        // one is tinted, and no span is set if there is none.
        int dotIndex = logoLabel.toString().toUpperCase(java.util.Locale.ROOT).indexOf('O');
        if (dotIndex >= 0) {
            logoLabel.setSpan(new ForegroundColorSpan(-871100), dotIndex, dotIndex + 1, 0);
        }
        logo.setText(logoLabel);
        topBar.addView(logo, WidgetFactory.createWeightedLayoutParams());

        // A logged-out user yields an empty name. Otherwise settings' "username" is used, falling
        // back to the stored "user" preference.
        String username = isLoggedOut() ? "" : settings.optString("username", prefs.getString("user", ""));
        boolean loggedIn = !username.isEmpty();
        TextView circle = WidgetFactory.createTextView(this,
            loggedIn ? username.substring(0, 1).toUpperCase(Locale.ENGLISH) : "", 16, -15592942, true);
        circle.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        circle.setGravity(Gravity.CENTER);
        circle.setBackground(WidgetFactory.wrapWithRipple(
            loggedIn
                ? WidgetFactory.createRoundedBackground(-871100, WidgetFactory.dpToPx(this, 99), 0, 0)
                : WidgetFactory.createRoundedBackground(352321535, WidgetFactory.dpToPx(this, 99), 872415231,
                    WidgetFactory.dpToPx(this, 1)),
            WidgetFactory.dpToPx(this, 99)));
        if (!loggedIn) {
            // No user name — show the bundled account glyph instead of an initial.
            circle.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_account, 0, 0, 0);
            circle.setPaddingRelative(WidgetFactory.dpToPx(this, 8), 0, 0, 0);
            circle.setCompoundDrawableTintList(ColorStateList.valueOf(Color.WHITE));
        }
        circle.setContentDescription(getString(R.string.tab_account));
        WidgetFactory.setClickAction(circle, new MainRunnable(this, 2));
        topBar.addView(circle, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 40), WidgetFactory.dpToPx(this, 40)));

        View searchBtn = WidgetFactory.createIconButton(this, R.drawable.ic_search, getString(R.string.search), Color.WHITE);
        searchBtn.setBackground(WidgetFactory.wrapWithRipple(WidgetFactory.createRoundedBackground(0, WidgetFactory.dpToPx(this, 99), 0, 0), WidgetFactory.dpToPx(this, 99)));
        WidgetFactory.setClickAction(searchBtn, new MainRunnable(this, 1));
        LinearLayout.LayoutParams searchLp = new WeightedLinearLayoutParams(WidgetFactory.dpToPx(this, 48), WidgetFactory.dpToPx(this, 48));
        searchLp.setMarginStart(WidgetFactory.dpToPx(this, 4));
        topBar.addView(searchBtn, searchLp);
        page.addView(topBar, new LinearLayout.LayoutParams(-1, -2));

        FrameLayout hero = new FrameLayout(this);
        hero.setBackground(WidgetFactory.createRoundedBackground(-15066594, WidgetFactory.dpToPx(this, 22), 0, 0));
        // Clipping to the outline keeps slide content inside the 22dp rounded corners.
        hero.setClipToOutline(true);
        SwipePagerLayout pager = new SwipePagerLayout(this);
        hero.addView(pager, new FrameLayout.LayoutParams(-1, -1));
        for (Object item : list) {
            JSONObject g = (JSONObject) item;
            FrameLayout slide;
            // The two branches build different slides. This one loads the "uphero" image and has a
            // Details button, while the other uses a hero or cover image and an action button.
            if (autoScroll) {
                String slug = g.optString("slug");
                String title = g.optString("title");
                int tint = WidgetFactory.parseColorOrDefault(g.optString("accent"));
                slide = new FrameLayout(this);
                slide.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{WidgetFactory.withAlpha(tint, 0x55), -15592940, -15987698}));
                slide.setClipChildren(true);
                ImageView art = new ImageView(this);
                art.setScaleType(ImageView.ScaleType.CENTER_CROP);
                art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                slide.addView(art, new FrameLayout.LayoutParams(-1, -1));
                ImageLoader.loadImage(this, "uphero", slug, getToken(), art, screenWidth());
                slide.addView(WidgetFactory.createGradientView(this, false, 789518, 1712065550, -653521906, -183759858),
                    new FrameLayout.LayoutParams(-1, WidgetFactory.dpToPx(this, 210), Gravity.BOTTOM));

                LinearLayout overlay = WidgetFactory.createRowLayout(this);
                String badge = g.optString("etaLabel");
                // Testing entries, and entries without an etaLabel, show "label" instead. The
                // badge colour depends on the testing flag.
                if (g.optBoolean("testing") || badge.isEmpty()) badge = g.optString("label");
                overlay.addView(WidgetFactory.createLabel(this, badge, g.optBoolean("testing") ? -871100 : -30117));
                if (g.optBoolean("free")) {
                    overlay.addView(WidgetFactory.createLabel(this, getString(R.string.st_free), -13315175), WidgetFactory.createStartMarginParams(this, 6));
                }
                LinearLayout textCol = WidgetFactory.createPaddedColumn(this, 0);
                textCol.setPadding(WidgetFactory.dpToPx(this, 20), 0, WidgetFactory.dpToPx(this, 20), WidgetFactory.dpToPx(this, 30));
                textCol.addView(overlay, new LinearLayout.LayoutParams(-2, -2));
                // Titles longer than 14 characters drop from size 38 to 30. They are still capped
                // at two lines.
                TextView t = WidgetFactory.createDisplayText(this, title, title.length() > 14 ? 30 : 38);
                t.setMaxLines(2);
                t.setEllipsize(TextUtils.TruncateAt.END);
                textCol.addView(t, WidgetFactory.createTopMarginParams(this, 12));
                // The spacing around each middle-dot separator is widened to two spaces per side.
                String sub = g.optString("genre").replace(" \u00b7 ", "  \u00b7  ");
                if (!sub.isEmpty()) {
                    TextView s = WidgetFactory.createCaption(this, sub, -6645085);
                    s.setMaxLines(1);
                    s.setEllipsize(TextUtils.TruncateAt.END);
                    textCol.addView(s, WidgetFactory.createTopMarginParams(this, 8));
                }
                View detailsBtn = WidgetFactory.createButton(this, getString(R.string.details), 1);
                WidgetFactory.setPressEffect(detailsBtn);
                detailsBtn.setOnClickListener(new ChoiceClickListener(this, g, 0));
                textCol.addView(detailsBtn, WidgetFactory.createTopMarginParams(this, 18));
                slide.addView(textCol, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
                slide.setContentDescription(title + ", " + g.optString("label"));
                slide.setOnClickListener(new ChoiceClickListener(this, g, 1));
            } else {
                String slug = g.optString("slug");
                String title = g.optString("title");
                int tint = WidgetFactory.parseColorOrDefault(g.optString("accent"));
                slide = new FrameLayout(this);
                slide.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{WidgetFactory.withAlpha(tint, 0x55), -15592940, -15987698}));
                slide.setClipChildren(true);
                ImageView art = new ImageView(this);
                art.setScaleType(ImageView.ScaleType.CENTER_CROP);
                art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                slide.addView(art, new FrameLayout.LayoutParams(-1, -1));
                // The "hero" flag defaults to true, so only an explicit false switches to the
                // cover image.
                ImageLoader.loadImage(this, g.optBoolean("hero", true) ? "hero" : "cover", slug, getToken(), art, screenWidth());
                slide.addView(WidgetFactory.createGradientView(this, false, 789518, 1712065550, -653521906, -183759858),
                    new FrameLayout.LayoutParams(-1, WidgetFactory.dpToPx(this, 210), Gravity.BOTTOM));

                if (g.optBoolean("promo")) {
                    TextView promo = WidgetFactory.createLabel(this,
                        getString(R.string.st_free_until, formatDate(g.optString("promoEnd"), "MMMd")), -30117);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
                    lp.setMargins(WidgetFactory.dpToPx(this, 14), WidgetFactory.dpToPx(this, 14),
                        WidgetFactory.dpToPx(this, 14), 0);
                    slide.addView(promo, lp);
                }

                LinearLayout overlay = WidgetFactory.createRowLayout(this);
                overlay.setGravity(Gravity.BOTTOM);
                overlay.setPadding(WidgetFactory.dpToPx(this, 18), 0, WidgetFactory.dpToPx(this, 16), WidgetFactory.dpToPx(this, 16));
                LinearLayout textCol = WidgetFactory.createPaddedColumn(this, 0);
                // An empty heroTitle falls back to title.
                String heroText = g.optString("heroTitle").isEmpty() ? title : g.optString("heroTitle");
                // Text longer than 10 characters uses size 22 instead of 28.
                TextView heading = WidgetFactory.createDisplayText(this, heroText, heroText.length() > 10 ? 22 : 28);
                heading.setMaxLines(2);
                heading.setEllipsize(TextUtils.TruncateAt.END);
                textCol.addView(heading);
                String sub = g.optString("genre");
                if (!sub.isEmpty()) {
                    TextView s = WidgetFactory.createTextView(this, sub, 13, -3553346, false);
                    s.setMaxLines(1);
                    s.setEllipsize(TextUtils.TruncateAt.END);
                    textCol.addView(s, WidgetFactory.createTopMarginParams(this, 4));
                }
                overlay.addView(textCol, WidgetFactory.createWeightedLayoutParams());

                Button actionBtn = WidgetFactory.createPrimaryButton(this, "", true);
                WidgetFactory.setPressEffect(actionBtn);
                actionBtn.setPadding(WidgetFactory.dpToPx(this, 16), 0, WidgetFactory.dpToPx(this, 16), 0);
                bindActionButton(actionBtn, g);
                LinearLayout.LayoutParams abLp = new LinearLayout.LayoutParams(-2, -2);
                abLp.setMarginStart(WidgetFactory.dpToPx(this, 12));
                overlay.addView(actionBtn, abLp);
                slide.addView(overlay, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
                slide.setContentDescription(title);
                slide.setOnClickListener(new ActivityClickListener(this, slug, 1));
            }
            pager.addView(slide, new FrameLayout.LayoutParams(-1, -1));
        }

        int carouselH = computeTileHeight();
        LinearLayout.LayoutParams heroLp = new LinearLayout.LayoutParams(-1, carouselH);
        heroLp.setMargins(WidgetFactory.dpToPx(this, 16), WidgetFactory.dpToPx(this, 8), WidgetFactory.dpToPx(this, 16), 0);
        page.addView(hero, heroLp);

        LinearLayout dotsRow = WidgetFactory.createRowLayout(this);
        dotsRow.setGravity(Gravity.CENTER);
        dotsRow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Dots are added only when there are at least two slides, so a single slide or an empty
        // list shows no indicator.
        for (int i = 0; i < list.size() && list.size() > 1; i++) {
            dotsRow.addView(new View(this));
        }
        LinearLayout.LayoutParams dotsLp = new WeightedLinearLayoutParams(-1, WidgetFactory.dpToPx(this, 4));
        dotsLp.topMargin = WidgetFactory.dpToPx(this, 12);
        page.addView(dotsRow, dotsLp);

        // One-element arrays act as shared slots, so the dot updater and the slide animator see
        // the same current clip drawable.
        final ClipDrawable[] activeClip = new ClipDrawable[1];
        final ValueAnimator[] slideAnim = new ValueAnimator[1];
        DotIndicatorUpdater updateDots = new DotIndicatorUpdater(this, dotsRow, activeClip);
        pager.autoSlideController = new ProgressAnimator(slideAnim, activeClip);
        pager.pageListener = updateDots;

        // The page is clamped to 0..childCount-1. A heroIndex past the list end falls back to 0,
        // and a negative one is raised to 0. An empty list gives page 0 rather than -1.
        pager.currentPage = Math.max(0, Math.min(heroIndex < list.size() ? heroIndex : 0, Math.max(0, pager.getChildCount() - 1)));
        pager.dragOffset = 0;
        // The pager is laid out and the dots synced to the starting page before auto-sliding is
        // scheduled.
        pager.layoutChildren();
        updateDots.onPageSelected(pager.currentPage);
        // The auto-slide interval is 6000 ms.
        pager.autoSlideDelay = 6000L;
        pager.scheduleAutoSlide();
        return page;
    }

    // --- APK Download & Install ---------------------------------------------

    /**
     * Queues a background download for an APK entry, unless one is already
     * running or queued for the same key.
     */
    public final void startApkDownload(JSONObject apkData, MainActionTask onQueued) {
        // Only entries whose kind is "apk" are downloaded. A null entry or any other kind returns
        // without queuing.
        if (apkData == null || !"apk".equals(apkData.optString("kind"))) return;
        // No download is queued while getToken() is null.
        if (getToken() == null) return;
        String key = catalogKey(apkData);
        // Keys already in activeDownloads are skipped before the queued-key set is touched.
        if (activeDownloads.containsKey(key)) return;
        // The Set add is the real guard: for a given key only one caller gets true, so a repeated
        // call while the task is still queued is dropped.
        if (!activeDownloadKeys.add(key)) return;
        String token = getToken();
        MultiTaskRunnable task = new MultiTaskRunnable(this, apkData, token, key, onQueued, 4);
        executor.execute(task);
    }

    /**
     * Adds the status overlays (Free, Demo, Full, Downloading, Installed) and the discount
     * badge to a game card's top-left corner. {@code rightInset} reserves space on the right.
     */
    public final void addStatusBadges(FrameLayout card, JSONObject g, int rightInset) {
        LinearLayout column = WidgetFactory.createRowLayout(this);
        String slug = g.optString("slug");
        JSONObject local = findGameBySlug(slug);
        int state = local == null ? -1 : getInstallState(local);
        // States 6 and 7 show live status text. State 6 binds to the download task's progress, and
        // state 7 binds under an "inst:"-prefixed key so it doesn't clash with the download
        // binding.
        if (local != null && (state == 6 || state == 7)) {
            TextView status = WidgetFactory.createLabel(this, getStatusText(slug), -871100);
            status.setTag("badge");
            column.addView(status);
            if (state == 6) {
                DownloadState ts = Downloads.getTask(slug);
                // With no task for the slug, progress starts at 0.
                registerBinding(slug, null, status, ts == null ? 0 : ts.progress);
            } else {
                registerBinding("inst:" + slug, null, status, 0);
            }
        } else if (local != null && isInstalled(local)) {
            TextView st;
            // For an installed game in state 1 or 2, the update label shows a size only when a
            // positive resumable byte count is known.
            if (state == 2 || state == 1) {
                long known = getResumableBytes(local);
                st = WidgetFactory.createLabel(this,
                    known > 0 ? getString(R.string.update_size, WidgetFactory.formatFileSize(this, known))
                              : getString(R.string.update), -30117);
            } else if (state == 3) {
                st = WidgetFactory.createLabel(this, getString(R.string.update), -30117);
            } else {
                st = WidgetFactory.createLabel(this, getString(R.string.st_installed), -13315175);
            }
            column.addView(st);
        } else if (local != null && (state == 1 || state == 3)) {
            String label;
            if (state == 3) {
                label = getString(R.string.install);
            } else {
                long total = getExpectedSize(local);
                boolean isApk = "apk".equals(local.optString("kind"));
                File part = partFile(isApk ? apkFile(this, local.optString("slug")) : getGameFile(local.optString("slug")));
                String size = (total > 0 && part.exists())
                    ? WidgetFactory.formatPercent(this, (int) Math.min(1000L, part.length() * 1000L / total)) : "";
                label = getString(R.string.badge_paused, size).trim();
            }
            column.addView(WidgetFactory.createLabel(this, label, -30117));
        } else if (g.optBoolean("free") || g.optBoolean("promo")) {
            column.addView(WidgetFactory.createLabel(this, getString(R.string.st_free), -13315175));
        }
        // entry is 1 when a status badge went in first. That badge stays in column, and only later
        // badges move into the second row.
        int entry = column.getChildCount() > 0 ? 1 : 0;
        boolean maxed = isBlocked(g);
        // Demo wins when a demo can be tried, or when the game is flagged demo and not blocked.
        // Otherwise a blocked game shows Full.
        if (canTryDemo(g) || (g.optBoolean("demo") && !maxed)) {
            column.addView(WidgetFactory.createLabel(this, getString(R.string.badge_demo), -871100),
                    WidgetFactory.createStartMarginParams(this, column.getChildCount() > 0 ? 6 : 0));
        } else if (maxed) {
            column.addView(WidgetFactory.createLabel(this, getString(R.string.badge_full), -13315175),
                    WidgetFactory.createStartMarginParams(this, column.getChildCount() > 0 ? 6 : 0));
        }
        if (isPreordered(g)) {
            column.addView(WidgetFactory.createLabel(this, getString(R.string.badge_preordered), -1455752),
                    WidgetFactory.createStartMarginParams(this, column.getChildCount() > 0 ? 6 : 0));
        }
        boolean onSale = discountPercent(g) > 0;
        // With no badges and no discount, nothing is added to the card.
        if (column.getChildCount() == 0 && !onSale) return;
        android.view.View toAdd = column;
        // Regrouping happens when there is a discount, or when a status badge shares the corner
        // with a demo, full or preorder badge.
        if (onSale || (entry != 0 && column.getChildCount() > 1)) {
            LinearLayout row = new LinearLayout(this);
            LinearLayout statusRow = WidgetFactory.createRowLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            // Children are taken from the end and inserted at index 0, so they keep their order in
            // statusRow.
            while (column.getChildCount() > entry) {
                android.view.View child = column.getChildAt(column.getChildCount() - 1);
                column.removeViewAt(column.getChildCount() - 1);
                statusRow.addView(child, 0, WidgetFactory.createStartMarginParams(this, 0));
            }
            if (onSale) statusRow.addView(discountBadge(g), WidgetFactory.createStartMarginParams(this, 0));
            // Every item after the first gets a start gap in the moved row.
            for (int i = 1; i < statusRow.getChildCount(); i++) {
                statusRow.getChildAt(i).setLayoutParams(WidgetFactory.createStartMarginParams(this, 6));
            }
            // column is kept only if the status badge is still in it. Otherwise the row starts
            // directly with statusRow.
            if (column.getChildCount() > 0) row.addView(column, new LinearLayout.LayoutParams(-2, -2));
            LinearLayout.LayoutParams mrg = new LinearLayout.LayoutParams(-2, -2);
            // The gap above statusRow applies only when column sits above it.
            mrg.topMargin = column.getChildCount() > 0 ? WidgetFactory.dpToPx(this, 6) : 0;
            row.addView(statusRow, mrg);
            toAdd = row;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
        lp.topMargin = WidgetFactory.dpToPx(this, 10);
        lp.setMarginStart(WidgetFactory.dpToPx(this, 10));
        // The end margin is at least 10dp, even when rightInset is smaller.
        lp.setMarginEnd(WidgetFactory.dpToPx(this, Math.max(10, rightInset)));
        card.addView(toAdd, lp);
    }
}
