package com.syvirix.app;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.DownloadItem;
import unnamed.UiTask;
import unnamed.ChoiceClickListener;
import unnamed.AvatarOrShareTask;
import unnamed.EffectsHelper;
import unnamed.InstallResultReceiver;
import unnamed.GradientBackground;
import unnamed.FadeMaskView;
import unnamed.MainRunnable;
import unnamed.DownloadWatchdog;
import unnamed.StarRatingView;
import unnamed.WeightedLinearLayoutParams;
import unnamed.ScrollOnPreDrawListener;
import unnamed.PurchaseRunnable;
import unnamed.AuthScreens;
import unnamed.BackInvokeCallback;
import unnamed.MainActionTask;
import unnamed.WidgetFactory;
import unnamed.ScreenshotOverlayTask;
import unnamed.ApiClient;
import unnamed.ImageLoader;
import unnamed.ParallaxScrollListener;

public class MainActivity extends Activity {
  public static boolean started;
  /**
   * OR-ing in the low bit makes the nonce always odd, so it is never zero.
   */
  public static final long SESSION_NONCE = new SecureRandom().nextLong() | 1L;
  public static final int[] INDEX_ORDER = {1, 0, 2, 3};
  public static final String[] CATEGORIES = {"all", "free", "shooter", "rpg", "horror", "action", "racing", "openworld"};
  public String lastOpenedSlug;
  public int topInset;
  public int bottomInset;
  public int sideInset;
  public long lastActionTime;
  public String pendingSlug;
  public ScrollView mainScroll;
  public String pendingTarget;
  public BackInvokeCallback backCallback;
  public String currentCategory;
  public String searchQuery;
  public String activeKey;
  public String pendingPackage;
  public SharedPreferences prefs;
  public String statusMessage;
  public long lastRefreshTime;
  public JSONObject catalog;
  public long lastSyncTime;
  public boolean paused;
  public boolean paused2;
  public long lastClickTime;
  public JSONArray gameList;
  public FrameLayout rootFrame;
  public FrameLayout overlay;
  public Rect clipRect;
  public final ThreadPoolExecutor executor;
  public final AuthScreens authScreens;
  public JSONObject account;
  public final HashMap bindingPositions;
  public final ConcurrentHashMap activeDownloads2;
  public final HashMap itemViews;
  public final InstallResultReceiver installReceiver;
  public final HashMap cachedResults;
  public final DownloadWatchdog downloadWatchdog;
  public int lastButtonState;

  /**
   * Rebuilds the whole detail screen for pendingSlug and replaces whatever the overlay held. A
   * fresh open starts at the top and plays the entry animation. A rebuild keeps the old scroll
   * offset and only animates the action control when its state changed.
   */
  public final void renderDetail(boolean freshOpen) {
    // With no item for the slug there is nothing to show, so the detail overlay is hidden instead.
    JSONObject detail = findItemBySlug2(pendingSlug);
    if (detail == null) {
      hideDetails();
      return;
    }
    
    String slug2 = pendingSlug;
    String title = detail.optString("title");
    JSONObject fullGame = findGameBySlug(slug2);
    // Library data for the game takes precedence over the item data. Most fields below are read
    // from whichever one is chosen here.
    JSONObject source = (fullGame != null ? fullGame : detail);
    JSONObject catalogItem = findItemBySlug(slug2);
    int accent = WidgetFactory.parseColorOrDefault(source.optString("accent"));
    int scrollTo = freshOpen || mainScroll == null ? 0 : mainScroll.getScrollY();
    int width = screenWidth();
    int dark = -15987698;
    FrameLayout screen = new FrameLayout(this);
    screen.setBackgroundColor(-15987698);
    screen.setClickable(true);
    // setRenderEffect exists only from API 31. Older devices get no background image, only the
    // gradient veil.
    if (Build.VERSION.SDK_INT >= 31) {
      ImageView bg = new ImageView(this);
      bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
      bg.setImportantForAccessibility(2);
      bg.setAlpha(0.55f);
      // The image is requested at half the screen width because it is shown blurred and at 55%
      // alpha.
      ImageLoader.loadImage(this, (source.optBoolean("hero", true) ? "hero" : "cover"), slug2, getToken(), bg, (width / 2));
      if (Build.VERSION.SDK_INT >= 31) {
        float blurPx = WidgetFactory.dpToPx(bg.getContext(), 48.0f);
        Shader.TileMode tileMode = Shader.TileMode.CLAMP;
        bg.setRenderEffect(EffectsHelper.createBlurEffect(blurPx, blurPx));
      }
      screen.addView((View)bg, new FrameLayout.LayoutParams(-1, -1));
    }
    {
      View veil = WidgetFactory.createGradientView(this, false, WidgetFactory.withAlpha(accent,48), -737407986, -234091506, dark);
      screen.addView(veil, new FrameLayout.LayoutParams(-1, -1));
    }
    
    ScrollView scroll = new ScrollView(this);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.setClipToPadding(false);
    scroll.setOverScrollMode(2);
    // The padding covers the bottom inset plus 24dp. With clipToPadding off, content still scrolls
    // under that area but can come to rest above it.
    scroll.setPadding(0, 0, 0, ((this.bottomInset + WidgetFactory.dpToPx(this, 24.0f))));
    mainScroll = scroll;
    screen.addView((View)scroll, new FrameLayout.LayoutParams(-1, -1));
    ViewGroup stack = WidgetFactory.createPaddedColumn(this, 0);
    scroll.addView((View)stack);
    // The hero is at least 260dp tall, or 64% of the width if that is larger, plus the top inset.
    // For example, a 1080 px width gives 1080 * 64 / 100 = 691 px before the inset.
    int heroH = Math.max(WidgetFactory.dpToPx(this, 260.0f), width * 64 / 100) + this.topInset;
    FrameLayout hero = new FrameLayout(this);
    hero.setClipChildren(true);
    hero.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{WidgetFactory.withAlpha(accent,102), -15592940}));
    ImageView heroImg = new ImageView(this);
    heroImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
    heroImg.setImportantForAccessibility(2);
    hero.addView((View)heroImg, new FrameLayout.LayoutParams(-1, -1));
    ImageLoader.loadImage(this, (source.optBoolean("hero", true) ? "hero" : "cover"), slug2, getToken(), heroImg, width);
    {
      View darkenTop = WidgetFactory.createGradientView(this, false, -1727263730, 789518, 789518, 1712065550);
      hero.addView(darkenTop, new FrameLayout.LayoutParams(-1, -1));
    }
    // 2 is LAYER_TYPE_HARDWARE. The hero and its children, including the mask added next, draw
    // into one offscreen layer.
    hero.setLayerType(2, null);
    FadeMaskView mask = new FadeMaskView(this);
    mask.setWillNotDraw(false);
    mask.setImportantForAccessibility(2);
    hero.addView((View)mask, new FrameLayout.LayoutParams(-1, -1));
    {
      View fadeBottom = WidgetFactory.createGradientView(this, false, 789518, -871625714, dark);
      // 80 is Gravity.BOTTOM. The 160dp fade sits on the hero's lower edge so it blends into the
      // header that overlaps it.
      hero.addView(fadeBottom, new FrameLayout.LayoutParams(-1, WidgetFactory.dpToPx(this, 160.0f), 80));
    }
    stack.addView((View)hero, new LinearLayout.LayoutParams(-1, heroH));
    LinearLayout headerRow = WidgetFactory.createRowLayout(this);
    headerRow.setGravity(80);
    headerRow.setPadding(WidgetFactory.dpToPx(this, 20.0f), 0, WidgetFactory.dpToPx(this, 20.0f), 0);
    headerRow.setClipToPadding(false);
    ViewGroup left = WidgetFactory.createPaddedColumn(this, 0);
    // Titles of up to 18 characters get 34sp, and longer ones get 28sp.
    TextView titleText = WidgetFactory.createDisplayText(this, title.toUpperCase(ApiClient.getPrimaryLocale(this)), ((title.length() <= 18) ? 34.0f : 28.0f));
    WidgetFactory.applyTextStyle((View)titleText);
    left.addView((View)titleText);
    String dev = source.optString("developer");
    String year = source.optString("release");
    java.lang.StringBuilder sub = new java.lang.StringBuilder();
    if (!dev.isEmpty()) {
      // Only the part of the developer text before the first " · " is shown.
      int cut = dev.indexOf(" \u00b7 ");
      sub.append((cut >= 0) ? dev.substring(0, cut) : dev);
    }
    // Only the first four characters of the release text are shown. A release shorter than four
    // characters is left out of the subtitle.
    if (year.length() >= 4) {
      sub.append(((sub.length() > 0) ? " \u00b7 " : "")).append(year, 0, 4);
    }
    if (sub.length() > 0) {
      TextView subText = WidgetFactory.createTextView(this, sub.toString().toUpperCase(ApiClient.getPrimaryLocale(this)), 15.0f, -871100, false);
      WidgetFactory.setSingleEllipsizedLine(subText);
      // The font is loaded once and cached in WidgetFactory.defaultTypeface. If the resource fails
      // to load, the cached value becomes the system condensed bold face.
      Typeface condensed = WidgetFactory.defaultTypeface;
      if (condensed == null) {
        try {
          condensed = getResources().getFont(R.font.oswald_medium);
        } catch (java.lang.Exception unused) {
          condensed = Typeface.create("sans-serif-condensed", Typeface.BOLD);
        }
        WidgetFactory.defaultTypeface = condensed;
      }
      subText.setTypeface(condensed);
      subText.setLetterSpacing(0.03f);
      left.addView((View)subText, WidgetFactory.createTopMarginParams(this, 4));
    }
    JSONObject meta = source.optJSONObject("metacritic");
    // When the chosen source lacks a metacritic object, the catalog entry for the source's own
    // slug is tried.
    if (meta == null) {
      JSONObject catalogSlug = findItemBySlug(source.optString("slug"));
      meta = (catalogSlug != null ? catalogSlug.optJSONObject("metacritic") : meta);
    }
    LinearLayout starsView;
    // A missing score or one of 0 or less shows no rating row. The score is divided by 20 for the
    // stars, so 85 gives 4.25.
    if (meta != null && meta.optInt("score") > 0) {
      int score = meta.optInt("score");
      starsView = WidgetFactory.createRowLayout(this);
      starsView.addView(new StarRatingView(this, score / 20.0f), new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 83.0f), WidgetFactory.dpToPx(this, 15.0f)));
      double scoreValue = score;
      TextView scoreText = WidgetFactory.createTextView(this, getString(R.string.metacritic, WidgetFactory.formatNumber(this, scoreValue, 0)), 12.0f, -6645085, true);
      WidgetFactory.setSingleEllipsizedLine(scoreText);
      starsView.addView(scoreText, WidgetFactory.createStartMarginParams(this, 6));
      starsView.setContentDescription(getString(R.string.metacritic, WidgetFactory.formatNumber(this, scoreValue, 0)));
      starsView.setImportantForAccessibility(1);
    } else {
      starsView = null;
    }
    if (starsView != null) {
      LinearLayout.LayoutParams sp = new WeightedLinearLayoutParams(-2, -2);
      sp.topMargin = WidgetFactory.dpToPx(this, 6);
      left.addView((View)starsView, (ViewGroup.LayoutParams)sp);
    }
    // Genre separators " · " are shown as ", ".
    String g = source.optString("genre").replace(" \u00b7 ", ", ");
    if (!g.isEmpty()) {
      TextView genreText = WidgetFactory.createTextView(this, g, 14.0f, -638258710, false);
      WidgetFactory.setSingleEllipsizedLine(genreText);
      left.addView((View)genreText, WidgetFactory.createTopMarginParams(this, 4));
    }
    LinearLayout tagRow = WidgetFactory.createRowLayout(this);
    // At most one of the demo and full badges is added, and demo wins when both could apply.
    if (canTryDemo(source) || (source.optBoolean("demo") && !isBlocked(source))) {
      TextView demoTag = WidgetFactory.createChip(this, getString(R.string.badge_demo), -871100);
      tagRow.addView((View)demoTag);
    } else if (isBlocked(source)) {
      TextView blockedTag = WidgetFactory.createChip(this, getString(R.string.badge_full), -13315175);
      tagRow.addView((View)blockedTag);
    }
    // For an item not in the library: the preorder label is used only when preorder info exists
    // and the item is neither free nor a demo. Otherwise the order is promo, free, demo,
    // purchasable price, and then priceText. For a library game the order is preordered, demo
    // edition, free access, owned, and otherwise access that ends at expiresAt.
    String priceText = (fullGame == null) ? (getPreorderInfo(source) == null || source.optBoolean("free") || isDemoAvailable(source)) ? source.optBoolean("promo") ? getString(R.string.st_free_until, formatDate(source.optString("promoEnd"), "MMMd")) : source.optBoolean("free") ? getString(R.string.free_to_play) : isDemoAvailable(source) ? getString(R.string.st_free_demo) : isPurchasable(source) ? formatPrice(source) : priceText(source) : buildPreorderLabel(R.string.preorder_price, source) : isPreordered(fullGame) ? getString(R.string.badge_preordered) : (hasEditions(fullGame) && "demo".equals(fullGame.optString("edition"))) ? getString(R.string.st_free_demo) : (("free".equals(fullGame.optString("access"))) ? getString(R.string.free_to_play) : (("owned".equals(fullGame.optString("access"))) ? getString(R.string.owned) : getString(R.string.st_free_until, formatDate(fullGame.optString("expiresAt"), "MMMd"))));
    TextView priceTag = WidgetFactory.createChip(this, priceText, accent);
    applyStrikethrough(priceTag, source);
    // The start margin is only needed when a demo or full badge precedes the price chip.
    tagRow.addView((View)priceTag, ((tagRow.getChildCount() > 0) ? WidgetFactory.createStartMarginParams(this, 6) : WidgetFactory.createStartMarginParams(this, 0)));
    left.addView((View)tagRow, WidgetFactory.createTopMarginParams(this, 8));
    LinearLayout shield = WidgetFactory.createRowLayout(this);
    ImageView shieldIcon = WidgetFactory.createTintedIcon(this, R.drawable.ic_shield, -13315175);
    shield.addView((View)shieldIcon, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 14.0f), WidgetFactory.dpToPx(this, 14.0f)));
    TextView trust = WidgetFactory.createTextView(this, getString(R.string.trust_line), 12.0f, -6645085, false);
    WidgetFactory.setSingleEllipsizedLine(trust);
    ViewGroup.MarginLayoutParams trustLp = new WeightedLinearLayoutParams(0, -2, 1.0f);
    trustLp.setMarginStart(WidgetFactory.dpToPx(this, 6.0f));
    shield.addView((View)trust, (ViewGroup.LayoutParams)trustLp);
    left.addView((View)shield, WidgetFactory.createTopMarginParams(this, 8));
    headerRow.addView((View)left, WidgetFactory.createWeightedLayoutParams());
    LinearLayout.LayoutParams headerLp = WidgetFactory.createTopMarginParams(this, 0);
    // The -96dp top margin pulls the header up over the bottom of the hero, onto the fade.
    headerLp.topMargin = -WidgetFactory.dpToPx(this, 96.0f);
    stack.addView((View)headerRow, (ViewGroup.LayoutParams)headerLp);
    LinearLayout body = WidgetFactory.createPaddedColumn(this, 0);
    body.setPadding(WidgetFactory.dpToPx(this, 20.0f), WidgetFactory.dpToPx(this, 22.0f), WidgetFactory.dpToPx(this, 20.0f), 0);
    stack.addView((View)body);
    int st = getInstallState(source);
    DownloadItem task = Downloads.getTask(slug2);
    View act;
    // Exactly one action view is built: a running download, then an install in progress, and
    // otherwise a button. The same view is reused for the state animation below.
    if (task != null && Downloads.isActive(slug2)) {
      act = buildDownloadItem(task, accent);
      body.addView(act);
    } else if (this.activeDownloads2.containsKey(slug2)) {
      act = buildInstallRow(slug2, accent);
      body.addView(act);
    } else {
      Button button = WidgetFactory.createPrimaryButton(this, "", true);
      act = button;
      WidgetFactory.setPressEffect(act);
      button.setMinHeight(WidgetFactory.dpToPx(this, 52.0f));
      button.setTextSize(17.0f);
      bindActionButton(button, source);
      if (st == 4 || st == 0 || st == 8 || st == 1) {
        WidgetFactory.setElevationWithShadow(act, -871100, 10.0f);
      }
      // For the active key in state 4, a ready notice goes above a taller button.
      if (slug2.equals(this.activeKey) && st == 4) {
        body.addView((View)buildInfoRow(R.drawable.ic_check, getString(R.string.ready_title), getString(R.string.ready_text, title), -13315175));
        button.setMinHeight(WidgetFactory.dpToPx(this, 66.0f));
        button.setTextSize(19.0f);
        body.addView(act, WidgetFactory.createTopMarginParams(this, 12));
      } else if ((fullGame != null) && isInstalled(source)) {
        LinearLayout pair = WidgetFactory.createRowLayout(this);
        pair.addView(act, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(0, -2, 1.35f));
        Button remBtn = WidgetFactory.createButton(this, getString("apk".equals(source.optString("kind")) ? R.string.uninstall : R.string.remove), 1);
        WidgetFactory.setPressEffect((View)remBtn);
        remBtn.setMinHeight(WidgetFactory.dpToPx(this, 52.0f));
        remBtn.setTextSize(16.0f);
        remBtn.setPadding(WidgetFactory.dpToPx(this, 10.0f), 0, WidgetFactory.dpToPx(this, 10.0f), 0);
        remBtn.setOnClickListener(new ChoiceClickListener(this, source, 3));
        ViewGroup.MarginLayoutParams remLp = new WeightedLinearLayoutParams(0, -2, 1.0f);
        remLp.setMarginStart(WidgetFactory.dpToPx(this, 10.0f));
        pair.addView((View)remBtn, (ViewGroup.LayoutParams)remLp);
        body.addView((View)pair, WidgetFactory.createTopMarginParams(this, 0));
      } else {
        body.addView(act, WidgetFactory.createTopMarginParams(this, 0));
      }
    }
    // Download states are offset by 100 so they stay distinct from install states. For example,
    // download state 4 is stored as 104 and does not equal install state 4.
    int currentState = (task != null && Downloads.isActive(slug2)) ? task.state + 100 : st;
    // The pop animation runs only when the same game is rebuilt with a changed state, never on a
    // fresh open, and only while system animations are enabled.
    if (!freshOpen && slug2.equals(this.lastOpenedSlug) && this.lastButtonState != currentState && ValueAnimator.areAnimatorsEnabled()) {
      act.setScaleX(0.92f);
      act.setAlpha(0.4f);
      act.animate().scaleX(1.0f).alpha(1.0f).setDuration(320L).setInterpolator(new OvershootInterpolator(2.2f)).start();
      if (st == 4) {
        act.performHapticFeedback(6);
      }
    }
    // These are recorded after the comparison above. Setting them earlier would hide every state
    // change.
    this.lastOpenedSlug = slug2;
    this.lastButtonState = currentState;
    View editionRow = buildEditionSelector(source);
    if (editionRow != null) {
      body.addView(editionRow, WidgetFactory.createTopMarginParams(this, 12));
    }
    // Ratings use the slug in dev.main when present, and otherwise this game's slug.
    String mainSlug2 = source.optJSONObject("dev") == null ? slug2 : source.optJSONObject("dev").optString("main", slug2);
    addStarsSection(body, mainSlug2);
    LinearLayout actRow = WidgetFactory.createRowLayout(this);
    if (fullGame != null && isInstalled(source) && !Downloads.isActive(slug2)) {
      if (slug2.equals(this.activeKey) && st == 4) {
        Button remove = WidgetFactory.createButton(this, getString("apk".equals(source.optString("kind")) ? R.string.uninstall : R.string.remove), 3);
        WidgetFactory.setIconLeft(remove, R.drawable.ic_delete);
        remove.setOnClickListener(new ChoiceClickListener(this, source, 4));
        actRow.addView(remove, WidgetFactory.createWeightedLayoutParams());
      }
    }
    if (actRow.getChildCount() > 0) {
      body.addView((View)actRow, WidgetFactory.createTopMarginParams(this, 10));
    }
    View edCard = buildEditionCard(source);
    if (edCard != null) {
      body.addView(edCard, WidgetFactory.createTopMarginParams(this, 18));
    }
    if (!source.optString("demoNote").isEmpty()) {
      LinearLayout note = buildInfoRow(R.drawable.ic_shield, getString(R.string.early_demo), source.optString("demoNote"), -871100);
      body.addView((View)note, WidgetFactory.createTopMarginParams(this, 18));
    }
    ArrayList<String> evidence = new ArrayList();
    long sizeBytes = sizeBytes(source);
    // A computed byte size is preferred over the raw "size" text. An empty result is filtered out
    // when the chips are built.
    evidence.add((sizeBytes > 0L) ? WidgetFactory.formatFileSize(this, sizeBytes) : source.optString("size", ""));
    if (!source.optString("rating").isEmpty()) {
      evidence.add(source.optString("rating"));
    }
    JSONArray modes = source.optJSONArray("modes");
    for (int i = 0; modes != null && i < modes.length(); i++) {
      evidence.add(modes.optString(i));
    }
    LinearLayout evidenceRow = WidgetFactory.createRowLayout(this);
    for (String label : evidence) {
      if (label != null && !label.isEmpty()) {
        TextView chip = WidgetFactory.createTextView(this, label, 13.0f, -1, false);
        chip.setBackground(WidgetFactory.createRoundedBackground(268435455, WidgetFactory.dpToPx(this, 99.0f), 587202559, WidgetFactory.dpToPx(this, 1.0f)));
        chip.setPadding(WidgetFactory.dpToPx(this, 14.0f), WidgetFactory.dpToPx(this, 8.0f), WidgetFactory.dpToPx(this, 14.0f), WidgetFactory.dpToPx(this, 8.0f));
        evidenceRow.addView(chip, WidgetFactory.createStartMarginParams(this, ((evidenceRow.getChildCount() == 0) ? 0 : 8)));
      }
    }
    if (evidenceRow.getChildCount() > 0) {
      HorizontalScrollView row = new HorizontalScrollView(this);
      row.setHorizontalScrollBarEnabled(false);
      row.setOverScrollMode(2);
      row.setClipToPadding(false);
      row.setPadding(WidgetFactory.dpToPx(this, 20.0f), 0, WidgetFactory.dpToPx(this, 20.0f), 0);
      row.addView((View)evidenceRow);
      // The row is screen-wide with a -20dp start margin, which cancels the body's 20dp side
      // padding. Its own 20dp padding then lines the first chip up with the body text while chips
      // scroll to the edges.
      LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(screenWidth(), -2);
      rowLp.topMargin = WidgetFactory.dpToPx(this, 20);
      rowLp.setMarginStart(-WidgetFactory.dpToPx(this, 20.0f));
      body.addView((View)row, (ViewGroup.LayoutParams)rowLp);
    }
    String desc = source.optString("short", source.optString("tagline"));
    if (!desc.isEmpty()) {
      TextView shortText = WidgetFactory.createTextView(this, desc, 17.0f, -1, false);
      body.addView((View)shortText, WidgetFactory.createTopMarginParams(this, 20));
    }
    JSONObject shotSource = (catalogItem == null) ? source : catalogItem;
    // The catalog item's shot count wins. The source's count is used only when the catalog lacks
    // one.
    int shots = shotSource.optInt("shots", source.optInt("shots", 0));
    if (shots > 0) {
      body.addView(createTitle(getString(R.string.screenshots)), WidgetFactory.createTopMarginParams(this, 28));
      HorizontalScrollView row = new HorizontalScrollView(this);
      row.setHorizontalScrollBarEnabled(false);
      row.setOverScrollMode(2);
      row.setClipToPadding(false);
      LinearLayout shotRow = WidgetFactory.createRowLayout(this);
      shotRow.setPadding(WidgetFactory.dpToPx(this, 20.0f), WidgetFactory.dpToPx(this, 10.0f), WidgetFactory.dpToPx(this, 20.0f), WidgetFactory.dpToPx(this, 14.0f));
      row.addView((View)shotRow);
      int tile = WidgetFactory.dpToPx(this, 250.0f);
      // Screenshots are numbered from 1, so image keys run "shot1" to "shotN".
      for (int i = 1; i <= shots; i++) {
        ImageView shot = new ImageView(this);
        View shotCard = WidgetFactory.createCoverArt(this, title, accent, 14.0f, shot);
        shotCard.setForeground(getDrawable(R.drawable.fg_frame));
        shot.setContentDescription(getString(R.string.shot_n, i, shots));
        ImageLoader.loadImage(this, "shot" + i, slug2, getToken(), shot, tile);
        shotCard.setClickable(true);
        shotCard.setFocusable(true);
        WidgetFactory.setPressEffect(shotCard);
        WidgetFactory.setClickAction(shotCard, new ScreenshotOverlayTask(this, slug2, shots, i));
        // The tiles are 16:9. A 250dp tile at 656 px wide is 656 * 9 / 16 = 369 px tall.
        ViewGroup.MarginLayoutParams tileLp = new LinearLayout.LayoutParams(tile, tile * 9 / 16);
        if (i > 1) {
          tileLp.setMarginStart(WidgetFactory.dpToPx(this, 12.0f));
        }
        shotRow.addView(shotCard, (ViewGroup.LayoutParams)tileLp);
      }
      LinearLayout.LayoutParams shotsLp = new LinearLayout.LayoutParams(screenWidth(), -2);
      shotsLp.topMargin = WidgetFactory.dpToPx(this, 0);
      shotsLp.setMarginStart(-WidgetFactory.dpToPx(this, 20.0f));
      body.addView((View)row, (ViewGroup.LayoutParams)shotsLp);
    }
    JSONArray story = source.optJSONArray("story");
    if (story != null && story.length() > 0) {
      body.addView(createTitle(getString(R.string.about_game)), WidgetFactory.createTopMarginParams(this, 24));
      for (int i = 0; i < story.length(); i++) {
        TextView paragraph = WidgetFactory.createTextView(this, story.optString(i), 15.0f, -6645085, false);
        body.addView((View)paragraph, WidgetFactory.createTopMarginParams(this, ((i == 0) ? 8 : 10)));
      }
    }
    JSONObject featureSource = (catalogItem == null) ? source : catalogItem;
    JSONArray features = featureSource.optJSONArray("features");
    // The source's own features are used only when a catalog item exists but has none.
    JSONArray features2 = (features != null || source == featureSource) ? features : source.optJSONArray("features");
    if (features2 != null && features2.length() > 0) {
      body.addView(createTitle(getString(R.string.features)), WidgetFactory.createTopMarginParams(this, 28));
      for (int i = 0; i < features2.length(); i++) {
        JSONObject featureItem = features2.optJSONObject(i);
        if (featureItem != null) {
          LinearLayout card = WidgetFactory.createRowLayout(this);
          card.setGravity(48);
          card.setBackground(WidgetFactory.createOutlineBackground(this, 18.0f));
          card.setPadding(WidgetFactory.dpToPx(this, 14.0f), WidgetFactory.dpToPx(this, 14.0f), WidgetFactory.dpToPx(this, 16.0f), WidgetFactory.dpToPx(this, 14.0f));
          View accentLine = new View(this);
          GradientDrawable lineBg = new GradientBackground(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{accent, WidgetFactory.withAlpha(accent,34)});
          lineBg.setCornerRadius((float)WidgetFactory.dpToPx(this, 99.0f));
          accentLine.setBackground(lineBg);
          card.addView(accentLine, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 3.0f), WidgetFactory.dpToPx(this, 40.0f)));
          ViewGroup textCol = WidgetFactory.createPaddedColumn(this, 0);
          textCol.setPaddingRelative(WidgetFactory.dpToPx(this, 12.0f), 0, 0, 0);
          textCol.addView(WidgetFactory.createTextView(this, featureItem.optString("title"), 15.0f, -1, true));
          if (!featureItem.optString("text").isEmpty()) {
            textCol.addView(WidgetFactory.createTextView(this, featureItem.optString("text"), 13.0f, -6645085, false), WidgetFactory.createTopMarginParams(this, 3));
          }
          card.addView(textCol, WidgetFactory.createWeightedLayoutParams());
          body.addView(card, WidgetFactory.createTopMarginParams(this, 10));
        }
      }
    }
    JSONObject specSource = (catalogItem == null) ? source : catalogItem;
    JSONObject specs = specSource.optJSONObject("specs");
    // This uses the same fallback as features: the source's specs are used only when the catalog
    // item has none.
    JSONObject specs2 = (specs != null || source == specSource) ? specs : source.optJSONObject("specs");
    if (specs2 != null && specs2.length() > 0) {
      body.addView(createTitle(getString(R.string.specs)), WidgetFactory.createTopMarginParams(this, 28));
      LinearLayout specRow = WidgetFactory.createRowLayout(this);
      specRow.setGravity(48);
      Iterator<String> it = specs2.keys();
      while (it.hasNext()) {
        String group = it.next();
        // Spec groups that are not objects are skipped and get no box.
        JSONObject rows = specs2.optJSONObject(group);
        if (rows == null) {
          continue;
        }
        {
          LinearLayout box = WidgetFactory.createPaddedColumn(this, 14);
          box.setBackground(WidgetFactory.createOutlineBackground(this, 18.0f));
          boolean recommended = "recommended".equals(group);
          // "minimum" and "recommended" are shown with localized labels. Any other group name is
          // shown as it is.
          String label = "minimum".equals(group) ? getString(R.string.spec_min) : recommended ? getString(R.string.spec_rec) : group;
          TextView head = WidgetFactory.createCaption(this, label, recommended ? accent : -6645085);
          box.addView((View)head);
          Iterator<String> keys = rows.keys();
          while (keys.hasNext()) {
            String key = keys.next();
            TextView keyText = WidgetFactory.createTextView(this, key, 11.0f, -10592664, false);
            box.addView((View)keyText, WidgetFactory.createTopMarginParams(this, 8));
            TextView valueText = WidgetFactory.createTextView(this, rows.optString(key), 14.0f, -1, true);
            box.addView((View)valueText);
          }
          // Every spec box gets equal weight, so the groups share the row width evenly.
          ViewGroup.MarginLayoutParams boxLp = new LinearLayout.LayoutParams(0, -2, 1.0f);
          if (specRow.getChildCount() > 0) {
            boxLp.setMarginStart(WidgetFactory.dpToPx(this, 10.0f));
          }
          specRow.addView((View)box, (ViewGroup.LayoutParams)boxLp);
        }
      }
      body.addView((View)specRow, WidgetFactory.createTopMarginParams(this, 10));
    }
    body.addView(createTitle(getString(R.string.details)), WidgetFactory.createTopMarginParams(this, 28));
    LinearLayout info = WidgetFactory.createPaddedColumn(this, 4);
    info.setBackground(WidgetFactory.createOutlineBackground(this, 18.0f));
    if (hasEditions(source)) {
      if (fullGame != null) {
        addInfoRow(info, getString(R.string.f_edition), getString(canTryDemo(source) ? R.string.edition_free_demo : R.string.edition_full));
      }
      if (isPurchasable(source)) {
        addInfoRow(info, getString(R.string.f_full_price), formatPrice(source));
      }
    }
    addInfoRow(info, getString(R.string.f_type), getString("apk".equals(source.optString("kind")) ? R.string.f_native : R.string.f_inside));
    addInfoRow(info, getString(R.string.f_size), (sizeBytes > 0) ? WidgetFactory.formatFileSize(this, sizeBytes) : source.optString("size", "\u2014"));
    if ("apk".equals(source.optString("kind"))) {
      JSONObject apk = source.optJSONObject("apk");
      // optString returns a JSON null as the text "null", so that value is excluded along with
      // empty ones.
      if (apk != null && !apk.optString("versionName").isEmpty() && !"null".equals(apk.optString("versionName"))) {
        addInfoRow(info, getString(R.string.f_latest), apk.optString("versionName"));
      }
      String installed = "";
      // getPackageInfo throws when the package is not installed. The exception leaves installed
      // empty, and the row is omitted.
      try {
        String packageName = source.optString("package");
        installed = getPackageManager().getPackageInfo(packageName, 0).versionName;
        if (installed == null) {
          installed = "";
        }
      } catch (java.lang.Exception unused2) {
      }
      if (!installed.isEmpty()) {
        addInfoRow(info, getString(R.string.f_installed), installed);
      }
    } else if (source.optJSONObject("bundle") != null) {
      addInfoRow(info, getString(R.string.f_version), getString(R.string.f_build, source.optJSONObject("bundle").optInt("v")));
    }
    String developer = developerName(source);
    if (!developer.isEmpty()) {
      addInfoRow(info, getString(R.string.f_developer), developer);
    }
    if (!source.optString("release").isEmpty()) {
      addInfoRow(info, getString(R.string.f_release), source.optString("release"));
    }
    if (!source.optString("rating").isEmpty()) {
      addInfoRow(info, getString(R.string.f_rating), source.optString("rating"));
    }
    body.addView((View)info, WidgetFactory.createTopMarginParams(this, 10));
    if (!isLoggedOut()) {
      String slug3 = source.optString("kind");
      // The report row is shown only to signed-in users and only for apk items not flagged as a
      // bundle.
      if (("apk".equals(slug3)) && (!source.optBoolean("bundle"))) {
        JSONObject devInfo = source.optJSONObject("dev");
        String installerSlug = devInfo == null ? slug2 : devInfo.optString("main", slug2);
        View report = createRow(R.drawable.ic_bell, getString(R.string.inbox_report), getString(R.string.inbox_sub), new MainActionTask(this, installerSlug, 12));
        report.setBackground(WidgetFactory.createOutlineBackground(this, 20.0f));
        body.addView(report, WidgetFactory.createTopMarginParams(this, 24));
      }
    }
    ViewGroup topBar = new FrameLayout(this);
    GradientDrawable topFade = WidgetFactory.createRoundedBackground(-234091506, 0.0f, 0, 0);
    topFade.setAlpha(0);
    View border = new View(this);
    border.setBackgroundColor(452984831);
    border.setAlpha(0.0f);
    LinearLayout bar = WidgetFactory.createRowLayout(this);
    bar.setBackground(topFade);
    bar.setPadding(WidgetFactory.dpToPx(this, 12.0f), (this.topInset + WidgetFactory.dpToPx(this, 6.0f)), WidgetFactory.dpToPx(this, 16.0f), WidgetFactory.dpToPx(this, 6.0f));
    View back = WidgetFactory.createIconButton(this, R.drawable.ic_back, getString(R.string.back), -1);
    back.setBackground(WidgetFactory.wrapWithRipple(WidgetFactory.createRoundedBackground(1711276032, WidgetFactory.dpToPx(this, 20.0f), 0, 0), WidgetFactory.dpToPx(this, 20.0f)));
    WidgetFactory.setClickAction(back, new MainRunnable(this, 16));
    bar.addView(back, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 40.0f), WidgetFactory.dpToPx(this, 40.0f)));
    TextView topTitle = WidgetFactory.createHeading(this, title, 17.0f);
    WidgetFactory.setSingleEllipsizedLine(topTitle);
    topTitle.setAlpha(0.0f);
    topTitle.setImportantForAccessibility(2);
    ViewGroup.MarginLayoutParams titleLp = new WeightedLinearLayoutParams(0, -2, 1.0f);
    titleLp.setMarginStart(WidgetFactory.dpToPx(this, 12.0f));
    bar.addView((View)topTitle, (ViewGroup.LayoutParams)titleLp);
    String shareUrl = catalogItem == null ? "" : catalogItem.optString("url");
    // Share is offered only for an https URL. Without a catalog item the URL is empty and no share
    // button is added.
    if (shareUrl.startsWith("https://")) {
      View share = WidgetFactory.createIconButton(this, R.drawable.ic_share, getString(R.string.share_game), -1);
      share.setBackground(WidgetFactory.wrapWithRipple(WidgetFactory.createRoundedBackground(1711276032, WidgetFactory.dpToPx(this, 20.0f), 0, 0), WidgetFactory.dpToPx(this, 20.0f)));
      String message = getString(R.string.share_game_text, title, shareUrl);
      WidgetFactory.setClickAction(share, new AvatarOrShareTask(this, title, message, 1));
      ViewGroup.MarginLayoutParams shareLp = new WeightedLinearLayoutParams(WidgetFactory.dpToPx(this, 40.0f), WidgetFactory.dpToPx(this, 40.0f));
      shareLp.setMarginStart(WidgetFactory.dpToPx(this, 8.0f));
      bar.addView(share, (ViewGroup.LayoutParams)shareLp);
    }
    topBar.addView((View)bar, new FrameLayout.LayoutParams(-1, -2));
    topBar.addView(border, new FrameLayout.LayoutParams(-1, WidgetFactory.dpToPx(this, 1.0f), 80));
    screen.addView((View)topBar, new FrameLayout.LayoutParams(-1, -2, 48));
    scroll.setOnScrollChangeListener((View.OnScrollChangeListener)new ParallaxScrollListener(heroImg, heroH, topFade, border, topTitle));
    // The overlay is cleared first, so only one detail screen is ever attached.
    this.overlay.removeAllViews();
    this.overlay.addView((View)screen, new FrameLayout.LayoutParams(-1, -1));
    if (task != null && Downloads.isActive(slug2)) {
      // For a running download, its current state is stored under the slug.
      this.bindingPositions.put(slug2, task.state);
    }
    if (freshOpen) {
      // The card bounds are used once and then cleared. A later fresh open without new bounds uses
      // the slide-in instead.
      Rect origin = this.clipRect;
      this.clipRect = null;
      float pivotX = 0.0f;
      float pivotY = 0.0f;
      // With the pivot at the top-left, scaling to the card size and translating to its top-left
      // corner places the screen exactly over the card. A 540 px wide card on a 1080 px root
      // starts at scale 0.5.
      if (origin != null && ValueAnimator.areAnimatorsEnabled() && this.rootFrame.getWidth() > 0) {
        // Grow the screen out of the tapped card's bounds
        screen.setPivotX(pivotX);
        screen.setPivotY(pivotY);
        screen.setScaleX((float)origin.width() / this.rootFrame.getWidth());
        screen.setScaleY((float)origin.height() / this.rootFrame.getHeight());
        screen.setTranslationX((float)origin.left);
        screen.setTranslationY((float)origin.top);
        screen.setAlpha(0.0f);
        screen.animate().scaleX(1.0f).scaleY(1.0f).translationX(0.0f).translationY(0.0f).alpha(1.0f).setDuration(380L).setInterpolator(new DecelerateInterpolator(2.4f)).start();
      } else {
        screen.setAlpha(0.0f);
        screen.setTranslationX(getDirectionalOffset(40));
        screen.animate().alpha(1.0f).translationX(0.0f).setDuration(220L).start();
      }
      WidgetFactory.animateChildrenIn(body);
      int delay2 = 5;
      titleText.post(new UiTask(titleText, delay2));
    } else if (scrollTo > 0) {
      // Restore the previous scroll position once the rebuilt screen is laid out
      ViewTreeObserver observer = scroll.getViewTreeObserver();
      observer.addOnPreDrawListener(new ScrollOnPreDrawListener(observer, scroll, scrollTo));
    }
  }

  /**
   * Opens checkout for a key on the executor. Signed-out users are sent to login with the same key
   * instead.
   */
  public final void startCheckout(final String key, final Button button) {
    if (isLoggedOut()) {
      onLogin(key);
      return;
    }
    // The current label and color are captured before the button is restyled, and both are passed
    // to the purchase task.
    java.lang.CharSequence label = button == null ? null : button.getText();
    // The button's color comes from an Integer tag, and 2 is used when the button is null or the
    // tag is missing.
    int color = button == null || !(button.getTag() instanceof Integer) ? 2 : (java.lang.Integer) button.getTag();
    if (button != null) {
      WidgetFactory.styleButton(button, getString(R.string.opening_checkout), color, false);
    }
    String token = getToken();
    PurchaseRunnable task = new PurchaseRunnable(this, key, token, button, label, color);
    executor.execute(task);
  }
}
