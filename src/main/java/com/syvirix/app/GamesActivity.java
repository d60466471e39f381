package com.syvirix.app;

import unnamed.ApiRouter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.DeviceAttestation;
import unnamed.DownloadItem;
import unnamed.GameRecencyComparator;
import unnamed.GamesExitTask;
import unnamed.ImageLoader;
import unnamed.LicenseFetcher;
import unnamed.PaddingInsetsListener;
import unnamed.Logger;
import unnamed.TaskRunnable2;
import unnamed.WidgetFactory;

/**
 * Grid of the library's games with covers, install and launch. Without a token
 * it shows an invitation to sign in. A syvirix://play/&lt;slug&gt; link remembers
 * the game, and the screen launches it as soon as it turns up in the library.
 */
public class GamesActivity extends Activity {
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public SharedPreferences prefs;
  public LinearLayout listLayout;
  public String startingSlug;            // game whose start is already under way (guards against a double tap)
  public String pendingSlug;             // game from a link, still to be launched
  public boolean linkFinal;              // the last check has happened: no more waiting

  @Override public final void attachBaseContext(Context base) {
    super.attachBaseContext(DeviceAttestation.applySavedLocale(base));
  }

  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ApiRouter.init(this);
    // This is a static field, so the language is shared app-wide. It is refreshed each time the
    // screen is created, after the saved locale has been applied.
    DeviceAttestation.acceptLanguage = DeviceAttestation.getLanguageOrDefault(this);
    prefs = getSharedPreferences("syvirix", MODE_PRIVATE);

    getWindow().setStatusBarColor(0xFF0C0C0E);
    getWindow().setNavigationBarColor(0xFF0C0C0E);

    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(0xFF0C0C0E);
    scroll.setFillViewport(true);
    scroll.setVerticalScrollBarEnabled(false);

    LinearLayout root = WidgetFactory.createPaddedColumn(this, 20);
    root.addView(WidgetFactory.createCaption(this, getString(R.string.games_eyebrow), 0xFFF2B544));
    TextView title = WidgetFactory.createDisplayText(this, getString(R.string.games_app_name), 30.0F);
    WidgetFactory.applyTextStyle(title);
    root.addView(title, WidgetFactory.createTopMarginParams(this, 4));

    listLayout = WidgetFactory.createPaddedColumn(this, 0);
    root.addView(listLayout, WidgetFactory.createTopMarginParams(this, 18));
    scroll.addView(root);
    scroll.setOnApplyWindowInsetsListener(new PaddingInsetsListener());
    setContentView(scroll);

    // The link is only recorded here. The launch itself happens in onResume through
    // resolvePendingLink, which runs after onCreate and after the grid has been loaded.
    populateGrid();
    handleDeepLink(getIntent());
  }

  /** A syvirix://play/&lt;slug&gt; link that arrives at the already open screen. */
  @Override public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent() pointing at the newest link, not the one the activity was first opened
    // with.
    setIntent(intent);
    handleDeepLink(intent);
  }

  /** Parses syvirix://play/&lt;slug&gt; and remembers the game. */
  public final void handleDeepLink(Intent intent) {
    Uri data = intent == null ? null : intent.getData();
    if (data == null || !"syvirix".equals(data.getScheme()) || !"play".equals(data.getHost())) return;
    if (data.getPathSegments().size() != 1) return;
    String slug = data.getLastPathSegment();
    // The slug must be 1 to 60 characters of lowercase letters, digits or hyphens.
    if (slug == null || !slug.matches("[a-z0-9-]{1,60}")) return;
    pendingSlug = slug;
    // A new link restarts the wait, so resolvePendingLink will not drop it until linkFinal is set
    // again.
    linkFinal = false;
    Logger.recordTrail("games launcher: link play " + slug);
  }

  /**
   * Rebuilds the whole grid from scratch. It runs on create, on every resume, and right after a
   * start begins, so that the button for that game shows it is starting.
   */
  public final void populateGrid() {
    listLayout.removeAllViews();
    String token = prefs.getString("token", null);
    if (token == null) {
      showNotice(getString(R.string.games_sign_in));
      return;
    }
    ArrayList<JSONObject> games = loadLibrary();
    if (games.isEmpty()) {
      showNotice(getString(R.string.games_none));
      return;
    }
    // A width of 600 dp or more gets 4 columns; narrower screens get 2.
    boolean tablet = getResources().getConfiguration().screenWidthDp >= 600;
    int columnsCount = tablet ? 4 : 2;
    LinearLayout row = null;
    for (int index = 0; index < games.size(); index++) {
      int column = index % columnsCount;
      if (column == 0) {
        row = WidgetFactory.createRowLayout(this);
        row.setGravity(Gravity.TOP);
        // A new row starts at every multiple of columnsCount. The first row has no top gap and
        // later rows have 16 dp.
        listLayout.addView(row, WidgetFactory.createTopMarginParams(this, index == 0 ? 0 : 16));
      }
      ViewGroup.MarginLayoutParams cellParams = WidgetFactory.createWeightedLayoutParams();
      // The 12 dp gap goes only between cells, so the first cell sits flush with the start edge.
      if (column != 0) cellParams.setMarginStart(WidgetFactory.dpToPx(this, 12.0F));
      final JSONObject game = games.get(index);
      String slug = game.optString("slug");
      String titleText = game.optString("title");
      ViewGroup card = WidgetFactory.createPaddedColumn(this, 0);
      // The game's cover loads into an ImageView inside the frame with the title.
      ImageView posterView = new ImageView(this);
      FrameLayout posterFrame = WidgetFactory.createCoverArt(this, titleText,
              WidgetFactory.parseColorOrDefault(game.optString("accent")), 14.0F, posterView);
      // 40 dp of padding plus a 12 dp gap between cells. Example: a 1080 px wide screen at density
      // 3 in 2 columns gives 52 dp = 156 px, so (1080 - 156) / 2 = 462 px.
      int thumbSize = (getResources().getDisplayMetrics().widthPixels
              - WidgetFactory.dpToPx(this, 28 + 12 * columnsCount)) / columnsCount;
      ImageLoader.loadImage(this, "cover", slug, prefs.getString("token", null),
              posterView, thumbSize);
      card.addView(posterFrame, new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, thumbSize * 3 / 2));
      if ("demo".equals(game.optString("edition"))) {
        TextView tag = WidgetFactory.createChip(this, getString(R.string.games_demo), 0xFFF2B544);
        FrameLayout.LayoutParams tagParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        tagParams.setMargins(WidgetFactory.dpToPx(this, 8.0F), WidgetFactory.dpToPx(this, 8.0F), 0, 0);
        posterFrame.addView(tag, tagParams);
      }
      TextView title = WidgetFactory.createTextView(this, titleText, 15.0F, 0xFFFFFFFF, true);
      title.setMaxLines(1);
      title.setEllipsize(TextUtils.TruncateAt.END);
      card.addView(title, WidgetFactory.createTopMarginParams(this, 8));
      // Status line: a download or install in progress shows a percentage; not installed
      // or an update available shows a warning; otherwise "ready".
      DownloadItem download = Downloads.getTask(game.optString("slug"));
      String liveLine = null;
      // A download task only counts while it is active. Otherwise the line falls back to the
      // install and update check.
      if (download != null && Downloads.isActive(game.optString("slug"))) {
          if (download.state == 2) {
              liveLine = getString(R.string.badge_paused, WidgetFactory.formatPercent(this, download.permille()));
          } else {
              liveLine = getString(download.installing
                      ? R.string.st_installing_pct : R.string.st_downloading_pct,
                      WidgetFactory.formatPercent(this, download.permille()));
          }
      }
      if (liveLine == null) {
        long currentVersion = MainActivity.installedVersionCode(this, game.optString("package"));
        JSONObject apk = game.optJSONObject("apk");
        // A negative version code means the package is not installed.
        if (currentVersion < 0L) {
          liveLine = getString(R.string.games_not_installed);
        } else if (apk != null && apk.optLong("versionCode") > currentVersion) {
          liveLine = getString(R.string.games_update);
        }
      }
      TextView status = WidgetFactory.createTextView(this, liveLine != null ? liveLine : getString(R.string.games_ready),
              12.5f, liveLine != null ? 0xFFFF8A5B : 0xFF34D399, false);
      status.setMaxLines(1);
      status.setEllipsize(TextUtils.TruncateAt.END);
      card.addView(status, WidgetFactory.createTopMarginParams(this, 2));
      // True only for the game whose start is in progress. Its button reads "starting" and is
      // disabled.
      boolean starting = startingSlug != null && startingSlug.equals(game.optString("slug"));
      Button playButton = WidgetFactory.createPrimaryButton(this, getString(starting ? R.string.games_starting : R.string.games_play), true);
      WidgetFactory.setIconLeft(playButton, R.drawable.ic_play);
      playButton.setEnabled(!starting);
      // The button passes linkMode false, so an available update sends the user to the game screen
      // first.
      WidgetFactory.setClickAction(playButton, new Runnable() { @Override public void run() { startGameDownload(game, false); } });
      card.addView(playButton, WidgetFactory.createTopMarginParams(this, 10));
      // Tapping the cover also starts the game.
      WidgetFactory.setClickAction(posterFrame, new Runnable() { @Override public void run() { startGameDownload(game, false); } });
      posterFrame.setContentDescription(getString(R.string.games_play_title, titleText));
      // row is never null here, because index 0 always has column 0 and creates the first row.
      row.addView(card, cellParams);
    }
    // Fills the last row with blank weighted cells so every cell keeps the same width. Example: 5
    // games in 2 columns gives (2 - 1) % 2 = 1 blank cell; 4 games gives 0.
    int emptyCells = (columnsCount - games.size() % columnsCount) % columnsCount;
    for (int i = 0; i < emptyCells; i++) {
      ViewGroup.MarginLayoutParams emptyParams = WidgetFactory.createWeightedLayoutParams();
      emptyParams.setMarginStart(WidgetFactory.dpToPx(this, 12.0F));
      row.addView(new View(this), emptyParams);
    }
  }

  /**
   * Checks the install, update, network and signature, and starts fetching the licence;
   * if something is wrong, opens the game screen with the reason.
   */
  public final void startGameDownload(final JSONObject game, boolean linkMode) {
    if (startingSlug != null) return; // one check-and-start at a time
    String slug = game.optString("slug");
    String pkg = game.optString("package");
    String token = prefs.getString("token", null);
    if (token == null) {
      openGameScreen(game, null);
      return;
    }
    long installed = MainActivity.installedVersionCode(this, pkg);
    JSONObject offeredApk = game.optJSONObject("apk");
    // A negative version code means the package is not installed, so the game screen is opened
    // with the install reason.
    if (installed < 0L) {
      openGameScreen(game, getString(R.string.games_get_why));
      return;
    }
    if (!linkMode && offeredApk != null && offeredApk.optLong("versionCode") > installed) {
      // An update is available: the game screen will show why.
      openGameScreen(game, getString(R.string.games_update_why));
      return;
    }
    ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
    // This only checks that an active network exists, not that it reaches the internet.
    Network offline = connectivity == null ? null : connectivity.getActiveNetwork();
    if (offline == null) {
      openGameScreen(game, getString(R.string.games_offline));
      return;
    }
    // A JSON null signer and a missing apk object both pass null.
    String wantedSigner = offeredApk != null && !offeredApk.isNull("signer")
        ? offeredApk.optString("signer") : null;
    // A signature mismatch opens the game screen without a reason.
    if (!MainActivity.isSignerMatching(this, pkg, wantedSigner)) {
      openGameScreen(game, null);
      return;
    }
    // Must be set before populateGrid so the redraw disables this game's button. onResume clears
    // it again.
    startingSlug = slug;
    populateGrid(); // this game's button reads "Starting…", so a second tap is impossible
    // The single-thread executor runs license fetches one at a time.
    executor.execute(new LicenseFetcher(this, slug, pkg, token, game, linkMode));
  }

  /** Opens the game screen in MainActivity, with a reason when there is one. */
  public final void openGameScreen(JSONObject game, String reason) {
    Intent intent = new Intent(this, MainActivity.class)
            .putExtra("game", game.optString("slug"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (reason != null) intent.putExtra("why", reason);
    startActivity(intent);
  }

  public final void showNotice(String message) {
    TextView notice = WidgetFactory.createTextView(this, message, 15.0F, 0xFF9A9AA3, false);
    listLayout.addView(notice, WidgetFactory.createTopMarginParams(this, 8));
    Button button = WidgetFactory.createPrimaryButton(this, getString(R.string.games_open_syvirix), true);
    WidgetFactory.setClickAction(button, new GamesExitTask(this, 0));
    listLayout.addView(button, WidgetFactory.createTopMarginParams(this, 16));
  }

  /** Unpacks the account's library cache into a list of games and sorts it. */
  public final ArrayList<JSONObject> loadLibrary() {
      ArrayList<JSONObject> games = new ArrayList<>();
      try {
          // A missing cache reads as an empty array. An unparseable cache leaves the list empty.
          JSONArray library = new JSONArray(prefs.getString("lib_cache", "[]"));
          for (int index = 0; index < library.length(); index++) {
              JSONObject item = library.optJSONObject(index);
              // only APK games are shown
              if (item != null && "apk".equals(item.optString("kind"))) games.add(item);
          }
      } catch (Exception ignored) { }
      // Install state is looked up once per game before sorting, not on every comparison. A
      // duplicate slug overwrites the earlier entry.
      HashMap<String, Boolean> installed = new HashMap<>();
      for (JSONObject game : games) {
          installed.put(game.optString("slug"),
                  MainActivity.installedVersionCode(this, game.optString("package")) >= 0L);
      }
      games.sort(new GameRecencyComparator(this, installed));
      return games;
  }

  @Override public final void onResume() {
    super.onResume();
    // Must be cleared before resolvePendingLink, which returns early while a start is marked as in
    // progress.
    startingSlug = null;
    populateGrid();
    resolvePendingLink();
    final String token = prefs.getString("token", null);
    if (token == null) return;
    executor.execute(new TaskRunnable2(this, token, 4));
  }

  @Override public final void onDestroy() {
    // Interrupts any running task and drops queued ones.
    executor.shutdownNow();
    super.onDestroy();
  }

  /** Launches the game from the link if it is already in the library. */
  public final void resolvePendingLink() {
    // A link waits while another start is in progress.
    if (pendingSlug == null || startingSlug != null) return;
    for (JSONObject game : loadLibrary()) {
      if (pendingSlug.equals(game.optString("slug"))) {
        // Cleared before launching, so a later resume does not start the same game again.
        pendingSlug = null;
        startGameDownload(game, true);
        return;
      }
    }
    // The game is not in the library: after the last check, or without a token, the link is dropped.
    if (linkFinal || prefs.getString("token", null) == null) {
      Logger.recordTrail("games launcher: link play " + pendingSlug + ": not in the library");
      pendingSlug = null;
    }
  }
}
