package com.syvirix.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AnimatorAttachListener;
import unnamed.ApiConfig;
import unnamed.AppLog;
import unnamed.BackCallback;
import unnamed.DetailScreen;
import unnamed.DownloadItem;
import unnamed.FrameParams;
import unnamed.HttpResult;
import unnamed.InstallTask;
import unnamed.Installer;
import unnamed.LinearParams;
import unnamed.MessageTask;
import unnamed.NetUtils;
import unnamed.ReinstallListener;
import unnamed.ReleaseTask;
import unnamed.RemoveChildAction;
import unnamed.RunOnTextChange;
import unnamed.SearchActionListener;
import unnamed.SearchResultsUpdater;
import unnamed.TextAction;
import unnamed.Ui;
import unnamed.ViewAction;

public class MainActivity extends Activity {
    /**
     * Setting the lowest bit makes the seed odd, so it is never zero; a new value is drawn each
     * time the process starts.
     */
    public static final long randomSeed = new SecureRandom().nextLong() | 1L;
    public static final int[] sortOrder = {1, 0, 2, 3};
    public static final int[] editionLabelIds = {R.string.dev_demo, R.string.dev_full, R.string.dev_test};
    public static final String[] CATEGORIES = {"all", "free", "shooter", "rpg", "horror", "action", "racing", "openworld"};
    public DetailScreen detailScreen;
    public String detailSection;
    public FrameLayout detailMediaFrame;
    public int lastWidth;
    public int lastHeight;
    public long lastBackPressAt;
    public String detailSlug;
    public ScrollView detailScroll;
    public volatile long downloadedBytes;
    public volatile long lastProgressPost;
    public BackCallback backCallback;
    public String returnSlug;
    public String detailEdition;
    public LinearLayout panelHeader;
    public String pendingMessage;
    public LinearLayout panelList;
    public LinearLayout panelBody;
    public LinearLayout panelFooter;
    public EditText panelInput;
    public TextView panelStatus;
    public Button panelButton;
    public boolean panelOpen;
    public SharedPreferences prefs;
    public Runnable pendingTask;
    public long lastTickAt;
    public String selectedFilter;
    public long lastProgressLogAt;
    public long lastRedrawRequestAt;
    public JSONObject catalog;
    public long lastCheckMillis;
    public long lastDrawAt;
    public boolean loading;
    public long lastAutoUpdateMillis;
    public boolean refreshing;
    public long lastCatalogFetchAt;
    public long lastResumeAt;
    public String errorMessage;
    public JSONObject config;
    public int bottomInset;
    public int topInset;
    public FrameLayout rootFrame;
    public boolean insetsApplied;
    public FrameLayout contentFrame;
    public FrameLayout overlayFrame;
    public final ThreadPoolExecutor executor;
    public final Handler handler;
    public JSONArray catalogGames;
    public JSONArray extraGames;
    public final HashSet activeSlugs;
    public final HashSet installedSlugs;
    public int selectedTab;
    public final HashMap progressViews;
    public final HashMap drawnStates;
    public final HashMap lastStates;
    public final HashMap detailCache;
    public final HashMap redrawCounts;
    public final HashSet shownSlugs;

    public static void showSearchDialog(MainActivity activity) {
        // Games from both lists, keyed by slug; the first list wins on duplicates.
        LinkedHashMap gamesBySlug = new LinkedHashMap<>();
        int index = 0;
        while (true) {
            JSONArray catalogGames = activity.catalogGames;
            if (catalogGames == null || index >= catalogGames.length()) {
                break;
            }
            JSONObject game = activity.catalogGames.optJSONObject(index);
            if (game != null) {
                // On a duplicate slug within this list the later entry replaces the value but
                // keeps the first entry's position. A game without a slug is stored under the
                // empty key.
                gamesBySlug.put(game.optString("slug"), game);
            }
            index++;
        }
        int extraIndex = 0;
        while (true) {
            JSONArray extraGames = activity.extraGames;
            if (extraGames == null || extraIndex >= extraGames.length()) {
                break;
            }
            JSONObject game = activity.extraGames.optJSONObject(extraIndex);
            // Entries from the second list are only added for slugs not already present, so they
            // never replace a catalog entry.
            if (game != null && !gamesBySlug.containsKey(game.optString("slug"))) {
                gamesBySlug.put(game.optString("slug"), game);
            }
            extraIndex++;
        }
        LinearLayout content = Ui.linearLayout(activity, 0);
        content.setPadding(Ui.dp(activity, 20.0F), Ui.dp(activity, 16.0F), Ui.dp(activity, 20.0F), Ui.dp(activity, 8.0F));
        EditText input = Ui.editText(activity, activity.getString(R.string.search_hint), 1);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setPaddingRelative(Ui.dp(activity, 16.0F), Ui.dp(activity, 14.0F), Ui.dp(activity, 52.0F),
                Ui.dp(activity, 14.0F));
        ViewGroup inputFrame = new FrameLayout(activity);
        inputFrame.addView(input, new FrameLayout.LayoutParams(-1, -2));
        ImageView clearButton = Ui.iconButton(activity, R.drawable.ic_close,
                activity.getString(R.string.search_clear), -6645085);
        clearButton.setBackground(Ui.ripple(Ui.roundRect(0, Ui.dp(activity, 99.0F), 0, 0), Ui.dp(activity, 99.0F)));
        clearButton.setVisibility(View.GONE);
        ViewGroup.MarginLayoutParams clearParams = new FrameParams(Ui.dp(activity, 48.0F), Ui.dp(activity, 48.0F),
                Gravity.END | Gravity.CENTER_VERTICAL);
        clearParams.setMarginEnd(Ui.dp(activity, 2.0F));
        inputFrame.addView(clearButton, clearParams);
        Ui.onClick(clearButton, new TextAction(input, 4));
        content.addView(inputFrame, new LinearLayout.LayoutParams(-1, -2));
        // This is a one-element array so that the results updater and the editor-action listener
        // can share one mutable selection.
        String[] selectedSlug = {null};
        LinearLayout results = Ui.linearLayout(activity, 0);
        ScrollView resultsScroll = new ScrollView(activity);
        resultsScroll.addView(results);
        LinearLayout.LayoutParams resultsParams = new LinearParams(-1,
                Math.min(Ui.dp(activity, 380.0F), activity.getResources().getDisplayMetrics().heightPixels / 2));
        resultsParams.topMargin = Ui.dp(activity, 10.0F);
        content.addView(resultsScroll, resultsParams);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.search).setView(content)
                .setNegativeButton(R.string.close, null).create();
        SearchResultsUpdater updater = new SearchResultsUpdater(activity, results, input, clearButton, selectedSlug,
                gamesBySlug, dialog);
        input.addTextChangedListener(new RunOnTextChange(updater, 1));
        input.setOnEditorActionListener(new SearchActionListener(activity, selectedSlug, input, dialog));
        // The updater runs once before any typing so the list is filled when the dialog opens.
        updater.run();
        dialog.show();
        input.requestFocus();
        // The window only exists once the dialog has been created, so the keyboard request comes
        // after show().
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    public static File apkFile(Context context, String slug) {
        // The slug "app" maps to the self-update file. Every other slug becomes "<slug>.apk" under
        // files/apks.
        return new File(new File(context.getFilesDir(), "apks"),
                ("app".equals(slug) ? "syvirix-update" : slug) + ".apk");
    }

    public static File partFile(File file) {
        // The .part file sits beside the target, with the suffix appended to the full path.
        return new File(file.getPath() + ".part");
    }

    public static HttpResult postBytes(String path, byte[] body, String auth) {
        HttpURLConnection connection = null;
        try {
            connection = NetUtils.openConnection(ApiConfig.baseUrl(), path, auth);
            connection.setReadTimeout(90000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // Fixed-length streaming sends the body with a known length instead of buffering it.
            // It must match body.length exactly.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(body);
            }
            int responseCode = connection.getResponseCode();
            // For codes of 400 and above the error stream is read. That stream can be null, which
            // yields an empty body.
            InputStream inputStream = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = inputStream == null ? "" : new String(NetUtils.readAll(inputStream), StandardCharsets.UTF_8);
            // Only bodies starting with "{" are parsed; any other body gives an empty object.
            // Malformed JSON throws and ends up as code 0.
            return new HttpResult(responseCode, text.startsWith("{") ? new JSONObject(text) : new JSONObject());
        } catch (Exception e) {
            // Code 0 covers every failure, including a timeout or a parse error after a real
            // response.
            return new HttpResult(0, new JSONObject());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static boolean isXiaomiDevice() {
        String s = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        return s.contains("xiaomi") || s.contains("redmi") || s.contains("poco");
    }

    public static boolean hasEditions(JSONObject game) {
        return game != null && game.optJSONObject("editions") != null;
    }

    public static String apkKey(JSONObject game) {
        JSONObject apk = game.optJSONObject("apk");
        // The key changes whenever the APK hash changes. A game without "apk" yields "slug:".
        return game.optString("slug") + ":" + (apk == null ? "" : apk.optString("sha256"));
    }

    public static HashSet tagsFor(String genre) {
        // Matching is by substring, so one genre can produce several tags, and a null genre
        // produces none. The tag names match CATEGORIES entries other than "all" and "free".
        String s = genre == null ? "" : genre.toLowerCase(Locale.ROOT);
        HashSet set = new HashSet<>();
        if (s.contains("shooter") || s.contains("fps")) {
            set.add("shooter");
        }
        if (s.contains("rpg") || s.contains("fantasy") || s.contains("role")) {
            set.add("rpg");
        }
        if (s.contains("horror")) {
            set.add("horror");
        }
        if (s.contains("action") || s.contains("adventure") || s.contains("stealth")) {
            set.add("action");
        }
        if (s.contains("racing") || s.contains("driving")) {
            set.add("racing");
        }
        if (!s.contains("open world") && !s.contains("open-world")) {
            return set;
        }
        set.add("openworld");
        return set;
    }

    // SHA-256 hex digests of the signing certificates of an installed package; empty when unavailable.
    public static ArrayList signatureHashes(Context context, String packageName) {
        ArrayList list = new ArrayList<>();
        try {
            PackageManager packageManager = context.getPackageManager();
            Signature[] signatures;
            // From P onward, several signers give the current signers. A single signer gives its
            // whole certificate history, so a rotated key yields more than one hash.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = packageManager.getPackageInfo(packageName,
                        PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                if (signingInfo == null) {
                    signatures = null;
                } else if (signingInfo.hasMultipleSigners()) {
                    signatures = signingInfo.getApkContentsSigners();
                } else {
                    signatures = signingInfo.getSigningCertificateHistory();
                }
            } else {
                signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures != null) {
                for (Signature signature : signatures) {
                    list.add(NetUtils.hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
                }
            }
        } catch (Exception e) {}
        return list;
    }

    public static long installedVersionCode(Context context, String packageName) {
        // -1 means no package name or not installed; callers can compare any real version against
        // it.
        if (packageName == null || packageName.isEmpty()) {
            return -1L;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            // From P onward the long version code is used; older releases only have the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageInfo.getLongVersionCode();
            }
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1L;
        }
    }

    public static HttpResult awaitResponse(Future future) {
        if (future == null) {
            return null;
        }
        try {
            // The call waits at most 45 seconds. On timeout, interruption or a task exception, the
            // task is cancelled with interruption and null is returned, the same as for a null
            // future.
            return (HttpResult) future.get(45L, TimeUnit.SECONDS);
        } catch (Exception e) {
            future.cancel(true);
            return null;
        }
    }

    public static String categoryOf(JSONObject game) {
        String s = "";
        if (game != null) {
            s = game.optString("category", "");
        }
        if (s.isEmpty()) {
            // A missing or empty category counts as "pc".
            return "pc";
        }
        return s;
    }

    public final String categoryTitle(String category) {
        JSONObject object = findCategory(category);
        if (object != null && !object.optString("title").isEmpty()) {
            return object.optString("title");
        }
        // Without a configured title, only "original" gets its own label; every other category
        // uses the PC label.
        return getString("original".equals(category) ? R.string.cat_original : R.string.cat_pc);
    }

    public final void installGame(JSONObject game, String origin, long ticket) {
        String slug = game.optString("slug");
        String packageName = game.optString("package");
        String clientId = clientId();
        JSONObject apk = game.optJSONObject("apk");
        boolean signerMatches = isSignerMatching(this, packageName,
                apk != null && !apk.isNull("signer") ? apk.optString("signer") : null);
        ThreadPoolExecutor executor = this.executor;
        if (!signerMatches) {
            // A ticket of 0 means there is none. Otherwise the ticket is released before the
            // install is abandoned.
            if (ticket != 0L) {
                executor.execute(new ReleaseTask(clientId, ticket, 0));
            }
            // The installed copy is signed by someone else: it has to be removed before installing.
            String gameSlug = game.optString("slug");
            String gamePackage = game.optString("package");
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.signer_title, game.optString("title")))
                    .setMessage(R.string.signer_msg)
                    .setPositiveButton(R.string.reinstall, new ReinstallListener(this, gameSlug, gamePackage))
                    .setNegativeButton(R.string.cancel, null).show();
            return;
        }
        executor.execute(new InstallTask(this, slug, packageName, clientId, game, ticket, origin));
    }

    public final TextView saleBadge(JSONObject game) {
        TextView view = Ui.badge(this, "-" + Ui.formatNumber(this, salePercent(game), 0) + "%", -298619);
        view.setContentDescription(getString(R.string.sale_off, Ui.formatNumber(this, salePercent(game), 0) + "%"));
        // With system animations turned off the badge stays static. Otherwise the pulsing animator
        // is handed to an attach-state listener rather than started here.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            return view;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 1.0F, 0.35F);
        animator.setDuration(650L);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        view.addOnAttachStateChangeListener(new AnimatorAttachListener(animator, 1));
        return view;
    }

    public final void onDownloadUpdate(DownloadItem item) {
        if (rootFrame == null) {
            return;
        }
        // The drawn state is read before lastStates is updated. put returns the state seen on the
        // previous update, or null for the first one.
        Integer drawnState = (Integer) drawnStates.get(item.slug);
        Integer previousState = (Integer) lastStates.put(item.slug, item.state);
        if (previousState == null || previousState.intValue() != item.state) {
            AppLog.log("download " + item.slug + " state " + item.state + " " + item.permille() + "\u2030");
        }
        List views = (List) progressViews.get(item.slug);
        long now = SystemClock.uptimeMillis();
        lastTickAt = now;
        // Progress for state 1 is logged at most once every 5 seconds across all downloads.
        if (item.state == 1 && now - lastProgressLogAt >= 5000L) {
            lastProgressLogAt = now;
            AppLog.log("download " + item.slug + " " + item.permille() + "\u2030 "
                    + Ui.formatBytes(this, item.bytesDone) + " @" + Ui.formatBytes(this, item.speed) + "/s views="
                    + (views == null ? 0 : views.size()) + " draw " + (now - lastDrawAt) + " ms ago");
        }
        // A running download with nothing on screen to update: ask for a redraw, at most three times per state.
        if (views == null && item.state != 4 && previousState != null && previousState.intValue() == item.state
                && now - lastRedrawRequestAt >= 1500L && selectedTab != 3) {
            // Counts are keyed by slug plus state, so each new state allows three more redraw
            // requests. The 1.5-second spacing is shared by all slugs.
            Integer attempts = (Integer) redrawCounts.get(item.slug + item.state);
            if (attempts == null || attempts.intValue() < 3) {
                redrawCounts.put(item.slug + item.state, attempts != null ? attempts.intValue() + 1 : 1);
                lastRedrawRequestAt = now;
                AppLog.log("download " + item.slug + " tick with no views: redraw");
                redraw();
                return;
            }
        }
        // A full redraw happens when the state changed since the last update or differs from what
        // was drawn. Otherwise only the existing views are updated in place.
        if (previousState == null || previousState.intValue() != item.state
                || drawnState != null && drawnState.intValue() != item.state) {
            if (item.state == 4) {
                Downloads.tasks.remove(item.slug);
                if ("apk".equals(item.kind)) {
                    // The install only starts if the Installer has nothing pending for this slug,
                    // so repeated state-4 updates do not install twice.
                    if (!Installer.pending.containsKey(item.slug)) {
                        installDownloaded(item.slug);
                    }
                } else if ("self".equals(item.kind)) {
                    onSelfUpdateDownloaded();
                }
            } else if (item.state == 3 && item.errorMessage != null) {
                String slug = detailSlug;
                // An error is shown only while the detail page of that same game is open.
                if (slug != null && slug.equals(item.slug)) {
                    showError(item.errorMessage);
                }
            }
            redraw();
            return;
        }
        if (views != null) {
            // Each row holds a progress bar at index 0 and a label at index 1; either may be null.
            // The label's tag chooses which text it shows.
            for (View[] row : (List<View[]>) views) {
                View progress = row[0];
                if (progress != null) {
                    Ui.setProgress((ProgressBar) progress, item.permille());
                }
                View label = row[1];
                if (label != null) {
                    Object tag = label.getTag();
                    String text;
                    if (tag == null) {
                        text = downloadStatusText(item);
                    } else if ("head".equals(tag)) {
                        text = getString(item.state == 2 ? R.string.paused
                                : item.state == 3 ? R.string.dl_stopped
                                : item.installing ? R.string.installing_head : R.string.downloading);
                    } else if ("badge".equals(tag)) {
                        text = badgeText(item.slug);
                    } else {
                        // An unknown game falls back to an empty object so that actionLabel still
                        // gets a non-null game.
                        text = actionLabel(findGame(item.slug) == null ? new JSONObject() : findGame(item.slug),
                                new int[1]);
                    }
                    ((TextView) label).setText(text);
                }
            }
        }
    }

    public final int salePercent(JSONObject game) {
        JSONObject fullEdition = findEdition(editionsOf(game), "full");
        // A sale is shown only when the full edition exists and is available, the game can be
        // bought, nothing is owned yet and an original price exists.
        if (fullEdition != null && isPurchasable(game) && purchasedEdition(game) == null
                && fullEdition.optBoolean("available") && originalPriceText(game) != null) {
            JSONObject sale = fullEdition.optJSONObject("sale");
            if (sale == null) {
                return 0;
            }
            // The percent is clamped to 0–99; for example, 120 shows as 99 and -5 as 0.
            return Math.max(0, Math.min(99, sale.optInt("percent")));
        }
        return 0;
    }

    public final String labelFor(String key) {
        JSONObject config = this.config;
        JSONObject labels = config == null ? null : config.optJSONObject("labels");
        // Without a config or labels every key reads as empty, and so does a missing key.
        if (labels == null) {
            return "";
        }
        return labels.optString(key);
    }

    public final String priceLine(JSONObject game) {
        String original = originalPriceText(game);
        // Two spaces separate the current price from the original one; with no original price only
        // the current one is shown.
        return currentPriceText(game) + (original == null ? "" : "  ".concat(original));
    }

    public final TextView chip(String label, boolean selected) {
        TextView view = Ui.text(this, label, 14.0F, selected ? -674262 : -1, selected);
        view.setGravity(Gravity.CENTER);
        view.setPadding(Ui.dp(this, 16.0F), 0, Ui.dp(this, 16.0F), 0);
        view.setBackground(Ui.ripple(Ui.roundRect(selected ? 620082730 : 352321535, Ui.dp(this, 20.0F),
                !selected ? 654311423 : -674262, Ui.dp(this, 1.0F)), Ui.dp(this, 20.0F)));
        view.setClickable(true);
        view.setFocusable(true);
        view.setSelected(selected);
        Ui.pressEffect(view);
        return view;
    }

    public final void clearViews() {
        // The back callback is only registered on Tiramisu and later, so it is only removed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
            backCallback = null;
        }
        rootFrame = null;
        contentFrame = null;
        overlayFrame = null;
        detailSlug = null;
        detailScroll = null;
        // With panelOpen and detailSlug cleared, closePanel and closeDetail do nothing until new
        // views are built.
        panelOpen = false;
        detailScreen = null;
        detailMediaFrame = null;
    }

    public final void showPendingMessage() {
        String message = pendingMessage;
        // The message is cleared before posting so it is shown at most once. Blank messages are
        // dropped.
        pendingMessage = null;
        if (message != null && !message.trim().isEmpty()) {
            MessageTask task = new MessageTask(this, message, 2);
            handler.postDelayed(task, 400L);
        }
    }

    public final void closeDetail() {
        if (detailSlug == null) {
            return;
        }
        detailSlug = null;
        detailEdition = null;
        detailSection = null;
        // The page fades out and slides 32dp while the end action runs. The fields are cleared
        // first so refreshBackState sees the detail as closed.
        View page = overlayFrame.getChildCount() > 0 ? overlayFrame.getChildAt(0) : null;
        if (page != null) {
            page.animate().alpha(0.0F).translationX(dp(32)).setDuration(180L).withEndAction(new ViewAction(page, 2))
                    .start();
        }
        detailScroll = null;
        refreshBackState();
        setDetailMode(false);
    }

    public final String priceText(JSONObject edition) {
        // A price of zero or below is shown as free; any other value is formatted in USD.
        if (edition.optInt("price") <= 0) {
            return getString(R.string.st_free);
        }
        return Ui.formatPrice(this, edition.optInt("price"), "USD");
    }

    public final int screenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public final void closePanel() {
        if (!panelOpen) {
            return;
        }
        // The panel fields are cleared before any navigation so later callbacks do not touch the
        // closed panel.
        panelOpen = false;
        View page = null;
        panelList = null;
        panelBody = null;
        panelFooter = null;
        panelHeader = null;
        panelInput = null;
        panelStatus = null;
        panelButton = null;
        // A panel opened from a game page goes back to that page.
        String slug = returnSlug;
        // returnSlug is consumed once. On this path the detail page is reopened instead, with no
        // fade and no refreshBackState call here.
        if (slug != null) {
            returnSlug = null;
            openDetail(slug, null);
            return;
        }
        FrameLayout overlayFrame = this.overlayFrame;
        if (overlayFrame != null && overlayFrame.getChildCount() > 0) {
            page = overlayFrame.getChildAt(0);
        }
        if (page != null) {
            // The overlay is captured in a local so that the removal at the end of the animation
            // targets the frame the page belongs to.
            page.animate().alpha(0.0F).translationX(dp(32)).setDuration(160L)
                    .withEndAction(new RemoveChildAction(overlayFrame, page, 0)).start();
        }
        refreshBackState();
    }
}
