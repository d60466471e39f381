package com.syvirix.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import unnamed.ActivityClickListener;
import unnamed.AttachStateRunner;
import unnamed.CatalogClient;
import unnamed.GradientBackground;
import unnamed.ImageCache;
import unnamed.ImageLoader;
import unnamed.InstallResultReceiver;
import unnamed.LastPlayedComparator;
import unnamed.LaunchTask;
import unnamed.LocaleUtils;
import unnamed.MainActionClickListener;
import unnamed.MainActionTask;
import unnamed.MainRunnable;
import unnamed.NavigationTask;
import unnamed.TaskRunnable;
import unnamed.WeightedLinearLayoutParams;
import unnamed.WidgetFactory;

public class MainActivity extends Activity {
    /**
     * The low bit is forced to 1, so the seed is always odd and never zero, whatever SecureRandom
     * returns.
     */
    public static final long randomSeed = new SecureRandom().nextLong() | 1L;
    public static final String[] CATEGORIES = {"all", "free", "shooter", "rpg", "horror", "action", "racing", "openworld"};

    public CatalogClient catalogClient;

    public int topInset = 0;

    public volatile long bytesRead;

    public LinearLayout tabBar;

    public SharedPreferences prefs;

    public String baseUrl2;

    public JSONObject updateInfo;

    public boolean loading;

    public long lastAnimTime;

    public boolean paused;

    public long cacheStamp;

    public boolean busy2;

    public long cacheExpiresAt;

    public boolean busy3;

    public long downloadStartMillis2;

    public long lastCheckTime;

    public long lastProgressPost;

    public String errorMessage;

    public JSONObject settings2;

    public FrameLayout rootFrame;

    public FrameLayout overlay;

    public LinearLayout buildsContainer;

    public JSONArray allGames;

    public JSONArray catalogItems;

    public final HashSet activeSlugs;

    public final HashSet ownedSlugs;

    public final InstallResultReceiver adapter;

    public final HashMap cachedIcons;

    /**
     * Fills the Store tab: skeleton placeholders while loading, an offline notice on error, otherwise
     * the hero carousel, the launch offer card, the continue rail, the category rows and a footer note.
     */
    public final void renderStoreContent(LinearLayout screen) {
        // The full store is built only when paused is true. Every entry of catalogItems must be a
        // JSON object, because optJSONObject gives null otherwise and the next lines read from the
        // result.
        if (paused) {
            // Split the catalog
            ArrayList filteredItems = new ArrayList<>();
            ArrayList promoItems = new ArrayList<>();
            ArrayList paidItems = new ArrayList<>();
            ArrayList heroGames = new ArrayList<>();
            ArrayList libraryGames = new ArrayList<>();

            for (int i = 0; i < catalogItems.length(); i++) {
                JSONObject catalogItem = catalogItems.optJSONObject(i);
                filteredItems.add(catalogItem);

                if (catalogItem.optBoolean("free") || catalogItem.optBoolean("promo")) {
                    promoItems.add(catalogItem);
                } else {
                    paidItems.add(catalogItem);
                }

                // Resolve full game objects for installed states
                JSONObject catalogGame = findGameBySlug(catalogItem.optString("slug"));
                if (catalogGame != null && isInstalled(catalogGame)) {
                    libraryGames.add(catalogGame);
                }
            }

            // Every promo item enters the carousel first, with no cap of five and regardless of
            // its hero flag. With seven promo items the carousel holds seven, and the next loop
            // adds nothing.
            for (Object obj : filteredItems) {
                JSONObject item = (JSONObject) obj;
                if (item.optBoolean("promo")) {
                    heroGames.add(item);
                }
            }

            // This tops the carousel up to five in catalog order. With two promo items and ten
            // others, three are added. contains compares JSONObject instances, which works here
            // because both lists hold the same objects from filteredItems.
            for (Object obj : filteredItems) {
                JSONObject item = (JSONObject) obj;
                if (heroGames.size() < 5 && !heroGames.contains(item)) {
                    // Entries with hero:false are never added; a missing flag counts as true.
                    if (item.optBoolean("hero", true)) {
                        heroGames.add(item);
                    }
                }
            }

            // Failsafe filler from existing dataset
            if (heroGames.isEmpty()) {
                for (int i = 0; i < allGames.length() && heroGames.size() < 5; i++) {
                    JSONObject item = allGames.optJSONObject(i);
                    if (item != null && item.optBoolean("hero", true)) {
                        heroGames.add(item);
                    }
                }
            }

            // Upcoming games, at most six
            ArrayList rawUpcoming = settings2 == null ? new ArrayList<>() : toObjectList(settings2.optJSONArray("upcoming"));
            ArrayList upcomingGames = new ArrayList<>();

            // Prioritize testing assets first
            for (Object obj : rawUpcoming) {
                JSONObject item = (JSONObject) obj;
                if (item.optBoolean("testing") && upcomingGames.size() < 6) {
                    upcomingGames.add(item);
                }
            }

            // Fill remainder
            for (Object obj : rawUpcoming) {
                JSONObject item = (JSONObject) obj;
                if (!upcomingGames.contains(item) && upcomingGames.size() < 6) {
                    upcomingGames.add(item);
                }
            }

            // Hero carousel, else upcoming carousel, else a plain header
            if (!heroGames.isEmpty()) {
                screen.addView(buildHeroCarousel(heroGames, false));
            } else if (!upcomingGames.isEmpty()) {
                screen.addView(buildHeroCarousel(upcomingGames, true));
            } else {
                LinearLayout headerContainer = WidgetFactory.createPaddedColumn(this, 0);
                // The top padding includes topInset, so the header starts below the system bar
                // area.
                headerContainer.setPadding(WidgetFactory.dpToPx(this, 20.0F), WidgetFactory.dpToPx(this, 12.0F) + topInset, WidgetFactory.dpToPx(this, 20.0F), 0);
                String eyebrow = getString(R.string.store_eyebrow);
                addSectionHeader(headerContainer, getString(R.string.tab_store), getString(R.string.store_sub));
                screen.addView(headerContainer);
            }

            // Launch offer card
            JSONObject launchCampaign = settings2 == null ? null : settings2.optJSONObject("launch");
            if (launchCampaign != null) {
                FrameLayout launchCard = new FrameLayout(this);
                launchCard.setBackground(WidgetFactory.createRoundedBackground(-15066594, WidgetFactory.dpToPx(this, 10.0F), 0, 0));
                launchCard.setClipToOutline(true);
                launchCard.setContentDescription(launchCampaign.optString("title"));

                ImageView gifBg = new ImageView(this);
                gifBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                gifBg.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                launchCard.addView(gifBg, new FrameLayout.LayoutParams(-1, -1));
                ImageCache.loadBackground(this, gifBg, "gold-particles", screenWidth());
                launchCard.addView(WidgetFactory.createGradientView(this, false, -2012476402, -972289010, -267645938), new FrameLayout.LayoutParams(-1, -1));

                LinearLayout cardContent = WidgetFactory.createPaddedColumn(this, 18);
                cardContent.addView(WidgetFactory.createLabel(this, launchCampaign.optString("pill"), -871100), new LinearLayout.LayoutParams(-2, -2));

                TextView cardTitle = WidgetFactory.createDisplayText(this, launchCampaign.optString("title"), 22.0F);
                cardTitle.setMaxLines(3);
                cardTitle.setEllipsize(TextUtils.TruncateAt.END);
                cardContent.addView(cardTitle, WidgetFactory.createTopMarginParams(this, 10));

                // isLoggedOut picks the "offer" text. Otherwise the "mine" text is shown, and the
                // button below follows the same rule with "cta" and "ctaMine".
                cardContent.addView(WidgetFactory.createTextView(this, launchCampaign.optString(isLoggedOut() ? "offer" : "mine"), 14.0F, -420154902, false), WidgetFactory.createTopMarginParams(this, 6));

                // Countdown until the offer ends
                long endTimeMillis2 = 0L;
                // If offerEnds is missing, blank or not an ISO-8601 instant, Instant.parse throws.
                // The end time then stays 0, and the countdown is left out just as it is for a
                // time already past.
                try {
                    endTimeMillis2 = Instant.parse(launchCampaign.optString("offerEnds")).toEpochMilli();
                } catch (Exception ignored) {}

                if (endTimeMillis2 > System.currentTimeMillis()) {
                    JSONObject units = launchCampaign.optJSONObject("units");
                    String[] unitKeys = {"d", "h", "m", "s"};
                    TextView countdownTextView = WidgetFactory.createCaption(this, "", -871100);
                    cardContent.addView(countdownTextView, WidgetFactory.createTopMarginParams(this, 14));

                    // The one-slot array is created before the task, so the task can be handed the
                    // array that will hold it. The attach listener gets the same array and so
                    // reaches the same runnable.
                    Runnable[] tickerRef = new Runnable[1];
                    tickerRef[0] = new LaunchTask(this, launchCard, endTimeMillis2, launchCampaign, units, unitKeys, countdownTextView, tickerRef);
                    launchCard.addOnAttachStateChangeListener(new AttachStateRunner(this, tickerRef));
                }

                // Covers of the games in the offer
                JSONArray inlineGames = launchCampaign.optJSONArray("games");
                if (inlineGames != null && inlineGames.length() > 0) {
                    LinearLayout gameRowLayout = WidgetFactory.createRowLayout(this);
                    for (int j = 0; j < inlineGames.length(); j++) {
                        JSONObject gameEntry = inlineGames.optJSONObject(j);
                        if (gameEntry != null) {
                            String gameSlug = gameEntry.optString("slug");
                            String gameTitle = gameEntry.optString("title");

                            LinearLayout gameCell = WidgetFactory.createRowLayout(this);
                            ImageView vectorCover = new ImageView(this);
                            FrameLayout coverContainer = WidgetFactory.createCoverArt(this, gameTitle, -871100, 8.0F, vectorCover);

                            ImageLoader.loadImage(this, "cover", gameSlug, getToken(), vectorCover, WidgetFactory.dpToPx(this, 44.0F));

                            gameCell.addView(coverContainer, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 40.0F), WidgetFactory.dpToPx(this, 56.0F)));

                            TextView gameTitleText = WidgetFactory.createTextView(this, gameTitle, 13.0F, -1, true);
                            gameTitleText.setMaxLines(2);
                            gameTitleText.setEllipsize(TextUtils.TruncateAt.END);
                            ViewGroup.MarginLayoutParams textParams = new WeightedLinearLayoutParams(0, -2, 1.0F);
                            textParams.setMarginStart(WidgetFactory.dpToPx(this, 8.0F));
                            gameCell.addView(gameTitleText, textParams);

                            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
                            if (j > 0) cellParams.setMarginStart(WidgetFactory.dpToPx(this, 10.0F));
                            gameRowLayout.addView(gameCell, cellParams);

                            // Covers whose slug is not found by findItemBySlug2 are still drawn,
                            // but they do not respond to taps.
                            if (findItemBySlug2(gameSlug) != null) {
                                gameCell.setClickable(true);
                                WidgetFactory.setClickAction(gameCell, new TaskRunnable(this, gameSlug, coverContainer, 6));
                            }
                        }
                    }
                    cardContent.addView(gameRowLayout, WidgetFactory.createTopMarginParams(this, 16));
                }

                Button ctaButton = WidgetFactory.createButton(this, launchCampaign.optString(isLoggedOut() ? "cta" : "ctaMine"), 0);
                WidgetFactory.setPressEffect(ctaButton);
                ctaButton.setMinHeight(WidgetFactory.dpToPx(this, 50.0F));
                WidgetFactory.setElevationWithShadow(ctaButton, -871100, 8.0F);
                ctaButton.setOnClickListener(new MainActionClickListener(this, 5));
                cardContent.addView(ctaButton, WidgetFactory.createTopMarginParams(this, 16));

                launchCard.addView(cardContent, new FrameLayout.LayoutParams(-1, -2));

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                layoutParams.leftMargin = layoutParams.rightMargin = WidgetFactory.dpToPx(this, 16.0F);
                layoutParams.topMargin = WidgetFactory.dpToPx(this, 18.0F);

                launchCard.setLayoutParams(layoutParams);
                screen.addView(launchCard);
            }

            // Continue rail
            if (!libraryGames.isEmpty()) {
                // The list is sorted in place before the cards are built, so rail order follows
                // LastPlayedComparator.
                libraryGames.sort(new LastPlayedComparator(this));
                String continueTitle = getString(R.string.continue_rail);
                LinearLayout headerLayout = WidgetFactory.createRowLayout(this);
                headerLayout.setPadding(WidgetFactory.dpToPx(this, 20.0F), 0, WidgetFactory.dpToPx(this, 20.0F), 0);
                headerLayout.addView(WidgetFactory.createTitleText(this, continueTitle), WidgetFactory.createWeightedLayoutParams());
                screen.addView(headerLayout, WidgetFactory.createTopMarginParams(this, 26));

                HorizontalScrollView scrollView = new HorizontalScrollView(this);
                scrollView.setHorizontalScrollBarEnabled(false);
                scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                scrollView.setClipToPadding(false);

                LinearLayout railContainer = WidgetFactory.createRowLayout(this);
                railContainer.setGravity(Gravity.TOP);
                railContainer.setPadding(WidgetFactory.dpToPx(this, 20.0F), WidgetFactory.dpToPx(this, 12.0F), WidgetFactory.dpToPx(this, 6.0F), WidgetFactory.dpToPx(this, 16.0F));
                railContainer.setClipToPadding(false);
                railContainer.setClipChildren(false);
                scrollView.addView(railContainer);

                int cardWidth = WidgetFactory.dpToPx(this, 260.0F);
                // The height is width × 9 / 16 in integer math. For example, 520px gives 292px,
                // because 292.5 is truncated.
                int cardHeight = cardWidth * 9 / 16;

                for (Object obj : libraryGames) {
                    JSONObject gameItem = (JSONObject) obj;
                    LinearLayout.LayoutParams langParams = new LinearLayout.LayoutParams(cardWidth, -2);
                    langParams.setMarginEnd(WidgetFactory.dpToPx(this, 14.0F));

                    String slug = gameItem.optString("slug");
                    String title = gameItem.optString("title");
                    int accent = WidgetFactory.parseColorOrDefault(gameItem.optString("accent"));

                    FrameLayout card = new FrameLayout(this);
                    GradientDrawable bgGrad = new GradientBackground(GradientDrawable.Orientation.TL_BR, new int[] {WidgetFactory.withAlpha(accent, 102), -14474456});
                    bgGrad.setCornerRadius(WidgetFactory.dpToPx(this, 18.0F));
                    card.setBackground(bgGrad);
                    card.setClipToOutline(true);

                    ImageView heroImage = new ImageView(this);
                    heroImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    heroImage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    card.addView(heroImage, new FrameLayout.LayoutParams(-1, -1));

                    // A missing hero flag counts as true, so the wide hero image is requested
                    // unless the game says hero:false.
                    ImageLoader.loadImage(this, gameItem.optBoolean("hero", true) ? "hero" : "cover", slug, getToken(), heroImage, cardWidth);
                    card.addView(WidgetFactory.createGradientView(this, false, 789518, 571214862, -301200370), new FrameLayout.LayoutParams(-1, -1));
                    card.setForeground(getDrawable(R.drawable.fg_frame));

                    addStatusBadges(card, gameItem, 0);

                    LinearLayout textArea = WidgetFactory.createPaddedColumn(this, 12);
                    textArea.setGravity(Gravity.BOTTOM);

                    LinearLayout actionRow = WidgetFactory.createRowLayout(this);
                    TextView titleText = WidgetFactory.createCardTitle(this, title, 15.0F);
                    titleText.setMaxLines(1);
                    titleText.setEllipsize(TextUtils.TruncateAt.END);
                    actionRow.addView(titleText, WidgetFactory.createWeightedLayoutParams());

                    Button actionBtn = WidgetFactory.createPrimaryButton(MainActivity.this, "", true);
                    WidgetFactory.setPressEffect(actionBtn);
                    actionBtn.setTextSize(13.0F);
                    actionBtn.setMinHeight(WidgetFactory.dpToPx(this, 38.0F));
                    actionBtn.setMinimumHeight(WidgetFactory.dpToPx(this, 38.0F));
                    actionBtn.setPadding(WidgetFactory.dpToPx(this, 14.0F), 0, WidgetFactory.dpToPx(this, 14.0F), 0);
                    bindActionButton(actionBtn, gameItem);
                    actionRow.addView(actionBtn, WidgetFactory.createStartMarginParams(this, 8));
                    textArea.addView(actionRow);

                    card.addView(textArea, new FrameLayout.LayoutParams(-1, -1));
                    addDownloadProgress(card, slug, 12);
                    card.setContentDescription(title);
                    card.setOnClickListener(new ActivityClickListener(MainActivity.this, slug, 0));
                    WidgetFactory.setPressEffect(card);
                    WidgetFactory.setElevationWithShadow(card, accent, 10.0F);
                    card.setLayoutParams(new LinearLayout.LayoutParams(cardWidth, cardHeight));

                    railContainer.addView(card, langParams);
                }
                screen.addView(scrollView, new LinearLayout.LayoutParams(-1, -2));
            }

            // Category rows
            ArrayList<String> categorizedIds = collectAppIds(filteredItems);
            for (Object obj : categorizedIds) {
                String appId = (String) obj;
                ArrayList categoryGames = new ArrayList<>();

                for (Object obj2 : filteredItems) {
                    JSONObject gameItem = (JSONObject) obj2;
                    if (appId.equals(categoryOf(gameItem))) {
                        categoryGames.add(gameItem);
                    }
                }

                if (!categoryGames.isEmpty()) {
                    int categorySize = categoryGames.size();

                    // Row header with a "see all" link
                    LinearLayout headerLayout = WidgetFactory.createRowLayout(this);
                    headerLayout.setPadding(WidgetFactory.dpToPx(this, 20.0F), 0, WidgetFactory.dpToPx(this, 20.0F), 0);
                    headerLayout.setGravity(Gravity.CENTER_VERTICAL);
                    headerLayout.addView(WidgetFactory.createTitleText(MainActivity.this, categoryTitle(appId)), WidgetFactory.createWeightedLayoutParams());

                    TextView seeMoreText = WidgetFactory.createTextView(this, getString(R.string.see_all), 13.0F, -871100, true);
                    seeMoreText.setPadding(WidgetFactory.dpToPx(this, 10.0F), WidgetFactory.dpToPx(this, 8.0F), 0, WidgetFactory.dpToPx(this, 8.0F));
                    seeMoreText.setBackground(WidgetFactory.wrapWithRipple(WidgetFactory.createRoundedBackground(0, WidgetFactory.dpToPx(this, 8.0F), 0, 0), WidgetFactory.dpToPx(this, 8.0F)));
                    seeMoreText.setClickable(true);
                    seeMoreText.setFocusable(true);
                    WidgetFactory.setClickAction(seeMoreText, new MainRunnable(this, 1));

                    headerLayout.addView(seeMoreText, new LinearLayout.LayoutParams(-2, -2));
                    screen.addView(headerLayout, WidgetFactory.createTopMarginParams(this, 26));

                    // One game: feature card; two: a grid row; more: a scrolling rail
                    if (categoryGames.size() == 1) {
                        JSONObject gameItem = (JSONObject) categoryGames.get(0);
                        String slug = gameItem.optString("slug");

                        int[] adaptiveBadgeColor = new int[1];
                        String label = statusLabel(gameItem, adaptiveBadgeColor);

                        // A free or promo game whose install state is 0 shows the st_free label in
                        // its own color, in place of statusLabel's result.
                        if ((gameItem.optBoolean("free") || gameItem.optBoolean("promo")) && getInstallState(gameItem) == 0) {
                            label = getString(R.string.st_free);
                            adaptiveBadgeColor[0] = -13315175;
                        }

                        Button adaptiveActionButton = WidgetFactory.createPrimaryButton(this, "", true);
                        WidgetFactory.setPressEffect(adaptiveActionButton);
                        adaptiveActionButton.setTextSize(12.0F);
                        adaptiveActionButton.setMinHeight(WidgetFactory.dpToPx(this, 36.0F));
                        adaptiveActionButton.setMinimumHeight(WidgetFactory.dpToPx(this, 36.0F));
                        adaptiveActionButton.setPadding(WidgetFactory.dpToPx(this, 14.0F), 0, WidgetFactory.dpToPx(this, 14.0F), 0);
                        bindActionButton(adaptiveActionButton, gameItem);
                        // Keep only the part of the button text before the first separator
                        CharSequence adaptiveBtnText = adaptiveActionButton.getText();
                        int splitIdx = adaptiveBtnText.toString().indexOf(" \u00b7 ");
                        if (splitIdx > 0) {
                            adaptiveActionButton.setText(adaptiveBtnText.subSequence(0, splitIdx));
                        }

                        String imageKind = gameItem.optBoolean("hero", true) ? "hero" : "cover";
                        String gameTitle = gameItem.optString("title");
                        WidgetFactory.parseColorOrDefault(gameItem.optString("accent"));
                        // The "tagline" is used only when "short" is absent. An empty "short"
                        // string is kept as it is.
                        FrameLayout adaptiveCard = buildFeatureCard(
                                imageKind,
                                slug, gameTitle, gameItem.optString("short", gameItem.optString("tagline")),
                                WidgetFactory.createLabel(this, label, adaptiveBadgeColor[0]),
                                adaptiveActionButton,
                                new MainActionTask(MainActivity.this, slug, 0)
                        );

                        addDownloadProgress(adaptiveCard, slug, 16);
                        // The description reads "title, label", using the label after the free
                        // override above.
                        adaptiveCard.setContentDescription(gameItem.optString("title") + ", " + label);
                        screen.addView(adaptiveCard, newCardParams());

                    } else if (categoryGames.size() <= 2) {
                        int tileGap = WidgetFactory.dpToPx(this, 12.0F);
                        // Each tile is half of the screen width minus 80dp and one gap. At density
                        // 2 on a 1080px screen: (1080 - 160 - 24) / 2 = 448px.
                        int tileWidth = (screenWidth() - WidgetFactory.dpToPx(this, 80) - tileGap) / 2;

                        // Only lists of one or two reach this branch, and the one-game case is
                        // handled above. So this loop runs once, and the second tile is added only
                        // when j + 1 exists.
                        for (int j = 0; j < categoryGames.size(); j += 2) {
                            LinearLayout gridRow = WidgetFactory.createRowLayout(this);
                            gridRow.setGravity(Gravity.TOP);
                            gridRow.setPadding(WidgetFactory.dpToPx(this, 20), 0, WidgetFactory.dpToPx(this, 20), 0);
                            gridRow.setClipChildren(false);

                            LinearLayout.LayoutParams gameLayoutParams = new LinearLayout.LayoutParams(tileWidth, -2);
                            gridRow.addView(buildGameTile(tileWidth, (JSONObject) categoryGames.get(j)), gameLayoutParams);

                            if (j + 1 < categoryGames.size()) {
                                LinearLayout.LayoutParams altLayoutParams = new LinearLayout.LayoutParams(tileWidth, -2);
                                altLayoutParams.setMarginStart(tileGap);
                                gridRow.addView(buildGameTile(tileWidth, (JSONObject) categoryGames.get(j + 1)), altLayoutParams);
                            }
                            screen.addView(gridRow, WidgetFactory.createTopMarginParams(this, j == 0 ? 12 : 22));
                        }
                    } else {
                        HorizontalScrollView tileRailContainer = new HorizontalScrollView(this);
                        tileRailContainer.setHorizontalScrollBarEnabled(false);
                        tileRailContainer.setOverScrollMode(View.OVER_SCROLL_NEVER);
                        tileRailContainer.setClipToPadding(false);

                        LinearLayout tileRailRow = WidgetFactory.createRowLayout(this);
                        tileRailRow.setGravity(Gravity.TOP);
                        tileRailRow.setPadding(WidgetFactory.dpToPx(MainActivity.this, 20.0F), WidgetFactory.dpToPx(this, 14.0F), WidgetFactory.dpToPx(this, 6.0F), WidgetFactory.dpToPx(this, 16.0F));
                        tileRailRow.setClipToPadding(false);
                        tileRailRow.setClipChildren(false);
                        tileRailContainer.addView(tileRailRow);

                        int tileWidth = WidgetFactory.dpToPx(this, 172.0F);

                        for (Object obj2 : categoryGames) {
                            JSONObject gameItem = (JSONObject) obj2;
                            LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(tileWidth, -2);
                            tileParams.setMarginEnd(WidgetFactory.dpToPx(MainActivity.this, 14.0F));
                            tileRailRow.addView(buildGameTile(tileWidth, gameItem), tileParams);
                        }
                        screen.addView(tileRailContainer, new LinearLayout.LayoutParams(-1, -2));
                    }
                }
            }

            // populateHome adds its content after the category rows and before the footer note.
            populateHome(screen);

            // Footer note
            TextView storeNote = WidgetFactory.createTextView(this, getString(R.string.store_note), 12.0F, -10592664, false);
            storeNote.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            storeNote.setGravity(Gravity.CENTER);
            storeNote.setPadding(WidgetFactory.dpToPx(this, 28.0F), 0, WidgetFactory.dpToPx(this, 28.0F), 0);
            screen.addView(storeNote, WidgetFactory.createTopMarginParams(this, 28));
        }
        // Not loaded yet and no error: skeleton placeholders
        else if (!busy2 && errorMessage == null) {
            View loadingSpinner = WidgetFactory.createRingView(this, 22.0F);

            int shimmerHeight = computeTileHeight();
            WeightedLinearLayoutParams skeletonParams = new WeightedLinearLayoutParams(-1, shimmerHeight);
            // The top margin adds topInset, so the first placeholder clears the status bar area in
            // the same way the header does.
            skeletonParams.setMargins(WidgetFactory.dpToPx(this, 16.0F), WidgetFactory.dpToPx(this, 64.0F) + topInset, WidgetFactory.dpToPx(this, 16.0F), 0);
            screen.addView(loadingSpinner, skeletonParams);

            // The placeholder is two rows of three 132×176dp rings below one full-width ring sized
            // by computeTileHeight.
            for (int i = 0; i < 2; i++) {
                LinearLayout catRow = WidgetFactory.createRowLayout(this);
                catRow.setPadding(WidgetFactory.dpToPx(this, 20.0F), WidgetFactory.dpToPx(this, 28.0F), WidgetFactory.dpToPx(this, 20.0F), 0);

                for (int j = 0; j < 3; j++) {
                    View catCard = WidgetFactory.createRingView(this, 16.0F);
                    WeightedLinearLayoutParams cardParams = new WeightedLinearLayoutParams(WidgetFactory.dpToPx(this, 132.0F), WidgetFactory.dpToPx(this, 176.0F));
                    cardParams.setMarginEnd(WidgetFactory.dpToPx(this, 14.0F));
                    catRow.addView(catCard, cardParams);
                }
                screen.addView(catRow);
            }
        } else {
            LinearLayout errorPane = WidgetFactory.createPaddedColumn(this, 0);
            errorPane.setPadding(WidgetFactory.dpToPx(this, 20.0F), WidgetFactory.dpToPx(this, 12.0F) + topInset, WidgetFactory.dpToPx(this, 20.0F), 0);
            String eyebrow = getString(R.string.store_eyebrow);
            addSectionHeader(errorPane, getString(R.string.tab_store), getString(R.string.store_sub));
            errorPane.addView(buildEmptyState(R.drawable.ic_cloud_off, getString(R.string.store_offline), getString(R.string.check_connection), getString(R.string.try_again), new NavigationTask(this, 1)), WidgetFactory.createTopMarginParams(this, 32));
            screen.addView(errorPane);
        }
    }

    public final void addInfoRow(LinearLayout parentLayout, String labelText, String valueText) {
        LinearLayout rowLayout = WidgetFactory.createRowLayout(this);
        rowLayout.setPadding(WidgetFactory.dpToPx(this, 12.0F), WidgetFactory.dpToPx(this, 10.0F), WidgetFactory.dpToPx(this, 12.0F), WidgetFactory.dpToPx(this, 10.0F));

        // Label on the left
        TextView labelView = WidgetFactory.createTextView(this, labelText, 14.0F, -6645085, false);
        // Label and value get the same weight, so each takes half of the row.
        rowLayout.addView(labelView, WidgetFactory.createWeightedLayoutParams());

        // Value on the right
        TextView valueView = WidgetFactory.createTextView(this, valueText, 14.0F, -1, true);
        // The value aligns to the view's end side, which follows the layout direction.
        valueView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        rowLayout.addView(valueView, WidgetFactory.createWeightedLayoutParams());

        // Hairline separator between rows
        if (parentLayout.getChildCount() > 0) {
            View divider = new View(this);
            // This is white at alpha 0x12 (18/255, about 7%).
            divider.setBackgroundColor(0x12FFFFFF);
            // The line is 1 raw pixel tall, not 1dp, so it stays a hairline at every density.
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(-1, 1);
            lineParams.setMargins(WidgetFactory.dpToPx(this, 12.0F), 0, WidgetFactory.dpToPx(this, 12.0F), 0);
            parentLayout.addView(divider, lineParams);
        }
        parentLayout.addView(rowLayout);
    }

    /**
     * Linear scan of allGames. Returns null when no entry matches.
     */
    public final JSONObject findGameBySlug(String slug) {
        for (int i = 0; i < allGames.length(); i++) {
            JSONObject game = allGames.optJSONObject(i);
            // The first match is returned. slug must not be null. An empty slug matches the first
            // game whose slug key is missing, because optString gives "" for an absent key.
            if (game != null && slug.equals(game.optString("slug"))) {
                return game;
            }
        }
        return null;
    }

    public final void applyStrikethrough(TextView targetText, JSONObject gameModel) {
        // Nothing changes for a null model, a model that is not purchasable, or a null or empty
        // original price.
        if (gameModel == null || !isPurchasable(gameModel)) return;

        String priceString = getOriginalPriceText(gameModel);
        Typeface typeface = WidgetFactory.defaultTypeface;
        if (priceString == null || priceString.isEmpty()) return;

        CharSequence originalTextSequence = targetText.getText();
        String contentString = originalTextSequence.toString();

        // Prefer the upper-cased price, else the price as given
        String uppercasePrice = priceString.toUpperCase(LocaleUtils.getPrimaryLocale(targetText.getContext()));
        String selectedSearchString = uppercasePrice;

        // lastIndexOf strikes the last occurrence, so when the price text appears twice, only the
        // later copy is marked. The upper-cased form, made with the context's primary locale, is
        // tried first. The given form is tried only when that finds nothing.
        int matchIndex = contentString.lastIndexOf(uppercasePrice);
        if (matchIndex < 0) {
            matchIndex = contentString.lastIndexOf(priceString);
            selectedSearchString = priceString;
        }

        if (matchIndex >= 0) {
            // The span is applied to a copy of the current text, and setText swaps it in. When no
            // form of the price is found, the text is left untouched.
            SpannableString spannableString = new SpannableString(originalTextSequence);

            // Strike through the old price
            spannableString.setSpan(new StrikethroughSpan(), matchIndex, matchIndex + selectedSearchString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Dim it to 60% opacity
            int colorInt = targetText.getCurrentTextColor();
            // This keeps the RGB of the current text color and sets alpha to 0x99 (153/255, about
            // 60%). For example, 0xFFFFFFFF becomes 0x99FFFFFF. Any alpha the color already had is
            // replaced, not scaled.
            int dimmedColor = (colorInt & 0x00FFFFFF) | 0x99000000;
            spannableString.setSpan(new ForegroundColorSpan(dimmedColor), matchIndex, matchIndex + selectedSearchString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            targetText.setText(spannableString);
        }
    }

}
