package com.syvirix.app;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.DownloadItem;
import unnamed.CardViewBuilder;
import unnamed.ImageCache;
import unnamed.MainActionClickListener;
import unnamed.TranslateOnScrollListener;
import unnamed.BackInvokeCallback;
import unnamed.WidgetFactory;
import unnamed.ClickActionListener;
import unnamed.ImageLoader;

public class MainActivity extends Activity {

    public static boolean devModeEnabled;

    // Forced odd so the value is never zero.
    public static final long randomSeed = new SecureRandom().nextLong() | 1L;
    
    public static final int[] sortOrder = {1, 0, 2, 3};

    public static final String[] editionKeys = { "demo", "full", "dev" };
    /**
     * Parallel to editionKeys: the label at index i belongs to the key at the same index, so both
     * arrays must keep the same order and length.
     */
    public static final int[] editionLabelIds = {
            R.string.dev_demo, R.string.dev_full, R.string.dev_test
    };

    public int topInset;
    public int bottomInset;
    public long lastCheckTime;
    public String pendingSlug;
    public BackInvokeCallback backCallback;
    public String baseUrl;
    public String backInvokeTarget;
    public String selectedSlug;
    public LinearLayout attachmentList;
    public String activeKey;
    public LinearLayout buildsContainer;
    public LinearLayout categoryContainer;
    public LinearLayout actionRow;
    public EditText messageInput;
    public TextView resultCount;
    public Button actionButton;
    public boolean adInProgress;
    public boolean inboxOpen;
    public int pendingCount;
    public SharedPreferences prefs;
    public long bytesDone;
    public JSONObject catalog;
    public long lastAutoCheckTime;
    public boolean loading;
    public long autoUpdateTime;
    public boolean busy;
    public View rootView;
    public FrameLayout contentFrame;
    public boolean invokeOverlay;
    public FrameLayout overlay;
    public JSONArray items;
    public final HashSet ownedSet;
    public final ConcurrentHashMap installJobs;
    public final HashMap discounts;
    public final HashSet mediaActive;
    public String emptyText;

    public final void showInbox(String preserve) { 
        // The inbox needs both the overlay host and a token; without either the call does nothing
        // and no state changes.
        if (overlay == null || getToken() == null) { return; }
        
        // The pending slug is used once. It is cleared here and kept only as the back target of
        // this screen.
        var slug = pendingSlug; pendingSlug = null;
        // Opening the inbox sets the opposite flags to showCardSheet: inbox open, overlay flag
        // off. Both are set before updateBackCallback reads them.
        invokeOverlay = false;
        inboxOpen = true; 
        backInvokeTarget = slug;
        // A null argument keeps the earlier emptyText instead of clearing it.
        if (preserve != null) { emptyText = preserve; }
        updateBackCallback();
        
        var root = new FrameLayout(this);
        root.setBackgroundColor(-15987698);
        root.setClickable(true);
        var scroll = new ScrollView(this); scroll.setVerticalScrollBarEnabled(false); scroll.setClipToPadding(false);
        root.addView(scroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        var box = WidgetFactory.column(this, 0);
        box.setPadding(WidgetFactory.dp(this, 20), topInset + WidgetFactory.dp(this, 8), WidgetFactory.dp(this, 20), bottomInset + WidgetFactory.dp(this, 24));
        scroll.addView(box);

        var titleRow = WidgetFactory.row(this);
        var backBtn = WidgetFactory.iconButton(this, R.drawable.ic_back, getString(R.string.back), -1);
        backBtn.setOnClickListener(new MainActionClickListener(this, 8));
        titleRow.addView(backBtn, new LinearLayout.LayoutParams(WidgetFactory.dp(this, 48), WidgetFactory.dp(this, 48)));
        box.addView(titleRow);
        
        addScreenTitle(box, getString(R.string.inbox_title), null);
        
        var intro = createStyledText(getString(R.string.inbox_intro), 14, -6645085, false);
        box.addView(intro, WidgetFactory.topMargin(this, 8));

        var card = WidgetFactory.column(this, 16);
        card.setBackground(WidgetFactory.cardBackground(this, 22));
        
        card.addView(WidgetFactory.fieldLabel(this, getString(R.string.inbox_game), -6645085));
        var catScroll = new HorizontalScrollView(this); catScroll.setHorizontalScrollBarEnabled(false);
        categoryContainer = WidgetFactory.row(this);
        catScroll.addView(categoryContainer);
        card.addView(catScroll, WidgetFactory.topMargin(this, 8));
        
        card.addView(WidgetFactory.fieldLabel(this, getString(R.string.inbox_kind), -6645085), WidgetFactory.topMargin(this, 16));
        actionRow = WidgetFactory.row(this);
        card.addView(actionRow, WidgetFactory.topMargin(this, 8));
        // actionRow has to be assigned before renderInboxKinds runs.
        renderInboxKinds();

        card.addView(WidgetFactory.fieldLabel(this, getString(R.string.inbox_text), -6645085), WidgetFactory.topMargin(this, 16));
        messageInput = WidgetFactory.input(this, getString(R.string.inbox_textPh), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        messageInput.setSingleLine(false);
        messageInput.setMinLines(4);
        messageInput.setMaxLines(12);
        messageInput.setGravity(Gravity.TOP | Gravity.START);
        // Message text is capped at 4000 characters.
        messageInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4000) });
        card.addView(messageInput, WidgetFactory.topMargin(this, 8));

        card.addView(WidgetFactory.fieldLabel(this, getString(R.string.inbox_files), -6645085), WidgetFactory.topMargin(this, 16));
        attachmentList = WidgetFactory.column(this, 0);
        card.addView(attachmentList, WidgetFactory.topMargin(this, 4));
        
        var attach = WidgetFactory.button(this, getString(R.string.inbox_attach), 1);
        WidgetFactory.styleButton(attach);
        WidgetFactory.setIcon(attach, R.drawable.ic_open);
        attach.setOnClickListener(new MainActionClickListener(this, 9));
        card.addView(attach, WidgetFactory.topMargin(this, 8));
        
        var limits = WidgetFactory.text(this, getString(R.string.inbox_filesHint, Integer.valueOf(10), Integer.valueOf(500)), 12, -10592664, false);
        limits.setTag("inbox_hint");
        card.addView(limits, WidgetFactory.topMargin(this, 6));

        card.addView(WidgetFactory.text(this, getString(R.string.inbox_device), 12, -10592664, false), WidgetFactory.topMargin(this, 4));
        
        resultCount = WidgetFactory.text(this, "", 13, -871100, false);
        resultCount.setVisibility(View.GONE);
        card.addView(resultCount, WidgetFactory.topMargin(this, 12));

        var send = WidgetFactory.button(this, getString(R.string.inbox_send), 0); WidgetFactory.styleButton(send);
        actionButton = send; send.setOnClickListener(new MainActionClickListener(this, 10));
        card.addView(actionButton, WidgetFactory.topMargin(this, 14));
        
        box.addView(card, WidgetFactory.topMargin(this, 18));
        
        // renderAttachments runs after attachmentList has been created and added to the card.
        renderAttachments();

        box.addView(createTitle(getString(R.string.inbox_history)), WidgetFactory.topMargin(this, 28));
        buildsContainer = WidgetFactory.column(this, 0);
        box.addView(buildsContainer, WidgetFactory.topMargin(this, 10));

        {
            // The spinner fills the history list until loadBuilds replaces its contents.
            var pb = new ProgressBar(this);
            pb.setIndeterminateTintList(ColorStateList.valueOf(-871100));
            var pbLp = new LinearLayout.LayoutParams(WidgetFactory.dp(this, 40), WidgetFactory.dp(this, 40));
            pbLp.gravity = Gravity.CENTER_HORIZONTAL;
            pbLp.topMargin = WidgetFactory.dp(this, 24);
            buildsContainer.addView(pb, pbLp);
        }

        // Any earlier overlay screen is removed before this one is added, so only one screen is
        // shown at a time.
        overlay.removeAllViews();
        overlay.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The screen starts transparent and shifted 40 units, then slides in and fades in over 200
        // ms.
        root.setAlpha(0);
        root.setTranslationX(getDirectionalOffset(40));
        root.animate().alpha(1).translationX(0).setDuration(200).start();
        
        loadBuilds();
    }

    public final void setStatusMessage(String msg, int color) {
        // Does nothing until the inbox has created resultCount. msg must not be null; an empty
        // string hides the line.
        if (resultCount == null) { return; }
        resultCount.setText(msg);
        resultCount.setTextColor(color);
        resultCount.setVisibility(msg.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public final void openInstallSettings(String pendingSlug) {
        // The slug is saved before the settings screen opens, so it is still there when the
        // activity resumes afterwards.
        if (pendingSlug != null) { prefs.edit().putString("after_allow", pendingSlug).apply(); }
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            // If the settings screen can't be started, the saved key is removed again, so
            // "after_allow" is left only when the screen actually opened. This also clears a value
            // saved by an earlier call.
            prefs.edit().remove("after_allow").apply();
        }
    }

    // tone[0] receives the colour for the returned label.
    public final String statusLabel(JSONObject game, int[] tone) {
        // tone[0] is set to grey first. States 5, 9 and the default branch keep that grey, and
        // every other branch overwrites it.
        int state = getInstallState(game);
        tone[0] = -6645085;
        DownloadItem task = Downloads.getTask(game.optString("slug"));
        switch (state) {
            case 1: 
                tone[0] = -30117; 
                return getString(R.string.st_dl_paused);
            // States 2 and 3 share the orange tone. Only state 2 adds the resumable size, and only
            // when it is above zero.
            case 2:
            case 3:
                tone[0] = -30117;
                if (state == 3) { return getString(R.string.st_ready_install); }
                long part = getResumableBytes(game);
                return part > 0 ? getString(R.string.st_update) + " · " + WidgetFactory.formatBytes(this, part) : getString(R.string.st_update);
            case 4:
                tone[0] = -13315175;
                return getString(canTryDemo(game) ? R.string.st_demo_installed : R.string.st_installed);
            case 5: 
                return getString(R.string.st_soon);
            case 6:
                tone[0] = -871100;
                // Download sub-states are checked in order: task state 2 shows the paused percent,
                // and task state 1 with nothing received yet shows "connecting". A null task falls
                // through to 0%.
                if (task != null && task.state == 2) { return getString(R.string.st_paused_pct, WidgetFactory.formatPercent(this, task.percent())); }
                if (task != null && task.state == 1 && task.received == 0L) { return getString(R.string.st_connecting); }
                return getString(task != null && task.installing ? R.string.st_installing_pct : R.string.st_downloading_pct, WidgetFactory.formatPercent(this, task != null ? task.percent() : 0));
            case 7: 
                tone[0] = -871100; 
                // Detailed progress text is shown only while a job for this slug is in
                // installJobs; otherwise a plain "installing" label is used.
                if (installJobs.containsKey(game.optString("slug"))) { return installProgressText(game.optString("slug")); }
                return getString(R.string.st_installing);
            case 8: 
                tone[0] = -13315175; 
                // The promo end date is formatted with the "MMMd" pattern, so only month and day
                // are shown.
                if (game.optBoolean("promo")) { String endAt = game.optString("promoEnd"); return getString(R.string.st_free_until, formatDate(endAt, "MMMd")); }
                return getString(game.optBoolean("free") ? R.string.st_free : R.string.st_free_demo);
            case 9:
                if (isPurchasable(game)) {
                    if (getPreorderInfo(game) != null) { return buildPreorderLabel(R.string.preorder_price, game); }
                    return buyPriceText(game);
                }
                if (isComingSoon(game)) { return getString(R.string.st_soon); }
                if (hasEditions(game)) { return getString(R.string.not_for_sale); }
                return priceText(game);
            case 10: 
                tone[0] = -30117;
                // The "world" object must be present for state 10; optJSONObject returns null when
                // it is missing, and the chained optLong would then throw.
                long need = game.optJSONObject("world").optLong("bytes");
                return getString(R.string.world_needed, WidgetFactory.formatBytes(this, need));
            default:
                // The "apk" kind reports the resumable size, and other kinds report the total
                // size. Zero or a negative value gives an empty label.
                long bytes = "apk".equals(game.optString("kind")) ? getResumableBytes(game) : getTotalBytes(game);
                return bytes > 0 ? WidgetFactory.formatBytes(this, bytes) : "";
        }
    }

    public final LinearLayout buildEditionCard(JSONObject game) {
        if (!hasEditions(game)) { return null; }
        String slug = game.optString("slug");
        var purchased = findGameBySlug(slug);
        boolean paid = purchased != null;
        // These checks run in order. A paid, blocked game and a preordered game get a fixed info
        // row before any of the null returns below can apply.
        if (paid && isBlocked(game)) {
            return buildInfoRow(R.drawable.ic_check, getString(R.string.ed_full_title), getString(R.string.ed_full_text), -13315175);
        }
        if (isPreordered(game)) {
            return buildInfoRow(R.drawable.ic_check, getString(R.string.ed_preordered_title), getString(R.string.ed_preordered_text), -1455752);
        }
        // A buyer only gets this card when the demo can still be tried. Everyone else goes on to
        // the purchase and demo checks below.
        boolean canPlay = !paid || canTryDemo(game);
        // Returns null for a buyer with no demo, and for a non-buyer when the game is neither for
        // sale nor coming soon.
        if (!canPlay || (!paid && !isPurchasable(game) && !isComingSoon(game))) { return null; }
        if (!paid && !isDemoAvailable(game)) { return null; }

        LinearLayout card = WidgetFactory.column(this, 16);
        // Accent colour follows the same priority as the labels below: for sale, then coming soon,
        // then grey.
        int accent = isPurchasable(game) ? -30117 : (isComingSoon(game) ? -871100 : -6645085);
        card.setBackground(WidgetFactory.roundRect(-15329764, WidgetFactory.dp(this, 18), 1089844778, WidgetFactory.dp(this, 1)));

        LinearLayout topRow = WidgetFactory.row(this);
        topRow.setGravity(Gravity.TOP);
        topRow.addView(WidgetFactory.icon(this, isPurchasable(game) ? R.drawable.ic_store : R.drawable.ic_play, accent), new LinearLayout.LayoutParams(WidgetFactory.dp(this, 24), WidgetFactory.dp(this, 24)));
        var info = WidgetFactory.column(this, 0);
        info.setPaddingRelative(WidgetFactory.dp(this, 12), 0, 0, 0);
        var title = WidgetFactory.text(this, getString(paid ? R.string.ed_demo_title : R.string.edition_full), 15, -1, true);
        info.addView(title);
        boolean preorder = getPreorderInfo(game) != null;
        var sub = WidgetFactory.text(this, getString(preorder ? R.string.ed_demo_preorder : (isPurchasable(game) ? R.string.ed_demo_buy : (isComingSoon(game) ? R.string.ed_demo_soon : R.string.ed_demo_only))), 13, -6645085, false);
        info.addView(sub, WidgetFactory.topMargin(this, 2));
        topRow.addView(info, WidgetFactory.weighted());
        card.addView(topRow);

        if (isPurchasable(game)) {
            // A preorder never shows a discount badge, even when discountPercent is positive.
            if (!preorder && discountPercent(game) > 0) {
                var badgeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                badgeLp.topMargin = WidgetFactory.dp(this, 14);
                card.addView(discountBadge(game), badgeLp);
            }
            int buyLabel = preorder ? R.string.preorder_full : R.string.buy_full;
            var button = WidgetFactory.button(this, buildPreorderLabel(buyLabel, game), 4);
            // The tag value matches the action code given to ClickActionListener on this button.
            button.setTag(Integer.valueOf(4));
            button.setMinHeight(WidgetFactory.dp(this, 52));
            WidgetFactory.setIcon(button, R.drawable.ic_store);
            applyStrikethrough(button, game);
            button.setOnClickListener(new ClickActionListener(this, slug, button, 4));
            card.addView(button, WidgetFactory.topMargin(this, 14));
            String creator = developerName(game);
            // When the developer name is empty, only the secure-payment line is shown.
            String copy = getString(R.string.buy_secure) + (creator.isEmpty() ? "" : " " + getString(R.string.ed_paid_to, creator));
            card.addView(WidgetFactory.text(this, copy, 12, -10592664, false), WidgetFactory.topMargin(this, 8));
        } else if (isComingSoon(game)) {
            var soon = WidgetFactory.badge(this, getString(R.string.full_soon), -871100);
            var soonLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            soonLp.topMargin = WidgetFactory.dp(this, 10);
            card.addView(soon, soonLp);
        }

        return card;
    }

    public final void showNewsSheet(JSONObject game) {
        // The "image" flag defaults to true. When it is false, null is passed and the sheet gets
        // no hero image, only the gradient.
        showCardSheet(game.optBoolean("image", true) ? "newsimg" : null, game.optString("slug"), game.optString("title"),
                "#5ee7ff", new CardViewBuilder(this, game, 0));
    }

    public final LinearLayout buildIconRow(int iconRes, String title, String subtitle, int color) {
        LinearLayout row = WidgetFactory.row(this);
        row.setMinimumHeight(WidgetFactory.dp(this, 60));
        row.setPadding(WidgetFactory.dp(this, 12), WidgetFactory.dp(this, 8), WidgetFactory.dp(this, 12), WidgetFactory.dp(this, 8));
        var iconBox = new FrameLayout(this);
        iconBox.setBackground(WidgetFactory.roundRect(WidgetFactory.withAlpha(color, 34), WidgetFactory.dp(this, 12), 0, 0));
        iconBox.addView(WidgetFactory.icon(this, iconRes, color), new FrameLayout.LayoutParams(WidgetFactory.dp(this, 20), WidgetFactory.dp(this, 20), Gravity.CENTER));
        row.addView(iconBox, new LinearLayout.LayoutParams(WidgetFactory.dp(this, 40), WidgetFactory.dp(this, 40)));
        var textCol = WidgetFactory.column(this, 0);
        textCol.setPaddingRelative(WidgetFactory.dp(this, 14), 0, 0, 0);
        textCol.addView(WidgetFactory.text(this, title, 15, -1, true));
        textCol.addView(WidgetFactory.text(this, subtitle, 12, -6645085, false));
        row.addView(textCol, WidgetFactory.weighted());
        // Title and subtitle are joined into one description, so screen readers announce the row
        // as a single item.
        row.setContentDescription(title + ". " + subtitle);
        return row;
    }

    // The detail line is only shown together with an action button.
    public final LinearLayout buildEmptyState(int iconRes, String message, String detail, String actionLabel, Runnable action) {
        LinearLayout box = WidgetFactory.column(this, 28);
        box.setGravity(Gravity.CENTER);
        // The empty state is at least half the screen height, which keeps it centred in a short
        // list.
        box.setMinimumHeight(getResources().getDisplayMetrics().heightPixels / 2);
        box.addView(WidgetFactory.icon(this, iconRes, -12303292), new LinearLayout.LayoutParams(WidgetFactory.dp(this, 48), WidgetFactory.dp(this, 48)));
        TextView messageView = WidgetFactory.text(this, message, 16, -7829368, false);
        messageView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        messageView.setGravity(Gravity.CENTER);
        box.addView(messageView, WidgetFactory.topMargin(this, 16));
        // Detail without an action label is dropped.
        if (detail != null && actionLabel != null) {
            TextView detailView = WidgetFactory.text(this, detail, 13, -10592664, false);
            detailView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            detailView.setGravity(Gravity.CENTER);
            box.addView(detailView, WidgetFactory.topMargin(this, 6));
        }
        if (actionLabel != null) {
            Button button = WidgetFactory.pillButton(this, actionLabel, true);
            WidgetFactory.styleButton(button);
            WidgetFactory.onClick(button, action);
            var buttonLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonLp.topMargin = WidgetFactory.dp(this, 20);
            box.addView(button, buttonLp);
        }
        return box;
    }

    public final void showCardSheet(String image, String slug, String titleText, String accentText, Consumer builder) {
        if (overlay == null) { return; }
        // Opening a card sheet drops any pending slug and marks the overlay as a sheet, not the
        // inbox, before the back callback is refreshed.
        pendingSlug = null;
        inboxOpen = false;
        invokeOverlay = true;
        updateBackCallback();
        int accent = WidgetFactory.parseColor(accentText);
        int width = screenWidth();

        var root = new FrameLayout(this);
        root.setBackgroundColor(-15987698);
        root.setClickable(true);
        
        int topAlpha = WidgetFactory.withAlpha(accent, 48);
        var wash = WidgetFactory.gradientView(this, false, new int[] { topAlpha, -234091506, -15987698 });
        root.addView(wash, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        var scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setPadding(0, 0, 0, bottomInset + WidgetFactory.dp(this, 28));
        root.addView(scroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        var content = WidgetFactory.column(this, 0);
        scroll.addView(content);

        // The hero height is 60% of the screen width plus the top inset, so the image keeps its
        // proportion below the status bar. Integer maths: width 1080 and topInset 66 give 1080 *
        // 60 / 100 + 66 = 714 px.
        int heroH = width * 60 / 100 + topInset;
        var hero = new FrameLayout(this);
        var heroGrad = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { WidgetFactory.withAlpha(accent, 102), -15592940, -15987698 });
        hero.setBackground(heroGrad);
        if (image != null) {
            var img = new ImageView(this);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            hero.addView(img, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // A "bg:" prefix selects the background cache. The three-character prefix is removed
            // before the key is passed on. Any other value goes to ImageLoader with the current
            // token.
            if (image.startsWith("bg:")) {
                ImageCache.loadBackground(this, img, image.substring(3), width);
            } else {
                ImageLoader.loadImage(this, image, slug, getToken(), img, width);
            }
            // The scroll listener is attached only when there is a hero image for it to move.
            scroll.setOnScrollChangeListener(new TranslateOnScrollListener(img));
        }
        
        // The fade is added after the image, so it is drawn over it.
        var fade = WidgetFactory.gradientView(this, false, -1727263730, 789518, 1426852878, -15987698);
        hero.addView(fade, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        content.addView(hero, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heroH));

        var box = WidgetFactory.column(this, 0);
        box.setPadding(WidgetFactory.dp(this, 20), 0, WidgetFactory.dp(this, 20), 0);
        content.addView(box);
        // The caller fills the padded column here. The close button is added to root afterwards,
        // so it is drawn above the scrolling content.
        builder.accept(box);

        var close = WidgetFactory.iconButton(this, R.drawable.ic_back, getString(R.string.back), -1);
        close.setBackground(WidgetFactory.withRipple(WidgetFactory.roundRect(-2012476402, WidgetFactory.dp(this, 99), 654311423, WidgetFactory.dp(this, 1)), WidgetFactory.dp(this, 99)));
        close.setOnClickListener(new MainActionClickListener(this, 7));
        var closeLp = new FrameLayout.LayoutParams(WidgetFactory.dp(this, 44), WidgetFactory.dp(this, 44), Gravity.TOP | Gravity.START);
        closeLp.setMargins(WidgetFactory.dp(this, 14), topInset + WidgetFactory.dp(this, 8), WidgetFactory.dp(this, 14), 0);
        root.addView(close, closeLp);

        root.setContentDescription(titleText);
        overlay.removeAllViews();
        overlay.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.setAlpha(0);
        root.setTranslationX(getDirectionalOffset(40));
        root.animate().alpha(1).translationX(0).setDuration(200).start();
    }

    /**
     * Linear search that returns the first match. slug must not be null, and entries that are not
     * JSON objects are skipped.
     */
    public final JSONObject findItemBySlug(String slug) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it != null && slug.equals(it.optString("slug"))) {
                return it;
            }
        }
        return null;
    }

    public final void addSection(LinearLayout content, String label, String hint) {
        var row = WidgetFactory.row(this);
        row.setPadding(WidgetFactory.dp(this, 20), 0, WidgetFactory.dp(this, 20), 0);
        var textCol = WidgetFactory.column(this, 0);
        textCol.addView(WidgetFactory.sectionTitle(this, label));
        // A null or empty hint adds no second line.
        if (hint != null && !hint.isEmpty()) {
            textCol.addView(WidgetFactory.text(this, hint, 13, -6646130, false), WidgetFactory.topMargin(this, 2));
        }
        row.addView(textCol, WidgetFactory.weighted());
        content.addView(row, WidgetFactory.topMargin(this, 30));
    }

    public final void showHeroSheet(JSONObject game) {
        var slug = game.optString("slug");
        var title = game.optString("title");
        var accent = game.optString("accent");
        showCardSheet("uphero", slug, title, accent, new CardViewBuilder(this, game, 2));
    }

}
