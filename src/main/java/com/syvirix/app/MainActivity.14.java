package com.syvirix.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;
import unnamed.AccountAction;
import unnamed.ActivityAction;
import unnamed.AnimateProgressOnAttach;
import unnamed.ClickAction;
import unnamed.DownloadState;
import unnamed.HeaderFadeListener;
import unnamed.ImageLoader;
import unnamed.Locales;
import unnamed.PathAction;
import unnamed.ProgressBarView;
import unnamed.RefreshLayout;
import unnamed.RestoreScrollListener;
import unnamed.RowParams;
import unnamed.SectionBuilder;
import unnamed.StarsTextFormatter;
import unnamed.WidgetFactory;
import unnamed.XpTextFormatter;

/**
 * Main screen of the app. rebuildPage discards the current page and builds the selected tab's page
 * again from the state held in these fields, so a change to any of them shows only after the next
 * rebuild.
 */
public class MainActivity extends Activity {
    public RefreshLayout refreshLayout;
    public int topInset;
    /**
     * Sign of the slide for the next animated rebuild: positive, negative or 0 for none.
     * rebuildPage always resets it to 0 after use.
     */
    public int slideDirection;
    /**
     * Volatile so that a size written on another thread is seen when the account page is rebuilt
     * on the UI thread. A value of 0 or less hides the size in the update line.
     */
    public volatile long updateSizeBytes;
    public String authToken;
    public String pendingDrawerSlug;
    public int unreadInboxCount;
    public SharedPreferences prefs;
    public String pendingSlug;
    public JSONObject appUpdate;
    public JSONObject profile;
    public boolean libraryLoaded;
    public long lastCheckTime;
    public boolean offline;
    public boolean refreshing;
    public boolean busy;
    public long cacheExpiresAt;
    public String loadError;
    public View headerBackground;
    public JSONObject settings;
    public int bottomInset;
    public FrameLayout container;
    public FrameLayout overlay;
    public JSONArray libraryGames;
    public JSONObject account;
    public final HashSet installingSlugs;
    /**
     * 1 is the store, 2 downloads, 3 the account page, and any other value shows the library.
     */
    public int selectedTab;
    public final HashMap progressBars;
    public final HashMap progressLabels;
    /**
     * Keyed by slug. The self-update uses the key "app", as does the check in the account page's
     * app card.
     */
    public final ConcurrentHashMap activeDownloads;
    public final HashSet notifiedSlugs;
    public final HashMap detailCache;
    public final SectionBuilder sectionBuilder;
    public final ConcurrentHashMap cachedIcons;

    /**
     * Rebuilds the page of the selected tab. With {@code animate} the new page slides in;
     * without it the previous scroll position is restored.
     */
    public final void rebuildPage(boolean animate) {
        // Nothing can be shown before the container exists, so the call is dropped and
        // slideDirection is left for a later rebuild.
        if (container == null) {
            return;
        }
        RefreshLayout previous;
        int scrollY;
        // The offset must be read from the old page before refreshLayout is replaced below. An
        // animated rebuild always starts at the top.
        if (!animate && (previous = refreshLayout) != null) {
            scrollY = previous.scrollView.getScrollY();
        } else {
            scrollY = 0;
        }
        // Emptied before any view of the new page is made, so entries can only refer to views
        // built from here on. The old page leaves the screen at removeAllViews further down.
        progressBars.clear();
        progressLabels.clear();
        RefreshLayout page = refreshLayout = new RefreshLayout(this, new ActivityAction(this, 15));
        boolean storeTab = selectedTab == 1;
        View scroll = page.scrollView;
        // The store tab draws under the header, so it gets no top inset.
        int top = storeTab ? 0 : topInset;
        // The bottom padding is 24dp above the bottom inset but never under 104dp. With a 100dp
        // inset it is 124dp; with a 40dp inset it is 104dp.
        scroll.setPadding(0, top, 0, Math.max(WidgetFactory.dpToPx(this, 24.0F) + bottomInset,
                WidgetFactory.dpToPx(this, 104.0F)));
        LinearLayout layout = WidgetFactory.createPaddedColumn(this, 0);
        if (!storeTab) {
            layout.setPadding(WidgetFactory.dpToPx(this, 20.0F), WidgetFactory.dpToPx(this, 12.0F),
                    WidgetFactory.dpToPx(this, 20.0F), WidgetFactory.dpToPx(this, 20.0F));
        }
        refreshLayout.scrollView.addView(layout);
        if (headerBackground != null) {
            int fadeDistance = WidgetFactory.dpToPx(this, 180.0F);
            // Outside the store the header background is fully opaque. The store starts it
            // transparent and fades it in over the first 180dp of scrolling. Each rebuild makes a
            // new scroll view, so no old listener has to be removed.
            headerBackground.setAlpha(storeTab ? 0.0F : 1.0F);
            if (storeTab) {
                refreshLayout.scrollView.setOnScrollChangeListener(new HeaderFadeListener(this, fadeDistance));
            }
        }
        int tab = selectedTab;
        // Starts at 0 so that a game with no stored play time (-1) or a time of 0 is never picked
        // as the most recent one.
        long lastPlayed = 0L;
        String rewardsPath = "";
        if (tab == 1) {
            renderStoreContent(layout);
        } else if (tab == 2) {
            renderDownloadsTab(layout);
        } else if (tab != 3) {
            if (isLoggedOut()) {
                getString(R.string.lib_eyebrow);
                addSectionHeader(layout, getString(R.string.tab_library), null);
                layout.addView(buildEmptyState(R.drawable.ic_library,
                        getString(R.string.lib_guest_title),
                        getString(R.string.lib_guest_text),
                        getString(R.string.signin), new ActivityAction(this, 19)),
                        WidgetFactory.createTopMarginParams(this, 32));
            } else {
                int count = libraryGames.length();
                getString(R.string.lib_eyebrow);
                addSectionHeader(layout, getString(R.string.lib_eyebrow),
                        libraryLoaded
                        ? getResources().getQuantityString(R.plurals.games_count, count, Integer.valueOf(count))
                        : getString(R.string.lib_loading));
                // The offline banner shows only over an already loaded library. Without loaded
                // data the offline case is covered by the empty state further down.
                if (offline && libraryLoaded) {
                    layout.addView(buildInfoRow(R.drawable.ic_cloud_off,
                            getString(R.string.offline_title),
                            getString(R.string.offline_text), -30117), WidgetFactory.createTopMarginParams(this, 16));
                }
                JSONObject update = appUpdate;
                if (update != null) {
                    View banner = buildInfoRow(R.drawable.ic_update,
                            getString(R.string.update_ready_title, update.optString("versionName")),
                            getString(R.string.update_ready_text), -871100);
                    banner.setOnClickListener(new ClickAction(this, 0));
                    layout.addView(banner, WidgetFactory.createTopMarginParams(this, 16));
                }
                // Ask for the install permission only when the library holds an APK game.
                if (!getPackageManager().canRequestPackageInstalls()) {
                    for (int i = 0; i < libraryGames.length(); i++) {
                        if ("apk".equals(libraryGames.optJSONObject(i).optString("kind"))) {
                            View banner = buildInfoRow(R.drawable.ic_shield,
                                    getString(R.string.perm_banner_title),
                                    getString(R.string.perm_banner_text), -30117);
                            banner.setOnClickListener(new ClickAction(this, 1));
                            layout.addView(banner, WidgetFactory.createTopMarginParams(this, 16));
                            // One permission banner is enough, however many APK games the library
                            // holds.
                            break;
                        }
                    }
                }
                // A missing "verified" flag counts as verified, so no banner shows.
                if (!account.optBoolean("verified", true)) {
                    // Falls back to the email saved in the preferences when the account object has
                    // none.
                    String email = account.optString("email", prefs.getString("email", ""));
                    View banner = buildInfoRow(R.drawable.ic_bell,
                            getString(R.string.verify_banner_title),
                            getString(R.string.verify_banner_text, email), -1455752);
                    banner.setOnClickListener(new ClickAction(this, 2));
                    layout.addView(banner, WidgetFactory.createTopMarginParams(this, 16));
                }
                if (!libraryLoaded) {
                    // Skeletons show only while a load can still succeed. After an error or while
                    // offline, a retry state shows instead, and the offline text takes precedence
                    // over loadError.
                    if (loadError == null && !offline) {
                        // Placeholder cards while the library is loading.
                        for (int i = 0; i < 2; i++) {
                            View skeleton = WidgetFactory.createSkeleton(this, 24.0F);
                            // Height of a 16:10 card across the width left after the 20dp side
                            // paddings, but at least 220dp. At 3px per dp on a 1080px screen this
                            // gives (1080 - 120) * 10 / 16 = 600, so the 660px minimum is used.
                            LinearLayout.LayoutParams params = new RowParams(-1,
                                    Math.max(WidgetFactory.dpToPx(this, 220.0F),
                                            (screenWidth() - WidgetFactory.dpToPx(this, 40.0F)) * 10 / 16));
                            params.topMargin = WidgetFactory.dpToPx(this, 20.0F);
                            layout.addView(skeleton, params);
                        }
                    } else {
                        layout.addView(buildEmptyState(R.drawable.ic_cloud_off,
                                getString(R.string.cant_reach),
                                offline ? getString(R.string.check_connection) : loadError,
                                getString(R.string.try_again), new ActivityAction(this, 20)),
                                WidgetFactory.createTopMarginParams(this, 32));
                    }
                } else if (count == 0) {
                    layout.addView(buildEmptyState(R.drawable.ic_library,
                            getString(R.string.lib_empty),
                            getString(R.string.lib_empty_text),
                            getString(R.string.browse_store), new ActivityAction(this, 21)),
                            WidgetFactory.createTopMarginParams(this, 32));
                } else {
                    ArrayList<JSONObject> games = new ArrayList<>();
                    JSONObject recent = null;
                    for (int i = 0; i < count; i++) {
                        JSONObject game = libraryGames.optJSONObject(i);
                        if (game != null) {
                            games.add(game);
                            // Play time is stored per game under "last_" plus the slug, and -1
                            // means never played.
                            long played = prefs.getLong("last_" + game.optString("slug"), -1L);
                            // The comparison is strict, so on equal times the earlier game in the
                            // library wins.
                            if (played > lastPlayed) {
                                recent = game;
                                lastPlayed = played;
                            }
                        }
                    }
                    if (!games.isEmpty()) {
                        if (recent == null) {
                            recent = games.get(0);
                        }
                        HashSet<String> categories = new HashSet<>();
                        for (int i = 0; i < games.size(); i++) {
                            categories.add(categoryOf(games.get(i)));
                        }
                        // Group by category only when the library spans more than one.
                        if (categories.size() > 1) {
                            ArrayList ordered = sortedCategories(games);
                            for (int i = 0; i < ordered.size(); i++) {
                                String category = (String) ordered.get(i);
                                ArrayList<JSONObject> inCategory = new ArrayList<>();
                                for (int g = 0; g < games.size(); g++) {
                                    JSONObject game = games.get(g);
                                    if (category.equals(categoryOf(game))) {
                                        inCategory.add(game);
                                    }
                                }
                                // Only categories that hold at least one game get a section.
                                // sortedCategories may list others.
                                if (inCategory.isEmpty()) {
                                    continue;
                                }
                                layout.addView(WidgetFactory.createSectionTitle(this, categoryTitle(category)),
                                        WidgetFactory.createTopMarginParams(this, 26));
                                JSONObject info = findCategory(category);
                                // The server tagline is used when present. Otherwise "original"
                                // has its own text, and every other category uses the PC text.
                                layout.addView(WidgetFactory.createTextView(this,
                                        info != null && !info.optString("tagline").isEmpty()
                                        ? info.optString("tagline")
                                        : getString("original".equals(category)
                                        ? R.string.cat_original_tag
                                        : R.string.cat_pc_tag), 13.0F, -6646130, false),
                                        WidgetFactory.createTopMarginParams(this, 2));
                                addGameCards(layout, inCategory, recent);
                            }
                        } else {
                            addGameCards(layout, games, recent);
                        }
                    }
                }
            }
        } else if (isLoggedOut()) {
            getString(R.string.acc_guest_eyebrow);
            addSectionHeader(layout, getString(R.string.tab_account), null);
            LinearLayout card = WidgetFactory.createPaddedColumn(this, 20);
            card.setBackground(WidgetFactory.createCardBackground(this, 22.0F));
            card.addView(WidgetFactory.createHeadingText(this, getString(R.string.acc_guest_title), 19.0F));
            card.addView(WidgetFactory.createTextView(this, getString(R.string.acc_guest_text), 14.0F, -6645085,
                    false), WidgetFactory.createTopMarginParams(this, 4));
            Button signIn = WidgetFactory.createPillButton(this, getString(R.string.signin), true);
            signIn.setMinHeight(WidgetFactory.dpToPx(this, 52.0F));
            signIn.setOnClickListener(new ClickAction(this, 3));
            card.addView(signIn, WidgetFactory.createTopMarginParams(this, 16));
            // Sign-up is offered unless the preference turns it off.
            if (prefs.getBoolean("signup_open", true)) {
                View signUp = WidgetFactory.createPillButton(this, getString(R.string.get_started), false);
                signUp.setOnClickListener(new ClickAction(this, 4));
                card.addView(signUp, WidgetFactory.createTopMarginParams(this, 10));
            } else {
                card.addView(WidgetFactory.createTextView(this, getString(R.string.signup_closed_text), 13.0F,
                        -10592664, false), WidgetFactory.createTopMarginParams(this, 12));
            }
            layout.addView(card, WidgetFactory.createTopMarginParams(this, 20));
            addExtrasSection(layout);
            layout.addView(WidgetFactory.createCaption(this, getString(R.string.settings), -6645085),
                    WidgetFactory.createTopMarginParams(this, 26));
            LinearLayout settingsCard = WidgetFactory.createPaddedColumn(this, 6);
            settingsCard.setBackground(WidgetFactory.createCardBackground(this, 22.0F));
            String language = Locales.getSaved(this);
            // An empty saved language means the app follows the system language, and the row names
            // that language.
            settingsCard.addView(createRow(R.drawable.ic_globe, getString(R.string.language),
                    language.isEmpty()
                    ? getString(R.string.lang_system_x, Locales.displayName(this, Locales.systemLanguage(this)))
                    : Locales.displayName(this, language), new ActivityAction(this, 27)));
            layout.addView(settingsCard, WidgetFactory.createTopMarginParams(this, 10));
            // The version text also appears twice in the account branch and must be kept the same
            // in all three places.
            TextView version = WidgetFactory.createTextView(this, getString(R.string.app_version, "1.24.13"), 12.0F,
                    -10592664, false);
            version.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            version.setGravity(Gravity.CENTER);
            layout.addView(version, WidgetFactory.createTopMarginParams(this, 22));
        } else {
            getString(R.string.acc_eyebrow);
            addSectionHeader(layout, getString(R.string.tab_account), null);
            // Falls back to the user name saved in the preferences.
            String username = account.optString("username", prefs.getString("user", ""));
            LinearLayout header = WidgetFactory.createRowLayout(this);
            header.setBackground(WidgetFactory.createRoundedBackground(-15066594, WidgetFactory.dpToPx(this, 16.0F),
                    452984831, WidgetFactory.dpToPx(this, 1.0F)));
            header.setPadding(WidgetFactory.dpToPx(this, 18.0F), WidgetFactory.dpToPx(this, 20.0F),
                    WidgetFactory.dpToPx(this, 18.0F), WidgetFactory.dpToPx(this, 20.0F));
            String avatarUrl;
            if (profile == null) {
                avatarUrl = "";
            } else {
                avatarUrl = profile.optString("avatar", "");
            }
            View avatar;
            // An empty or "null" avatar value falls back to the initial. org.json returns the text
            // "null" for a JSON null.
            if (!avatarUrl.isEmpty() && !"null".equals(avatarUrl)) {
                ImageView avatarImage = new ImageView(this);
                avatar = avatarImage;
                avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                avatar.setBackground(WidgetFactory.createRoundedBackground(-14474456,
                        WidgetFactory.dpToPx(this, 99.0F), 872415231, WidgetFactory.dpToPx(this, 1.0F)));
                avatar.setClipToOutline(true);
                avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                String token = getToken();
                int avatarSize = WidgetFactory.dpToPx(this, 64);
                ImageLoader.load(this, "avatar", avatarUrl, token, avatarImage, avatarSize);
            } else {
                // No avatar yet: show the first letter of the user name.
                TextView initial = WidgetFactory.createInitialText(this,
                        username.isEmpty() ? "?" : username.substring(0, 1).toUpperCase(Locale.ENGLISH), 26);
                initial.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                initial.setGravity(Gravity.CENTER);
                initial.setTextColor(-15592942);
                initial.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
                initial.setBackground(WidgetFactory.createRoundedBackground(-871100,
                        WidgetFactory.dpToPx(this, 99.0F), 0, 0));
                initial.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                avatar = initial;
            }
            // The avatar can be tapped to pick another one only once the profile has loaded.
            if (profile != null) {
                WidgetFactory.setClickAction(avatar, new ActivityAction(this, 22));
                avatar.setContentDescription(getString(R.string.avatar_pick));
            }
            header.addView(avatar, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 64.0F),
                    WidgetFactory.dpToPx(this, 64.0F)));
            LinearLayout identity = WidgetFactory.createPaddedColumn(this, 0);
            identity.setPaddingRelative(WidgetFactory.dpToPx(this, 14.0F), 0, 0, 0);
            TextView nameView = WidgetFactory.createHeadingText(this, username, 21.0F);
            nameView.setMaxLines(1);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            identity.addView(nameView);
            String email = account.optString("email", prefs.getString("email", ""));
            boolean verified = account.optBoolean("verified", true);
            if (!email.isEmpty()) {
                LinearLayout emailRow = WidgetFactory.createRowLayout(this);
                TextView emailView = WidgetFactory.createTextView(this, email, 14.0F, -6645085, false);
                emailView.setMaxLines(1);
                emailView.setEllipsize(TextUtils.TruncateAt.END);
                emailRow.addView(emailView, new LinearLayout.LayoutParams(0, -2, 1.0F));
                // When the address is not verified, the badge reuses the verify banner title,
                // shown in a warning colour.
                emailRow.addView(WidgetFactory.createBadge(this,
                        getString(verified ? R.string.email_verified : R.string.verify_banner_title),
                        verified ? -13315175 : -30117),
                        WidgetFactory.createStartMarginParams(this, 8));
                identity.addView(emailRow, WidgetFactory.createTopMarginParams(this, 2));
            }
            TextView deviceLine = WidgetFactory.createTextView(this,
                    getResources().getQuantityString(R.plurals.games_on_device, libraryGames.length(),
                            Integer.valueOf(libraryGames.length()), (Build.MANUFACTURER + " " + Build.MODEL).trim()),
                    12.0F, -10592664, false);
            deviceLine.setMaxLines(1);
            deviceLine.setEllipsize(TextUtils.TruncateAt.END);
            identity.addView(deviceLine, WidgetFactory.createTopMarginParams(this, 4));
            header.addView(identity, WidgetFactory.createWeightedLayoutParams());
            layout.addView(header, WidgetFactory.createTopMarginParams(this, 20));
            if (profile != null) {
                // Defaults are level 1 with 0 of 0 XP. A "need" of 0 or less is shown as the
                // maximum level, with no count animation and a full bar.
                int level = profile.optInt("level", 1);
                int xp = profile.optInt("xp", 0);
                int needed = profile.optInt("need", 0);
                JSONObject stars = profile.optJSONObject("stars");
                int totalStars;
                if (stars != null) {
                    // The stars total is the sum of every value in the "stars" object, and
                    // non-numeric values add 0.
                    Iterator<String> keys = stars.keys();
                    totalStars = 0;
                    while (keys.hasNext()) {
                        totalStars += stars.optInt(keys.next(), 0);
                    }
                } else {
                    totalStars = 0;
                }
                LinearLayout progressCard = WidgetFactory.createPaddedColumn(this, 16);
                progressCard.setBackground(WidgetFactory.createCardBackground(this, 22.0F));
                LinearLayout levelRow = WidgetFactory.createRowLayout(this);
                levelRow.setGravity(Gravity.CENTER_VERTICAL);
                TextView levelBadge = WidgetFactory.createTextView(this,
                        getString(R.string.lvl_badge, Integer.valueOf(level)), 12.0F, -15987698, true);
                levelBadge.setLetterSpacing(0.08F);
                levelBadge.setPadding(WidgetFactory.dpToPx(this, 10.0F), WidgetFactory.dpToPx(this, 4.0F),
                        WidgetFactory.dpToPx(this, 10.0F), WidgetFactory.dpToPx(this, 4.0F));
                levelBadge.setBackground(WidgetFactory.createRoundedBackground(-871100,
                        WidgetFactory.dpToPx(this, 20.0F), 0, 0));
                levelRow.addView(levelBadge);
                TextView xpView = WidgetFactory.createTextView(this,
                        needed > 0
                        ? getString(R.string.xp_line, Integer.valueOf(xp), Integer.valueOf(needed))
                        : getString(R.string.xp_max), 13.0F, -6645085, false);
                xpView.setMaxLines(1);
                xpView.setEllipsize(TextUtils.TruncateAt.END);
                if (needed > 0) {
                    WidgetFactory.animateCount(xpView, xp, new XpTextFormatter(this, needed));
                }
                ViewGroup.MarginLayoutParams xpParams = new RowParams(0, -2, 1.0F);
                xpParams.setMarginStart(WidgetFactory.dpToPx(this, 10.0F));
                levelRow.addView(xpView, xpParams);
                TextView starsView = WidgetFactory.createTextView(this,
                        getString(R.string.stars_total, Integer.valueOf(totalStars)), 13.0F, -1455752, true);
                WidgetFactory.animateCount(starsView, totalStars, new StarsTextFormatter(this));
                levelRow.addView(starsView, WidgetFactory.createStartMarginParams(this, 8));
                progressCard.addView(levelRow);
                ProgressBarView xpBar = WidgetFactory.createProgressBar(this);
                // Progress is in thousandths of the level.
                int progress = 1000;
                if (needed > 0) {
                    // For example, 350 of 1000 XP gives 350, 1 of 3 gives 333, and 1200 of 1000 is
                    // capped at 1000.
                    progress = Math.min(1000, Math.round(xp * 1000.0F / needed));
                }
                // The bar is new and not yet attached, so it starts empty and fills once attached.
                // When the system turns animators off, it is set to its final value at once.
                if (ValueAnimator.areAnimatorsEnabled() && !xpBar.isAttachedToWindow()) {
                    xpBar.setProgress(0);
                    xpBar.addOnAttachStateChangeListener(new AnimateProgressOnAttach(xpBar, progress));
                } else {
                    xpBar.setProgress(progress);
                }
                LinearLayout.LayoutParams barParams = new RowParams(-1, WidgetFactory.dpToPx(this, 6.0F));
                barParams.topMargin = WidgetFactory.dpToPx(this, 12.0F);
                progressCard.addView(xpBar, barParams);
                JSONArray avatars = profile.optJSONArray("avatars");
                // Without an avatar list the total is taken as 100, and unlocked defaults to 5.
                // The shown count never exceeds the total: 12 unlocked of 10 avatars shows as 10
                // of 10.
                int unlocked = profile.optInt("avatarsUnlocked", 5);
                int avatarCount;
                if (avatars == null) {
                    avatarCount = 100;
                } else {
                    avatarCount = avatars.length();
                }
                progressCard.addView(createRow(R.drawable.ic_account,
                        getString(R.string.avatar_pick),
                        getString(R.string.avatar_pick_sub,
                                Integer.valueOf(Math.min(unlocked, avatarCount)), Integer.valueOf(avatarCount)),
                        new ActivityAction(this, 22)),
                        WidgetFactory.createTopMarginParams(this, 8));
                progressCard.addView(WidgetFactory.createTextView(this, getString(R.string.progress_how), 12.0F,
                        -10592664, false), WidgetFactory.createTopMarginParams(this, 4));
                layout.addView(progressCard, WidgetFactory.createTopMarginParams(this, 12));
            }
            // The verify banner here uses its own click action, 11, unlike action 2 in the
            // library.
            if (!verified) {
                View banner = buildInfoRow(R.drawable.ic_bell,
                        getString(R.string.verify_banner_title),
                        getString(R.string.verify_banner_text, email), -1455752);
                banner.setOnClickListener(new ClickAction(this, 11));
                layout.addView(banner, WidgetFactory.createTopMarginParams(this, 12));
            }
            layout.addView(WidgetFactory.createCaption(this, getString(R.string.purchases), -6645085),
                    WidgetFactory.createTopMarginParams(this, 26));
            LinearLayout purchasesCard = WidgetFactory.createPaddedColumn(this, 6);
            purchasesCard.setBackground(WidgetFactory.createCardBackground(this, 22.0F));
            purchasesCard.addView(createRow(R.drawable.ic_store, getString(R.string.orders),
                    getString(R.string.orders_sub), new ActivityAction(this, 25)));
            String inboxTitle = getString(R.string.inbox_title);
            int unread = unreadInboxCount;
            purchasesCard.addView(createRow(R.drawable.ic_bell, inboxTitle,
                    unread > 0 ? getString(R.string.inbox_unread, Integer.valueOf(unread))
                    : getString(R.string.inbox_sub), new ActivityAction(this, 26)),
                    WidgetFactory.createTopMarginParams(this, 6));
            // rewardsPath stays empty without settings, so the rewards row is skipped.
            if (settings != null) {
                rewardsPath = settings.optString("rewards");
            }
            // Rewards row only when the server supplies a relative rewards path.
            if (rewardsPath.startsWith("/")) {
                purchasesCard.addView(createRow(R.drawable.ic_bell,
                        getString(R.string.rewards),
                        getString(R.string.rewards_sub), new PathAction(this, rewardsPath, 22)),
                        WidgetFactory.createTopMarginParams(this, 6));
            }
            layout.addView(purchasesCard, WidgetFactory.createTopMarginParams(this, 10));
            LinearLayout appCard = WidgetFactory.createPaddedColumn(this, 16);
            // The caption is added only with a pending update. The app card is always built but
            // added to the page only in that case too.
            if (appUpdate != null) {
                layout.addView(WidgetFactory.createCaption(this, getString(R.string.app_section), -6645085),
                        WidgetFactory.createTopMarginParams(this, 26));
            }
            appCard.setBackground(WidgetFactory.createCardBackground(this, 22.0F));
            LinearLayout appRow = WidgetFactory.createRowLayout(this);
            ImageView appIcon = new ImageView(this);
            appIcon.setImageResource(R.drawable.ic_launcher_art);
            appIcon.setBackground(WidgetFactory.createRoundedBackground(-15592940,
                    WidgetFactory.dpToPx(this, 12.0F), 0, 0));
            appIcon.setClipToOutline(true);
            appIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            appRow.addView(appIcon, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 44.0F),
                    WidgetFactory.dpToPx(this, 44.0F)));
            LinearLayout appText = WidgetFactory.createPaddedColumn(this, 0);
            appText.setPaddingRelative(WidgetFactory.dpToPx(this, 12.0F), 0, 0, 0);
            appText.addView(WidgetFactory.createTextView(this, getString(R.string.app_version, "1.24.13"), 16.0F,
                    -1, true));
            DownloadState appDownload = Downloads.get("app");
            appText.addView(WidgetFactory.createTextView(this,
                    appUpdate == null ? getString(R.string.app_latest)
                    : updateSizeBytes > 0L
                    ? getString(R.string.app_ready, appUpdate.optString("versionName"),
                            WidgetFactory.formatSize(this, updateSizeBytes))
                    : getString(R.string.app_ready_n, appUpdate.optString("versionName")), 13.0F,
                    appUpdate == null ? -13315175 : -871100, false));
            appRow.addView(appText, WidgetFactory.createWeightedLayoutParams());
            appCard.addView(appRow);
            if (appUpdate != null) {
                // The card has three states. A running download shows a bar and a status line. A
                // download still held in activeDownloads shows the install row. Otherwise an
                // update button shows, whose label depends on an install in progress or a
                // downloaded file.
                if (appDownload != null && Downloads.isRunning("app")) {
                    ProgressBarView downloadBar = WidgetFactory.createProgressBar(this);
                    downloadBar.setProgress(appDownload.getProgress());
                    appCard.addView(downloadBar, new LinearLayout.LayoutParams(-1, WidgetFactory.dpToPx(this, 6.0F)));
                    ((LinearLayout.LayoutParams) downloadBar.getLayoutParams()).topMargin =
                            WidgetFactory.dpToPx(this, 14.0F);
                    TextView status = WidgetFactory.createTextView(this, getDisplayName(appDownload), 12.0F,
                            -6645085, false);
                    appCard.addView(status, WidgetFactory.createTopMarginParams(this, 6));
                    registerBinding("app", downloadBar, status, appDownload.binding);
                } else if (activeDownloads.containsKey("app")) {
                    appCard.addView(buildInstallRow("app", -871100), WidgetFactory.createTopMarginParams(this, 14));
                } else {
                    Button updateButton = WidgetFactory.createButton(this,
                            getString(installingSlugs.contains("app") ? R.string.st_installing
                            : apkFile(this, "app").exists() ? R.string.install_update
                            : R.string.update_now), 0);
                    WidgetFactory.setButtonIcon(updateButton, R.drawable.ic_update);
                    // Disabled while the update is installing, so it cannot be started twice.
                    updateButton.setEnabled(!installingSlugs.contains("app"));
                    updateButton.setOnClickListener(new ClickAction(this, 12));
                    appCard.addView(updateButton, WidgetFactory.createTopMarginParams(this, 14));
                }
            }
            if (appUpdate != null) {
                layout.addView(appCard, WidgetFactory.createTopMarginParams(this, 10));
            }
            addExtrasSection(layout);
            layout.addView(WidgetFactory.createCaption(this, getString(R.string.settings), -6645085),
                    WidgetFactory.createTopMarginParams(this, 26));
            LinearLayout settingsCard = WidgetFactory.createPaddedColumn(this, 6);
            settingsCard.setBackground(WidgetFactory.createCardBackground(this, 22.0F));
            String language = Locales.getSaved(this);
            settingsCard.addView(createRow(R.drawable.ic_globe, getString(R.string.language),
                    language.isEmpty()
                    ? getString(R.string.lang_system_x, Locales.displayName(this, Locales.systemLanguage(this)))
                    : Locales.displayName(this, language), new ActivityAction(this, 27)));
            // Notification permission is requested at runtime only from API 33, so below that the
            // row never shows.
            if (Build.VERSION.SDK_INT >= 33
                    && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                settingsCard.addView(createRow(R.drawable.ic_bell,
                        getString(R.string.notif_title),
                        getString(R.string.notif_sub), new ActivityAction(this, 28)));
            }
            settingsCard.addView(createRow(R.drawable.ic_update,
                    getString(R.string.auto_update),
                    getString(prefs.getBoolean("auto_update", false) ? R.string.auto_update_on
                    : R.string.auto_update_off), new ActivityAction(this, 29)));
            settingsCard.addView(createRow(R.drawable.ic_account, getString(R.string.manage),
                    getString(R.string.manage_sub), new AccountAction(this, 0)));
            settingsCard.addView(createRow(R.drawable.ic_shield, getString(R.string.security),
                    getString(R.string.security_sub), new ActivityAction(this, 23)));
            settingsCard.addView(createRow(R.drawable.ic_logout, getString(R.string.sign_out),
                    getString(R.string.sign_out_sub), new ActivityAction(this, 24)));
            layout.addView(settingsCard, WidgetFactory.createTopMarginParams(this, 10));
            TextView footer = WidgetFactory.createTextView(this, getString(R.string.acc_foot), 12.0F, -10592664, false);
            footer.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            footer.setGravity(Gravity.CENTER);
            layout.addView(footer, WidgetFactory.createTopMarginParams(this, 22));
            // The version line is needed only when there is no app card, because the card shows
            // the version itself.
            if (appUpdate == null) {
                TextView version = WidgetFactory.createTextView(this, getString(R.string.app_version, "1.24.13"),
                        11.0F, -9079435, false);
                version.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                version.setGravity(Gravity.CENTER);
                layout.addView(version, WidgetFactory.createTopMarginParams(this, 8));
            }
        }
        // The old page is removed before the new one is added, so the container holds only one
        // page.
        container.removeAllViews();
        container.addView(refreshLayout, new FrameLayout.LayoutParams(-1, -1));
        // A refresh still running is carried over to the new RefreshLayout, which would otherwise
        // start idle.
        if (refreshing) {
            refreshLayout.setRefreshing(true);
        }
        if (animate) {
            WidgetFactory.animateIn(layout);
        } else if (scrollY > 0) {
            ScrollView scrollView = refreshLayout.scrollView;
            ViewTreeObserver observer = scrollView.getViewTreeObserver();
            observer.addOnPreDrawListener(new RestoreScrollListener(observer, scrollView, scrollY));
        }
        // Slide the new page in from the side of the tab switch, mirrored for RTL.
        if (animate && slideDirection != 0 && ValueAnimator.areAnimatorsEnabled()) {
            boolean rtl = container.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            View pageView = refreshLayout;
            int direction = slideDirection;
            // The page starts 28dp to the side and slides back to 0. With direction 1 it starts
            // 28dp to the right in LTR and 28dp to the left in RTL.
            pageView.setTranslationX(WidgetFactory.dpToPx(this, 28.0F) * direction * (rtl ? -1.0F : 1.0F));
            refreshLayout.animate().translationX(0.0F).setDuration(300L)
                    .setInterpolator(new DecelerateInterpolator(2.0F)).start();
        }
        // Reset after every rebuild, so a later rebuild slides only if a direction is set again.
        slideDirection = 0;
    }
}
