package com.syvirix.app;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.icu.text.DateFormat;
import android.icu.util.ULocale;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONObject;
import unnamed.NavigationTask;
import unnamed.ActionClickListener;
import unnamed.MainRunnable;
import unnamed.ClickDispatcher;
import unnamed.AddAppTask;
import unnamed.ProgressDetachListener;
import unnamed.ViewAttachListener;
import unnamed.DeviceAttestation;
import unnamed.ApiRouter;
import unnamed.ApkInstallDialogListener;
import unnamed.Logger;
import unnamed.AttachStateRunner;
import unnamed.AuthScreens;
import unnamed.AvatarOrShareTask;
import unnamed.AvatarUploadTask;
import unnamed.BackInvokeCallback;
import unnamed.BackHandler;
import unnamed.CardViewBuilder;
import unnamed.PullToRefreshLayout;
import unnamed.ChoiceClickListener;
import unnamed.CleanupTask;
import unnamed.MainActionClickListener;
import unnamed.ClickActionListener;
import unnamed.ClickForwarder;
import unnamed.DialogActionListener;
import unnamed.DialogClickHandler;
import unnamed.DialogClickListener;
import unnamed.DialogDismissListener;
import unnamed.DotIndicatorUpdater;
import unnamed.DownloadItem;
import unnamed.DownloadToggleTask;
import unnamed.DownloadWatchdog;
import unnamed.EditionChoice;
import unnamed.EffectsHelper;
import unnamed.FadeMaskView;
import unnamed.FrameCounter;
import unnamed.GravityLayoutParams;
import unnamed.GradientBackground;
import unnamed.ScrollFadeListener;
import unnamed.ApiResult;
import unnamed.ImageCache;
import unnamed.ImageLoader;
import unnamed.InboxOrdersFetcher;
import unnamed.InsetsLayoutListener;
import unnamed.ReportingService;
import unnamed.InstallResultReceiver;
import unnamed.PlayLaunchTask;
import unnamed.LastPlayedComparator;
import unnamed.LaunchTask;
import unnamed.LayoutChangeListener;
import unnamed.WeightedLinearLayoutParams;
import unnamed.ListItem;
import unnamed.MainActionTask;
import unnamed.MultiTaskRunnable;
import unnamed.NavTapRunnable;
import unnamed.NewsTask;
import unnamed.ParallaxScrollListener;
import unnamed.ProgressAnimator;
import unnamed.ProgressRefresher;
import unnamed.InstallAbortedException;
import unnamed.InstallBlockedException;
import unnamed.ShimmerProgressBar;
import unnamed.PurchaseClickListener;
import unnamed.PurchaseRunnable;
import unnamed.DialogClickListener2;
import unnamed.SignatureFailRunnable;
import unnamed.ViewRemoveTask;
import unnamed.ReportStatusTask;
import unnamed.ScrollOnPreDrawListener;
import unnamed.RoundOutlineProvider;
import unnamed.TextChangeListener;
import unnamed.RunnableClickListener;
import unnamed.ScreenshotOverlayTask;
import unnamed.ScrollToViewListener;
import unnamed.ScrollTopClickListener;
import unnamed.SubmitOnEnterListener;
import unnamed.ActionRunnable;
import unnamed.StarRatingView;
import unnamed.StarsTotalFormatter;
import unnamed.SwipePagerLayout;
import unnamed.SystemUiCompat;
import unnamed.TaskRunnable2;
import unnamed.TaskRunnable;
import unnamed.TranslateOnScrollListener;
import unnamed.WidgetFactory;
import unnamed.UiTask;
import unnamed.WelcomeRunnable;
import unnamed.XpLineFormatter;
import unnamed.ZoomImageView;

/**
 * Main screen of the app. rebuildPage discards the current page and builds the selected tab's page
 * again from the state held in these fields, so a change to any of them shows only after the next
 * rebuild.
 */
public class MainActivity extends Activity {
    /**
     * Setting the lowest bit makes the seed odd, so it is never zero; a new value is drawn each
     * time the process starts.
     */
    public static final long randomSeed = new SecureRandom().nextLong() | 1L;
    public View detailScreen;
    public String detailSection;
    public FrameLayout detailMediaFrame;
    public int lastWidth;
    public int lastHeight;
    public long lastBackPressAt;
    /**
     * Size of the app's own update. Volatile so that a size written on another thread is seen when
     * the account page is rebuilt on the UI thread. A value of 0 or less hides the size in the
     * update line, and 0 also skips the update prompt.
     */
    public volatile long selfUpdateSize;
    public BackInvokeCallback backCallback;
    public String detailEdition;
    public LinearLayout panelHeader;
    public String pendingMessage;
    public LinearLayout panelList;
    public LinearLayout panelBody;
    public LinearLayout panelFooter;
    public EditText panelInput;
    public TextView panelStatus;
    public Button panelButton;
    public SharedPreferences prefs;
    public Runnable pendingTask;
    public String selectedFilter;
    public long lastProgressLogAt;
    public long lastRedrawRequestAt;
    public JSONObject playerProfile;
    public long lastCheckMillis;
    public boolean libraryLoaded;
    public boolean refreshing;
    public long lastCatalogFetchAt;
    public long lastResumeAt;
    public String errorMessage;
    public int bottomInset;
    public int topInset;
    public FrameLayout rootFrame;
    public boolean insetsApplied;
    public FrameLayout contentFrame;
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>());
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final HashSet installedSlugs = new HashSet<>();
    public final HashMap lastStates = new HashMap<>();
    public final HashMap detailCache = new HashMap<>();
    public final HashMap redrawCounts = new HashMap<>();
    public final HashSet shownSlugs = new HashSet<>();

    public static void showSearchDialog(MainActivity activity) {
        // Games from both lists, keyed by slug; the first list wins on duplicates.
        LinkedHashMap gamesBySlug = new LinkedHashMap<>();
        int index = 0;
        while (true) {
            JSONArray catalogItems = activity.catalogItems;
            if (catalogItems == null || index >= catalogItems.length()) {
                break;
            }
            JSONObject game = activity.catalogItems.optJSONObject(index);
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
            JSONArray allGames = activity.allGames;
            if (allGames == null || extraIndex >= allGames.length()) {
                break;
            }
            JSONObject game = activity.allGames.optJSONObject(extraIndex);
            // Entries from the second list are only added for slugs not already present, so they
            // never replace a catalog entry.
            if (game != null && !gamesBySlug.containsKey(game.optString("slug"))) {
                gamesBySlug.put(game.optString("slug"), game);
            }
            extraIndex++;
        }
        LinearLayout content = WidgetFactory.createPaddedColumn(activity, 0);
        content.setPadding(WidgetFactory.dpToPx(activity, 20.0F), WidgetFactory.dpToPx(activity, 16.0F), WidgetFactory.dpToPx(activity, 20.0F), WidgetFactory.dpToPx(activity, 8.0F));
        EditText input = WidgetFactory.createTextField(activity, activity.getString(R.string.search_hint), InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setPaddingRelative(WidgetFactory.dpToPx(activity, 16.0F), WidgetFactory.dpToPx(activity, 14.0F), WidgetFactory.dpToPx(activity, 52.0F),
                WidgetFactory.dpToPx(activity, 14.0F));
        ViewGroup inputFrame = new FrameLayout(activity);
        inputFrame.addView(input, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView clearButton = WidgetFactory.createIconButton(activity, R.drawable.ic_close,
                activity.getString(R.string.search_clear), -6645085);
        clearButton.setBackground(WidgetFactory.wrapWithRipple(WidgetFactory.createRoundedBackground(0, WidgetFactory.dpToPx(activity, 99.0F), 0, 0), WidgetFactory.dpToPx(activity, 99.0F)));
        clearButton.setVisibility(View.GONE);
        ViewGroup.MarginLayoutParams clearParams = new GravityLayoutParams(WidgetFactory.dpToPx(activity, 48.0F), WidgetFactory.dpToPx(activity, 48.0F),
                Gravity.END | Gravity.CENTER_VERTICAL);
        clearParams.setMarginEnd(WidgetFactory.dpToPx(activity, 2.0F));
        inputFrame.addView(clearButton, clearParams);
        WidgetFactory.setClickAction(clearButton, new UiTask(input, 4));
        content.addView(inputFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // This is a one-element array so that the results updater and the editor-action listener
        // can share one mutable selection.
        String[] selectedSlug = {null};
        LinearLayout results = WidgetFactory.createPaddedColumn(activity, 0);
        ScrollView resultsScroll = new ScrollView(activity);
        resultsScroll.addView(results);
        LinearLayout.LayoutParams resultsParams = new WeightedLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.min(WidgetFactory.dpToPx(activity, 380.0F), activity.getResources().getDisplayMetrics().heightPixels / 2));
        resultsParams.topMargin = WidgetFactory.dpToPx(activity, 10.0F);
        content.addView(resultsScroll, resultsParams);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.search).setView(content)
                .setNegativeButton(R.string.close, null).create();
        ActionRunnable updater = new ActionRunnable(activity, results, input, clearButton, selectedSlug,
                gamesBySlug, dialog);
        input.addTextChangedListener(new TextChangeListener(updater, 1));
        input.setOnEditorActionListener(new SubmitOnEnterListener(activity, selectedSlug, input, dialog));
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

    /**
     * Marks every occurrence of the search text in the view's text with the accent colour. The
     * match ignores case; an empty query leaves the text as it is.
     */
    public static void highlightMatch(TextView view, String query) {
        CharSequence text = view.getText();
        if (query == null || query.isEmpty() || text == null || text.length() == 0) {
            return;
        }
        String lower = text.toString().toLowerCase(Locale.ROOT);
        String needle = query.toLowerCase(Locale.ROOT);
        SpannableString marked = new SpannableString(text);
        boolean found = false;
        for (int at = lower.indexOf(needle); at >= 0; at = lower.indexOf(needle, at + needle.length())) {
            marked.setSpan(new ForegroundColorSpan(0xFFF2B544), at, at + needle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            found = true;
        }
        if (found) {
            view.setText(marked);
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

    /**
     * Installs a downloaded APK through a PackageInstaller session; runs on the executor. The
     * archive is checked first: one that does not parse, or that belongs to another package, is
     * damaged and deleted (InstallAbortedException). A session still open for the slug, or an
     * installer that refuses a new one, means busy (InstallBlockedException). The copy is written
     * into the session with its progress in installProgress, then committed; the result arrives as
     * the com.syvirix.app.INSTALLED broadcast that InstallResultReceiver handles, tagged with this
     * run's randomSeed so a result from an earlier run is told apart. The session id and version
     * go into pendingInstalls, which flushInstalls checks for sessions that vanished.
     */
    public static void installApk(MainActivity activity, File file, String packageName, String slug, String version,
            ProgressAnimator progress) throws IOException, InstallAbortedException, InstallBlockedException {
        PackageManager packageManager = activity.getPackageManager();
        PackageInfo archive = packageManager.getPackageArchiveInfo(file.getPath(), 0);
        if (archive == null || (packageName != null && !packageName.isEmpty() && !packageName.equals(archive.packageName))) {
            // A damaged file would be offered again and again, so it goes and the next tap downloads
            // it anew.
            file.delete();
            throw new InstallAbortedException("not an installable APK for " + packageName);
        }
        PackageInstaller installer = packageManager.getPackageInstaller();
        Object[] previous = (Object[]) pendingInstalls.get(slug);
        if (previous != null && installer.getSessionInfo((Integer) previous[0]) != null) {
            throw new InstallBlockedException("session " + previous[0] + " still open for " + slug);
        }
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        if (packageName != null && !packageName.isEmpty()) {
            params.setAppPackageName(packageName);
        }
        long total = file.length();
        params.setSize(total);
        int sessionId;
        try {
            sessionId = installer.createSession(params);
        } catch (IllegalStateException busy) {
            // Thrown when too many sessions are open.
            throw new InstallBlockedException(busy.getMessage());
        }
        pendingInstalls.put(slug, new Object[]{sessionId, version});
        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
            try (InputStream in = new FileInputStream(file); OutputStream out = session.openWrite("base.apk", 0, total)) {
                byte[] buffer = new byte[65536];
                long copied = 0L;
                long lastPost = 0L;
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    copied += read;
                    long now = SystemClock.uptimeMillis();
                    // At most four progress posts a second reach the main thread.
                    if (now - lastPost >= 250L) {
                        lastPost = now;
                        activity.mainHandler.post(new ProgressRefresher(activity, slug, copied, total));
                    }
                }
                session.fsync(out);
                activity.mainHandler.post(new ProgressRefresher(activity, slug, copied, total));
            }
            Intent result = new Intent("com.syvirix.app.INSTALLED").setPackage(activity.getPackageName())
                    .putExtra("slug", slug).putExtra("v", version).putExtra("run", randomSeed)
                    // 0: a tracked install; InstallResultReceiver skips its bookkeeping for a non-zero dev.
                    .putExtra("dev", 0L);
            // The installer adds the status extras to this intent, so from API 31 it must be mutable.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent pending = PendingIntent.getBroadcast(activity, sessionId, result, flags);
            session.commit(pending.getIntentSender());
            Logger.recordTrail("install " + slug + " committed session " + sessionId);
        } catch (IOException | RuntimeException e) {
            session.abandon();
            pendingInstalls.remove(slug);
            throw e;
        } finally {
            session.close();
        }
    }

    public static ApiResult postBytes(String path, byte[] body, String auth) {
        HttpURLConnection connection = null;
        try {
            connection = DeviceAttestation.openConnection(ApiRouter.getCurrent(), path, auth);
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
            String text = inputStream == null ? "" : new String(DeviceAttestation.readStream(inputStream), StandardCharsets.UTF_8);
            // Only bodies starting with "{" are parsed; any other body gives an empty object.
            // Malformed JSON throws and ends up as code 0.
            return new ApiResult(responseCode, text.startsWith("{") ? new JSONObject(text) : new JSONObject());
        } catch (Exception e) {
            // Code 0 covers every failure, including a timeout or a parse error after a real
            // response.
            return new ApiResult(0, new JSONObject());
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

    // The "editions" object of a game (keys demo / full / dev), or null when it has none.
    public static JSONObject editionsOf(JSONObject game) {
        return game == null ? null : game.optJSONObject("editions");
    }

    // One edition out of an "editions" object; null when either is missing.
    public static JSONObject findEdition(JSONObject editions, String key) {
        return editions == null ? null : editions.optJSONObject(key);
    }

    // Callers pass resolveGame(game), so the library copy of the game is the one asked.
    public static JSONObject getEdition(JSONObject game, String key) {
        return findEdition(editionsOf(game), key);
    }

    /**
     * JSON array to a list of its object entries; entries that are not objects are skipped and a
     * null array gives an empty list.
     */
    public static ArrayList<JSONObject> toObjectList(JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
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
                    list.add(DeviceAttestation.toHex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
                }
            }
        } catch (Exception e) {}
        return list;
    }

    /**
     * True when the catalogue names no signer, or when one of the installed package's certificate
     * hashes is that signer. Without readable certificates (not installed, or the lookup failed) a
     * named signer never matches.
     */
    public static boolean isSignerMatching(Context context, String packageName, String signer) {
        if (signer == null || signer.isEmpty()) {
            return true;
        }
        for (Object hash : signatureHashes(context, packageName)) {
            // toHex gives lower case; the catalogue value is compared without regard to case.
            if (signer.equalsIgnoreCase((String) hash)) {
                return true;
            }
        }
        return false;
    }

    // Launcher intent of an installed package, or null when there is none (or no package name).
    public static Intent findLaunchIntent(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return null;
        }
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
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

    public static ApiResult awaitResponse(Future future) {
        if (future == null) {
            return null;
        }
        try {
            // The call waits at most 45 seconds. On timeout, interruption or a task exception, the
            // task is cancelled with interruption and null is returned, the same as for a null
            // future.
            return (ApiResult) future.get(45L, TimeUnit.SECONDS);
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
        JSONObject object = findAppById(category);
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
        String clientId = getToken();
        JSONObject apk = game.optJSONObject("apk");
        boolean signerMatches = isSignerMatching(this, packageName,
                apk != null && !apk.isNull("signer") ? apk.optString("signer") : null);
        ThreadPoolExecutor executor = this.executor;
        if (!signerMatches) {
            // A ticket of 0 means there is none. Otherwise the ticket is released before the
            // install is abandoned.
            if (ticket != 0L) {
                executor.execute(new SignatureFailRunnable(clientId, ticket, 0));
            }
            // The installed copy is signed by someone else: it has to be removed before installing.
            String gameSlug = game.optString("slug");
            String gamePackage = game.optString("package");
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.signer_title, game.optString("title")))
                    .setMessage(R.string.signer_msg)
                    .setPositiveButton(R.string.reinstall, new DialogClickListener2(this, gameSlug, gamePackage))
                    .setNegativeButton(R.string.cancel, null).show();
            return;
        }
        executor.execute(new PlayLaunchTask(this, slug, packageName, clientId, game, ticket, origin));
    }

    public final TextView saleBadge(JSONObject game) {
        TextView view = WidgetFactory.createLabel(this, "-" + WidgetFactory.formatNumber(this, salePercent(game), 0) + "%", -298619);
        view.setContentDescription(getString(R.string.sale_off, WidgetFactory.formatNumber(this, salePercent(game), 0) + "%"));
        // With system animations turned off the badge stays static. Otherwise the pulsing animator
        // is handed to an attach-state listener rather than started here.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            return view;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 1.0F, 0.35F);
        animator.setDuration(650L);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        view.addOnAttachStateChangeListener(new ViewAttachListener(animator, 1));
        return view;
    }

    public final void onDownloadUpdate(DownloadItem item) {
        if (rootFrame == null) {
            return;
        }
        // The drawn state is read before lastStates is updated. put returns the state seen on the
        // previous update, or null for the first one.
        Integer drawnState = (Integer) drawnStates.get(item.id);
        Integer previousState = (Integer) lastStates.put(item.id, item.state);
        if (previousState == null || previousState != item.state) {
            Logger.recordTrail("download " + item.id + " state " + item.state + " " + item.permille() + "\u2030");
        }
        List views = (List) detailCache.get(item.id);
        long now = SystemClock.uptimeMillis();
        lastRedrawTime = now;
        // Progress for state 1 is logged at most once every 5 seconds across all downloads.
        if (item.state == 1 && now - lastProgressLogAt >= 5000L) {
            lastProgressLogAt = now;
            Logger.recordTrail("download " + item.id + " " + item.permille() + "\u2030 "
                    + WidgetFactory.formatFileSize(this, item.bytesDone) + " @" + WidgetFactory.formatFileSize(this, item.speed) + "/s views="
                    + (views == null ? 0 : views.size()) + " draw " + (now - lastFrameTime) + " ms ago");
        }
        // A running download with nothing on screen to update: ask for a redraw, at most three times per state.
        if (views == null && item.state != 4 && previousState != null && previousState == item.state
                && now - lastRedrawRequestAt >= 1500L && selectedTab != 3) {
            // Counts are keyed by slug plus state, so each new state allows three more redraw
            // requests. The 1.5-second spacing is shared by all slugs.
            Integer attempts = (Integer) redrawCounts.get(item.id + item.state);
            if (attempts == null || attempts < 3) {
                redrawCounts.put(item.id + item.state, attempts != null ? attempts + 1 : 1);
                lastRedrawRequestAt = now;
                Logger.recordTrail("download " + item.id + " tick with no views: redraw");
                refreshProgress();
                return;
            }
        }
        // A full redraw happens when the state changed since the last update or differs from what
        // was drawn. Otherwise only the existing views are updated in place.
        if (previousState == null || previousState != item.state
                || drawnState != null && drawnState != item.state) {
            if (item.state == 4) {
                Downloads.tasks.remove(item.id);
                if ("apk".equals(item.kind)) {
                    // The install only starts if the ReportingService has nothing pending for this slug,
                    // so repeated state-4 updates do not install twice.
                    if (!ReportingService.pending.containsKey(item.id)) {
                        installGame(item.id);
                    }
                } else if ("self".equals(item.kind)) {
                    checkAppUpdate();
                }
            } else if (item.state == 3 && item.message != null) {
                String slug = pendingSlug;
                // An error is shown only while the detail page of that same game is open.
                if (slug != null && slug.equals(item.id)) {
                    showMessageDialog(item.message);
                }
            }
            refreshProgress();
            return;
        }
        if (views != null) {
            // Each row holds a progress bar at index 0 and a label at index 1; either may be null.
            // The label's tag chooses which text it shows.
            for (View[] row : (List<View[]>) views) {
                View progress = row[0];
                if (progress != null) {
                    WidgetFactory.setProgressAnimated((ProgressBar) progress, item.permille());
                }
                View label = row[1];
                if (label != null) {
                    Object tag = label.getTag();
                    String text;
                    if (tag == null) {
                        text = getDisplayName(item);
                    } else if ("head".equals(tag)) {
                        text = getString(item.state == 2 ? R.string.paused
                                : item.state == 3 ? R.string.dl_stopped
                                : item.installing ? R.string.installing_head : R.string.downloading);
                    } else if ("badge".equals(tag)) {
                        text = statusLabel(item.id);
                    } else {
                        // An unknown game falls back to an empty object so that actionLabel still
                        // gets a non-null game.
                        text = statusLabel(findGameBySlug(item.id) == null ? new JSONObject() : findGameBySlug(item.id),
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
                && fullEdition.optBoolean("available") && getOriginalPriceText(game) != null) {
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
        JSONObject config = this.storeExtras; // the store extras carry the labels
        JSONObject labels = config == null ? null : config.optJSONObject("labels");
        // Without a config or labels every key reads as empty, and so does a missing key.
        if (labels == null) {
            return "";
        }
        return labels.optString(key);
    }

    // Games in the list that fall under a CATEGORIES key, matched the way the upcoming row filters.
    public final int countGenre(String category, ArrayList games) {
        int count = 0;
        for (Object entry : games) {
            JSONObject game = (JSONObject) entry;
            boolean match;
            if ("all".equals(category)) match = true;
            else if ("free".equals(category)) match = game.optBoolean("free");
            else match = tagsFor(game.optString("genre")).contains(category);
            if (match) count++;
        }
        return count;
    }

    // Label of a CATEGORIES key; an unknown key reads as "all".
    public final int genreChipRes(String category) {
        switch (category == null ? "" : category) {
            case "free": return R.string.genre_free;
            case "shooter": return R.string.genre_shooter;
            case "rpg": return R.string.genre_rpg;
            case "horror": return R.string.genre_horror;
            case "action": return R.string.genre_action;
            case "racing": return R.string.genre_racing;
            case "openworld": return R.string.genre_openworld;
            default: return R.string.genre_all;
        }
    }

    public final String priceLine(JSONObject game) {
        String original = getOriginalPriceText(game);
        // Two spaces separate the current price from the original one; with no original price only
        // the current one is shown.
        return formatPrice(game) + (original == null ? "" : "  ".concat(original));
    }

    public final TextView chip(String label, boolean selected) {
        TextView view = WidgetFactory.createTextView(this, label, 14.0F, selected ? -674262 : Color.WHITE, selected);
        view.setGravity(Gravity.CENTER);
        view.setPadding(WidgetFactory.dpToPx(this, 16.0F), 0, WidgetFactory.dpToPx(this, 16.0F), 0);
        view.setBackground(WidgetFactory.wrapWithRipple(WidgetFactory.createRoundedBackground(selected ? 620082730 : 352321535, WidgetFactory.dpToPx(this, 20.0F),
                !selected ? 654311423 : -674262, WidgetFactory.dpToPx(this, 1.0F)), WidgetFactory.dpToPx(this, 20.0F)));
        view.setClickable(true);
        view.setFocusable(true);
        view.setSelected(selected);
        WidgetFactory.setPressEffect(view);
        return view;
    }

    public final void clearViews() {
        // The back callback is only registered on Tiramisu and later, so it is only removed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
            backCallback = null;
        }
        rootFrame = null;
        container = null;
        contentFrame = null;
        overlay = null;
        pendingSlug = null;
        mainScroll = null;
        // With detailOpen and pendingSlug cleared, closePanel and closeDetail do nothing until new
        // views are built.
        detailOpen = false;
        detailScreen = null;
        detailMediaFrame = null;
    }

    public final void showPendingMessage() {
        String message = pendingMessage;
        // The message is cleared before posting so it is shown at most once. Blank messages are
        // dropped.
        pendingMessage = null;
        if (message != null && !message.trim().isEmpty()) {
            MainActionTask task = new MainActionTask(this, message, 2);
            handler.postDelayed(task, 400L);
        }
    }

    public final void closeDetail() {
        if (pendingSlug == null) {
            return;
        }
        pendingSlug = null;
        detailEdition = null;
        detailSection = null;
        // The page fades out and slides 32dp while the end action runs. The fields are cleared
        // first so updateBackCallback sees the detail as closed.
        View page = overlay.getChildCount() > 0 ? overlay.getChildAt(0) : null;
        if (page != null) {
            page.animate().alpha(0.0F).translationX(directionalDp(32)).setDuration(180L).withEndAction(new ListItem(page, 2))
                    .start();
        }
        mainScroll = null;
        updateBackCallback();
        setDetailMode(false);
    }

    /**
     * While a detail screen covers the page, the page and the tab bar beneath it are hidden from
     * accessibility services, so a screen reader does not walk into views the user cannot see.
     */
    public final void setDetailMode(boolean on) {
        int mode = on ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO;
        if (container != null) {
            container.setImportantForAccessibility(mode);
        }
        if (tabBar != null) {
            tabBar.setImportantForAccessibility(mode);
        }
    }

    public final String priceText(JSONObject edition) {
        // A price of zero or below is shown as free; any other value is formatted in USD.
        if (edition.optInt("price") <= 0) {
            return getString(R.string.st_free);
        }
        return WidgetFactory.formatCurrency(this, edition.optInt("price"), "USD");
    }

    public final int screenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public final void closePanel() {
        if (!detailOpen) {
            return;
        }
        // The panel fields are cleared before any navigation so later callbacks do not touch the
        // closed panel.
        detailOpen = false;
        View page = null;
        panelList = null;
        panelBody = null;
        panelFooter = null;
        panelHeader = null;
        panelInput = null;
        panelStatus = null;
        panelButton = null;
        // A panel opened from a game page goes back to that page.
        String slug = backTarget;
        // backTarget is consumed once. On this path the detail page is reopened instead, with no
        // fade and no updateBackCallback call here.
        if (slug != null) {
            backTarget = null;
            openGame(slug, null);
            return;
        }
        FrameLayout overlay = this.overlay;
        if (overlay != null && overlay.getChildCount() > 0) {
            page = overlay.getChildAt(0);
        }
        if (page != null) {
            // The overlay is captured in a local so that the removal at the end of the animation
            // targets the frame the page belongs to.
            page.animate().alpha(0.0F).translationX(directionalDp(32)).setDuration(160L)
                    .withEndAction(new ViewRemoveTask(overlay, page, 0)).start();
        }
        // A panel opened over a detail screen leaves the page hidden from accessibility.
        setDetailMode(false);
        updateBackCallback();
    }
    // Tab order is row order: Store, Library, Downloads, Account.
    public static final int[] sortOrder = {1, 0, 2, 3};
    public PullToRefreshLayout refreshLayout;
    public ScrollView mainScroll;
    public View pageState;
    public String pendingSlug;
    public String updateSha256;
    public long cacheExpiresAt;
    public boolean refreshInFlight;
    public boolean libraryFetched;
    public long lastRedrawTime;
    public String pendingOpenSlug;
    public View tabIndicator;
    public View headerScrim;
    public JSONArray appList;
    public boolean overlayShown;
    public FrameLayout container;
    public FrameLayout overlay;
    public HorizontalScrollView chipScroll;
    public LinearLayout tabBar;
    public JSONArray allGames = new JSONArray();
    public JSONArray catalogItems = new JSONArray();
    public JSONObject account;
    public final HashMap installConfirmIntents = new HashMap<>();
    public String genreFilter = "all";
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
                tile.addView(WidgetFactory.createGradientView(this, false, 0, 0x660B0B0D, 0xE60B0B0D), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WidgetFactory.dpToPx(this, 10) + tileW * 3 / 2 / 3, Gravity.BOTTOM));
                JSONObject dev = game.optJSONObject("dev");
                TextView devBadge = null;
                if (dev != null) {
                    JSONObject visible = dev.optJSONObject("options");
                    String devEdition = dev.optString("edition", "full"); String main = dev.optString("main", game.optString("slug"));
                    // If the edition is not one of editionKeys, the index falls back to 1
                    // ("full").
                    int keyIndex = 1; for (int k = 0; k < 3; k++) if (editionKeys[k].equals(devEdition)) keyIndex = k;
                    String badge = editionLabel(keyIndex, visible);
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
                    FrameLayout.LayoutParams markerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
                    markerParams.setMargins(0, WidgetFactory.dpToPx(this, 6), WidgetFactory.dpToPx(this, 6), 0);
                    tile.addView(devBadge, markerParams);
                }
                // This button is never attached to a layout here. It only carries the label and
                // click behaviour that the state badge copies and forwards to.
                Button tileButton = WidgetFactory.createPrimaryButton(this, "", true);
                bindActionButton(tileButton, game);
                int gameInstallState = installState(game);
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
                    ImageView stateIcon = WidgetFactory.createIcon(this, badgeRes, tint);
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
                FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                footerParams.setMargins(WidgetFactory.dpToPx(this, 8), 0, WidgetFactory.dpToPx(this, 8), WidgetFactory.dpToPx(this, 8));
                tile.addView(footer, footerParams);
                DownloadItem dTask = Downloads.getTask(slug);
                // A bar is shown only for an active task. It is registered so later progress
                // updates reach this view.
                if (dTask != null && Downloads.isActive(slug)) {
                    ShimmerProgressBar bar = WidgetFactory.createProgressBar(this);
                    bar.setProgress(dTask.permille());
                    tile.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WidgetFactory.dpToPx(this, 3), Gravity.BOTTOM));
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
        TextView titleView = WidgetFactory.createHeadline(this, text, 20.0f);
        WidgetFactory.applyTextStyle(titleView);
        return titleView;
    }

    public final void dismissOverlay() {
        // The flag is cleared before the fade so repeat calls do nothing and the back callback
        // sees the overlay as closed right away. The panel is removed only when the animation
        // ends.
        if (!overlayShown) return;
        overlayShown = false;
        View panel = overlay != null && overlay.getChildCount() > 0 ? overlay.getChildAt(0) : null;
        if (panel != null) panel.animate().alpha(0).translationX(directionalDp(32)).setDuration(160).withEndAction(new ViewRemoveTask(overlay, panel, 1)).start();
        // A sheet opened over a detail screen leaves the page hidden from accessibility.
        setDetailMode(false);
        updateBackCallback();
    }

    /**
     * Closes a card sheet whose button queued a download, so the progress shows on the page
     * beneath. Without animation the sheet is removed at once; with it, as dismissOverlay does.
     */
    public final void collapse(boolean animate) {
        if (!overlayShown) return;
        if (animate) {
            dismissOverlay();
            return;
        }
        overlayShown = false;
        if (overlay != null) overlay.removeAllViews();
        setDetailMode(false);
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
        slideDirection = step; selectedTab = target;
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
        moveTabIndicator(true);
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
        Logger.recordTrail("auto-update " + (enable ? "on" : "off"));
        UpdateJob.setEnabled(this, enable);
        // Notification permission is requested only when turning updates on, and an update pass
        // starts at once.
        if (enable) requestNotificationPermission(false);
        refreshProgress();
        if (enable) runAutoUpdate("switch");
    }

    public final LinearLayout createRow(int leadingIcon, String primary, String detail, Runnable onTap) {
        LinearLayout row = WidgetFactory.createRowLayout(this);
        row.setMinimumHeight(WidgetFactory.dpToPx(this, 60));
        row.setPadding(WidgetFactory.dpToPx(this, 12), WidgetFactory.dpToPx(this, 8), WidgetFactory.dpToPx(this, 12), WidgetFactory.dpToPx(this, 8));
        row.setBackground(WidgetFactory.wrapWithRipple(WidgetFactory.createRoundedBackground(Color.TRANSPARENT, WidgetFactory.dpToPx(this, 16), 0, 0), WidgetFactory.dpToPx(this, 16)));
        row.setClickable(true); row.setFocusable(true);
        FrameLayout iconBox = new FrameLayout(this);
        iconBox.setBackground(WidgetFactory.createRoundedBackground(0x14FFFFFF, WidgetFactory.dpToPx(this, 12), 0, 0));
        iconBox.addView(WidgetFactory.createIcon(this, leadingIcon, 0xFFF2B544), new FrameLayout.LayoutParams(WidgetFactory.dpToPx(this, 20), WidgetFactory.dpToPx(this, 20), Gravity.CENTER));
        row.addView(iconBox, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 40), WidgetFactory.dpToPx(this, 40)));
        LinearLayout text = WidgetFactory.createPaddedColumn(this, 0); text.setPaddingRelative(WidgetFactory.dpToPx(this, 14), 0, 0, 0);
        text.addView(WidgetFactory.createTextView(this, primary, 15, 0xFFFFFFFF, true));
        text.addView(WidgetFactory.createTextView(this, detail, 12, 0xFF9A9AA3, false));
        row.addView(text, WidgetFactory.createWeightedLayoutParams());
        View chevron = WidgetFactory.createIcon(this, R.drawable.ic_back, 0xFF5E5E68);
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
        if (followRefresh && strip != null && refreshLayout != null) {
            ScrollView vertical = refreshLayout.scrollView;
            ViewTreeObserver treeObserver = strip.getViewTreeObserver();
            treeObserver.addOnPreDrawListener(new ScrollToViewListener(this, treeObserver, strip, vertical));
        }
    }

    public final String getOriginalPriceText(JSONObject game) {
        JSONObject purchase = getEdition(resolveGame(game), "full");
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
        page.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        headerScrim = WidgetFactory.createGradientView(this, false, 0xF50C0C0E, 0xC70C0C0E, 0x0C0C0E);
        page.addView(headerScrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.TOP));
        // Scrim behind the bottom bar.
        View barScrim = WidgetFactory.createGradientView(this, false, 0x0C0C0E, 0xF50C0C0E, 0xFF0C0C0E);
        page.addView(barScrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  WidgetFactory.dpToPx(this, 96), Gravity.BOTTOM));
        FrameLayout bar = new FrameLayout(this);
        bar.setBackground(WidgetFactory.createRoundedBackground(0xFA141418, WidgetFactory.dpToPx(this, 26), 0x1AFFFFFF, WidgetFactory.dpToPx(this, 1)));
        bar.setClipToOutline(true);
        bar.setElevation(WidgetFactory.dpToPx(this, 12));
        bar.setPadding(WidgetFactory.dpToPx(this, 8), WidgetFactory.dpToPx(this, 4), WidgetFactory.dpToPx(this, 8), WidgetFactory.dpToPx(this, 4));
        tabIndicator = new View(this);
        tabIndicator.setBackground(WidgetFactory.createRoundedBackground(0x2EF2B544, WidgetFactory.dpToPx(this, 12), 0, 0));
        // The tab indicator stays invisible until it is positioned.
        tabIndicator.setAlpha(0f);
        bar.addView(tabIndicator, new FrameLayout.LayoutParams(WidgetFactory.dpToPx(this, 60), WidgetFactory.dpToPx(this, 32), Gravity.TOP | Gravity.LEFT));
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
            ImageView iconView = WidgetFactory.createIcon(this, icons[i], 0xFF5E5E68);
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
        bar.addView(tabBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tabBar.addOnLayoutChangeListener(new LayoutChangeListener(this, 0));
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        barParams.leftMargin = barParams.rightMargin = WidgetFactory.dpToPx(this, 14);
        barParams.bottomMargin = WidgetFactory.dpToPx(this, 12);
        page.addView(bar, barParams);
        bar.addOnLayoutChangeListener(new LayoutChangeListener(this, 1));
        rootFrame.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay = new FrameLayout(this); rootFrame.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootFrame.setOnApplyWindowInsetsListener(new InsetsLayoutListener(this, page, barParams, bar));
        setContentView(rootFrame);
        // All caches share one try block, so a parse error in one skips the caches read after it.
        // The libraryLoaded and storeLoaded flags are set only when the matching list cache exists.
        try {
            String libraryCache = prefs.getString("lib_cache", null), storeCache = prefs.getString("store_cache", null);
            if (libraryCache != null) { allGames = new JSONArray(libraryCache); libraryLoaded = true; }
            if (storeCache != null) { catalogItems = new JSONArray(storeCache); storeLoaded = true; }
            String devicesCache = prefs.getString("extras_cache", "");
            if (!devicesCache.isEmpty()) storeExtras = new JSONObject(devicesCache);
            String popularCache = prefs.getString("categories_cache", "");
            if (!popularCache.isEmpty()) appList = new JSONArray(popularCache);
            String demoCache = prefs.getString("player_cache", "");
            if (!demoCache.isEmpty()) playerProfile = new JSONObject(demoCache);
        } catch (Exception ignored) {}
        account = new JSONObject();
        // Verification defaults to true when nothing is stored.
        try { account.put("username", prefs.getString("user", "")).put("email", prefs.getString("email", "")).put("verified", prefs.getBoolean("verified", true)); } catch (Exception ignored) {}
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
        // A non-full refresh is skipped while refreshInFlight is set. A full refresh always starts.
        if (refreshInFlight && !full) return; refreshInFlight = true;
        // openGame measures its 20 s refresh spacing from here.
        lastRefreshMs = System.currentTimeMillis();
        if (refreshLayout != null && full) refreshLayout.setRefreshing(true);
        executor.execute(new MainActionTask(this, authToken, 11));
    }

    public final void showDialog(String name, AlertDialog.Builder builder) {
        // The dialog's name is recorded before the dialog shows, and the dismiss listener
        // receives the same name.
        openDialogName = name; Logger.recordTrail("dialog " + name);
        Dialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogDismissListener(this, name));
        dialog.show();
    }

    public final boolean isDemoAvailable(JSONObject game) {
        JSONObject purchase = getEdition(resolveGame(game), "demo");
        // A demo needs both a "demo" edition entry and its "available" flag set.
        return purchase != null && purchase.optBoolean("available");
    }

    public String authMode;
    public String authEmail;
    public String currentSlug;
    public String authCode;
    public LinearLayout categoryContainer;
    public String pendingStatus;
    public LinearLayout buildsContainer;
    public String backTarget;
    public LinearLayout attachmentList;
    public Runnable pendingAction;
    public JSONObject updateInfo;
    public long lastDownloadTap;
    public long downloadStartedAt;
    public JSONObject currentUser;
    public boolean viewRevert;
    public FrameLayout screenFrame;
    public final Handler mainHandler = handler;
    /**
     * Holds a tab id taken from sortOrder, not a tab bar child index.
     */
    public int selectedTab;
    public String activeFilter;

    public final void loadBuilds() {
        String token = getToken();
        LinearLayout list = buildsContainer;
        InboxOrdersFetcher task = new InboxOrdersFetcher(this, token, list, 0);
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
        if (!activeDownloads.containsKey(apkKey(app))) {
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
        LinearLayout row = WidgetFactory.createRowLayout(this);
        row.setGravity(Gravity.CENTER);
        for (int i = 0; i < 3; i++) {
            String key = editionKeys[i];
            String label = editionLabel(i, options);
            JSONObject option = options == null ? null : options.optJSONObject(key);
            boolean available = option != null && option.optBoolean("available");
            boolean selected = key.equals(edition);
            // Selected wins over available for text, fill and border colours.
            TextView chip = WidgetFactory.createTextView(this, label, 12.0F, selected ? -15987698 : available ? Color.WHITE : -10592664, true);
            chip.setLetterSpacing(0.1F);
            chip.setGravity(Gravity.CENTER);
            int padH = WidgetFactory.dpToPx(this, 14.0F);
            int padV = WidgetFactory.dpToPx(this, 8.0F);
            chip.setPadding(padH, padV, padH, padV);
            chip.setBackground(WidgetFactory.createRoundedBackground(selected ? -871100 : 352321535, WidgetFactory.dpToPx(this, 20.0F),
                    selected ? 0 : available ? 1090519039 : 452984831, WidgetFactory.dpToPx(this, 1.0F)));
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
            WidgetFactory.setClickAction(chip, new EditionChoice(this, available, label, selected, app, mainSlug, key));
            WidgetFactory.setPressEffect(chip);
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0.0F);
            // The margin goes only between chips, so the row stays centred.
            if (i > 0) {
                params.setMarginStart(WidgetFactory.dpToPx(this, 8.0F));
            }
            row.addView(chip, params);
        }
        LinearLayout column = WidgetFactory.createPaddedColumn(this, 0);
        TextView caption = WidgetFactory.createTextView(this, getString(R.string.dev_builds), 11.0F, -6645085, false);
        caption.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        caption.setGravity(Gravity.CENTER);
        column.addView(caption);
        column.addView(row, WidgetFactory.createTopMarginParams(this, 6));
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
            buildLayout();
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
        if (getToken() == null) {
            return;
        }
        prefs.edit().putBoolean("verified", true).apply();
        Toast.makeText(this, R.string.verified_toast, Toast.LENGTH_LONG).show();
        // Before the UI exists there is nothing to refresh, so it is built from scratch with
        // pending work cleared.
        if (container == null) {
            pendingAction = null;
            pendingSlug = null;
            buildLayout();
            return;
        }
        rebuildPage(true);
    }

    public final void reportStatus(String token, long reportId, String status, String detail) {
        // A report with id 0 is never sent; negative ids still are.
        if (reportId == 0L) {
            return;
        }
        executor.execute(new ReportStatusTask(token, reportId, status, detail));
    }

    public final boolean isStagedComplete(JSONObject app) {
        // Only an APK with no active download can count as complete. It also needs findPackageInfo
        // to succeed and the staged size to reach the declared size.
        if ("apk".equals(app.optString("kind")) && !activeDownloads.containsKey(apkKey(app))) {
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
                    float y = WidgetFactory.dpToPx(this, 8.0F) + top;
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
        return WidgetFactory.dpToPx(this, dp) * sign;
    }

    public final void startDownload(String slug, boolean confirmed) {
        JSONObject app = findGameBySlug(slug);
        if (app != null) {
            Logger.recordTrail("tap download " + slug + (confirmed ? " (confirmed)" : ""));
            lastDownloadTap = SystemClock.uptimeMillis();
            String kind = app.optString("kind");
            String type = "apk";
            boolean isApk = "apk".equals(kind);
            // An installed APK whose appState is 4 needs no download; only the buttons are
            // refreshed.
            if (isApk && installedVersionCode(this, app.optString("package")) >= 0L && installState(app) == 4) {
                refreshProgress();
                return;
            }
            JSONObject asset = app.optJSONObject(isApk ? "apk" : "bundle");
            if (asset != null) {
                File file = isApk ? apkFile(this, slug) : getGameFile(slug);
                // The install permission is requested before any size check, and nothing is queued
                // in this call.
                if (isApk && !getPackageManager().canRequestPackageInstalls()) {
                    showInstallPermissionDialog(slug, app.optString("title"));
                    return;
                }
                boolean metered = false;
                // A large APK that is fully staged, has no part file and is not confirmed is
                // handed to startApkDownload with a follow-up action for this slug instead of
                // being queued.
                if (isApk && !confirmed && asset.optLong("size") > 1073741824L && !partFile(file).exists()
                        && isStagedComplete(app)) {
                    Toast.makeText(this, R.string.dl_smart_wait, Toast.LENGTH_SHORT).show();
                    startApkDownload(app, new MainActionTask(this, slug, 20));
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
                    Downloads.startTask(this,
                            new DownloadItem(slug, type, app.optString("title"),
                            (isApk ? "/api/app/apk/" : "/api/app/bundle/") + slug,
                            asset.optString("sha256"), asset.optLong("size"), file, app));
                    requestNotificationPermission(false);
                    downloadStartedAt = SystemClock.uptimeMillis();
                    lastProgressAt = 0L;
                    // Removing before posting keeps a single pending watchdog run, restarted 400
                    // ms after each queued download.
                    mainHandler.removeCallbacks(progressTask);
                    mainHandler.postDelayed(progressTask, 400L);
                    refreshProgress();
                    return;
                }
                long assetSize = asset.optLong("size");
                MainActionTask action = new MainActionTask(this, slug, 21);
                long usableSpace = getFilesDir().getUsableSpace();
                // A large download needs room for twice the asset plus the figure left to fetch. A
                // 2 GiB asset with 2 GiB still to fetch asks for 6 GiB free in the internal files
                // directory.
                long needed = assetSize * 2L + size;
                String title = app.optString("title");
                if (usableSpace < needed) {
                    showDialog("no-space",
                            new AlertDialog.Builder(this).setTitle(R.string.big_no_space_title)
                            .setMessage(getString(R.string.dl_no_space, WidgetFactory.formatFileSize(this, needed - usableSpace)))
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
                            WidgetFactory.formatFileSize(this, size));
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.big_title, title)).setMessage(message);
                    if (metered) {
                        builder.setPositiveButton(R.string.dl_anyway, new DialogActionListener(action, 0))
                                .setNegativeButton(R.string.wait_wifi, new DialogClickListener(this, 0));
                    } else {
                        builder.setPositiveButton(R.string.download, new DialogActionListener(action, 1))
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
        int accent = WidgetFactory.parseColorOrDefault(app.optString("accent"));
        LinearLayout card = WidgetFactory.createPaddedColumn(this, 0);
        card.setClipToPadding(false);
        ImageView image = new ImageView(this);
        ViewGroup cover = WidgetFactory.createCoverArt(this, title, accent, 16.0F, image);
        ImageLoader.loadImage(this, "upcover", slug, getToken(), image, width);
        cover.addView(WidgetFactory.createGradientView(this, false, 0, 0, 1997278222),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        String eta = app.optString("etaLabel");
        // Testing entries and entries without an ETA show their label; others show the ETA.
        TextView badge = WidgetFactory.createLabel(this, app.optBoolean("testing") || eta.isEmpty() ? app.optString("label") : eta,
                app.optBoolean("testing") ? -871100 : -30117);
        ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        params.setMargins(WidgetFactory.dpToPx(this, 8.0F), WidgetFactory.dpToPx(this, 8.0F), WidgetFactory.dpToPx(this, 8.0F), 0);
        cover.addView(badge, params);
        if (app.optBoolean("free")) {
            ViewGroup.MarginLayoutParams freeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
            freeParams.setMargins(WidgetFactory.dpToPx(this, 8.0F), 0, WidgetFactory.dpToPx(this, 8.0F), WidgetFactory.dpToPx(this, 8.0F));
            cover.addView(WidgetFactory.createLabel(this, getString(R.string.st_free), -13315175), freeParams);
        }
        WidgetFactory.setElevationWithShadow(cover, accent, 12.0F);
        // Cover height is 1.5 times the width, so 200 px wide gives 300 px.
        card.addView(cover, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width * 3 / 2));
        TextView titleView = WidgetFactory.createHeadline(this, title, 15.0F);
        titleView.setMaxLines(2);
        TextUtils.TruncateAt end = TextUtils.TruncateAt.END;
        titleView.setEllipsize(end);
        card.addView(titleView, WidgetFactory.createTopMarginParams(this, 10));
        String developer = app.optString("developer");
        // Only the text before the first " · " is kept. A separator at index 0 keeps the whole
        // string.
        int separator = developer.indexOf(" \u00b7 ");
        TextView meta = WidgetFactory.createTextView(this,
                (separator > 0 ? developer.substring(0, separator) : developer) + " \u00b7 " + app.optString("year"),
                12.0F, -6645085, false);
        meta.setMaxLines(1);
        meta.setEllipsize(end);
        card.addView(meta, WidgetFactory.createTopMarginParams(this, 2));
        card.setContentDescription(title + ", " + app.optString("label"));
        card.setClickable(true);
        card.setFocusable(true);
        card.setOnClickListener(new ChoiceClickListener(this, app, 2));
        WidgetFactory.setPressEffect(card);
        return card;
    }

    public final long getDeclaredSize(JSONObject app) {
        // Sizes come from the catalog entry found by slug, so the passed object only supplies the
        // slug. A missing entry or asset gives 0.
        JSONObject entry = findGameBySlug(app.optString("slug"));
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
        banner.setBackground(WidgetFactory.createRoundedBackground(-15066594, WidgetFactory.dpToPx(this, 18.0F), 536870911,
                WidgetFactory.dpToPx(this, 1.0F)));
        banner.setClipToOutline(true);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        banner.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ImageLoader.loadImage(this, imageKind, slug, getToken(), image, screenWidth());
        // Gradient stops are reversed in right-to-left layouts so the shading mirrors along with
        // the start-aligned text column.
        banner.addView(WidgetFactory.createGradientView(this, true,
                getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                ? new int[]{856427534, -972289010, -99873778} : new int[]{-99873778, -972289010, 856427534}),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        banner.addView(WidgetFactory.createGradientView(this, false, 0, 789518, 1712065550),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout textColumn = WidgetFactory.createPaddedColumn(this, 0);
        textColumn.setGravity(Gravity.CENTER_VERTICAL);
        textColumn.setPadding(WidgetFactory.dpToPx(this, 16.0F), WidgetFactory.dpToPx(this, 12.0F),
                WidgetFactory.dpToPx(this, 12.0F), WidgetFactory.dpToPx(this, 12.0F));
        ViewGroup badgeRow = WidgetFactory.createRowLayout(this);
        // addView throws if the badge or button already has a parent, so each call needs fresh
        // views.
        badgeRow.addView(badge);
        textColumn.addView(badgeRow);
        TextView titleView = WidgetFactory.createHeadline(this, title, 18.0F);
        titleView.setMaxLines(1);
        TextUtils.TruncateAt end = TextUtils.TruncateAt.END;
        titleView.setEllipsize(end);
        textColumn.addView(titleView, WidgetFactory.createTopMarginParams(this, 6));
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView subtitleView = WidgetFactory.createTextView(this, subtitle, 12.0F, -638258710, false);
            // The subtitle gets one line when a button follows and two otherwise.
            subtitleView.setMaxLines(button != null ? 1 : 2);
            subtitleView.setEllipsize(end);
            textColumn.addView(subtitleView, WidgetFactory.createTopMarginParams(this, 3));
        }
        if (button != null) {
            LinearLayout.LayoutParams params = new WeightedLinearLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = WidgetFactory.dpToPx(this, 10.0F);
            textColumn.addView(button, params);
        }
        // The text column takes 64% of the screen width, so 1080 px gives 691 px.
        banner.addView(textColumn, new FrameLayout.LayoutParams(screenWidth() * 64 / 100,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        banner.setClickable(true);
        banner.setFocusable(true);
        banner.setOnClickListener(new RunnableClickListener(onClick, 3));
        WidgetFactory.setPressEffect(banner);
        return banner;
    }

    public final void startWorldDownload(String slug) {
        JSONObject app = findGameBySlug(slug);
        if (app != null && hasWorldUpdate(app) && !Downloads.isActive(slug)) {
            if (!getPackageManager().canRequestPackageInstalls()) {
                showInstallPermissionDialog(slug, app.optString("title"));
                return;
            }
            JSONObject world = app.optJSONObject("world");
            // bytes >> 20 counts whole mebibytes, so 3221225472 bytes logs 3072 MB.
            Logger.recordTrail("tap world " + slug + " " + world.optInt("n") + " files " + (world.optLong("bytes") >> 20) + " MB");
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
            Downloads.startTask(this, new DownloadItem(slug, "vol", title, "/api/app/volumes", set, bytes, manifest, app));
            requestNotificationPermission(false);
            refreshProgress();
            return;
        }
        refreshProgress();
    }

    public final void promptUpdate() {
        // Prompts once per versionCode. The code is stored before the dialog shows, so dismissing
        // it does not bring it back. A selfUpdateSize of 0 skips the prompt, and a negative one
        // leaves the size out of the message.
        if (updateInfo != null && selfUpdateSize != 0L && prefs.getInt("upd_prompted", 0) < updateInfo.optInt("versionCode")
                && !isFinishing()) {
            prefs.edit().putInt("upd_prompted", updateInfo.optInt("versionCode")).apply();
            new AlertDialog.Builder(this).setTitle(R.string.update_title)
                    .setMessage(selfUpdateSize > 0L
                    ? getString(R.string.update_msg, updateInfo.optString("versionName"),
                            WidgetFactory.formatFileSize(this, selfUpdateSize))
                    : getString(R.string.update_msg_n, updateInfo.optString("versionName")))
                    .setPositiveButton(R.string.update, new DialogClickListener(this, 3))
                    .setNegativeButton(R.string.later, null).show();
        }
    }
    /**
     * ORing in the low bit makes the nonce always odd, so it can never be zero whatever the
     * generator returns.
     */
    public static final long SESSION_NONCE = new SecureRandom().nextLong() | 1L;
    public static final String[] GENRES = {"all", "free", "shooter", "rpg", "horror", "action", "racing", "openworld"};
    public volatile long progressStamp;
    public String noticeText;
    public LinearLayout footerBar;
    public boolean overlayClosing;
    public String bannerText;
    public String deviceId;
    public JSONObject data;
    public long lastPingMs;
    public long lastRefreshMs;
    public long lastSyncMs;
    public boolean overlayExpanded;
    public LinearLayout contentColumn;
    public JSONArray news;
    public final HashSet seenSlugs = new HashSet<>();
    // Install flush every 45 s while installs are in flight (updateProgress, scheduleInstallPoll).
    public final DownloadWatchdog watchdog = new DownloadWatchdog(this, 1);

    /**
     * Adds a stars section built from the player profile's catalog[key]. Nothing is added when the
     * profile, its catalog or the array is missing, or when the array is empty.
     */
    public final void addStarsSection(LinearLayout layout, String key) {
        JSONObject player = this.playerProfile;
        JSONArray stars = null;
        JSONObject playerCatalog;
        if (player == null) {
            playerCatalog = null;
        } else {
            playerCatalog = player.optJSONObject("catalog");
        }
        if (playerCatalog != null) {
            stars = playerCatalog.optJSONArray(key);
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
            layout.addView(WidgetFactory.createCaption(this, getString(R.string.stars_title), -6645085),
                    WidgetFactory.createTopMarginParams(this, 26));
            LinearLayout card = WidgetFactory.createPaddedColumn(this, 14);
            card.setBackground(WidgetFactory.createOutlineBackground(this, 22.0F));
            card.addView(WidgetFactory.createTextView(this, getString(R.string.stars_count, total), 15.0F,
                    total > 0 ? -1455752 : Color.WHITE, true));
            for (int index = 0; index < stars.length(); index++) {
                JSONObject item = stars.optJSONObject(index);
                if (item != null) {
                    boolean earned = item.optBoolean("earned");
                    int count = item.optInt("stars");
                    // A missing or non-positive "max" becomes 1, so the fraction never shows a
                    // zero or negative denominator.
                    int max = Math.max(1, item.optInt("max", 1));
                    LinearLayout row = WidgetFactory.createRowLayout(this);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    View starIcon = WidgetFactory.createTextView(this, "\u2605", 18.0F, earned ? -871100 : -10592664, false);
                    // The star glyph is decorative, so it is hidden from accessibility services;
                    // the title and score carry the meaning.
                    starIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    row.addView(starIcon, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 28.0F), ViewGroup.LayoutParams.WRAP_CONTENT));
                    TextView titleView = WidgetFactory.createTextView(this, item.optString("title"), 14.0F,
                            earned ? Color.WHITE : -6645085, earned);
                    titleView.setMaxLines(2);
                    titleView.setEllipsize(TextUtils.TruncateAt.END);
                    row.addView(titleView, WidgetFactory.createWeightedLayoutParams());
                    // Wrapped in directional isolates so the fraction reads the same in RTL layouts.
                    TextView scoreView = WidgetFactory.createTextView(this,
                            new StringBuilder("\u2066").append(earned ? count : 0).append("/").append(max)
                            .append("\u2069").toString(), 12.0F, earned ? -1455752 : -10592664, true);
                    scoreView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                    scoreView.setGravity(Gravity.CENTER);
                    scoreView.setMinWidth(WidgetFactory.dpToPx(this, 42.0F));
                    scoreView.setPadding(WidgetFactory.dpToPx(this, 6.0F), WidgetFactory.dpToPx(this, 3.0F),
                            WidgetFactory.dpToPx(this, 6.0F), WidgetFactory.dpToPx(this, 3.0F));
                    scoreView.setBackground(WidgetFactory.createRoundedBackground(352321535, WidgetFactory.dpToPx(this, 8.0F), 0, 0));
                    row.addView(scoreView, WidgetFactory.createStartMarginParams(this, 10));
                    card.addView(row, WidgetFactory.createTopMarginParams(this, 10));
                }
            }
            card.addView(WidgetFactory.createTextView(this, getString(R.string.stars_sub), 12.0F, -10592664, false),
                    WidgetFactory.createTopMarginParams(this, 10));
            layout.addView(card, WidgetFactory.createTopMarginParams(this, 10));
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
        freeSpaceArgs[0] = WidgetFactory.formatFileSize(this, usableSpace);
        addSectionHeader(layout, title, getString(R.string.free_space, freeSpaceArgs));
        // Iterates over a copy of the active map's values, so the map can change while the cards
        // are being built.
        ArrayList items = new ArrayList<>(Downloads.tasks.values());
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
                layout.addView(WidgetFactory.createCaption(this, getString(R.string.active), -6645085),
                        WidgetFactory.createTopMarginParams(this, 22));
            }
            LinearLayout card = WidgetFactory.createPaddedColumn(this, 0);
            card.setBackground(DeviceAttestation.createPillBackground(this));
            card.setPadding(WidgetFactory.dpToPx(this, 14.0F), WidgetFactory.dpToPx(this, 14.0F),
                    WidgetFactory.dpToPx(this, 14.0F), WidgetFactory.dpToPx(this, 14.0F));
            ViewGroup header = WidgetFactory.createRowLayout(this);
            card.addView(header);
            JSONObject game = item.game;
            int accent = game == null ? -871100 : WidgetFactory.parseColorOrDefault(game.optString("accent"));
            ImageView cover = new ImageView(this);
            if (game != null) {
                FrameLayout coverFrame = WidgetFactory.createCoverArt(this, item.title, accent, 12.0F, cover);
                String slug = item.id;
                String token = getToken();
                int coverSize = WidgetFactory.dpToPx(this, 60.0F);
                ImageLoader.loadImage(this, "cover", slug, token, cover, coverSize);
                WidgetFactory.setElevationWithShadow(coverFrame, accent, 8.0F);
                header.addView(coverFrame, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 48.0F),
                        WidgetFactory.dpToPx(this, 64.0F)));
            } else {
                cover.setImageResource(R.drawable.ic_launcher_art);
                cover.setBackground(WidgetFactory.createRoundedBackground(-15592940, WidgetFactory.dpToPx(this, 10.0F), 0, 0));
                cover.setClipToOutline(true);
                header.addView(cover, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 48.0F),
                        WidgetFactory.dpToPx(this, 48.0F)));
            }
            LinearLayout texts = WidgetFactory.createPaddedColumn(this, 0);
            texts.setPaddingRelative(WidgetFactory.dpToPx(this, 12.0F), 0, WidgetFactory.dpToPx(this, 4.0F), 0);
            TextView titleView = WidgetFactory.createHeadline(this, item.title, 16.0F);
            titleView.setMaxLines(2);
            TextUtils.TruncateAt end = TextUtils.TruncateAt.END;
            titleView.setEllipsize(end);
            if (game != null && !game.optString("genre").isEmpty()) {
                TextView genreView = WidgetFactory.createCaption(this, game.optString("genre"), accent);
                genreView.setMaxLines(1);
                genreView.setEllipsize(end);
                texts.addView(genreView);
            }
            texts.addView(titleView, WidgetFactory.createTopMarginParams(this, 2));
            header.addView(texts, WidgetFactory.createWeightedLayoutParams());
            ShimmerProgressBar progressBar = WidgetFactory.createGradientProgressBar(this, accent);
            progressBar.setProgress(item.permille());
            LinearLayout.LayoutParams params = new WeightedLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WidgetFactory.dpToPx(this, 10.0F));
            params.topMargin = WidgetFactory.dpToPx(this, 14.0F);
            card.addView(progressBar, params);
            TextView statusView = WidgetFactory.createTextView(this, getDisplayName(item), 12.0F,
                    item.state == 3 ? -298619 : -6645085, false);
            statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
            card.addView(statusView, WidgetFactory.createTopMarginParams(this, 8));
            registerBinding(item.id, progressBar, statusView, item.state);
            boolean stopped;
            // States 2 and 3 count as stopped and show a start-style button. State 3 also gets the
            // retry icon and label and the warning colour on the status line. Every other state
            // shows pause.
            if (item.state != 2 && item.state != 3) {
                stopped = false;
            } else {
                stopped = true;
            }
            View toggleButton = WidgetFactory.createIconButton(this,
                    stopped ? item.state == 3 ? R.drawable.ic_refresh : R.drawable.ic_download
                    : R.drawable.ic_pause,
                    getString(stopped ? item.state == 3 ? R.string.retry_x : R.string.resume_x
                    : R.string.pause_x, item.title), stopped ? -15987698 : Color.WHITE);
            if (stopped) {
                toggleButton.setBackground(WidgetFactory.wrapWithRipple(
                        WidgetFactory.createGradientTrack(WidgetFactory.dpToPx(this, 99.0F)), WidgetFactory.dpToPx(this, 99.0F)));
            }
            WidgetFactory.setPressEffect(toggleButton);
            WidgetFactory.setClickAction(toggleButton, new DownloadToggleTask(this, stopped, item, 1));
            header.addView(toggleButton, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 48.0F),
                    WidgetFactory.dpToPx(this, 48.0F)));
            View cancelButton = WidgetFactory.createIconButton(this, R.drawable.ic_close,
                    getString(R.string.cancel_x, item.title), -6645085);
            cancelButton.setBackground(null);
            cancelButton.setOnClickListener(new ActionClickListener(this, item, 4));
            header.addView(cancelButton, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 48.0F),
                    WidgetFactory.dpToPx(this, 48.0F)));
            layout.addView(card, WidgetFactory.createTopMarginParams(this, 10));
            shownActive = 1;
        }
        ArrayList onDevice = new ArrayList<>();
        for (int gameIndex = 0; gameIndex < allGames.length(); gameIndex++) {
            if (isInstalled(allGames.optJSONObject(gameIndex))) {
                onDevice.add(allGames.optJSONObject(gameIndex));
            }
        }
        // With no active cards and nothing on the device, the full empty state is shown. With no
        // active cards but games on the device, a compact one-line notice is shown instead.
        // Otherwise neither is shown.
        if (shownActive == 0 && onDevice.isEmpty()) {
            layout.addView(buildEmptyState(R.drawable.ic_download, getString(R.string.nothing_dl),
                    getString(R.string.nothing_dl_text), null, null), WidgetFactory.createTopMarginParams(this, 22));
        } else if (shownActive == 0) {
            LinearLayout row = WidgetFactory.createRowLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(DeviceAttestation.createPillBackground(this));
            row.setPadding(WidgetFactory.dpToPx(this, 14.0F), WidgetFactory.dpToPx(this, 14.0F),
                    WidgetFactory.dpToPx(this, 14.0F), WidgetFactory.dpToPx(this, 14.0F));
            row.addView(WidgetFactory.createIcon(this, R.drawable.ic_download, -11184811),
                    new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 22.0F), WidgetFactory.dpToPx(this, 22.0F)));
            TextView messageView = WidgetFactory.createTextView(this, getString(R.string.nothing_dl), 14.0F, -6646130, false);
            messageView.setPaddingRelative(WidgetFactory.dpToPx(this, 12.0F), 0, 0, 0);
            row.addView(messageView, WidgetFactory.createWeightedLayoutParams());
            layout.addView(row, WidgetFactory.createTopMarginParams(this, 22));
        }
        if (!onDevice.isEmpty()) {
            layout.addView(WidgetFactory.createCaption(this, getString(R.string.on_phone), -6645085),
                    WidgetFactory.createTopMarginParams(this, 26));
            int deviceCount = onDevice.size();
            int deviceIndex = 0;
            while (deviceIndex < deviceCount) {
                Object element = onDevice.get(deviceIndex);
                deviceIndex++;
                JSONObject game = (JSONObject) element;
                String slug = game.optString("slug");
                LinearLayout row = WidgetFactory.createRowLayout(this);
                row.setBackground(WidgetFactory.wrapWithRipple(DeviceAttestation.createPillBackground(this),
                        WidgetFactory.dpToPx(this, 16.0F)));
                row.setClickable(true);
                row.setFocusable(true);
                WidgetFactory.setPressEffect(row);
                row.setPadding(WidgetFactory.dpToPx(this, 12.0F), WidgetFactory.dpToPx(this, 10.0F),
                        WidgetFactory.dpToPx(this, 10.0F), WidgetFactory.dpToPx(this, 10.0F));
                ImageView cover = new ImageView(this);
                FrameLayout coverFrame = WidgetFactory.createCoverArt(this, game.optString("title"),
                        WidgetFactory.parseColorOrDefault(game.optString("accent")), 10.0F, cover);
                ImageLoader.loadImage(this, "cover", slug, getToken(), cover, WidgetFactory.dpToPx(this, 44.0F));
                row.addView(coverFrame, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 44.0F),
                        WidgetFactory.dpToPx(this, 58.0F)));
                LinearLayout texts = WidgetFactory.createPaddedColumn(this, 0);
                texts.setPaddingRelative(WidgetFactory.dpToPx(this, 12.0F), 0, WidgetFactory.dpToPx(this, 8.0F), 0);
                TextView titleView = WidgetFactory.createTextView(this, game.optString("title"), 15.0F, Color.WHITE, true);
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
                    sizeArgs[0] = WidgetFactory.formatFileSize(this, getGameFile(slug).length());
                    detail = getString(R.string.plays_in_size, sizeArgs);
                }
                TextView detailView = WidgetFactory.createTextView(this, detail, 12.0F, -6645085, false);
                detailView.setMaxLines(1);
                detailView.setEllipsize(end);
                texts.addView(detailView, WidgetFactory.createTopMarginParams(this, 2));
                row.addView(texts, WidgetFactory.createWeightedLayoutParams());
                int state = installState(game);
                // Only states 1, 2, 3, 4, 6, 7 and 10 get an action button. States 0, 5, 8 and 9
                // show just the delete icon.
                if (state == 4 || state == 10 || state == 2 || state == 1 || (state == 3 || state == 6 || state == 7)) {
                    Button button = WidgetFactory.createPrimaryButton(this, "", true);
                    bindActionButton(button, game);
                    button.setTextSize(13.0F);
                    ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMarginEnd(WidgetFactory.dpToPx(this, 4.0F));
                    row.addView(button, params);
                }
                ImageView deleteButton = WidgetFactory.createIconButton(this, R.drawable.ic_delete,
                        getString(isApk ? R.string.uninstall : R.string.remove),
                        -6645085);
                WidgetFactory.setClickAction(deleteButton, new NewsTask(this, game, 3));
                row.addView(deleteButton, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 44.0F),
                        WidgetFactory.dpToPx(this, 44.0F)));
                row.setOnClickListener(new ClickDispatcher(this, slug, coverFrame, 2));
                layout.addView(row, WidgetFactory.createTopMarginParams(this, 10));
            }
        }
    }

    /**
     * Does nothing unless the slug is a known game and the detail host exists. Opening a second
     * game while one is shown reuses the open overlay and gets no origin rect.
     */
    public final void openGame(String slug, View view) {
        Logger.recordTrail("open game " + slug);
        if (findGameOrItem(slug) != null && overlay != null) {
            JSONObject entry = findGameBySlug(slug);
            // An installed game with an update available (state 2) starts downloading on open when
            // shouldAutoUpdate allows it.
            if (entry != null && installState(entry) == 2 && shouldAutoUpdate(entry)) {
                startDownload(entry.optString("slug"), false);
            }
            boolean alreadyOpen;
            if (pendingSlug != null) {
                alreadyOpen = true;
            } else {
                alreadyOpen = false;
            }
            // Data is refreshed only on a fresh open, with a session token, and when more than 20
            // s have passed since the last refresh. Switching between games never triggers it.
            if (!alreadyOpen && getToken() != null && System.currentTimeMillis() - lastRefreshMs > 20000L) {
                refreshData(false);
            }
            // The overlay flags and origin are reset before the new origin is measured, so a stale
            // rect from an earlier open can never be reused.
            overlayClosing = false;
            overlayExpanded = false;
            pendingSlug = slug;
            clipRect = null;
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
                float height = view.getHeight();
                int bottom = Math.round(view.getScaleY() * height) + top;
                clipRect = new Rect(left, top, right, bottom);
            }
            renderDetail(!alreadyOpen);
        }
    }

    // State codes: 0 not downloaded, 1 partly downloaded, 2 update available, 3 downloaded and ready
    // to install, 4 installed, 5 nothing to download, 6 downloading, 7 being processed, 8 obtainable,
    // 9 locked, 10 installed but flagged by needsRecheck.
    public final int installState(JSONObject game) {
        // The order of checks decides the state. Not in library (8 or 9) comes first, then active
        // download (6), then busy or pending (7), then the apk or bundle file checks.
        String slug = game.optString("slug");
        if (findGameBySlug(slug) == null) {
            // A game outside the library is obtainable (8) if it is free, on promo or owned.
            // Otherwise it is locked (9).
            if (!game.optBoolean("free") && !game.optBoolean("promo") && !isOwned(game)) {
                return 9;
            }
            return 8;
        }
        JSONObject entry = findGameBySlug(slug);
        if (Downloads.isActive(slug)) {
            return 6;
        }
        // A slug in activeSlugs (installing) or in ReportingService.pending is reported as being
        // processed (7) before any file or version check runs.
        if (!this.activeSlugs.contains(slug) && !ReportingService.pending.containsKey(slug)) {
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
                        if (hasWorldUpdate(entry)) {
                            return 10;
                        }
                        return 4;
                    }
                    // If there is an update or rebuild but no matching download, a partial file
                    // gives 1 and no file gives 2. A complete matching download falls through to 3
                    // (ready to install).
                    if (!hasDownload) {
                        if (partFile(apkFile(this, slug)).exists()) {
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
                        return partFile(apkFile(this, slug)).exists() ? 1 : 0;
                    }
                }
                return 3;
            }
            JSONObject bundle = entry.optJSONObject("bundle");
            File file = getGameFile(slug);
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
                return partFile(file).exists() ? 1 : 0;
            }
            return 5;
        }
        return 7;
    }

    // Play needs an install first when the downloaded APK is ready but the package is not (state 3).
    public final boolean needsInstall(JSONObject game) {
        return installState(game) == 3;
    }

    public static boolean devModeEnabled;


    public static final String[] editionKeys = { "demo", "full", "dev" };
    /**
     * Parallel to editionKeys: the label at index i belongs to the key at the same index, so both
     * arrays must keep the same order and length. Both must hold at least three entries because the
     * edition picker loops over exactly three.
     */
    public static final int[] editionLabelIds = {
            R.string.dev_demo, R.string.dev_full, R.string.dev_test
    };

    public long lastFrameTime;
    public String selectedSlug;
    public String activeKey;
    public LinearLayout actionRow;
    public EditText messageInput;
    public TextView resultCount;
    public Button actionButton;
    public boolean adInProgress;
    public int pendingCount;
    public long bytesDone;
    public long lastAutoCheckTime;
    public long autoUpdateTime;
    public boolean busy;
    public View rootView;
    public final HashSet ownedSet = new HashSet<>();
    public final HashMap discounts = new HashMap<>();
    public final HashSet mediaActive = new HashSet<>();
    public String inboxGameSlug = "";

    public final void showInbox(String preserve) { 
        // The inbox needs both the overlay host and a token; without either the call does nothing
        // and no state changes.
        if (overlay == null || getToken() == null) { return; }
        
        // The pending slug is used once. It is cleared here and kept only as the back target of
        // this screen.
        var slug = pendingSlug; pendingSlug = null;
        // Opening the inbox sets the opposite flags to showCardSheet: inbox open, overlay flag
        // off. Both are set before updateBackCallback reads them.
        overlayShown = false;
        detailOpen = true; 
        backTarget = slug;
        // A null argument keeps the earlier inboxGameSlug instead of clearing it.
        if (preserve != null) { inboxGameSlug = preserve; }
        updateBackCallback();
        
        var root = new FrameLayout(this);
        root.setBackgroundColor(-15987698);
        root.setClickable(true);
        var scroll = new ScrollView(this); scroll.setVerticalScrollBarEnabled(false); scroll.setClipToPadding(false);
        root.addView(scroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        var box = WidgetFactory.createPaddedColumn(this, 0);
        box.setPadding(WidgetFactory.dpToPx(this, 20), topInset + WidgetFactory.dpToPx(this, 8), WidgetFactory.dpToPx(this, 20), bottomInset + WidgetFactory.dpToPx(this, 24));
        scroll.addView(box);

        var titleRow = WidgetFactory.createRowLayout(this);
        var backBtn = WidgetFactory.createIconButton(this, R.drawable.ic_back, getString(R.string.back), Color.WHITE);
        backBtn.setOnClickListener(new MainActionClickListener(this, 8));
        titleRow.addView(backBtn, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 48), WidgetFactory.dpToPx(this, 48)));
        box.addView(titleRow);
        
        addSectionHeader(box, getString(R.string.inbox_title), null);
        
        var intro = createStyledText(getString(R.string.inbox_intro), 14, -6645085, false);
        box.addView(intro, WidgetFactory.createTopMarginParams(this, 8));

        var card = WidgetFactory.createPaddedColumn(this, 16);
        card.setBackground(WidgetFactory.createOutlineBackground(this, 22));
        
        card.addView(WidgetFactory.createCaption(this, getString(R.string.inbox_game), -6645085));
        var catScroll = new HorizontalScrollView(this); catScroll.setHorizontalScrollBarEnabled(false);
        categoryContainer = WidgetFactory.createRowLayout(this);
        catScroll.addView(categoryContainer);
        card.addView(catScroll, WidgetFactory.createTopMarginParams(this, 8));
        
        card.addView(WidgetFactory.createCaption(this, getString(R.string.inbox_kind), -6645085), WidgetFactory.createTopMarginParams(this, 16));
        actionRow = WidgetFactory.createRowLayout(this);
        card.addView(actionRow, WidgetFactory.createTopMarginParams(this, 8));
        // actionRow has to be assigned before renderInboxKinds runs.
        renderInboxKinds();

        card.addView(WidgetFactory.createCaption(this, getString(R.string.inbox_text), -6645085), WidgetFactory.createTopMarginParams(this, 16));
        messageInput = WidgetFactory.createTextField(this, getString(R.string.inbox_textPh), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        messageInput.setSingleLine(false);
        messageInput.setMinLines(4);
        messageInput.setMaxLines(12);
        messageInput.setGravity(Gravity.TOP | Gravity.START);
        // Message text is capped at 4000 characters.
        messageInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4000) });
        card.addView(messageInput, WidgetFactory.createTopMarginParams(this, 8));

        card.addView(WidgetFactory.createCaption(this, getString(R.string.inbox_files), -6645085), WidgetFactory.createTopMarginParams(this, 16));
        attachmentList = WidgetFactory.createPaddedColumn(this, 0);
        card.addView(attachmentList, WidgetFactory.createTopMarginParams(this, 4));
        
        var attach = WidgetFactory.createButton(this, getString(R.string.inbox_attach), 1);
        WidgetFactory.setIconLeft(attach, R.drawable.ic_open);
        attach.setOnClickListener(new MainActionClickListener(this, 9));
        card.addView(attach, WidgetFactory.createTopMarginParams(this, 8));
        
        var limits = WidgetFactory.createTextView(this, getString(R.string.inbox_filesHint, 10, 500), 12, -10592664, false);
        limits.setTag("inbox_hint");
        card.addView(limits, WidgetFactory.createTopMarginParams(this, 6));

        card.addView(WidgetFactory.createTextView(this, getString(R.string.inbox_device), 12, -10592664, false), WidgetFactory.createTopMarginParams(this, 4));
        
        resultCount = WidgetFactory.createTextView(this, "", 13, -871100, false);
        resultCount.setVisibility(View.GONE);
        card.addView(resultCount, WidgetFactory.createTopMarginParams(this, 12));

        var send = WidgetFactory.createButton(this, getString(R.string.inbox_send), 0);
        actionButton = send; send.setOnClickListener(new MainActionClickListener(this, 10));
        card.addView(actionButton, WidgetFactory.createTopMarginParams(this, 14));
        
        box.addView(card, WidgetFactory.createTopMarginParams(this, 18));
        
        // renderAttachments runs after attachmentList has been created and added to the card.
        renderAttachments();

        box.addView(createTitle(getString(R.string.inbox_history)), WidgetFactory.createTopMarginParams(this, 28));
        buildsContainer = WidgetFactory.createPaddedColumn(this, 0);
        box.addView(buildsContainer, WidgetFactory.createTopMarginParams(this, 10));

        {
            // The spinner fills the history list until loadBuilds replaces its contents.
            var pb = new ProgressBar(this);
            pb.setIndeterminateTintList(ColorStateList.valueOf(-871100));
            var pbLp = new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 40), WidgetFactory.dpToPx(this, 40));
            pbLp.gravity = Gravity.CENTER_HORIZONTAL;
            pbLp.topMargin = WidgetFactory.dpToPx(this, 24);
            buildsContainer.addView(pb, pbLp);
        }

        // Any earlier overlay screen is removed before this one is added, so only one screen is
        // shown at a time.
        overlay.removeAllViews();
        overlay.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The screen starts transparent and shifted 40 units, then slides in and fades in over 200
        // ms.
        root.setAlpha(0);
        root.setTranslationX(directionalDp(40));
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
        int state = installState(game);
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
                return part > 0 ? getString(R.string.st_update) + " · " + WidgetFactory.formatFileSize(this, part) : getString(R.string.st_update);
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
                if (task != null && task.state == 2) { return getString(R.string.st_paused_pct, WidgetFactory.formatPercent(this, task.permille())); }
                if (task != null && task.state == 1 && task.bytesDone == 0L) { return getString(R.string.st_connecting); }
                return getString(task != null && task.installing ? R.string.st_installing_pct : R.string.st_downloading_pct, WidgetFactory.formatPercent(this, task != null ? task.permille() : 0));
            case 7: 
                tone[0] = -871100; 
                // Detailed progress text is shown only while a job for this slug is in
                // installProgress; otherwise a plain "installing" label is used.
                if (installProgress.containsKey(game.optString("slug"))) { return getInstallStatus(game.optString("slug")); }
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
                    return priceLine(game);
                }
                if (isComingSoon(game)) { return getString(R.string.st_soon); }
                if (hasEditions(game)) { return getString(R.string.not_for_sale); }
                return priceText(game);
            case 10: 
                tone[0] = -30117;
                // The "world" object must be present for state 10; optJSONObject returns null when
                // it is missing, and the chained optLong would then throw.
                long need = game.optJSONObject("world").optLong("bytes");
                return getString(R.string.world_needed, WidgetFactory.formatFileSize(this, need));
            default:
                // The "apk" kind reports the resumable size, and other kinds report the total
                // size. Zero or a negative value gives an empty label.
                long bytes = "apk".equals(game.optString("kind")) ? getResumableBytes(game) : getDeclaredSize(game);
                return bytes > 0 ? WidgetFactory.formatFileSize(this, bytes) : "";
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
            return buildIconRow(R.drawable.ic_check, getString(R.string.ed_full_title), getString(R.string.ed_full_text), -13315175);
        }
        if (isPreordered(game)) {
            return buildIconRow(R.drawable.ic_check, getString(R.string.ed_preordered_title), getString(R.string.ed_preordered_text), -1455752);
        }
        // A buyer only gets this card when the demo can still be tried. Everyone else goes on to
        // the purchase and demo checks below.
        boolean canPlay = !paid || canTryDemo(game);
        // Returns null for a buyer with no demo, and for a non-buyer when the game is neither for
        // sale nor coming soon.
        if (!canPlay || (!paid && !isPurchasable(game) && !isComingSoon(game))) { return null; }
        if (!paid && !isDemoAvailable(game)) { return null; }

        LinearLayout card = WidgetFactory.createPaddedColumn(this, 16);
        // Accent colour follows the same priority as the labels below: for sale, then coming soon,
        // then grey.
        int accent = isPurchasable(game) ? -30117 : (isComingSoon(game) ? -871100 : -6645085);
        card.setBackground(WidgetFactory.createRoundedBackground(-15329764, WidgetFactory.dpToPx(this, 18), 1089844778, WidgetFactory.dpToPx(this, 1)));

        LinearLayout topRow = WidgetFactory.createRowLayout(this);
        topRow.setGravity(Gravity.TOP);
        topRow.addView(WidgetFactory.createIcon(this, isPurchasable(game) ? R.drawable.ic_store : R.drawable.ic_play, accent), new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 24), WidgetFactory.dpToPx(this, 24)));
        var info = WidgetFactory.createPaddedColumn(this, 0);
        info.setPaddingRelative(WidgetFactory.dpToPx(this, 12), 0, 0, 0);
        var title = WidgetFactory.createTextView(this, getString(paid ? R.string.ed_demo_title : R.string.edition_full), 15, Color.WHITE, true);
        info.addView(title);
        boolean preorder = getPreorderInfo(game) != null;
        var sub = WidgetFactory.createTextView(this, getString(preorder ? R.string.ed_demo_preorder : (isPurchasable(game) ? R.string.ed_demo_buy : (isComingSoon(game) ? R.string.ed_demo_soon : R.string.ed_demo_only))), 13, -6645085, false);
        info.addView(sub, WidgetFactory.createTopMarginParams(this, 2));
        topRow.addView(info, WidgetFactory.createWeightedLayoutParams());
        card.addView(topRow);

        if (isPurchasable(game)) {
            // A preorder never shows a discount badge, even when discountPercent is positive.
            if (!preorder && salePercent(game) > 0) {
                var badgeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                badgeLp.topMargin = WidgetFactory.dpToPx(this, 14);
                card.addView(saleBadge(game), badgeLp);
            }
            int buyLabel = preorder ? R.string.preorder_full : R.string.buy_full;
            var button = WidgetFactory.createButton(this, buildPreorderLabel(buyLabel, game), 4);
            // The tag value matches the action code given to ClickActionListener on this button.
            button.setTag(4);
            button.setMinHeight(WidgetFactory.dpToPx(this, 52));
            WidgetFactory.setIconLeft(button, R.drawable.ic_store);
            applyStrikethrough(button, game);
            button.setOnClickListener(new ClickActionListener(this, slug, button, 4));
            card.addView(button, WidgetFactory.createTopMarginParams(this, 14));
            String creator = developerName(game);
            // When the developer name is empty, only the secure-payment line is shown.
            String copy = getString(R.string.buy_secure) + (creator.isEmpty() ? "" : " " + getString(R.string.ed_paid_to, creator));
            card.addView(WidgetFactory.createTextView(this, copy, 12, -10592664, false), WidgetFactory.createTopMarginParams(this, 8));
        } else if (isComingSoon(game)) {
            var soon = WidgetFactory.createLabel(this, getString(R.string.full_soon), -871100);
            var soonLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            soonLp.topMargin = WidgetFactory.dpToPx(this, 10);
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
        LinearLayout row = WidgetFactory.createRowLayout(this);
        row.setMinimumHeight(WidgetFactory.dpToPx(this, 60));
        row.setPadding(WidgetFactory.dpToPx(this, 12), WidgetFactory.dpToPx(this, 8), WidgetFactory.dpToPx(this, 12), WidgetFactory.dpToPx(this, 8));
        var iconBox = new FrameLayout(this);
        iconBox.setBackground(WidgetFactory.createRoundedBackground(WidgetFactory.withAlpha(color, 34), WidgetFactory.dpToPx(this, 12), 0, 0));
        iconBox.addView(WidgetFactory.createIcon(this, iconRes, color), new FrameLayout.LayoutParams(WidgetFactory.dpToPx(this, 20), WidgetFactory.dpToPx(this, 20), Gravity.CENTER));
        row.addView(iconBox, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 40), WidgetFactory.dpToPx(this, 40)));
        var textCol = WidgetFactory.createPaddedColumn(this, 0);
        textCol.setPaddingRelative(WidgetFactory.dpToPx(this, 14), 0, 0, 0);
        textCol.addView(WidgetFactory.createTextView(this, title, 15, Color.WHITE, true));
        textCol.addView(WidgetFactory.createTextView(this, subtitle, 12, -6645085, false));
        row.addView(textCol, WidgetFactory.createWeightedLayoutParams());
        // Title and subtitle are joined into one description, so screen readers announce the row
        // as a single item.
        row.setContentDescription(title + ". " + subtitle);
        return row;
    }

    // The detail line is only shown together with an action button.
    public final LinearLayout buildEmptyState(int iconRes, String message, String detail, String actionLabel, Runnable action) {
        LinearLayout box = WidgetFactory.createPaddedColumn(this, 28);
        box.setGravity(Gravity.CENTER);
        // The empty state is at least half the screen height, which keeps it centred in a short
        // list.
        box.setMinimumHeight(getResources().getDisplayMetrics().heightPixels / 2);
        box.addView(WidgetFactory.createIcon(this, iconRes, -12303292), new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 48), WidgetFactory.dpToPx(this, 48)));
        TextView messageView = WidgetFactory.createTextView(this, message, 16, -7829368, false);
        messageView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        messageView.setGravity(Gravity.CENTER);
        box.addView(messageView, WidgetFactory.createTopMarginParams(this, 16));
        // Detail without an action label is dropped.
        if (detail != null && actionLabel != null) {
            TextView detailView = WidgetFactory.createTextView(this, detail, 13, -10592664, false);
            detailView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            detailView.setGravity(Gravity.CENTER);
            box.addView(detailView, WidgetFactory.createTopMarginParams(this, 6));
        }
        if (actionLabel != null) {
            Button button = WidgetFactory.createPrimaryButton(this, actionLabel, true);
            WidgetFactory.setClickAction(button, action);
            var buttonLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonLp.topMargin = WidgetFactory.dpToPx(this, 20);
            box.addView(button, buttonLp);
        }
        return box;
    }

    public final void showCardSheet(String image, String slug, String titleText, String accentText, Consumer builder) {
        if (overlay == null) { return; }
        // Opening a card sheet drops any pending slug and marks the overlay as a sheet, not the
        // inbox, before the back callback is refreshed.
        pendingSlug = null;
        detailOpen = false;
        overlayShown = true;
        updateBackCallback();
        int accent = WidgetFactory.parseColorOrDefault(accentText);
        int width = screenWidth();

        var root = new FrameLayout(this);
        root.setBackgroundColor(-15987698);
        root.setClickable(true);
        
        int topAlpha = WidgetFactory.withAlpha(accent, 48);
        var wash = WidgetFactory.createGradientView(this, false, new int[] { topAlpha, -234091506, -15987698 });
        root.addView(wash, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        var scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setPadding(0, 0, 0, bottomInset + WidgetFactory.dpToPx(this, 28));
        root.addView(scroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        var content = WidgetFactory.createPaddedColumn(this, 0);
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
        var fade = WidgetFactory.createGradientView(this, false, -1727263730, 789518, 1426852878, -15987698);
        hero.addView(fade, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        content.addView(hero, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heroH));

        var box = WidgetFactory.createPaddedColumn(this, 0);
        box.setPadding(WidgetFactory.dpToPx(this, 20), 0, WidgetFactory.dpToPx(this, 20), 0);
        content.addView(box);
        // The caller fills the padded column here. The close button is added to root afterwards,
        // so it is drawn above the scrolling content.
        builder.accept(box);

        var close = WidgetFactory.createIconButton(this, R.drawable.ic_back, getString(R.string.back), Color.WHITE);
        close.setBackground(WidgetFactory.wrapWithRipple(WidgetFactory.createRoundedBackground(-2012476402, WidgetFactory.dpToPx(this, 99), 654311423, WidgetFactory.dpToPx(this, 1)), WidgetFactory.dpToPx(this, 99)));
        close.setOnClickListener(new MainActionClickListener(this, 7));
        var closeLp = new FrameLayout.LayoutParams(WidgetFactory.dpToPx(this, 44), WidgetFactory.dpToPx(this, 44), Gravity.TOP | Gravity.START);
        closeLp.setMargins(WidgetFactory.dpToPx(this, 14), topInset + WidgetFactory.dpToPx(this, 8), WidgetFactory.dpToPx(this, 14), 0);
        root.addView(close, closeLp);

        root.setContentDescription(titleText);
        overlay.removeAllViews();
        overlay.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.setAlpha(0);
        root.setTranslationX(directionalDp(40));
        root.animate().alpha(1).translationX(0).setDuration(200).start();
    }

    /**
     * Linear search that returns the first match. slug must not be null, and entries that are not
     * JSON objects are skipped.
     */
    public final JSONObject findItemBySlug(String slug) {
        JSONArray items = catalogItems;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it != null && slug.equals(it.optString("slug"))) {
                return it;
            }
        }
        return null;
    }

    public final void addSection(LinearLayout content, String label, String hint) {
        var row = WidgetFactory.createRowLayout(this);
        row.setPadding(WidgetFactory.dpToPx(this, 20), 0, WidgetFactory.dpToPx(this, 20), 0);
        var textCol = WidgetFactory.createPaddedColumn(this, 0);
        textCol.addView(WidgetFactory.createTitleText(this, label));
        // A null or empty hint adds no second line.
        if (hint != null && !hint.isEmpty()) {
            textCol.addView(WidgetFactory.createTextView(this, hint, 13, -6646130, false), WidgetFactory.createTopMarginParams(this, 2));
        }
        row.addView(textCol, WidgetFactory.createWeightedLayoutParams());
        content.addView(row, WidgetFactory.createTopMarginParams(this, 30));
    }

    public final void showHeroSheet(JSONObject game) {
        var slug = game.optString("slug");
        var title = game.optString("title");
        var accent = game.optString("accent");
        showCardSheet("uphero", slug, title, accent, new CardViewBuilder(this, game, 2));
    }




    public volatile long bytesRead;



    public String openDialogName;



    public long lastAnimTime;

    public boolean storeLoaded;

    public long frameCount;

    public boolean offline;



    public long downloadStartMillis2;











    public final HashSet ownedSlugs = new HashSet<>();

    public final InstallResultReceiver resultReceiver = new InstallResultReceiver(this);

    public final HashMap cachedIcons = new HashMap<>();

    /**
     * Fills the Store tab: skeleton placeholders while loading, an offline notice on error, otherwise
     * the hero carousel, the launch offer card, the continue rail, the category rows and a footer note.
     */
    public final void renderStoreContent(LinearLayout screen) {
        // The full store is built only when storeLoaded is true. Every entry of catalogItems must be a
        // JSON object, because optJSONObject gives null otherwise and the next lines read from the
        // result.
        if (storeLoaded) {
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
            for (Object entry : filteredItems) {
                JSONObject item = (JSONObject) entry;
                if (item.optBoolean("promo")) {
                    heroGames.add(item);
                }
            }

            // This tops the carousel up to five in catalog order. With two promo items and ten
            // others, three are added. contains compares JSONObject instances, which works here
            // because both lists hold the same objects from filteredItems.
            for (Object entry : filteredItems) {
                JSONObject item = (JSONObject) entry;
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
            ArrayList rawUpcoming = storeExtras == null ? new ArrayList<>() : toObjectList(storeExtras.optJSONArray("upcoming"));
            ArrayList upcomingGames = new ArrayList<>();

            // Prioritize testing assets first
            for (Object entry : rawUpcoming) {
                JSONObject item = (JSONObject) entry;
                if (item.optBoolean("testing") && upcomingGames.size() < 6) {
                    upcomingGames.add(item);
                }
            }

            // Fill remainder
            for (Object entry : rawUpcoming) {
                JSONObject item = (JSONObject) entry;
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
            JSONObject launchCampaign = storeExtras == null ? null : storeExtras.optJSONObject("launch");
            if (launchCampaign != null) {
                FrameLayout launchCard = new FrameLayout(this);
                launchCard.setBackground(WidgetFactory.createRoundedBackground(-15066594, WidgetFactory.dpToPx(this, 10.0F), 0, 0));
                launchCard.setClipToOutline(true);
                launchCard.setContentDescription(launchCampaign.optString("title"));

                ImageView gifBg = new ImageView(this);
                gifBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                gifBg.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                launchCard.addView(gifBg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ImageCache.loadBackground(this, gifBg, "gold-particles", screenWidth());
                launchCard.addView(WidgetFactory.createGradientView(this, false, -2012476402, -972289010, -267645938), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                LinearLayout cardContent = WidgetFactory.createPaddedColumn(this, 18);
                cardContent.addView(WidgetFactory.createLabel(this, launchCampaign.optString("pill"), -871100), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                TextView cardTitle = WidgetFactory.createDisplayText(this, launchCampaign.optString("title"), 22.0F);
                cardTitle.setMaxLines(3);
                cardTitle.setEllipsize(TextUtils.TruncateAt.END);
                cardContent.addView(cardTitle, WidgetFactory.createTopMarginParams(this, 10));

                // isLoggedOut picks the "offer" text. Otherwise the "mine" text is shown, and the
                // button below follows the same rule with "cta" and "ctaMine".
                cardContent.addView(WidgetFactory.createTextView(this, launchCampaign.optString(isLoggedOut() ? "offer" : "mine"), 14.0F, -420154902, false), WidgetFactory.createTopMarginParams(this, 6));

                // Countdown until the offer ends
                long offerEndMillis = 0L;
                // If offerEnds is missing, blank or not an ISO-8601 instant, Instant.parse throws.
                // The end time then stays 0, and the countdown is left out just as it is for a
                // time already past.
                try {
                    offerEndMillis = Instant.parse(launchCampaign.optString("offerEnds")).toEpochMilli();
                } catch (Exception ignored) {}

                if (offerEndMillis > System.currentTimeMillis()) {
                    JSONObject units = launchCampaign.optJSONObject("units");
                    String[] unitKeys = {"d", "h", "m", "s"};
                    TextView countdownTextView = WidgetFactory.createCaption(this, "", -871100);
                    cardContent.addView(countdownTextView, WidgetFactory.createTopMarginParams(this, 14));

                    // The one-slot array is created before the task, so the task can be handed the
                    // array that will hold it. The attach listener gets the same array and so
                    // reaches the same runnable.
                    Runnable[] tickerRef = new Runnable[1];
                    tickerRef[0] = new LaunchTask(this, launchCard, offerEndMillis, launchCampaign, units, unitKeys, countdownTextView, tickerRef);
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

                            TextView gameTitleText = WidgetFactory.createTextView(this, gameTitle, 13.0F, Color.WHITE, true);
                            gameTitleText.setMaxLines(2);
                            gameTitleText.setEllipsize(TextUtils.TruncateAt.END);
                            ViewGroup.MarginLayoutParams textParams = new WeightedLinearLayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
                            textParams.setMarginStart(WidgetFactory.dpToPx(this, 8.0F));
                            gameCell.addView(gameTitleText, textParams);

                            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
                            if (j > 0) cellParams.setMarginStart(WidgetFactory.dpToPx(this, 10.0F));
                            gameRowLayout.addView(gameCell, cellParams);

                            // Covers whose slug is not found by findGameOrItem are still drawn,
                            // but they do not respond to taps.
                            if (findGameOrItem(gameSlug) != null) {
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

                launchCard.addView(cardContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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

                for (Object entry : libraryGames) {
                    JSONObject gameItem = (JSONObject) entry;
                    LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(cardWidth, cardHeight);
                    cardParams.setMarginEnd(WidgetFactory.dpToPx(this, 14.0F));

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
                    card.addView(heroImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    // A missing hero flag counts as true, so the wide hero image is requested
                    // unless the game says hero:false.
                    ImageLoader.loadImage(this, gameItem.optBoolean("hero", true) ? "hero" : "cover", slug, getToken(), heroImage, cardWidth);
                    card.addView(WidgetFactory.createGradientView(this, false, 789518, 571214862, -301200370), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    card.setForeground(getDrawable(R.drawable.fg_frame));

                    addStatusBadges(card, gameItem, 0);

                    LinearLayout textArea = WidgetFactory.createPaddedColumn(this, 12);
                    textArea.setGravity(Gravity.BOTTOM);

                    LinearLayout actionRow = WidgetFactory.createRowLayout(this);
                    TextView titleText = WidgetFactory.createHeadline(this, title, 15.0F);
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

                    card.addView(textArea, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    addProgressBar(card, slug, 12);
                    card.setContentDescription(title);
                    card.setOnClickListener(new ClickDispatcher(MainActivity.this, slug, card, 0));
                    WidgetFactory.setPressEffect(card);
                    WidgetFactory.setElevationWithShadow(card, accent, 10.0F);

                    railContainer.addView(card, cardParams);
                }
                screen.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // Category rows
            ArrayList<String> categorizedIds = collectAppIds(filteredItems);
            for (String appId : categorizedIds) {
                ArrayList categoryGames = new ArrayList<>();

                for (Object entry : filteredItems) {
                    JSONObject gameItem = (JSONObject) entry;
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

                    headerLayout.addView(seeMoreText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    screen.addView(headerLayout, WidgetFactory.createTopMarginParams(this, 26));

                    // One game: feature card; two: a grid row; more: a scrolling rail
                    if (categoryGames.size() == 1) {
                        JSONObject gameItem = (JSONObject) categoryGames.get(0);
                        String slug = gameItem.optString("slug");

                        int[] adaptiveBadgeColor = new int[1];
                        String label = statusLabel(gameItem, adaptiveBadgeColor);

                        // A free or promo game whose install state is 0 shows the st_free label in
                        // its own color, in place of statusLabel's result.
                        if ((gameItem.optBoolean("free") || gameItem.optBoolean("promo")) && installState(gameItem) == 0) {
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
                        FrameLayout adaptiveCard = buildBanner(
                                imageKind,
                                slug, gameTitle, gameItem.optString("short", gameItem.optString("tagline")),
                                WidgetFactory.createLabel(this, label, adaptiveBadgeColor[0]),
                                adaptiveActionButton,
                                new MainActionTask(MainActivity.this, slug, 0)
                        );

                        addProgressBar(adaptiveCard, slug, 16);
                        // The description reads "title, label", using the label after the free
                        // override above.
                        adaptiveCard.setContentDescription(gameItem.optString("title") + ", " + label);
                        screen.addView(adaptiveCard, bannerParams());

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

                            LinearLayout.LayoutParams gameLayoutParams = new LinearLayout.LayoutParams(tileWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                            gridRow.addView(buildGameTile(tileWidth, (JSONObject) categoryGames.get(j)), gameLayoutParams);

                            if (j + 1 < categoryGames.size()) {
                                LinearLayout.LayoutParams altLayoutParams = new LinearLayout.LayoutParams(tileWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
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

                        for (Object entry : categoryGames) {
                            JSONObject gameItem = (JSONObject) entry;
                            LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(tileWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                            tileParams.setMarginEnd(WidgetFactory.dpToPx(MainActivity.this, 14.0F));
                            tileRailRow.addView(buildGameTile(tileWidth, gameItem), tileParams);
                        }
                        screen.addView(tileRailContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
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
        else if (!offline && errorMessage == null) {
            View loadingSpinner = WidgetFactory.createRingView(this, 22.0F);

            int shimmerHeight = heroSize();
            WeightedLinearLayoutParams skeletonParams = new WeightedLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, shimmerHeight);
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
        TextView valueView = WidgetFactory.createTextView(this, valueText, 14.0F, Color.WHITE, true);
        // The value aligns to the view's end side, which follows the layout direction.
        valueView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        rowLayout.addView(valueView, WidgetFactory.createWeightedLayoutParams());

        // Hairline separator between rows
        if (parentLayout.getChildCount() > 0) {
            View divider = new View(this);
            // This is white at alpha 0x12 (18/255, about 7%).
            divider.setBackgroundColor(0x12FFFFFF);
            // The line is 1 raw pixel tall, not 1dp, so it stays a hairline at every density.
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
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
        if (priceString == null || priceString.isEmpty()) return;

        CharSequence originalTextSequence = targetText.getText();
        String contentString = originalTextSequence.toString();

        // Prefer the upper-cased price, else the price as given
        String uppercasePrice = priceString.toUpperCase(DeviceAttestation.getPrimaryLocale(targetText.getContext()));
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

    public static final ConcurrentHashMap pendingInstalls = new ConcurrentHashMap<>();
    public String authState;
    public boolean detailOpen;
    public String pendingEdition;
    public boolean inForeground;
    public long focusLostAt;
    public String googleCode;
    public long touchDownMillis;
    public boolean started;
    public String statusText;
    public int pageIndex;
    public final AuthScreens accountHelper = new AuthScreens(this);
    public final HashSet bindings = new HashSet<>();
    public final HashMap drawnStates = new HashMap<>();
    public final MainRunnable pollTask = new MainRunnable(this, 13);
    public String issueType;
    public final ArrayList pendingAttachments = new ArrayList<>();

    public final String queryDisplayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        } catch (Exception ignored) {}
        // Falls back to the URI's last path segment, then to "file", when the provider has no
        // display name or the query fails.
        String segment = uri.getLastPathSegment();
        return segment == null ? "file" : segment;
    }

    public final boolean isBlocked(JSONObject item) {
        JSONObject full = getEdition(resolveGame(item), "full");
        // Blocked only when the full edition is owned and not preordered while a demo edition
        // exists and is available.
        return full != null && full.optBoolean("owned") && !full.optBoolean("preordered") && getEdition(resolveGame(item), "demo") != null && getEdition(resolveGame(item), "demo").optBoolean("available");
    }

    public final void runDevEdition(String mainSlug, String editionKey, String label) {
        String token = getToken();
        // Does nothing when no token is stored. The request itself runs on the executor, off the
        // main thread.
        if (token == null) return;
        Logger.recordTrail("dev edition " + mainSlug + " -> " + editionKey);
        executor.execute(new MultiTaskRunnable(this, mainSlug, editionKey, token, label));
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        // The saved locale is applied to the base context before the activity attaches, so
        // resources resolve in that locale from the start.
        super.attachBaseContext(DeviceAttestation.applySavedLocale(newBase));
    }

    public final long queryFileSize(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getLong(0);
        } catch (Exception ignored) {}
        // When the provider gives no size, the descriptor's stat size is used. That is -1 for
        // anything that is not a regular file, and -1 is also returned on any failure.
        try (ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(uri, "r")) {
            return fd == null ? -1L : fd.getStatSize();
        } catch (Exception ignored) { return -1L; }
    }

    public final void renderCategoryTabs(JSONArray items) {
        if (categoryContainer == null) return;
        categoryContainer.removeAllViews();
        ArrayList list = toObjectList(items);
        for (Object entry : list) {
            JSONObject item = (JSONObject) entry;
            String category = item.optString("slug");
            // The tab whose slug equals inboxGameSlug is drawn selected.
            boolean selected = category.equals(inboxGameSlug);
            View tab = chip(item.optString("title"), selected);
            tab.setOnClickListener(new ClickActionListener(this, category, items, 3));
            // Tabs size to their title at a fixed 40 dp height.
            ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, WidgetFactory.dpToPx(this, 40.0F));
            layoutParams.setMarginEnd(WidgetFactory.dpToPx(this, 8.0F));
            categoryContainer.addView(tab, layoutParams);
            if (selected) {
                ViewParent p = categoryContainer.getParent();
                if (p instanceof HorizontalScrollView) {
                    final HorizontalScrollView scroll = (HorizontalScrollView) p;
                    // Posted so the work runs after the new tab has been laid out inside the
                    // scroll view.
                    tab.post(new TaskRunnable(this, scroll, tab, 9));
                }
            }
        }
    }

    public final String getToken() {
        // Null means signed out, and callers stop on it.
        return prefs.getString("token", null);
    }

    public final void bindActionButton(Button button, JSONObject item) {
        int state = installState(item);
        String slug = item.optString("slug");
        // APK items show the size actually to fetch, which can be a patch or a partial amount.
        // Other kinds show the base size.
        long downloadBytes = "apk".equals(item.optString("kind")) ? getDownloadSize(item) : getDeclaredSize(item);
        String size = WidgetFactory.formatFileSize(MainActivity.this, downloadBytes);
        // Icons are cleared first because several states below set none, and a reused button would
        // otherwise keep the previous state's icon.
        button.setCompoundDrawablesRelative(null, null, null, null);

        switch (state) {
            case 0:
                WidgetFactory.styleButton(button, getString(R.string.download_size_btn, size), 0, true);
                WidgetFactory.setIconLeft(button, R.drawable.ic_download);
                WidgetFactory.setClickAction(button, new MainActionTask(this, slug, 15));
                break;
            case 1: // resume
                WidgetFactory.styleButton(button, getString(R.string.resume_download), 0, true);
                WidgetFactory.setIconLeft(button, R.drawable.ic_download);
                WidgetFactory.setClickAction(button, new MainActionTask(this, slug, 16));
                break;
            case 2: {
                long resumable = getResumableBytes(item);
                // The size is shown only when resumable bytes are known and positive.
                WidgetFactory.styleButton(button, resumable > 0
                    ? getString(R.string.update_size, WidgetFactory.formatFileSize(MainActivity.this, resumable))
                    : getString(R.string.update), 2, true);
                WidgetFactory.setIconLeft(button, R.drawable.ic_update);
                WidgetFactory.setClickAction(button, new MainActionTask(this, slug, 17));
                break;
            }
            case 3:
                // A version code of 0 or more means the package is already installed, so the label
                // offers an update instead of a fresh install.
                WidgetFactory.styleButton(button, getString(installedVersionCode(MainActivity.this, item.optString("package")) >= 0 ? R.string.install_update : R.string.install), 2, true);
                WidgetFactory.setClickAction(button, new MainActionTask(this, slug, 18));
                break;
            case 4:
                WidgetFactory.styleButton(button, getString(canTryDemo(item) ? R.string.play_demo : R.string.play), 0, true);
                WidgetFactory.setIconLeft(button, R.drawable.ic_play);
                WidgetFactory.setClickAction(button, new MainActionTask(this, slug, 13));
                break;
            case 6:
                WidgetFactory.styleButton(button, getString(R.string.downloading_ell), 1, false);
                break;
            case 7:
                WidgetFactory.styleButton(button, getString(R.string.st_installing), 1, false);
                break;
            case 8: {
                // Paid means neither free nor promo. The same value is passed to AddAppTask as its
                // flag.
                boolean paid = !item.optBoolean("free") && !item.optBoolean("promo");
                WidgetFactory.styleButton(button, getString(paid ? R.string.get_demo : R.string.add_free), 0, true);
                WidgetFactory.setIconLeft(button, R.drawable.ic_download);
                boolean shouldInstall = !item.optBoolean("free") && !item.optBoolean("promo");
                WidgetFactory.setClickAction(button, new AddAppTask(this, slug, shouldInstall, button, 1));
                break;
            }
            case 9:
                // Preorder is tested before the plain purchase branch because both require
                // isPurchasable.
                if (isPurchasable(item) && getPreorderInfo(item) != null) {
                    WidgetFactory.styleButton(button, buildPreorderLabel(R.string.preorder_price, item), 2, true);
                    applyStrikethrough(button, item);
                    WidgetFactory.setClickAction(button, new PurchaseClickListener(this, slug, button, 0));
                } else if (isPurchasable(item)) {
                    WidgetFactory.styleButton(button, buildPreorderLabel(R.string.buy_price, item), 2, true);
                    applyStrikethrough(button, item);
                    WidgetFactory.setClickAction(button, new PurchaseClickListener(this, slug, button, 1));
                } else if (isComingSoon(item)) {
                    WidgetFactory.styleButton(button, getString(R.string.full_soon), 1, false);
                } else if (hasEditions(item)) {
                    WidgetFactory.styleButton(button, getString(R.string.not_for_sale), 1, false);
                } else {
                    WidgetFactory.styleButton(button, getString(R.string.buy_price, priceText(item)), 1, true);
                    WidgetFactory.setIconLeft(button, R.drawable.ic_open);
                    WidgetFactory.setClickAction(button, new MainActionTask(this, slug, 19));
                }
                break;
            case 10: {
                JSONObject world = item.optJSONObject("world");
                String worldSize = WidgetFactory.formatFileSize(MainActivity.this, world.optLong("bytes"));
                WidgetFactory.styleButton(button, getString(R.string.world_get, worldSize), 2, true);
                WidgetFactory.setIconLeft(button, R.drawable.ic_download);
                WidgetFactory.setClickAction(button, new MainActionTask(this, slug, 14));
                break;
            }
            // Any state without a case, including 5, shows a disabled "soon" label.
            default:
                WidgetFactory.styleButton(button, getString(R.string.st_soon), 1, false);
                break;
        }
    }

    public final JSONObject findGameOrItem(String slug) {
        // A game wins over a catalog item with the same slug.
        JSONObject result = findGameBySlug(slug);
        if (result != null) return result;
        return findItemBySlug(slug);
    }

    public final void renderAttachments() {
        if (attachmentList == null) return;
        attachmentList.removeAllViews();
        // Iterates a copy, so pendingAttachments may change while rows are built.
        ArrayList items = new ArrayList(pendingAttachments);
        for (Object entry : items) {
            Uri file = (Uri) entry;
            LinearLayout row = WidgetFactory.createRowLayout(this);
            row.setMinimumHeight(WidgetFactory.dpToPx(this, 44.0F));

            String mime = getContentResolver().getType(file);
            row.addView(WidgetFactory.createIcon(this,
                mime != null && mime.startsWith("video/") ? R.drawable.ic_play : R.drawable.ic_open, -871100),
                new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 18.0F), WidgetFactory.dpToPx(this, 18.0F)));

            // An unknown size arrives here as -1 from queryFileSize.
            TextView name = WidgetFactory.createTextView(this, queryDisplayName(file) + "  \u00b7  " + WidgetFactory.formatFileSize(this, queryFileSize(file)), 13.0F, Color.WHITE, false);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setPaddingRelative(WidgetFactory.dpToPx(this, 10.0F), 0, WidgetFactory.dpToPx(this, 8.0F), 0);
            row.addView(name, WidgetFactory.createWeightedLayoutParams());

            View delete = WidgetFactory.createIconButton(this, R.drawable.ic_delete, getString(R.string.remove), -10592664);
            delete.setOnClickListener(new ActionClickListener(this, file, 2));
            row.addView(delete, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 40.0F), WidgetFactory.dpToPx(this, 40.0F)));

            attachmentList.addView(row);
        }
    }

    public final String getTopActivityName() {
        try {
            ActivityManager am = getSystemService(ActivityManager.class);
            List<ActivityManager.AppTask> tasks = am == null ? null : am.getAppTasks();
            ComponentName top = tasks == null || tasks.isEmpty() ? null : tasks.get(0).getTaskInfo().topActivity;
            // "-" means no task or no top activity; "?" means the lookup threw.
            return top == null ? "-" : top.flattenToShortString();
        } catch (Exception ignored) { return "?"; }
    }

    public final void resumePendingActions() {
        String pending;
        // "after_allow" holds either "app" or a game slug. It is acted on only once package
        // installs may be requested.
        pending = prefs.getString("after_allow", null);
        if (pending != null && getPackageManager().canRequestPackageInstalls()) {
            if ("app".equals(pending)) {
                prefs.edit().remove("after_allow").apply();
                if (apkFile(MainActivity.this, "app").exists()) checkAppUpdate();
            } else {
                // The key is kept when the slug is not yet among the loaded games, so a later call
                // can still act on it.
                JSONObject g = findGameBySlug(pending);
                if (g != null) {
                    prefs.edit().remove("after_allow").apply();
                    // State 3 installs, state 10 fetches the world, and every other state starts a
                    // download.
                    int st = installState(g);
                    if (st == 3) installGame(pending);
                    else if (st == 10) startWorldDownload(pending);
                    else startDownload(pending, false);
                }
            }
        } else if (pending != null && libraryFetched) {
            prefs.edit().remove("after_allow").apply();
        }
        // "reinstall" is stored as "slug:millis". An empty or malformed value splits into other
        // than two parts and is skipped.
        String raw = prefs.getString("reinstall", "");
        String[] parts = raw.split(":");
        JSONObject target = parts.length == 2 ? findGameBySlug(parts[0]) : null;
        if (target != null) {
            boolean missing = installedVersionCode(MainActivity.this, target.optString("package")) < 0;
            // The entry is dropped once the package is missing or 120000 ms (two minutes) have
            // passed. Otherwise, while the package stays installed, a MainRunnable is posted 2000
            // ms later.
            if (missing || System.currentTimeMillis() - Long.parseLong(parts[1]) > 120000) prefs.edit().remove("reinstall").apply();
            if (missing) startDownload(parts[0], false);
            else if (rootFrame != null) mainHandler.postDelayed(new MainRunnable(this, 18), 2000);
        }
    }

    public final void signOut(boolean clearEmail) {
        // Credentials and cached catalog data are removed in one edit, so none of it outlives the
        // session.
        prefs.edit().remove("token").remove("user").remove("email").remove("verified").remove("role")
            .remove("lib_cache").remove("store_cache").remove("player_cache").apply();
        playerProfile = null;
        getSharedPreferences("syvirix", MODE_PRIVATE).edit().putBoolean("devlink", false).apply();
        stopService(new Intent(this, ReportingService.class));
        allGames = new JSONArray();
        catalogItems = new JSONArray();
        libraryFetched = false;
        storeLoaded = false;
        libraryLoaded = false;
        updateInfo = null;
        // Tab 1 is the home tab when logged out, matching the check in updateBackCallback.
        selectedTab = 1;
        clearViews();
        // The back callback is recomputed only after state and views are reset, so it reflects the
        // signed-out screen.
        updateBackCallback();
        // True shows the login screen prefilled with the last login; false rebuilds the main
        // layout.
        if (clearEmail) accountHelper.showLogin(prefs.getString("last_login", null), false);
        else buildLayout();
    }

    public final void renderInboxKinds() {
        if (actionRow == null) return;
        actionRow.removeAllViews();
        String[][] kinds = {{"bug", getString(R.string.inbox_kindBug)}, {"msg", getString(R.string.inbox_kindMsg)}};
        for (String[] entry : kinds) {
            View chip = chip(entry[1], entry[0].equals(issueType));
            chip.setOnClickListener(new ActionClickListener(this, entry, 1));
            ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, WidgetFactory.dpToPx(this, 40.0F));
            layoutParams.setMarginEnd(WidgetFactory.dpToPx(this, 8.0F));
            actionRow.addView(chip, layoutParams);
        }
    }

    public final void registerBinding(String key, ShimmerProgressBar bar, TextView view, int state) {
        List items = (List) detailCache.get(key);
        // Each key keeps every registered bar and text pair, but only the most recent state.
        if (items == null) { items = new ArrayList(); detailCache.put(key, items); }
        items.add(new View[] {bar, view});
        drawnStates.put(key, state);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // While a hang is being watched (within 20000 ms of downloadStartedAt), a touch-down is
        // dispatched first and logged afterwards, so the trail can record whether a view took it.
        // This branch returns on its own; falling through would dispatch the same event twice.
        if (downloadStartedAt > 0 && SystemClock.uptimeMillis() - downloadStartedAt < 20000 && action == MotionEvent.ACTION_DOWN) {
            // While a hang is being watched, the touch is dispatched first and logged afterwards
            boolean taken = super.dispatchTouchEvent(ev);
            try {
                long now = touchDownMillis = SystemClock.uptimeMillis();
                Logger.recordTrail("touch " + (int) ev.getX() + "," + (int) ev.getY()
                    + " tab=" + selectedTab + " taken=" + taken + " draw " + (now - lastFrameTime) + " ms ago");
                int index = tabAt(ev);
                if (index >= 0 && index != selectedTab) {
                    mainHandler.postDelayed(new NavTapRunnable(this, index, 0), 700);
                }
            } catch (Exception ignored) {}
            return taken;
        }
        // Diagnostics failures are swallowed so logging can never stop the event from reaching
        // super.dispatchTouchEvent below.
        try {
            if (action == MotionEvent.ACTION_DOWN) {
                // This is the gap between the event's own timestamp and its handling. For example,
                // an event at 1000 ms handled at 1250 ms logs "seen after 250 ms". Only gaps over
                // 100 ms are noted.
                long delivered = (touchDownMillis = SystemClock.uptimeMillis()) - ev.getEventTime();
                Logger.recordTrail("touch " + (int) ev.getX() + "," + (int) ev.getY()
                    + " tab=" + selectedTab + (delivered > 100 ? " seen after " + delivered + " ms" : ""));
                int index = tabAt(ev);
                // A tap on a different tab queues a NavTapRunnable 700 ms later. A tap on the tab
                // already selected queues nothing.
                if (index >= 0 && index != selectedTab) {
                    mainHandler.postDelayed(new NavTapRunnable(this, index, 0), 700);
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                long held = SystemClock.uptimeMillis() - touchDownMillis;
                // Only presses held over 400 ms since the last down, and cancellations, are
                // logged.
                if (held > 400 || action == MotionEvent.ACTION_CANCEL) {
                    Logger.recordTrail((action == MotionEvent.ACTION_CANCEL ? "touch cancelled" : "touch up")
                        + " after " + held + " ms");
                }
            }
        } catch (Exception ignored) {}
        return super.dispatchTouchEvent(ev);
    }

    public final void showMessageDialog(String message) {
        // Skips the dialog when the window is going away, since Android rejects showing a dialog
        // there.
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    public final void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public final String formatPrice(JSONObject item) {
        JSONObject full = getEdition(resolveGame(item), "full");
        // The full edition's priceCents wins when above zero. Otherwise the item's "price" is
        // passed as cents, and the currency defaults to USD.
        long cents = full != null && full.optLong("priceCents") > 0 ? full.optLong("priceCents") : item.optInt("price");
        return WidgetFactory.formatCurrency(this, cents, full != null ? full.optString("currency", "USD") : "USD");
    }

    public final TextView createStyledText(String text, float size, int color, boolean bold) {
        TextView v = WidgetFactory.createTextView(this, text, size, color, bold);
        v.setLineSpacing(0, 1.35f);
        return v;
    }

    public final void updateBackCallback() {
        // Back must be intercepted while an overlay, detail view, pending task or pending slug is
        // open, or while the user is off the home tab (1 when logged out, 0 otherwise).
        boolean needed = pendingTask != null || contentFrame != null || pendingSlug != null || detailOpen || overlayShown
            || (rootFrame != null && selectedTab != (isLoggedOut() ? 1 : 0));
        // OnBackInvokedDispatcher exists from API 33, so older versions register nothing here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
        // Registration and removal happen only when the need changes, so repeated calls never
        // register twice.
        if (needed && backCallback == null) {
            BackInvokeCallback cb = new BackInvokeCallback(this);
            BackHandler.registerBackCallback(dispatcher, cb);
            backCallback = cb;
        } else if (!needed && backCallback != null) {
            dispatcher.unregisterOnBackInvokedCallback(backCallback);
            backCallback = null;
        }
    }

    public final boolean isComingSoon(JSONObject item) {
        JSONObject full = getEdition(resolveGame(item), "full");
        return full != null && !full.optBoolean("available") && full.optBoolean("comingSoon");
    }

    public final long getDownloadSize(JSONObject item) {
        JSONObject base = item.optJSONObject("apk");
        long full = getDeclaredSize(item);

        JSONObject deltas = base == null ? null : base.optJSONObject("deltas");
        if (deltas == null) deltas = new JSONObject();

        // Any failure here, such as the package not being installed, falls through to the other
        // sizes.
        try {
            PackageInfo pi = Downloads.findPackageInfo(MainActivity.this, item);
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
            File apk = new File(pi.applicationInfo.sourceDir);
            // Patch sizes are keyed by the installed version code and the installed APK length,
            // e.g. "42:18350080". A patch counts only when it is positive and smaller than the
            // full size.
            long patch = deltas.optLong(code + ":" + apk.length(), 0);
            if (patch > 0 && patch < full) return patch;
        } catch (Exception ignored) {}

        // Bytes recorded for an active download under the catalog key replace the full size only
        // when they lie between zero and full.
        Long active = (Long) activeDownloads.get(apkKey(item));
        if (active != null && active > 0 && active < full) return active;
        return full;
    }

    public static final ConcurrentHashMap sharedCache = new ConcurrentHashMap<>();
    public int heroIndex;
    public long lastAutoUpdateMillis; // last auto-update trigger (anti-spam)
    public volatile long lastProgressPost;
    public String purchaseStatus; // checkout result: "paid" | "cancelled" | other
    public String searchQuery;
    public boolean searchOpen;
    public long lastActivityMillis;
    public long lastSyncMillis;
    public JSONObject accountInfo;
    public long lastRefreshMillis;
    public long lastPollMillis;
    public boolean syncing;
    public long progressStartedAt;
    public long lastProgressValue;
    public JSONArray featured;
    public final HashMap installPrompts = new HashMap<>();
    // Download-tick watchdog (scheduleRefresh), every 3 s while a download is queued or running.
    public final DownloadWatchdog refreshTask = new DownloadWatchdog(this, 0);
    public final MainRunnable blurTask = new MainRunnable(this, 14);
    // Draw-stall check for the 20 s after a download tap; onPause stops it.
    public final DownloadWatchdog progressTask = new DownloadWatchdog(this, 2);
    public final HashSet autoUpdateAttempts = new HashSet<>();
    public final ConcurrentHashMap.KeySetView activeDownloadKeys = ConcurrentHashMap.newKeySet();

    public final LinearLayout buildCard(String imageKind, String imageKey, String title, String accent, String badge,
            int badgeColor, String kicker, String subtitle, int width, Runnable onClick) {
        int accentColor = WidgetFactory.parseColorOrDefault(accent);
        LinearLayout card = WidgetFactory.createPaddedColumn(this, 0);
        card.setClipToPadding(false);
        ImageView image = new ImageView(this);
        FrameLayout cover = WidgetFactory.createCoverArt(this, title, accentColor, 12.0F, image);
        cover.setForeground(getDrawable(com.syvirix.app.R.drawable.fg_frame));
        // A null image kind skips loading, and the cover keeps only its title and accent colour.
        if (imageKind != null) {
            ImageLoader.loadImage(this, imageKind, imageKey, getToken(), image, width);
        }
        cover.addView(WidgetFactory.createGradientView(this, false, 0, 571214862, -2012476402), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (badge != null && !badge.isEmpty()) {
            TextView badgeView = WidgetFactory.createLabel(this, badge, badgeColor);
            // News items carry the badge at the bottom; the rest, at the top
            boolean isNews = "newsimg".equals(imageKind);
            // News badges sit bottom-left and all others top-left. The vertical margin goes only
            // on the edge the badge touches.
            ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, (isNews ? Gravity.BOTTOM : Gravity.TOP) | Gravity.START);
            params.setMargins(WidgetFactory.dpToPx(this, 10.0F), isNews ? 0 : WidgetFactory.dpToPx(this, 10.0F), WidgetFactory.dpToPx(this, 10.0F),
                    isNews ? WidgetFactory.dpToPx(this, 10.0F) : 0);
            cover.addView(badgeView, params);
        }
        WidgetFactory.setElevationWithShadow(cover, accentColor, 10.0F);
        // The cover keeps a 16:9 ratio, so a width of 320 px gives a height of 180 px.
        card.addView(cover, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width * 9 / 16));
        int titleMargin = 10;
        if (kicker != null && !kicker.isEmpty()) {
            TextView kickerView = WidgetFactory.createLabel(this, kicker, WidgetFactory.lighten(accentColor));
            kickerView.setMaxLines(1);
            kickerView.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(kickerView, WidgetFactory.createTopMarginParams(this, 10));
        }
        TextView titleView = WidgetFactory.createTextView(this, title, 15.0F, Color.WHITE, true);
        titleView.setMaxLines(2);
        TextUtils.TruncateAt at = TextUtils.TruncateAt.END;
        titleView.setEllipsize(at);
        card.addView(titleView, WidgetFactory.createTopMarginParams(this, kicker != null && !kicker.isEmpty() ? 4 : titleMargin));
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView subtitleView = WidgetFactory.createTextView(this, subtitle, 12.0F, -6645085, false);
            subtitleView.setMaxLines(1);
            subtitleView.setEllipsize(at);
            card.addView(subtitleView, WidgetFactory.createTopMarginParams(this, 3));
        }
        card.setContentDescription(title);
        card.setClickable(true);
        card.setFocusable(true);
        // The click is routed through RunnableClickListener, so onClick is passed in as given.
        card.setOnClickListener(new RunnableClickListener(onClick, 2));
        WidgetFactory.setPressEffect(card);
        return card;
    }

    // Cascading back: overlay, menu, search, detail and finally the home tab
    public final boolean handleBack() {
        FrameLayout root = rootFrame;
        // With no root layout built yet, back runs the pending task if there is one, before any
        // other check.
        if (root == null) {
            Runnable task = this.pendingTask;
            if (task != null) {
                task.run();
                return true;
            }
        }
        ViewGroup popup = contentFrame;
        if (popup != null) {
            View firstChild;
            if (popup.getChildCount() > 0) {
                firstChild = contentFrame.getChildAt(0);
            } else {
                firstChild = null;
            }
            if (firstChild instanceof SwipePagerLayout) {
                SwipePagerLayout pager = (SwipePagerLayout) firstChild;
                View page = pager.getChildAt(pager.currentPage);
                if (page instanceof ZoomImageView) {
                    ZoomImageView zoomView = (ZoomImageView) page;
                    // A zoomed image in the overlay pager is zoomed out first. Only a second back
                    // press closes the overlay.
                    if (zoomView.zoomed) {
                        zoomView.resetZoom(true);
                        return true;
                    }
                }
            }
            dismissPopup();
            return true;
        }
        if (detailOpen) {
            closePanel();
            return true;
        }
        // A card sheet in the overlay keeps the back callback registered (updateBackCallback), so
        // back has to close it too.
        if (overlayShown) {
            dismissOverlay();
            return true;
        }
        if (searchOpen) {
            closeSearch();
            return true;
        }
        if (pendingSlug != null) {
            closeDetail();
            return true;
        }
        // The home tab is 1 when logged out and 0 otherwise. Back only switches tabs when the root
        // exists and another tab is showing.
        if (root != null && selectedTab != (isLoggedOut() ? 1 : 0)) {
            selectTab(isLoggedOut() ? 1 : 0);
            return true;
        }
        return false;
    }

    /**
     * The search runs in its own dialog, which closes itself on back, so only the flag and the
     * query are left to drop here.
     */
    public final void closeSearch() {
        searchOpen = false;
        searchQuery = null;
        updateBackCallback();
    }

    public final void showLanguageDialog() {
        String current = DeviceAttestation.getCurrentLanguage(this);
        String[] labels = new String[14];
        int checked = 0;
        // This assumes DeviceAttestation.languageCodes and languageLabelIds hold at least 14 entries. Entry 0 shows the
        // "system" label instead of its own. If no code matches the current language, entry 0
        // stays checked.
        for (int index = 0; index < 14; index++) {
            labels[index] = getString(index == 0 ? com.syvirix.app.R.string.lang_system : DeviceAttestation.languageLabelIds[index]);
            if (DeviceAttestation.languageCodes[index].equals(current)) {
                checked = index;
            }
        }
        new AlertDialog.Builder(this).setTitle(com.syvirix.app.R.string.choose_language)
                .setSingleChoiceItems(labels, checked, new DialogClickHandler(this, current, 1))
                .setNegativeButton(com.syvirix.app.R.string.cancel, null).show();
    }

    public final void startSelfUpdate() {
        if (updateInfo == null) {
            return;
        }
        // If the update file is already on disk, it is installed right away and nothing is
        // downloaded.
        if (apkFile(this, "app").exists()) {
            checkAppUpdate();
            return;
        }
        requestNotificationPermission(false);
        Downloads.startTask(this,
                new DownloadItem("app", "self", getString(com.syvirix.app.R.string.self_update_title, updateInfo.optString("versionName")),
                updateInfo.optString("path", "/api/app/update"), updateInfo.optString("sha256"), updateInfo.optLong("size"), apkFile(this, "app"), null));
        // Both timestamps and the last progress value are reset here so the watchdogs measure from
        // this download's start.
        downloadStartedAt = SystemClock.uptimeMillis();
        scheduleRefresh();
        progressStartedAt = SystemClock.uptimeMillis();
        lastProgressValue = 0L;
        // Removing before posting keeps at most one pending progress check, whatever the number of
        // calls.
        mainHandler.removeCallbacks(progressTask);
        mainHandler.postDelayed(progressTask, 400L);
        refreshProgress();
    }

    public final void addProgressBar(FrameLayout frame, String slug, int sideMargin) {
        DownloadItem item = Downloads.getTask(slug);
        // A bar is added only while the download is active, as a 4 dp strip at the bottom with
        // sideMargin dp on each side.
        if (item != null && Downloads.isActive(slug)) {
            ShimmerProgressBar bar = WidgetFactory.createProgressBar(this);
            bar.setProgress(item.permille());
            ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WidgetFactory.dpToPx(this, 4.0F), Gravity.BOTTOM);
            params.setMargins(WidgetFactory.dpToPx(this, sideMargin), 0, WidgetFactory.dpToPx(this, sideMargin), WidgetFactory.dpToPx(this, 10.0F));
            frame.addView(bar, params);
            registerBinding(slug, bar, null, item.state);
        }
    }

    public final boolean isLoggedOut() {
        return getToken() == null;
    }

    /**
     * Every call pushes the refresh back to 3 s after the latest call, so a burst of calls runs it
     * only once.
     */
    public final void scheduleRefresh() {
        mainHandler.removeCallbacks(refreshTask);
        lastActivityMillis = SystemClock.uptimeMillis();
        mainHandler.postDelayed(refreshTask, 3000L);
    }

    public final void onLogin(String slug) {
        // A null slug keeps the previous selection.
        if (slug != null) {
            selectedSlug = slug;
        }
        clearViews();
        updateBackCallback();
        String lastLogin = prefs.getString("last_login", null);
        accountHelper.showLogin(lastLogin, true);
    }

    public final LinearLayout addHorizontalRow(LinearLayout parent) {
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        // With clipping off, card shadows and press effects can draw outside the row.
        scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroller.setClipToPadding(false);
        LinearLayout row = WidgetFactory.createRowLayout(this);
        row.setGravity(Gravity.TOP);
        row.setPadding(WidgetFactory.dpToPx(this, 20.0F), WidgetFactory.dpToPx(this, 14.0F), WidgetFactory.dpToPx(this, 6.0F), WidgetFactory.dpToPx(this, 16.0F));
        row.setClipToPadding(false);
        row.setClipChildren(false);
        scroller.addView(row);
        parent.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    public final LinearLayout buildGameTile(int width, JSONObject game) {
        String slug = game.optString("slug");
        String title = game.optString("title");
        int accentColor = WidgetFactory.parseColorOrDefault(game.optString("accent"));
        LinearLayout tile = WidgetFactory.createPaddedColumn(this, 0);
        tile.setClipToPadding(false);
        ImageView image = new ImageView(this);
        FrameLayout cover = WidgetFactory.createCoverArt(this, title, accentColor, 6.0F, image);
        ImageLoader.loadImage(this, "cover", slug, getToken(), image, width);
        addStatusBadges(cover, game, 0);
        addProgressBar(cover, slug, 10);
        // Covers are 2:3 portrait, so a width of 200 px gives a height of 300 px.
        tile.addView(cover, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width * 3 / 2));
        TextView titleView = WidgetFactory.createHeadline(this, title, 15.0F);
        titleView.setMaxLines(2);
        TextUtils.TruncateAt at = TextUtils.TruncateAt.END;
        titleView.setEllipsize(at);
        tile.addView(titleView, WidgetFactory.createTopMarginParams(this, 10));
        int[] statusColor = new int[1];
        int showGenre;
        // When installState is 0, the tile shows the genre. Any other state shows the status text
        // in its own colour.
        if (installState(game) == 0) {
            showGenre = 1;
        } else {
            showGenre = 0;
        }
        String genre = game.optString("genre");
        // Only the part before the first " · " is kept, so "Shooter · Co-op" shows as "Shooter".
        String mainGenre = genre.contains(" \u00b7 ") ? genre.substring(0, genre.indexOf(" \u00b7 ")) : genre;
        ViewGroup statusRow = WidgetFactory.createRowLayout(this);
        TextView statusView = WidgetFactory.createTextView(this, showGenre == 0 ? statusLabel(game, statusColor) : mainGenre, 12.0F, showGenre != 0 ? -6645085 : statusColor[0], false);
        statusView.setMaxLines(1);
        statusView.setEllipsize(at);
        if (showGenre == 0) {
            applyStrikethrough(statusView, game);
        }
        ViewGroup.MarginLayoutParams params = new WeightedLinearLayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
        params.setMarginStart(0);
        statusRow.addView(statusView, params);
        tile.addView(statusRow, WidgetFactory.createTopMarginParams(this, 4));
        // The preorder line wins over the price. The price shows only on genre tiles and only when
        // it is above zero.
        if (!isPreordered(game) && getPreorderInfo(game) != null) {
            TextView extraView = WidgetFactory.createTextView(this, preorderText(com.syvirix.app.R.string.badge_preorder, game), 12.0F, -871100, true);
            extraView.setMaxLines(1);
            extraView.setEllipsize(at);
            applyStrikethrough(extraView, game);
            tile.addView(extraView, WidgetFactory.createTopMarginParams(this, 3));
        } else if (showGenre != 0 && priceCents(game) > 0) {
            TextView extraView = WidgetFactory.createTextView(this, priceText(game), 12.0F, -871100, true);
            extraView.setMaxLines(1);
            extraView.setEllipsize(at);
            applyStrikethrough(extraView, game);
            tile.addView(extraView, WidgetFactory.createTopMarginParams(this, 3));
        }
        DownloadItem item = Downloads.getTask(slug);
        if (item != null && Downloads.isActive(slug)) {
            // The tag is set before tracking so the progress updates can find this status view.
            statusView.setTag("status");
            registerBinding(slug, null, statusView, item.state);
        } else if (pendingInstalls.containsKey(slug)) {
            statusView.setTag("status");
            // Pending installs are tracked under an "inst:" prefix so they don't collide with the
            // download entry for the same slug.
            registerBinding("inst:" + slug, null, statusView, 0);
        }
        // The accessibility text captures the status as it was when the tile was built.
        tile.setContentDescription(title + ", " + statusView.getText());
        tile.setClickable(true);
        tile.setFocusable(true);
        tile.setOnClickListener(new ClickDispatcher(this, slug, cover, 1));
        WidgetFactory.setPressEffect(tile);
        return tile;
    }

    public final boolean hasWorldUpdate(JSONObject game) {
        JSONObject world;
        if (game == null) {
            world = null;
        } else {
            world = game.optJSONObject("world");
        }
        // Returns false for a null game or a world count of 0. Otherwise it is true while the
        // world set differs from the one stored under "world_<slug>".
        return world != null && world.optInt("n") > 0
                && !world.optString("set").equals(prefs.getString("world_" + game.optString("slug"), ""));
    }

    public final void showInstallPermissionDialog(String slug, String title) {
        showDialog("allow-installs",
                new AlertDialog.Builder(this).setTitle(com.syvirix.app.R.string.allow_installs_title)
                .setMessage(getString(com.syvirix.app.R.string.allow_installs_steps, title))
                .setPositiveButton(com.syvirix.app.R.string.open_settings, new DialogClickHandler(this, slug, 0))
                .setNegativeButton(com.syvirix.app.R.string.not_now, null));
        refreshProgress();
    }

    public final void handlePurchaseResult() {
        String slug = purchaseSlug;
        // Nothing happens until both a purchase and the root layout exist. The result is kept
        // until then.
        if (slug != null && rootFrame != null) {
            String status = purchaseStatus;
            // State and the persisted "buying" entry are cleared before branching, so each result
            // is handled only once.
            purchaseStatus = null;
            purchaseSlug = null;
            prefs.edit().remove("buying").apply();
            if ("cancelled".equals(status)) {
                Toast.makeText(this, com.syvirix.app.R.string.purchase_cancelled, Toast.LENGTH_LONG).show();
                return;
            }
            // Any status other than "paid" or "cancelled" is treated as still pending, and the
            // library is refreshed to pick it up.
            if (!"paid".equals(status)) {
                Toast.makeText(this, com.syvirix.app.R.string.purchase_pending, Toast.LENGTH_LONG).show();
                refreshData(true);
                return;
            }
            selectedSlug = slug;
            refreshData(true);
            JSONObject game = findGameBySlug(slug);
            new AlertDialog.Builder(this).setTitle(com.syvirix.app.R.string.purchase_ok_title)
                    .setMessage(game == null ? getString(com.syvirix.app.R.string.purchase_ok_generic)
                    : getString(com.syvirix.app.R.string.purchase_ok, game.optString("title")))
                    .setPositiveButton(com.syvirix.app.R.string.ok, null).show();
        }
    }

    public final JSONObject getPreorderInfo(JSONObject game) {
        JSONObject edition = findEdition(editionsOf(game), "full");
        // Preorder info is offered only when the full edition is neither owned nor preordered yet.
        if (edition != null && !edition.optBoolean("owned") && !edition.optBoolean("preordered")) {
            return edition.optJSONObject("preorder");
        }
        return null;
    }

    public final void requestNotificationPermission(boolean explicit) {
        // This runs only on API 33+ when the permission isn't granted. Outside an explicit
        // request, it asks only once ever.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
                && (explicit || !prefs.getBoolean("notif_asked", false))) {
            // Already denied with no option to ask again: the notification settings are opened
            if (explicit && prefs.getBoolean("notif_asked", false)
                    && !shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")) {
                // If opening the settings screen fails, the request ends silently, with no
                // fallback to the system prompt.
                try {
                    startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                            .putExtra("android.provider.extra.APP_PACKAGE", getPackageName()));
                    return;
                } catch (Exception ex) {
                    return;
                }
            }
            // "notif_asked" is stored before the prompt, so a later explicit request can detect a
            // permanent denial. Request code 7 marks this request in the result callback.
            prefs.edit().putBoolean("notif_asked", true).apply();
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 7);
        }
    }

    public final String preorderText(int resId, JSONObject game) {
        String extra = preorderPriceText(game);
        // The price, when present, follows the release text after two spaces.
        return new StringBuilder().append(getString(resId, releaseText(game))).append(extra == null ? "" : "  ".concat(extra)).toString();
    }

    /**
     * A purchase label such as "Buy · %s" or "Preorder · %s" filled with the price line, so a
     * discounted game carries its original price too, which applyStrikethrough then strikes out.
     */
    public final String buildPreorderLabel(int resId, JSONObject game) {
        return getString(resId, priceLine(game));
    }

    // Price text of a preorder line, or null when the game has no price.
    public final String preorderPriceText(JSONObject game) {
        return priceCents(game) > 0 ? priceLine(game) : null;
    }

    // The same source as formatPrice: the full edition's priceCents, else the game's "price" in cents.
    public final long priceCents(JSONObject game) {
        JSONObject full = getEdition(resolveGame(game), "full");
        return full != null && full.optLong("priceCents") > 0 ? full.optLong("priceCents") : game.optInt("price");
    }

    /**
     * Release text of a preorder line. The catalogue's "release" is shown as given, or in the
     * user's locale when it is an ISO instant; a game without one is "soon".
     */
    public final String releaseText(JSONObject game) {
        String release = game.optString("release");
        if (release.isEmpty()) {
            return getString(R.string.st_soon);
        }
        String formatted = formatDate(release, "yMMMd");
        return "\u2014".equals(formatted) ? release : formatted;
    }

    // Developer part of the catalogue's "developer" (the text before " · "), never null.
    public final String developerName(JSONObject game) {
        String developer = game.optString("developer");
        int separator = developer.indexOf(" \u00b7 ");
        return (separator > 0 ? developer.substring(0, separator) : developer).trim();
    }

    // The first edition of the game the user owns, in editionKeys order, or null.
    public final JSONObject purchasedEdition(JSONObject game) {
        JSONObject editions = editionsOf(resolveGame(game));
        for (String key : editionKeys) {
            JSONObject edition = findEdition(editions, key);
            if (edition != null && edition.optBoolean("owned")) {
                return edition;
            }
        }
        return null;
    }

    // A game outside the library that the user owns anyway: flagged by the store or by an edition.
    public final boolean isOwned(JSONObject game) {
        return game.optBoolean("owned") || purchasedEdition(game) != null;
    }

    /**
     * Whether opening a game with an update starts its download at once: the same conditions as
     * runAutoUpdate, that is the auto_update setting, an APK game and a network that is not
     * metered.
     */
    public final boolean shouldAutoUpdate(JSONObject game) {
        if (!prefs.getBoolean("auto_update", false) || !"apk".equals(game.optString("kind"))) {
            return false;
        }
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        return connectivity != null && connectivity.getActiveNetwork() != null && !connectivity.isActiveNetworkMetered();
    }

    // Background auto-update: at most two actions per pass and only on an unmetered network
    public final void runAutoUpdate(String reason) {
        int index = 0;
        // Requires the auto_update pref, a built layout, a resumed activity and a login.
        if (prefs.getBoolean("auto_update", false) && rootFrame != null && inForeground && getToken() != null) {
            long now = SystemClock.uptimeMillis();
            // Passes are throttled to one per 15 s, except when the reason is "switch". The
            // timestamp is taken before the network check, so a pass that finds no network still
            // counts.
            if (now - lastAutoUpdateMillis >= 15000L || "switch".equals(reason)) {
                lastAutoUpdateMillis = now;
                ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
                if (connectivity != null && connectivity.getActiveNetwork() != null) {
                    if (connectivity.isActiveNetworkMetered()) {
                        Logger.recordTrail("auto-update (" + reason + "): metered network, waiting");
                        return;
                    }
                    // Missing install permission is only logged. Downloads still start, and
                    // installs are attempted anyway.
                    if (!getPackageManager().canRequestPackageInstalls()) {
                        Logger.recordTrail("auto-update (" + reason + "): installs not allowed yet");
                    }
                    int started = 0;
                    for (; index < allGames.length(); index++) {
                        JSONObject game = allGames.optJSONObject(index);
                        if (game != null && "apk".equals(game.optString("kind"))) {
                            String slug = game.optString("slug");
                            int state = installState(game);
                            // States 1 and 2 start a download. State 3 starts an install unless
                            // one is already running or prompted, or the user declined this apk
                            // version.
                            if (state != 2 && state != 1) {
                                if (state == 3 && !this.activeSlugs.contains(slug) && !installPrompts.containsKey(slug)) {
                                    // The ":inst" and ":dl" keys in autoUpdateAttempts let each
                                    // action run once per slug for as long as the set is kept,
                                    // even if it failed.
                                    if (autoUpdateAttempts.contains(slug + ":inst")) {
                                        continue;
                                    }
                                    JSONObject apk = game.optJSONObject("apk");
                                    if (apk != null
                                            && apk.optString("v").equals(prefs.getString("inst_declined_" + slug, null))) {
                                        continue;
                                    }
                                    autoUpdateAttempts.add(slug + ":inst");
                                    Logger.recordTrail("auto-update: install " + slug);
                                    installGame(slug);
                                    started++;
                                }
                            } else {
                                if (autoUpdateAttempts.contains(slug + ":dl")) {
                                    continue;
                                }
                                autoUpdateAttempts.add(slug + ":dl");
                                Logger.recordTrail("auto-update: download " + slug);
                                startDownload(slug, true);
                                started++;
                            }
                            // Checked after every apk game, so at most two actions start per pass.
                            // The rest wait for a later pass.
                            if (started >= 2) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    public final void addSectionHeader(LinearLayout parent, String title, String subtitle) {
        LinearLayout row = WidgetFactory.createRowLayout(this);
        row.setGravity(Gravity.BOTTOM);
        ViewGroup column = WidgetFactory.createPaddedColumn(this, 0);
        // Uppercasing uses the app's chosen locale, not the device default, so letter casing
        // matches the UI language.
        TextView titleView = WidgetFactory.createHeadline(this, title.toUpperCase(DeviceAttestation.getPrimaryLocale(this)), 30.0F);
        titleView.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
        WidgetFactory.applyTextStyle(titleView);
        column.addView(titleView, WidgetFactory.createTopMarginParams(this, 2));
        if (subtitle != null) {
            column.addView(WidgetFactory.createTextView(this, subtitle, 14.0F, -6645085, false), WidgetFactory.createTopMarginParams(this, 2));
        }
        row.addView(column, WidgetFactory.createWeightedLayoutParams());
        parent.addView(row, WidgetFactory.createTopMarginParams(this, 8));
    }

    public final boolean isPreordered(JSONObject game) {
        JSONObject edition = findEdition(editionsOf(game), "full");
        return edition != null && edition.optBoolean("preordered");
    }

    public final void goHome() {
        // Pending navigation is dropped before rebuilding, so the new layout does not reopen it.
        pendingTask = null;
        pendingSlug = null;
        if (isLoggedOut()) {
            selectedTab = 1;
        }
        buildLayout();
    }

    public final int heroSize() {
        // This is the smaller of 80% of the width minus 32 dp and 60% of the screen height. With
        // 1080x2340 px at 2.625 density, that is min(796, 1404) = 796 px.
        return Math.min((screenWidth() - WidgetFactory.dpToPx(this, 32.0F)) * 4 / 5, getResources().getDisplayMetrics().heightPixels * 60 / 100);
    }

    public final String statusLabel(String slug) {
        DownloadItem item = Downloads.getTask(slug);
        if (item != null && Downloads.isActive(slug)) {
            // The order matters: paused (state 2), then waiting (state 0), then connecting while
            // no bytes have arrived, then installing or downloading with a percentage.
            if (item.state == 2) {
                return getString(com.syvirix.app.R.string.badge_paused, WidgetFactory.formatPercent(this, item.permille()));
            }
            if (item.state == 0) {
                return getString(com.syvirix.app.R.string.dl_waiting);
            }
            if (item.bytesDone == 0L) {
                return getString(com.syvirix.app.R.string.st_connecting);
            }
            return getString(item.installing ? com.syvirix.app.R.string.st_installing_pct : com.syvirix.app.R.string.badge_dl,
                    WidgetFactory.formatPercent(this, item.permille()));
        }
        // With no active download, a slug counts as installed unless it is still in any install
        // set or queue.
        if (!this.activeSlugs.contains(slug) && !ReportingService.pending.containsKey(slug) && !pendingInstalls.containsKey(slug)) {
            return getString(com.syvirix.app.R.string.st_installed);
        }
        return getString(com.syvirix.app.R.string.st_installing);
    }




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

        // A logged-out user yields an empty name. Otherwise account's "username" is used, falling
        // back to the stored "user" preference.
        String username = isLoggedOut() ? "" : account.optString("username", prefs.getString("user", ""));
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
        page.addView(topBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout hero = new FrameLayout(this);
        hero.setBackground(WidgetFactory.createRoundedBackground(-15066594, WidgetFactory.dpToPx(this, 22), 0, 0));
        // Clipping to the outline keeps slide content inside the 22dp rounded corners.
        hero.setClipToOutline(true);
        SwipePagerLayout pager = new SwipePagerLayout(this);
        hero.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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
                slide.addView(art, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ImageLoader.loadImage(this, "uphero", slug, getToken(), art, screenWidth());
                slide.addView(WidgetFactory.createGradientView(this, false, 789518, 1712065550, -653521906, -183759858),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WidgetFactory.dpToPx(this, 210), Gravity.BOTTOM));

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
                textCol.addView(overlay, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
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
                slide.addView(textCol, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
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
                slide.addView(art, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The "hero" flag defaults to true, so only an explicit false switches to the
                // cover image.
                ImageLoader.loadImage(this, g.optBoolean("hero", true) ? "hero" : "cover", slug, getToken(), art, screenWidth());
                slide.addView(WidgetFactory.createGradientView(this, false, 789518, 1712065550, -653521906, -183759858),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WidgetFactory.dpToPx(this, 210), Gravity.BOTTOM));

                if (g.optBoolean("promo")) {
                    TextView promo = WidgetFactory.createLabel(this,
                        getString(R.string.st_free_until, formatDate(g.optString("promoEnd"), "MMMd")), -30117);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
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
                LinearLayout.LayoutParams abLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                abLp.setMarginStart(WidgetFactory.dpToPx(this, 12));
                overlay.addView(actionBtn, abLp);
                slide.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
                slide.setContentDescription(title);
                slide.setOnClickListener(new ClickDispatcher(this, slug, slide, 1));
            }
            pager.addView(slide, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        int carouselH = heroSize();
        LinearLayout.LayoutParams heroLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, carouselH);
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
        LinearLayout.LayoutParams dotsLp = new WeightedLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WidgetFactory.dpToPx(this, 4));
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
        String key = apkKey(apkData);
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
        int state = local == null ? -1 : installState(local);
        // States 6 and 7 show live status text. State 6 binds to the download task's progress, and
        // state 7 binds under an "inst:"-prefixed key so it doesn't clash with the download
        // binding.
        if (local != null && (state == 6 || state == 7)) {
            TextView status = WidgetFactory.createLabel(this, statusLabel(slug), -871100);
            status.setTag("badge");
            column.addView(status);
            if (state == 6) {
                DownloadItem task = Downloads.getTask(slug);
                // With no task for the slug, progress starts at 0.
                registerBinding(slug, null, status, task == null ? 0 : task.state);
            } else {
                registerBinding("inst:" + slug, null, status, 0);
            }
        } else if (local != null && isInstalled(local)) {
            TextView badge;
            // For an installed game in state 1 or 2, the update label shows a size only when a
            // positive resumable byte count is known.
            if (state == 2 || state == 1) {
                long known = getResumableBytes(local);
                badge = WidgetFactory.createLabel(this,
                    known > 0 ? getString(R.string.update_size, WidgetFactory.formatFileSize(this, known))
                              : getString(R.string.update), -30117);
            } else if (state == 3) {
                badge = WidgetFactory.createLabel(this, getString(R.string.update), -30117);
            } else {
                badge = WidgetFactory.createLabel(this, getString(R.string.st_installed), -13315175);
            }
            column.addView(badge);
        } else if (local != null && (state == 1 || state == 3)) {
            String label;
            if (state == 3) {
                label = getString(R.string.install);
            } else {
                long total = getDownloadSize(local);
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
        boolean onSale = salePercent(g) > 0;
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
            if (onSale) statusRow.addView(saleBadge(g), WidgetFactory.createStartMarginParams(this, 0));
            // Every item after the first gets a start gap in the moved row.
            for (int i = 1; i < statusRow.getChildCount(); i++) {
                statusRow.getChildAt(i).setLayoutParams(WidgetFactory.createStartMarginParams(this, 6));
            }
            // column is kept only if the status badge is still in it. Otherwise the row starts
            // directly with statusRow.
            if (column.getChildCount() > 0) row.addView(column, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams statusRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The gap above statusRow applies only when column sits above it.
            statusRowParams.topMargin = column.getChildCount() > 0 ? WidgetFactory.dpToPx(this, 6) : 0;
            row.addView(statusRow, statusRowParams);
            toAdd = row;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        lp.topMargin = WidgetFactory.dpToPx(this, 10);
        lp.setMarginStart(WidgetFactory.dpToPx(this, 10));
        // The end margin is at least 10dp, even when rightInset is smaller.
        lp.setMarginEnd(WidgetFactory.dpToPx(this, Math.max(10, rightInset)));
        card.addView(toAdd, lp);
    }

    /**
     * Order matters: index 0 must stay "all", since the board loop starts at index 1 and the chip
     * rail always shows "all" even when it has no games. Chips and boards appear in this order.
     */
    public static final String[] CATEGORIES =
            {"all", "free", "shooter", "rpg", "horror", "action", "racing", "openworld"};

    public int currentTab;
    public ScrollView scrollView;
    /**
     * Volatile, so a read on any thread sees the latest write from any other thread.
     */
    public volatile long lastProgressAt;
    public LinearLayout contentLayout;
    public String lastScreen;
    public long startedAt;
    public String languageCode;
    public JSONObject storeExtras;
    public final HashMap lastStateByKey = new HashMap<>();

    /**
     * Appends the home sections to into in a fixed order. When storeExtras is null it returns and
     * leaves into unchanged. Missing arrays in storeExtras become empty lists, so their sections are
     * skipped.
     */
    public final void populateHome(LinearLayout into) {
        if (storeExtras == null) return;
        ArrayList upcoming =
                toObjectList(storeExtras.optJSONArray("upcoming"));
        ArrayList world =
                toObjectList(storeExtras.optJSONArray("world"));
        ArrayList news =
                toObjectList(storeExtras.optJSONArray("news"));
        ArrayList chart =
                toObjectList(storeExtras.optJSONArray("chart"));

        ArrayList upcomingFiltered = new ArrayList();
        ArrayList freeOnes = new ArrayList();
        for (int i = 0, n = upcoming.size(); i < n; i++) {
            JSONObject g = (JSONObject) upcoming.get(i);
            boolean match;
            if ("all".equals(genreFilter)) match = true;
            else if ("free".equals(genreFilter)) match = g.optBoolean("free");
            else match = tagsFor(g.optString("genre")).contains(genreFilter);
            if (match) upcomingFiltered.add(g);
            // Free games are collected from the whole upcoming list, not only from matches,
            // because the free rail shows only under "all".
            if (g.optBoolean("free")) freeOnes.add(g);
        }

        // 1) "Free games" — only on Home. A single game gets a large card,
        //    several get a horizontal row of game-cards.
        if ("all".equals(genreFilter) && !freeOnes.isEmpty()) {
            addSection(into, getString(R.string.free_to_play), getString(R.string.free_rail_sub));
            if (freeOnes.size() == 1) {
                JSONObject g = (JSONObject) freeOnes.get(0);
                // The price text checks free first, then uses label for testing games or an empty
                // etaLabel. Otherwise it keeps etaLabel.
                String price = g.optString("etaLabel");
                if (g.optBoolean("free")) price = getString(R.string.st_free);
                else if (g.optBoolean("testing") || price.isEmpty()) price = g.optString("label");
                int priceColor = g.optBoolean("free") ? -13315175
                        : g.optBoolean("testing") ? -871100 : -30117;
                TextView priceTv = WidgetFactory.createLabel(this, price, priceColor);
                String slug = g.optString("slug");
                String title = g.optString("title");
                WidgetFactory.parseColorOrDefault(g.optString("accent"));
                View one = buildBanner("upcover", slug, title,
                        g.optString("sub", g.optString("genre")), priceTv, null, new NewsTask(this, g, 2));
                // Screen readers get the title and the price, joined by a comma.
                one.setContentDescription(g.optString("title") + ", " + priceTv.getText());
                into.addView(one, bannerParams());
            } else {
                LinearLayout freeRow = addHorizontalRow(into);
                int freeCardWidth = WidgetFactory.dpToPx(this, 150);
                for (int i = 0, n = freeOnes.size(); i < n; i++) {
                    JSONObject g = (JSONObject) freeOnes.get(i);
                    LinearLayout.LayoutParams fLp = new LinearLayout.LayoutParams(freeCardWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                    fLp.setMarginEnd(WidgetFactory.dpToPx(this, 14));
                    freeRow.addView(buildUpcomingCard(freeCardWidth, g), fLp);
                }
            }
        }

        // 3) Upcoming: the section title, the genre chips, then the filtered row of game-cards
        if (!upcoming.isEmpty()) {
            // Under a genre filter, the heading reuses that genre's chip label. It still shows
            // when nothing matches, and the empty message below then fills the section.
            addSection(into, "all".equals(genreFilter) ? labelFor("soon") : getString(genreChipRes(genreFilter)),
                    labelFor("soonLead"));
        }

        if (!upcoming.isEmpty()) {
            HorizontalScrollView chipRail = new HorizontalScrollView(this);
            chipRail.setHorizontalScrollBarEnabled(false);
            chipRail.setOverScrollMode(View.OVER_SCROLL_NEVER);
            chipRail.setClipToPadding(false);
            LinearLayout chips = WidgetFactory.createRowLayout(this);
            chips.setPadding(WidgetFactory.dpToPx(this, 20), WidgetFactory.dpToPx(this, 6), WidgetFactory.dpToPx(this, 12), WidgetFactory.dpToPx(this, 4));
            chipRail.addView(chips);
            for (String cat : CATEGORIES) {
                // A genre chip is hidden when no upcoming game counts for it, so a filter can
                // never be picked from an empty rail.
                if (!"all".equals(cat) && countGenre(cat, upcoming) == 0) continue;
                boolean sel = cat.equals(genreFilter);
                TextView chip = WidgetFactory.createTextView(this, getString(genreChipRes(cat)), 13, sel ? -15461872 : -6645085, true);
                chip.setGravity(Gravity.CENTER);
                chip.setMinHeight(WidgetFactory.dpToPx(this, 36));
                chip.setPadding(WidgetFactory.dpToPx(this, 16), 0, WidgetFactory.dpToPx(this, 16), 0);
                chip.setBackground(WidgetFactory.wrapWithRipple(sel
                        ? WidgetFactory.createRoundedBackground(-871100, WidgetFactory.dpToPx(this, 99), 0, 0)
                        : WidgetFactory.createRoundedBackground(-15066594, WidgetFactory.dpToPx(this, 99), 318767103, WidgetFactory.dpToPx(this, 1)), WidgetFactory.dpToPx(this, 99)));
                chip.setClickable(true); chip.setFocusable(true); chip.setSelected(sel);
                chip.setContentDescription(getString(genreChipRes(cat)));
                WidgetFactory.setClickAction(chip, new MainActionTask(this, cat, 7));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMarginEnd(WidgetFactory.dpToPx(this, 8));
                chips.addView(chip, lp);
            }
            // Only the rail from the latest call is kept here, and each rebuild overwrites it.
            chipScroll = chipRail;
            LinearLayout.LayoutParams railLp = new WeightedLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            railLp.topMargin = WidgetFactory.dpToPx(this, 8);
            into.addView(chipRail, railLp);
        }

        if (!upcomingFiltered.isEmpty()) {
            LinearLayout uRow = addHorizontalRow(into);
            int uW = WidgetFactory.dpToPx(this, 150);
            for (int i = 0, n = upcomingFiltered.size(); i < n; i++) {
                JSONObject g = (JSONObject) upcomingFiltered.get(i);
                LinearLayout.LayoutParams uLp = new LinearLayout.LayoutParams(uW, ViewGroup.LayoutParams.WRAP_CONTENT);
                uLp.setMarginEnd(WidgetFactory.dpToPx(this, 14));
                uRow.addView(buildUpcomingCard(uW, g), uLp);
            }
        } else if (!upcoming.isEmpty()) {
            TextView empty = WidgetFactory.createTextView(this, getString(R.string.filter_none), 14, -6645085, false);
            empty.setPadding(WidgetFactory.dpToPx(this, 20), WidgetFactory.dpToPx(this, 18), WidgetFactory.dpToPx(this, 20), WidgetFactory.dpToPx(this, 6));
            into.addView(empty);
        }

        // 4) Boards — 2 columns across the full width, 16:9 cards,
        // a new row every 2 genres.
        if (!upcoming.isEmpty()) {
            addSection(into, getString(R.string.boards_title), getString(R.string.boards_sub));

            int gapX = WidgetFactory.dpToPx(this, 12);
            // Two columns share the width left after 20dp padding on each side and one gap. For
            // example, on a 1080px screen with 40dp = 110px and a 12dp gap = 33px, the column is
            // (1080 - 110 - 33) / 2 = 468px.
            int colW = (screenWidth() - WidgetFactory.dpToPx(this, 40) - gapX) / 2;
            // Multiplying before dividing keeps integer precision: 468 * 9 / 16 = 263px.
            int cardH = colW * 9 / 16; // 16:9

            LinearLayout board = WidgetFactory.createPaddedColumn(this, 0);
            board.setPadding(WidgetFactory.dpToPx(this, 20), WidgetFactory.dpToPx(this, 12), WidgetFactory.dpToPx(this, 20), 0);
            // count excludes "all", which is why the loop reads CATEGORIES[i + 1].
            int count = CATEGORIES.length - 1, shown = 0;
            LinearLayout line = null;
            for (int i = 0; i < count; i++) {
                String cat = CATEGORIES[i + 1];
                int n = countGenre(cat, upcoming);
                if (n == 0) continue;
                // A new row starts before the first card and after every second one. shown counts
                // rows, so only the first row has no top margin and later rows get 12dp.
                if (line == null || line.getChildCount() == 2) {
                    line = WidgetFactory.createRowLayout(this);
                    line.setGravity(Gravity.TOP);
                    board.addView(line, WidgetFactory.createTopMarginParams(this, shown++ == 0 ? 0 : 12));
                }

                FrameLayout bCard = new FrameLayout(this);
                bCard.setBackground(WidgetFactory.createRoundedBackground(-15066594, WidgetFactory.dpToPx(this, 14), 0, 0));
                bCard.setClipToOutline(true);
                ImageView bImg = new ImageView(this);
                bImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                bImg.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                bCard.addView(bImg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                String slug;
                switch (cat) {
                    case "shooter": slug = "military-night"; break;
                    case "rpg": slug = "fantasy-dragon"; break;
                    case "horror": slug = "haunted-mansion"; break;
                    case "action": slug = "gothic-rooftops"; break;
                    case "racing": slug = "street-racing"; break;
                    case "openworld": slug = "sunset-city"; break;
                    case "free": slug = "controller-neon"; break;
                    default: slug = "esports-arena"; break;
                }
                ImageCache.loadBackground(this, bImg, slug, colW);
                int tint;
                switch (cat) {
                    case "shooter": tint = -1455752; break;
                    case "rpg": tint = -871100; break;
                    case "horror": tint = -5215233; break;
                    case "action": tint = -11746561; break;
                    case "racing": tint = -13703514; break;
                    case "openworld": tint = -30117; break;
                    case "free": tint = -13315175; break;
                    default: tint = Color.WHITE; break;
                }
                View scrim = WidgetFactory.createGradientView(this, false, WidgetFactory.withAlpha(tint, 0x22), 856427534, -653521906);
                bCard.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                bCard.setForeground(WidgetFactory.createRoundedBackground(0, WidgetFactory.dpToPx(this, 14), WidgetFactory.withAlpha(tint, 0x55), WidgetFactory.dpToPx(this, 1)));

                LinearLayout lbl = WidgetFactory.createPaddedColumn(this, 12);
                lbl.setGravity(Gravity.BOTTOM);
                // Upper-casing uses the locale from DeviceAttestation.primaryLocale, so case
                // mapping follows that locale rather than the default one.
                TextView head = WidgetFactory.createDisplayText(this, getString(genreChipRes(cat)).toUpperCase(DeviceAttestation.getPrimaryLocale(this)), 20);
                head.setMaxLines(1);
                lbl.addView(head);
                // The first n picks the plural form and the second fills the number into the text.
                String sub = getResources().getQuantityString(R.plurals.games_count, n, n);
                TextView subTv = WidgetFactory.createTextView(this, sub, 12, tint, true);
                subTv.setMaxLines(1);
                subTv.setEllipsize(TextUtils.TruncateAt.END);
                lbl.addView(subTv, WidgetFactory.createTopMarginParams(this, 2));
                bCard.addView(lbl, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                bCard.setContentDescription(getString(genreChipRes(cat)) + ", " + sub);
                bCard.setClickable(true); bCard.setFocusable(true);
                WidgetFactory.setClickAction(bCard, new MainActionTask(this, cat, 8));
                WidgetFactory.setPressEffect(bCard);
                WidgetFactory.setElevationWithShadow(bCard, tint, 8);

                LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(colW, cardH);
                // A row with one child is receiving its second card. Only that card gets the gap,
                // so two columns plus one gap fill the padded width exactly.
                if (line.getChildCount() == 1) {
                    bLp.setMarginStart(gapX);
                }
                line.addView(bCard, bLp);
            }
            into.addView(board);
        }

        // 5) Enters the world — the row of store-tiles (reuse buildCard)
        if (!world.isEmpty()) {
            addSection(into, labelFor("world"), labelFor("worldLead"));
            LinearLayout row = addHorizontalRow(into);
            // The tile is 300dp or 80% of the screen width, whichever is smaller. On a 1080px
            // screen where 300dp = 825px, 80% is 864px, so 825px is used.
            final int W = Math.min(WidgetFactory.dpToPx(this, 300), screenWidth() * 80 / 100);
            for (int i = 0, n = world.size(); i < n; i++) {
                JSONObject g = (JSONObject) world.get(i);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(W, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMarginEnd(WidgetFactory.dpToPx(this, 14));
                row.addView(buildCard("world", g.optString("slug"), g.optString("title"),
                        g.optString("accent"), g.optString("label"),
                        "soon".equals(g.optString("status")) ? -30117 : -13315175,
                        g.optString("genre"), g.optString("sub")
                                + (g.optString("note").isEmpty() ? "" : " · " + g.optString("note")),
                        W, new NewsTask(this, g, 0)), lp);
            }
        }

        // 6) Top Steam by player peak — the first 5, with a background bar
        // proportional to the peak of the first in the list.
        if (!chart.isEmpty()) {
            addSection(into, labelFor("chart"), labelFor("chartNote"));
            LinearLayout chartList = WidgetFactory.createPaddedColumn(this, 0);
            chartList.setPadding(WidgetFactory.dpToPx(this, 20), WidgetFactory.dpToPx(this, 12), WidgetFactory.dpToPx(this, 20), 0);
            // Bars scale against the first entry's peak, so the list is expected to be sorted by
            // peak, highest first. The floor of 1 avoids dividing by zero when that peak is
            // missing or 0.
            long topPeak = Math.max(1L, ((JSONObject) chart.get(0)).optLong("peak"));
            // At most five rows are shown, whatever the chart's length.
            for (int i = 0; i < Math.min(5, chart.size()); i++) {
                JSONObject g = (JSONObject) chart.get(i);
                FrameLayout cRow = new FrameLayout(this);
                cRow.setBackground(WidgetFactory.createRoundedBackground(-15066594, WidgetFactory.dpToPx(this, 14), 318767103, WidgetFactory.dpToPx(this, 1)));
                cRow.setClipToOutline(true);
                View fill = new View(this);
                fill.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{579501311, 776984319}));
                // The share is clamped to between 0.04 and 1. A larger peak than the first fills
                // the row, and a zero peak still leaves a thin bar. For example, 120000 / 500000
                // gives 0.24, which on a 970px content width is about 233px.
                float share = Math.max(0.04f, Math.min(1.0f, (float) g.optLong("peak") / topPeak));
                cRow.addView(fill,
                        new FrameLayout.LayoutParams(Math.round((screenWidth() - WidgetFactory.dpToPx(this, 40)) * share), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));

                LinearLayout inner = WidgetFactory.createRowLayout(this);
                inner.setPadding(WidgetFactory.dpToPx(this, 10), WidgetFactory.dpToPx(this, 8), WidgetFactory.dpToPx(this, 14), WidgetFactory.dpToPx(this, 8));
                int rank = g.optInt("rank");
                // optInt gives 0 when rank is absent, and it is widened to double for
                // formatNumber.
                double rankValue = rank;
                TextView rankTv = WidgetFactory.createTextView(this, WidgetFactory.formatNumber(this, rankValue, 0), 18, rank <= 3 ? -30117 : -6645085, true);
                rankTv.setGravity(Gravity.CENTER);
                inner.addView(rankTv, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 28), ViewGroup.LayoutParams.WRAP_CONTENT));
                ImageView thumb = new ImageView(this);
                FrameLayout thumbFrame = WidgetFactory.createCoverArt(this, g.optString("name"), -1455752, 8, thumb);
                // The image is fetched only when img is true. Otherwise the thumbnail frame built
                // from the name stays as it is.
                if (g.optBoolean("img")) {
                    ImageLoader.loadImage(this, "steam", String.valueOf(g.optLong("appid")), getToken(), thumb, WidgetFactory.dpToPx(this, 92));
                }
                LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 84), WidgetFactory.dpToPx(this, 39));
                tLp.setMarginStart(WidgetFactory.dpToPx(this, 6));
                inner.addView(thumbFrame, tLp);

                LinearLayout texts = WidgetFactory.createPaddedColumn(this, 0);
                texts.setPaddingRelative(WidgetFactory.dpToPx(this, 12), 0, WidgetFactory.dpToPx(this, 8), 0);
                TextView nameTv = WidgetFactory.createTextView(this, g.optString("name"), 14, Color.WHITE, true);
                nameTv.setMaxLines(1);
                nameTv.setEllipsize(TextUtils.TruncateAt.END);
                texts.addView(nameTv);
                JSONArray genres = g.optJSONArray("genres");
                // Only the first genre is shown. For free games the free label is appended, or
                // stands alone when there is no genre.
                String meta = genres != null && genres.length() > 0 ? genres.optString(0) : "";
                if (g.optBoolean("free")) {
                    meta = meta.isEmpty() ? labelFor("free") : meta + " · " + labelFor("free");
                }
                // With empty meta the second text line is left out entirely.
                if (!meta.isEmpty()) {
                    TextView metaTv = WidgetFactory.createTextView(this, meta, 11, -6645085, false);
                    metaTv.setMaxLines(1);
                    metaTv.setEllipsize(TextUtils.TruncateAt.END);
                    texts.addView(metaTv);
                }
                inner.addView(texts, WidgetFactory.createWeightedLayoutParams());

                LinearLayout peakCol = WidgetFactory.createPaddedColumn(this, 0);
                peakCol.setGravity(Gravity.END);
                peakCol.addView(WidgetFactory.createTextView(this, WidgetFactory.formatNumber(this, g.optLong("peak"), 0), 14, Color.WHITE, true));
                peakCol.addView(WidgetFactory.createTextView(this, labelFor("peak"), 10, -10592664, false));
                inner.addView(peakCol);
                cRow.addView(inner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                cRow.setContentDescription(WidgetFactory.formatNumber(this, rankValue, 0) + ". " + g.optString("name") + ", "
                        + WidgetFactory.formatNumber(this, g.optLong("peak"), 0) + " " + labelFor("peak"));
                chartList.addView(cRow, WidgetFactory.createTopMarginParams(this, i == 0 ? 0 : 8));
            }
            into.addView(chartList);
        }

        // 7) News — the row of image-tiles (reuse buildCard)
        if (!news.isEmpty()) {
            addSection(into, labelFor("news"), labelFor("newsLead"));
            LinearLayout row = addHorizontalRow(into);
            final int nW = Math.min(WidgetFactory.dpToPx(this, 300), screenWidth() * 80 / 100);
            for (int i = 0, n = news.size(); i < n; i++) {
                JSONObject g = (JSONObject) news.get(i);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(nW, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMarginEnd(WidgetFactory.dpToPx(this, 14));
                // The image tile is used unless image is explicitly false, since a missing key
                // counts as true.
                row.addView(buildCard(g.optBoolean("image", true) ? "newsimg" : null,
                        g.optString("slug"), g.optString("title"), "#5ee7ff",
                        g.optString("kicker"), -871100, null, g.optString("dateLabel"), nW,
                        new NewsTask(this, g, 1)), lp);
            }
        }
    }

    /** A download row: the animated chip with the progress on the left,
     *  pause and cancel on the right. */
    public final LinearLayout buildDownloadItem(final DownloadItem job, int accent) {
        LinearLayout row = WidgetFactory.createRowLayout(this);
        FrameLayout chip = new FrameLayout(this);
        ShimmerProgressBar bar = WidgetFactory.createGradientProgressBar(this, accent);
        // The bar starts at the job's current progress, so a rebuilt row does not flash empty.
        bar.setProgress(job.permille());
        chip.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout labels = WidgetFactory.createPaddedColumn(this, 0);
        labels.setGravity(Gravity.CENTER);
        labels.setPadding(WidgetFactory.dpToPx(this, 18), 0, WidgetFactory.dpToPx(this, 18), 0);
        // State 2 reads as paused and 3 as stopped. Any other state shows installing or
        // downloading, depending on job.installing.
        TextView head = WidgetFactory.createTextView(this,
                getString(job.state == 2 ? R.string.paused
                        : job.state == 3 ? R.string.dl_stopped
                        : job.installing ? R.string.installing_head : R.string.downloading),
                15, Color.WHITE, true);
        head.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        head.setGravity(Gravity.CENTER);
        head.setTag("head");
        head.setShadowLayer(WidgetFactory.dpToPx(this, 4), 0, 0, -1728053248);
        labels.addView(head);
        TextView tip = WidgetFactory.createTextView(this, getDisplayName(job), 12,
                job.state == 3 ? -298619 : -420548104, false);
        tip.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tip.setGravity(Gravity.CENTER);
        tip.setMaxLines(2);
        tip.setEllipsize(TextUtils.TruncateAt.END);
        tip.setLineSpacing(0, 0.92f);
        tip.setShadowLayer(WidgetFactory.dpToPx(this, 4), 0, 0, -1728053248);
        labels.addView(tip);
        chip.addView(labels, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WidgetFactory.setElevationWithShadow(chip, accent, 8);
        chip.setOutlineProvider(new RoundOutlineProvider(0));
        // Width 0 with weight 1 gives the chip all the space left after the two fixed 52dp buttons
        // and their margins.
        row.addView(chip, new LinearLayout.LayoutParams(0, WidgetFactory.dpToPx(this, 66), 1.0f));

        // Paused and stopped both show the resume action. The toggle task receives the same flag,
        // so both states act alike when tapped.
        boolean paused = job.state == 2
                || job.state == 3;
        ImageView pause = WidgetFactory.createIconButton(this, paused ? R.drawable.ic_download : R.drawable.ic_pause,
                getString(paused ? R.string.resume_download : R.string.pause_download),
                paused ? -15987698 : Color.WHITE);
        if (paused) pause.setBackground(WidgetFactory.wrapWithRipple(WidgetFactory.createGradientTrack(WidgetFactory.dpToPx(this, 99)), WidgetFactory.dpToPx(this, 99)));
        WidgetFactory.setPressEffect(pause);
        WidgetFactory.setClickAction(pause, new DownloadToggleTask(this, paused, job, 0));
        LinearLayout.LayoutParams pLp = new WeightedLinearLayoutParams(WidgetFactory.dpToPx(this, 52), WidgetFactory.dpToPx(this, 52));
        pLp.setMarginStart(WidgetFactory.dpToPx(this, 10));
        row.addView(pause, pLp);

        ImageView cancel = WidgetFactory.createIconButton(this, R.drawable.ic_close,
                getString(R.string.cancel_download), -6645085);
        WidgetFactory.setPressEffect(cancel);
        WidgetFactory.setClickAction(cancel, new TaskRunnable2(this, job, 7));
        LinearLayout.LayoutParams cLp = new WeightedLinearLayoutParams(WidgetFactory.dpToPx(this, 52), WidgetFactory.dpToPx(this, 52));
        cLp.setMarginStart(WidgetFactory.dpToPx(this, 8));
        row.addView(cancel, cLp);

        // Order matters here. The list for job.id is read right after registerBinding and appended
        // to with no null check, so it throws NullPointerException if no list exists under that
        // id.
        registerBinding(job.id, bar, tip, job.state);
        List binds = (List) detailCache.get(job.id);
        binds.add(new View[]{null, head});
        return row;
    }

    /**
     * OR-ing in the low bit makes the value always odd, so it is never zero. It is fixed once per
     * process.
     */
    public static final long randomId = new SecureRandom().nextLong() | 1L;
    public static final int[] tabOrder = {1, 0, 2, 3};
    public static final String[] editions = {"demo", "full", "dev"};
    public PullToRefreshLayout pullRefresh;
    public String pendingText;
    public String purchaseSlug;
    public String devLaunchId;
    public String googleResult;
    public JSONObject appInfo;
    public boolean loadingMore;
    public long lastLoadMillis;
    public String lastError;
    public View overlayView;
    public JSONObject storeConfig;
    public final HashSet updatedApps = new HashSet<>();
    public final HashMap rowViews = new HashMap<>();
    public final HashMap rowTexts = new HashMap<>();
    public JSONObject inboxLimits = new JSONObject();

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // files picked to attach to an inbox message
        if (requestCode == 7301 && resultCode == RESULT_OK && intent != null) {
            ArrayList<Uri> picked = new ArrayList<>();
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                    picked.add(intent.getClipData().getItemAt(i).getUri());
                }
            } else if (intent.getData() != null) {
                picked.add(intent.getData());
            }
            int maxFiles = inboxLimits.optInt("files", 10);
            long maxBytes = inboxLimits.optLong("file", 524288000L);
            for (Uri uri : picked) {
                // The duplicate check runs before the count check, so re-picking an attached file
                // neither counts twice nor triggers the too-many notice.
                if (pendingAttachments.contains(uri)) {
                    continue;
                }
                // Stops at the first file over the count, so the notice shows once and later picks
                // are dropped.
                if (pendingAttachments.size() >= maxFiles) {
                    setStatusMessage(getString(R.string.inbox_tooMany, maxFiles), 0xFFFB7185);
                    break;
                }
                // An oversized file is skipped but the loop goes on, so smaller picks after it are
                // still added; the notice can repeat per file.
                if (queryFileSize(uri) > maxBytes) {
                    setStatusMessage(getString(R.string.inbox_tooBig), 0xFFFB7185);
                    continue;
                }
                pendingAttachments.add(uri);
            }
            renderAttachments();
        }
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        ApiRouter.init(this);

        // Set before any of the tasks below are queued.
        DeviceAttestation.acceptLanguage = DeviceAttestation.getLanguageOrDefault(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SystemUiCompat.setEdgeToEdge(getWindow());
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // From API 33 a runtime receiver must declare its export state. Older versions limit
        // senders with the app's own permission instead. Unregistered in onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, new IntentFilter("com.syvirix.app.INSTALLED"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, new IntentFilter("com.syvirix.app.INSTALLED"),
                getPackageName() + ".permission.INSTALL_RESULT", null);
        }
        prefs = getSharedPreferences("syvirix", MODE_PRIVATE);

        // Art cache marker: anything stored below 1800 wipes the memory cache and the files in
        // cache/art once, then records 1800. Raising both numbers forces another wipe.
        if (prefs.getInt("art_v", 0) < 1800) {
            ImageLoader.memoryCache.evictAll();
            File dir = new File(getCacheDir(), "art");
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) f.delete();
            }
            prefs.edit().putInt("art_v", 1800).apply();
        }

        // Saved state is restored first. The launch intent is only read on a fresh start, so
        // recreation does not re-apply it over the saved tab.
        if (state != null) {
            selectedTab = state.getInt("tab", 0);
            authState = state.getString("auth");
        }
        readIntent(state == null ? getIntent() : null);

        // The flag is static, so this cleanup runs once per process, not once per activity
        // instance.
        if (!devModeEnabled) {
            devModeEnabled = true;
            Context appContext = getApplicationContext();
            executor.execute(new CleanupTask(appContext, 2));
            // The main-thread watchdog (ANR reports), likewise one per process.
            Thread watchdog = new Thread(new TaskRunnable2(mainHandler, appContext, 3), "syvirix-watchdog");
            watchdog.setDaemon(true);
            watchdog.start();
        }

        executor.execute(new MainRunnable(this, 8));
        executor.execute(new MainRunnable(this, 9));
        String token = getToken();
        // A signed-in user always gets the main layout. The auth and welcome screens below are
        // never reached.
        if (token != null) {
            executor.execute(new MainActionTask(this, token, 10));
            buildLayout();
            handlePurchaseResult();
            return;
        }

        // A recreated activity reopens whichever auth screen was showing, taken from the saved
        // "auth" value.
        if ("signup".equals(this.authState)) {
            this.accountHelper.showSignup();
            return;
        } else if ("login".equals(this.authState)) {
            this.accountHelper.showLogin(null, false);
            return;
        } else if ("forgot".equals(this.authState)) {
            this.accountHelper.showForgotPassword(null);
            return;
        }
        // The welcome page is shown until the "welcomed" preference is set. This branch returns
        // without building the main layout, so rootFrame stays null.
        if (!prefs.getBoolean("welcomed", false)) {
            AuthScreens screens = this.accountHelper;
            MainActivity host = screens.activity;
            host.authState = null;
            LinearLayout page = screens.createPage(null, "fantasy-dragon");

            ViewGroup emblem = new FrameLayout(host);
            View glow = new View(host);
            GradientDrawable glowGrad = new GradientDrawable();
            glowGrad.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            glowGrad.setColors(new int[]{0x668A7CFF, 0x224FD6FF, 0x00000000});
            glowGrad.setGradientRadius(WidgetFactory.dpToPx(host, 90.0F));
            glow.setBackground(glowGrad);
            glow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            emblem.addView(glow, new FrameLayout.LayoutParams(WidgetFactory.dpToPx(host, 180.0F), WidgetFactory.dpToPx(host, 180.0F), Gravity.CENTER));

            ImageView mark = new ImageView(host);
            mark.setImageResource(R.drawable.ic_launcher_art);
            mark.setBackground(
                WidgetFactory.createRoundedBackground(0xFF121214, WidgetFactory.dpToPx(host, 24.0F), 0x33FFFFFF, WidgetFactory.dpToPx(host, 1.0F)));
            mark.setClipToOutline(true);
            mark.setContentDescription(host.getString(R.string.app_name));
            WidgetFactory.setElevationWithShadow(mark, 0xFFF2B544, 16.0F);
            emblem.addView(mark, new FrameLayout.LayoutParams(WidgetFactory.dpToPx(host, 72.0F), WidgetFactory.dpToPx(host, 72.0F), Gravity.CENTER));
            LinearLayout.LayoutParams emblemLp = new LinearLayout.LayoutParams(WidgetFactory.dpToPx(host, 180.0F), WidgetFactory.dpToPx(host, 120.0F));
            emblemLp.gravity = Gravity.CENTER_HORIZONTAL;
            page.addView(emblem, emblemLp);

            TextView wordmark = WidgetFactory.createTextView(host, host.getString(R.string.wordmark), 22.0F, Color.WHITE, true);
            wordmark.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            wordmark.setGravity(Gravity.CENTER);
            wordmark.setLetterSpacing(0.36f);
            page.addView(wordmark, WidgetFactory.createTopMarginParams(host, 0));
            // Entrance animations run only when the system has animators enabled.
            if (ValueAnimator.areAnimatorsEnabled()) {
                page.post(new MultiTaskRunnable(screens, mark, glow, wordmark, page));
            }

            TextView title = WidgetFactory.createDisplayText(host, host.getString(R.string.welcome_title).toUpperCase(DeviceAttestation.getPrimaryLocale(host)), 30.0F);
            title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            title.setGravity(Gravity.CENTER);
            WidgetFactory.applyTextStyle(title);
            page.addView(title, WidgetFactory.createTopMarginParams(host, 8));

            LinearLayout list = WidgetFactory.createPaddedColumn(host, 0);
            list.setGravity(Gravity.CENTER_HORIZONTAL);
            int[] bullets = {R.string.w_b1, R.string.w_b2, R.string.w_b3};
            for (int bullet : bullets) {
                ViewGroup bulletRow = WidgetFactory.createRowLayout(host);
                bulletRow.addView(WidgetFactory.createIcon(host, R.drawable.ic_check, 0xFFF2B544),
                    new LinearLayout.LayoutParams(WidgetFactory.dpToPx(host, 18.0F), WidgetFactory.dpToPx(host, 18.0F)));
                TextView bulletText = WidgetFactory.createTextView(host, host.getString(bullet), 15.0F, Color.WHITE, false);
                ViewGroup.MarginLayoutParams textParams = new WeightedLinearLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textParams.setMarginStart(WidgetFactory.dpToPx(host, 10.0F));
                bulletRow.addView(bulletText, textParams);
                list.addView(bulletRow, WidgetFactory.createTopMarginParams(host, 8));
            }
            page.addView(list, WidgetFactory.createTopMarginParams(host, 14));

            // cover slugs bundled as assets under art/cover/<slug>.jpg
            ArrayList<String> picks = new ArrayList<>();
            for (String asset : (Set<String>) ImageCache.listAssets(host)) {
                // Strips the 10-character "art/cover/" prefix and the 4-character ".jpg" suffix.
                // For example, "art/cover/abc.jpg" gives "abc".
                if (asset.startsWith("art/cover/") && asset.endsWith(".jpg")) picks.add(asset.substring(10, asset.length() - 4));
            }
            // Sorted so the strip order is stable between launches; at most 14 tiles are shown.
            Collections.sort(picks);
            if (!picks.isEmpty()) {
                HorizontalScrollView coverScroll = new HorizontalScrollView(host);
                coverScroll.setHorizontalScrollBarEnabled(false);
                coverScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
                coverScroll.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                ViewGroup strip = WidgetFactory.createRowLayout(host);
                int tileSize = WidgetFactory.dpToPx(host, 78.0F);
                for (String coverSlug : picks.subList(0, Math.min(14, picks.size()))) {
                    ImageView cover = new ImageView(host);
                    FrameLayout tile = WidgetFactory.createCoverArt(host, coverSlug, 0xFFF2B544, 10.0F, cover);
                    ImageLoader.loadImage(screens.activity, "upcover", coverSlug, null, cover, tileSize);
                    // Tiles are 2:3. A 78dp width gives a 117dp height.
                    LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(tileSize, tileSize * 3 / 2);
                    tileParams.setMarginEnd(WidgetFactory.dpToPx(host, 8.0F));
                    strip.addView(tile, tileParams);
                }
                coverScroll.addView(strip);
                page.addView(coverScroll, WidgetFactory.createTopMarginParams(host, 18));
                if (ValueAnimator.areAnimatorsEnabled()) {
                    coverScroll.post(new TaskRunnable(screens, strip, coverScroll, 1));
                }
            }

            TextView go = WidgetFactory.createPrimaryButton(host, host.getString(R.string.explore_store), true);
            WidgetFactory.setPressEffect(go);
            go.setMinHeight(WidgetFactory.dpToPx(host, 56.0F));
            WidgetFactory.setElevationWithShadow(go, 0xFFF2B544, 10.0F);
            WidgetFactory.setClickAction(go, new WelcomeRunnable(screens, 4));
            page.addView(go, WidgetFactory.createTopMarginParams(host, 22));

            page.addView(screens.createLinkText(
                host.getString(R.string.welcome_have), 0xFFF2B544, new WelcomeRunnable(screens, 0)),
                WidgetFactory.createTopMarginParams(host, 8));
            return;
        }

        // A fresh signed-out start after the welcome page lands on tab 1. A recreated one keeps
        // its saved tab.
        if (state == null) {
            this.selectedTab = 1;
        }
        buildLayout();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The static reference is cleared only if it still points here, so a newer instance that
        // already took it keeps it.
        if (Downloads.mainActivity == this) Downloads.mainActivity = null;
        try {
            // Unregistering a receiver that is not registered throws, so the failure is ignored.
            unregisterReceiver(resultReceiver);
        } catch (Exception ignored) {
        }
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readIntent(intent);
        // Without the main layout, only the intent fields are stored here; they stay set until the
        // layout exists.
        if (rootFrame == null) return;
        // The game opens only if the slug is in the loaded items. pendingOpenSlug is cleared afterwards so
        // it is not opened again.
        if (pendingOpenSlug != null && findGameOrItem(pendingOpenSlug) != null) {
            openGame(pendingOpenSlug, null);
            pendingOpenSlug = null;
            showPendingMessage();
        } else {
            selectTab(selectedTab);
        }
        handlePurchaseResult();
        restoreDeveloperSession();
    }

    @Override
    public final void onPause() {
        super.onPause();
        inForeground = false;
        mainHandler.removeCallbacks(blurTask);
        mainHandler.removeCallbacks(progressTask);
        Logger.recordTrail("pause");

        // Paired with onResume, which takes the reference back.
        if (Downloads.mainActivity == this) Downloads.mainActivity = null;
    }

    @Override
    public final void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(code, permissions, grants);
        refreshProgress();
    }

    @Override
    public final void onResume() {
        super.onResume();
        inForeground = true;
        Logger.recordTrail("resume");
        Downloads.mainActivity = this;
        Downloads downloader = Downloads.instance;
        if (downloader != null) downloader.resumeAuto();
        else if (Downloads.hasPendingWork(this)) {
            try {
                startForegroundService(new Intent(this, Downloads.class).setAction("auto"));
            } catch (RuntimeException e) {
                Logger.recordTrail("wake downloads: " + e.getMessage());
            }
        }
        scheduleInstallPoll();
        // finished downloads that nothing has reported yet
        for (Object task : new ArrayList<>(Downloads.tasks.values())) {
            DownloadItem it = (DownloadItem) task;
            if (it.state == 4 && !ReportingService.pending.containsKey(it.id)) onDownloadUpdate(it);
        }
        flushInstalls();
        if (!installConfirmIntents.isEmpty()) {
            // Removed before posting so at most one poll is queued.
            mainHandler.removeCallbacks(pollTask);
            mainHandler.postDelayed(pollTask, 30000L);
        }
        // The refresh steps need the main layout, so they are skipped while an auth or welcome
        // screen is up.
        if (rootFrame != null) {
            refreshData(false);
            refreshProgress();
            resumePendingActions();
            mainHandler.postDelayed(new MainRunnable(this, 12), 2500L);
        }
        String auth = this.authCode;
        // Cleared before use, so a later resume does not submit the same code again.
        if (auth != null) {
            this.authCode = null;
            this.accountHelper.submitGoogleToken(auth, null);
        }
        String google = this.googleResult;
        // Both fields are cleared before acting, so each result is handled once. "verified" with a
        // code and a token starts the task. "verified" without a code shows the failure dialog. No
        // token returns silently.
        if (google != null) {
            String code = this.googleCode;
            this.googleResult = null;
            this.googleCode = null;
            if ("verified".equals(google)) {
                if (code != null && this.accountHelper != null) {
                    AuthScreens screens = this.accountHelper;
                    MainActivity host = screens.activity;
                    String token = host.getToken();
                    if (token == null) return;
                    host.executor.execute(new TaskRunnable((Object) screens, (Object) code, (Object) token, 0));
                    return;
                }
                showMessageDialog(getString(R.string.google_failed));
            } else {
                showMessageDialog(getString("other".equals(google) ? R.string.google_other : R.string.google_failed));
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("tab", selectedTab);
        // Only written when set. A missing key restores as null, which shows no auth screen.
        if (authState != null) state.putString("auth", authState);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mainHandler.removeCallbacks(blurTask);
        if (hasFocus) {
            // focusLostAt holds the uptime when focus was lost; 0 means focus was not
            // lost. Being away 3000 ms or more marks every slug in installConfirmIntents as owned.
            if (focusLostAt != 0) {
                long away = SystemClock.uptimeMillis() - focusLostAt;
                Logger.recordTrail("focus back after " + away + " ms");
                if (away >= 3000 && !installConfirmIntents.isEmpty()) ownedSlugs.addAll(installConfirmIntents.keySet());
            }
            focusLostAt = 0;
        } else {
            focusLostAt = SystemClock.uptimeMillis();
            Logger.recordTrail("focus lost, top=" + getTopActivityName() + (inForeground ? "" : " (paused)"));
            // Focus changes cancel any queued blurTask, so it only runs if focus stays lost for 6
            // s.
            mainHandler.postDelayed(blurTask, 6000L);
        }
    }

    @Override
    public final void onBackPressed() {
        if (!handleBack()) super.onBackPressed();
    }

    public final LinearLayout createNoticeRow(int icon, String heading, String text, int color) {
        LinearLayout row = WidgetFactory.createRowLayout(this);
        row.setPadding(WidgetFactory.dpToPx(this, 14.0F), WidgetFactory.dpToPx(this, 12.0F), WidgetFactory.dpToPx(this, 14.0F), WidgetFactory.dpToPx(this, 12.0F));
        // only the warning color is kept, anything else gets the accent color
        if (color != 0xFFFB7185) {
            color = 0xFFF2B544;
        }
        row.setBackground(WidgetFactory.wrapWithRipple(WidgetFactory.createRoundedBackground(0xFF1A1A1E, WidgetFactory.dpToPx(this, 8.0F),
            WidgetFactory.withAlpha(color, 77), WidgetFactory.dpToPx(this, 1.0F)), WidgetFactory.dpToPx(this, 8.0F)));
        FrameLayout badge = new FrameLayout(this);
        badge.setBackground(WidgetFactory.createRoundedBackground(WidgetFactory.withAlpha(color, 26), WidgetFactory.dpToPx(this, 99.0F), 0, 0));
        badge.addView(WidgetFactory.createIcon(this, icon, color),
            new FrameLayout.LayoutParams(WidgetFactory.dpToPx(this, 20.0F), WidgetFactory.dpToPx(this, 20.0F), Gravity.CENTER));
        row.addView(badge, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 38.0F), WidgetFactory.dpToPx(this, 38.0F)));
        LinearLayout texts = WidgetFactory.createPaddedColumn(this, 0);
        texts.setPaddingRelative(WidgetFactory.dpToPx(this, 12.0F), 0, 0, 0);
        texts.addView(WidgetFactory.createTextView(this, heading, 15.0F, 0xFFE0E0E0, true));
        texts.addView(WidgetFactory.createTextView(this, text, 13.0F, 0xFF9A9AA3, false));
        row.addView(texts, WidgetFactory.createWeightedLayoutParams());
        return row;
    }

    public final void installGame(String slug) {
        JSONObject game = findGameBySlug(slug);
        if (game == null) {
            return;
        }
        JSONObject apk = game.optJSONObject("apk");
        // A game without an "apk" object installs with an empty version string.
        startInstall(slug, game.optString("package"), game.optString("title"), apk == null ? "" : apk.optString("v"));
    }

    public final void readIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.hasExtra("tab")) {
            selectedTab = intent.getIntExtra("tab", 0);
        }
        String game = intent.getStringExtra("game");
        Uri data = intent.getData();
        if (data != null && "syvirix".equals(data.getScheme()) && "game".equals(data.getHost())
                && data.getPathSegments().size() == 1) {
            game = data.getLastPathSegment();
        }
        // Slugs must be 1–60 lowercase letters, digits or hyphens. Anything else leaves pendingOpenSlug
        // and pendingMessage unchanged.
        if (game != null && game.matches("[a-z0-9-]{1,60}")) {
            pendingOpenSlug = game;
            pendingMessage = intent.getStringExtra("why");
        }
        String devLaunch = intent.getStringExtra("devlaunch");
        // Accepted only as 1–16 lowercase hex digits.
        if (devLaunch != null && devLaunch.matches("[0-9a-f]{1,16}")) {
            devLaunchId = devLaunch;
        }
        if (data != null && "syvirix".equals(data.getScheme()) && "auth".equals(data.getHost())) {
            String code = data.getQueryParameter("code");
            // The code must be 20–64 characters from A–Z, a–z, 0–9, "_" and "-".
            if (code != null && code.matches("[A-Za-z0-9_-]{20,64}")) {
                authCode = code;
            }
        }
        if (data != null && "syvirix".equals(data.getScheme()) && "open".equals(data.getHost())) {
            String google = data.getQueryParameter("google");
            // An unknown value leaves any earlier googleResult in place.
            if (google != null && google.matches("verified|other|failed")) {
                googleResult = google;
            }
            String code = data.getQueryParameter("code");
            // Every "open" link resets googleCode. It holds the code only when google is
            // "verified" and the code passes the same 20–64 character rule.
            googleCode = !"verified".equals(google) || code == null
                    || !code.matches("[A-Za-z0-9_-]{20,64}") ? null : code;
        }
        if (data != null && "syvirix".equals(data.getScheme()) && "purchase".equals(data.getHost())
                && data.getPathSegments().size() == 1 && data.getLastPathSegment().matches("[a-z0-9-]{1,60}")) {
            purchaseSlug = data.getLastPathSegment();
            // The status is stored as given and may be null.
            purchaseStatus = data.getQueryParameter("status");
        }
    }

    public final LinearLayout.LayoutParams bannerParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WidgetFactory.dpToPx(this, 160.0F));
        lp.setMargins(WidgetFactory.dpToPx(this, 20.0F), WidgetFactory.dpToPx(this, 12.0F), WidgetFactory.dpToPx(this, 20.0F), WidgetFactory.dpToPx(this, 4.0F));
        return lp;
    }

    public final void startInstall(String slug, String packageName, String title, String version) {
        File file = apkFile(this, slug);
        // Logged before the existence check. File.length() is 0 for a missing file.
        Logger.recordTrail("install " + slug + " v" + version + " file " + file.length());
        if (!file.exists()) {
            refreshProgress();
            return;
        }
        // Without permission to install packages, only the permission request is made and nothing
        // is recorded for the slug.
        if (!getPackageManager().canRequestPackageInstalls()) {
            showInstallPermissionDialog(slug, title);
            return;
        }
        this.activeSlugs.add(slug);
        // The version is recorded before the install runs; the slug "app" never gets an inst_run_
        // entry.
        if (!"app".equals(slug)) {
            prefs.edit().putString("inst_run_" + slug, version).apply();
        }
        // copied bytes, total bytes, finished flag
        long[] progress = {0L, file.length(), 0L};
        installProgress.put(slug, progress);
        // Dropping the confirmation intent removes the Open button that createInstallProgress would show
        // for this slug.
        installConfirmIntents.remove(slug);
        ownedSlugs.remove(slug);
        refreshProgress();
        MultiTaskRunnable task = new MultiTaskRunnable(this, file, packageName, slug, version, 5);
        executor.execute(task);
    }

    public final void flushInstalls() {
        // Only slugs started in this activity that have an entry in the static pendingInstalls map
        // are handed on. That map outlives the activity.
        if (activeSlugs.isEmpty()) return;
        HashMap<String, Object[]> todo = new HashMap<>();
        for (String slug : activeSlugs) {
            Object[] session = (Object[]) pendingInstalls.get(slug);
            if (session != null) todo.put(slug, session);
        }
        if (!todo.isEmpty()) {
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            executor.execute(new TaskRunnable(this, todo, installer, 10));
        }
    }

    /**
     * Restarts the 45 s install flush on resume while installs are still in flight; the watchdog
     * stops by itself once activeSlugs is empty. The pending call is removed first, so only one is
     * ever queued.
     */
    public final void scheduleInstallPoll() {
        mainHandler.removeCallbacks(watchdog);
        if (!activeSlugs.isEmpty()) {
            mainHandler.postDelayed(watchdog, 45000L);
        }
    }

    /**
     * Avatar grid of the player data (playerProfile "avatars", in unlock order). The first
     * avatarsUnlocked entries can be picked; a locked one names its unlock level (the entry's
     * "level", else the next level). A pick goes through AvatarUploadTask, which closes the dialog
     * and posts the new avatar.
     */
    public static void showAvatarPicker(MainActivity activity) {
        JSONObject player = activity.playerProfile;
        JSONArray avatars = player == null ? null : player.optJSONArray("avatars");
        if (avatars == null || avatars.length() == 0 || activity.isFinishing()) {
            return;
        }
        int unlocked = player.optInt("avatarsUnlocked", 5);
        int nextLevel = player.optInt("level", 1) + 1;
        String token = activity.getToken();
        AlertDialog[] holder = new AlertDialog[1];
        ScrollView scroll = new ScrollView(activity);
        LinearLayout grid = WidgetFactory.createPaddedColumn(activity, 16);
        scroll.addView(grid);
        int size = WidgetFactory.dpToPx(activity, 64);
        LinearLayout row = null;
        for (int i = 0; i < avatars.length(); i++) {
            JSONObject avatar = avatars.optJSONObject(i);
            if (avatar == null) continue;
            // Four avatars to a row.
            if (row == null || row.getChildCount() == 4) {
                row = WidgetFactory.createRowLayout(activity);
                grid.addView(row, WidgetFactory.createTopMarginParams(activity, grid.getChildCount() == 0 ? 0 : 10));
            }
            String id = avatar.optString("id");
            boolean locked = i >= unlocked;
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setClipToOutline(true);
            // The current avatar is ringed in the accent colour.
            image.setBackground(WidgetFactory.createRoundedBackground(-14474456, WidgetFactory.dpToPx(activity, 99),
                    avatar.optBoolean("current") ? 0xFFF2B544 : 0, WidgetFactory.dpToPx(activity, 2)));
            image.setAlpha(locked ? 0.35F : 1.0F);
            image.setContentDescription(locked
                    ? activity.getString(R.string.avatar_locked, avatar.optInt("level", nextLevel))
                    : activity.getString(R.string.avatar_pick));
            ImageLoader.loadImage(activity, "avatar", id, token, image, size);
            WidgetFactory.setClickAction(image, new AvatarUploadTask(activity, locked, avatar.optInt("level", nextLevel), holder, id));
            WidgetFactory.setPressEffect(image);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMarginEnd(WidgetFactory.dpToPx(activity, 12));
            row.addView(image, params);
        }
        holder[0] = new AlertDialog.Builder(activity).setTitle(R.string.avatar_pick)
                .setMessage(activity.getString(R.string.avatar_pick_sub, Math.min(unlocked, avatars.length()), avatars.length()))
                .setView(scroll).setNegativeButton(R.string.cancel, null).create();
        holder[0].show();
    }

    public final JSONObject resolveGame(JSONObject game) {
        // The catalog copy wins when the slug is known; otherwise the given object is returned
        // unchanged.
        JSONObject known = findGameBySlug(game.optString("slug"));
        if (known != null) {
            return known;
        }
        return game;
    }

    public final LinearLayout createInstallProgress(String slug, int color) {
        long[] progress = installProgress.get(slug);
        LinearLayout column = WidgetFactory.createPaddedColumn(this, 0);
        FrameLayout frame = new FrameLayout(this);
        ShimmerProgressBar bar = WidgetFactory.createGradientProgressBar(this, color);
        int perMille;
        // A zero or missing total shows 0 instead of dividing by zero; the result is clamped to
        // 1000. For example, 3,000,000 of 4,000,000 bytes gives 750.
        if (progress != null && progress[1] > 0L) {
            perMille = (int) Math.min(1000L, progress[0] * 1000L / progress[1]);
        } else {
            perMille = 0;
        }
        bar.setProgress(perMille);
        // a finished copy shows a full bar
        if (progress != null && progress[2] > 0L) {
            bar.setIndeterminate(false);
            bar.setProgress(1000);
        }
        frame.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout labels = WidgetFactory.createPaddedColumn(this, 0);
        labels.setGravity(Gravity.CENTER);
        labels.setPadding(WidgetFactory.dpToPx(this, 18.0F), 0, WidgetFactory.dpToPx(this, 18.0F), 0);
        TextView head = WidgetFactory.createTextView(this, getString(R.string.inst_head), 15.0F, Color.WHITE, true);
        head.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        head.setGravity(Gravity.CENTER);
        head.setShadowLayer(WidgetFactory.dpToPx(this, 4.0F), 0.0F, 0.0F, 0x99000000);
        labels.addView(head);
        TextView status = WidgetFactory.createTextView(this, getInstallStatus(slug), 12.0F, 0xE6EEF1F8, false);
        status.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        status.setGravity(Gravity.CENTER);
        status.setMaxLines(2);
        status.setEllipsize(TextUtils.TruncateAt.END);
        status.setLineSpacing(0.0F, 0.92F);
        status.setShadowLayer(WidgetFactory.dpToPx(this, 4.0F), 0.0F, 0.0F, 0x99000000);
        labels.addView(status);
        frame.addView(labels, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WidgetFactory.setElevationWithShadow(frame, color, 8.0F);
        frame.setOutlineProvider(new RoundOutlineProvider(1));
        column.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WidgetFactory.dpToPx(this, 66.0F)));
        // installConfirmIntents holds the installer's confirmation Intent per slug. When present, an Open button below the bar
        // fires it.
        Intent launch = (Intent) installConfirmIntents.get(slug);
        if (launch != null) {
            View open = WidgetFactory.createButton(this, getString(R.string.inst_open), 2);
            WidgetFactory.setPressEffect(open);
            open.setOnClickListener(new ActionClickListener(this, launch, 3));
            column.addView(open, WidgetFactory.createTopMarginParams(this, 10));
        }
        registerBinding("inst:" + slug, bar, status, 0);
        return column;
    }

    // slug -> {downloaded, total, state}
    public final ConcurrentHashMap<String, long[]> installProgress = new ConcurrentHashMap<>();

    public int lastBottomGap;

    public final HashSet<String> activeSlugs = new HashSet<>();










    public final void refreshProgress() {
        // Skips the rebuild once the views are gone or the activity is destroyed.
        if (rootFrame == null || isDestroyed()) return;
        long t0 = android.os.SystemClock.uptimeMillis();
        rebuildPage(false);
        // If the detail sheet is open, re-render it as well
        if (pendingSlug != null) renderDetail(false);
        long rebuildMs = android.os.SystemClock.uptimeMillis() - t0;
        Logger.rebuildCount++;
        Logger.rebuildTotalMs += rebuildMs;
        if (rebuildMs > Logger.worstRebuildMs) Logger.worstRebuildMs = rebuildMs;
    }

    public final void openUrl(String path) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://appstore.example" + path))); }
        catch (Exception ignored) {}
    }

    public final String getInstallStatus(String slug) {
        long[] dlData = installProgress.get(slug);
        // With no entry there is no progress to show, so only the plain installing text appears.
        if (dlData == null) return getString(R.string.st_installing);
        long pkState = dlData[2];

        // State 0 means the download is running; any other state shows an install message instead.
        if (pkState == 0L) {
            long total = dlData[1];
            int pct = 0;
            if (total > 0L) {
                // Progress is in tenths of a percent: 512 of 2048 bytes gives 250. The cap keeps
                // it at 1000 if downloaded exceeds total; a zero total leaves it at 0.
                pct = (int) Math.min(1000L, dlData[0] * 1000L / total);
            }
            return getString(R.string.st_installing_pct, WidgetFactory.formatPercent(this, pct));
        }
        else {
            return getString(pkState == 2L || isXiaomiDevice() ? R.string.inst_confirm : R.string.inst_system);
        }
    }

    public final void showReinstallDialog(final JSONObject item, final String appName) {
        new AlertDialog.Builder(this)
        .setTitle(getString(R.string.dev_reinstall_q, appName))
        .setMessage(R.string.dev_reinstall_text)
        .setPositiveButton(R.string.uninstall, new DialogClickHandler(this, item, 2))
        .setNegativeButton(R.string.cancel, null)
        .show();
    }

    public final void updateProgress(String slug, int state) {
        long[] dlData = installProgress.get(slug);
        if (dlData == null) {
            dlData = new long[]{0L, 0L, state};
            installProgress.put(slug, dlData);
        }
        dlData[2] = state;

        // Sets downloaded equal to total, so a later status read shows the download as complete. A
        // new entry starts at 0 of 0.
        dlData[0] = dlData[1];

        // Removing first keeps a single install-flush watchdog pending, pushed 45 seconds past the
        // latest update.
        mainHandler.removeCallbacks(watchdog);
        mainHandler.postDelayed(watchdog, 45000L);
        refreshProgress();
    }

    public final void showRemoveDialog(JSONObject item) {
        final String slug = item.optString("slug");
        final String pack = item.optString("package");
        final boolean isApk = "apk".equals(item.optString("kind"));
        new AlertDialog.Builder(this)
        .setTitle(getString(isApk ? R.string.uninstall_q : R.string.remove_q, item.optString("title")))
        .setMessage(R.string.remove_text)
        .setPositiveButton(isApk ? R.string.uninstall : R.string.remove, new ApkInstallDialogListener(this, isApk, slug, pack))
        .setNegativeButton(R.string.cancel, null).show();
    }

    public final File getGameFile(String slug) {
        return new File(new File(getFilesDir(), "games"), slug + ".zpk");
    }

    public final void checkAppUpdate() {
        startInstall("app", getPackageName(), getString(R.string.the_update),
                String.valueOf(updateInfo == null ? 0 : updateInfo.optInt("versionCode")));
    }

  public static final int[] INDEX_ORDER = {1, 0, 2, 3};
  public String lastOpenedSlug;
  public int sideInset;
  public long lastActionTime;
  public String pendingTarget;
  public String currentCategory;
  public String pendingPackage;
  public String statusMessage;
  public long lastRefreshTime;
  public long lastSyncTime;
  public long lastClickTime;
  public JSONArray gameList;
  public Rect clipRect;
  public final AuthScreens authScreens = accountHelper;
  public final HashMap itemViews = new HashMap<>();
  public final InstallResultReceiver installReceiver = resultReceiver;
  public final HashMap cachedResults = new HashMap<>();
  public int lastButtonState;

  /**
   * Rebuilds the whole detail screen for pendingSlug and replaces whatever the overlay held. A
   * fresh open starts at the top and plays the entry animation. A rebuild keeps the old scroll
   * offset and only animates the action control when its state changed.
   */
  public final void renderDetail(boolean freshOpen) {
    // With no item for the slug there is nothing to show, so the detail overlay is hidden instead.
    JSONObject detail = findGameOrItem(pendingSlug);
    if (detail == null) {
      closeDetail();
      return;
    }
    
    String slug = pendingSlug;
    String title = detail.optString("title");
    JSONObject fullGame = findGameBySlug(slug);
    // Library data for the game takes precedence over the item data. Most fields below are read
    // from whichever one is chosen here.
    JSONObject source = (fullGame != null ? fullGame : detail);
    JSONObject catalogItem = findItemBySlug(slug);
    int accent = WidgetFactory.parseColorOrDefault(source.optString("accent"));
    int scrollTo = freshOpen || mainScroll == null ? 0 : mainScroll.getScrollY();
    int width = screenWidth();
    int dark = -15987698;
    FrameLayout screen = new FrameLayout(this);
    screen.setBackgroundColor(-15987698);
    screen.setClickable(true);
    // setRenderEffect exists only from API 31. Older devices get no background image, only the
    // gradient veil.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      ImageView bg = new ImageView(this);
      bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
      bg.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      bg.setAlpha(0.55f);
      // The image is requested at half the screen width because it is shown blurred and at 55%
      // alpha.
      ImageLoader.loadImage(this, (source.optBoolean("hero", true) ? "hero" : "cover"), slug, getToken(), bg, (width / 2));
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        float blurPx = WidgetFactory.dpToPx(bg.getContext(), 48.0f);
        Shader.TileMode tileMode = Shader.TileMode.CLAMP;
        bg.setRenderEffect(EffectsHelper.createBlurEffect(blurPx, blurPx));
      }
      screen.addView(bg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    {
      View veil = WidgetFactory.createGradientView(this, false, WidgetFactory.withAlpha(accent,48), -737407986, -234091506, dark);
      screen.addView(veil, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    
    ScrollView scroll = new ScrollView(this);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.setClipToPadding(false);
    scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    // The padding covers the bottom inset plus 24dp. With clipToPadding off, content still scrolls
    // under that area but can come to rest above it.
    scroll.setPadding(0, 0, 0, ((this.bottomInset + WidgetFactory.dpToPx(this, 24.0f))));
    mainScroll = scroll;
    screen.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    ViewGroup stack = WidgetFactory.createPaddedColumn(this, 0);
    scroll.addView(stack);
    // The hero is at least 260dp tall, or 64% of the width if that is larger, plus the top inset.
    // For example, a 1080 px width gives 1080 * 64 / 100 = 691 px before the inset.
    int heroH = Math.max(WidgetFactory.dpToPx(this, 260.0f), width * 64 / 100) + this.topInset;
    FrameLayout hero = new FrameLayout(this);
    hero.setClipChildren(true);
    hero.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{WidgetFactory.withAlpha(accent,102), -15592940}));
    ImageView heroImg = new ImageView(this);
    heroImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
    heroImg.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    hero.addView(heroImg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    ImageLoader.loadImage(this, (source.optBoolean("hero", true) ? "hero" : "cover"), slug, getToken(), heroImg, width);
    {
      View darkenTop = WidgetFactory.createGradientView(this, false, -1727263730, 789518, 789518, 1712065550);
      hero.addView(darkenTop, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    // The hero and its children, including the mask added next, draw into one offscreen layer.
    hero.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    FadeMaskView mask = new FadeMaskView(this);
    mask.setWillNotDraw(false);
    mask.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    hero.addView(mask, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    {
      View fadeBottom = WidgetFactory.createGradientView(this, false, 789518, -871625714, dark);
      // The 160dp fade sits on the hero's lower edge so it blends into the header that overlaps
      // it.
      hero.addView(fadeBottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WidgetFactory.dpToPx(this, 160.0f), Gravity.BOTTOM));
    }
    stack.addView(hero, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heroH));
    LinearLayout headerRow = WidgetFactory.createRowLayout(this);
    headerRow.setGravity(Gravity.BOTTOM);
    headerRow.setPadding(WidgetFactory.dpToPx(this, 20.0f), 0, WidgetFactory.dpToPx(this, 20.0f), 0);
    headerRow.setClipToPadding(false);
    ViewGroup left = WidgetFactory.createPaddedColumn(this, 0);
    // Titles of up to 18 characters get 34sp, and longer ones get 28sp.
    TextView titleText = WidgetFactory.createDisplayText(this, title.toUpperCase(DeviceAttestation.getPrimaryLocale(this)), ((title.length() <= 18) ? 34.0f : 28.0f));
    WidgetFactory.applyTextStyle(titleText);
    left.addView(titleText);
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
      TextView subText = WidgetFactory.createTextView(this, sub.toString().toUpperCase(DeviceAttestation.getPrimaryLocale(this)), 15.0f, -871100, false);
      WidgetFactory.setSingleEllipsizedLine(subText);
      // The font is loaded once and cached in WidgetFactory.typeface. If the resource fails
      // to load, the cached value becomes the system condensed bold face.
      Typeface condensed = WidgetFactory.typeface;
      if (condensed == null) {
        try {
          condensed = getResources().getFont(R.font.oswald_medium);
        } catch (java.lang.Exception e) {
          condensed = Typeface.create("sans-serif-condensed", Typeface.BOLD);
        }
        WidgetFactory.typeface = condensed;
      }
      subText.setTypeface(condensed);
      subText.setLetterSpacing(0.03f);
      left.addView(subText, WidgetFactory.createTopMarginParams(this, 4));
    }
    JSONObject meta = source.optJSONObject("metacritic");
    // When the chosen source lacks a metacritic object, the catalog entry for the source's own
    // slug is tried.
    if (meta == null) {
      JSONObject catalogEntry = findItemBySlug(source.optString("slug"));
      meta = (catalogEntry != null ? catalogEntry.optJSONObject("metacritic") : meta);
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
      starsView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    } else {
      starsView = null;
    }
    if (starsView != null) {
      LinearLayout.LayoutParams starsParams = new WeightedLinearLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      starsParams.topMargin = WidgetFactory.dpToPx(this, 6);
      left.addView(starsView, starsParams);
    }
    // Genre separators " · " are shown as ", ".
    String genre = source.optString("genre").replace(" \u00b7 ", ", ");
    if (!genre.isEmpty()) {
      TextView genreText = WidgetFactory.createTextView(this, genre, 14.0f, -638258710, false);
      WidgetFactory.setSingleEllipsizedLine(genreText);
      left.addView(genreText, WidgetFactory.createTopMarginParams(this, 4));
    }
    LinearLayout tagRow = WidgetFactory.createRowLayout(this);
    // At most one of the demo and full badges is added, and demo wins when both could apply.
    if (canTryDemo(source) || (source.optBoolean("demo") && !isBlocked(source))) {
      TextView demoTag = WidgetFactory.createChip(this, getString(R.string.badge_demo), -871100);
      tagRow.addView(demoTag);
    } else if (isBlocked(source)) {
      TextView blockedTag = WidgetFactory.createChip(this, getString(R.string.badge_full), -13315175);
      tagRow.addView(blockedTag);
    }
    // For an item not in the library: the preorder label is used only when preorder info exists
    // and the item is neither free nor a demo. Otherwise the order is promo, free, demo,
    // purchasable price, and then priceText. For a library game the order is preordered, demo
    // edition, free access, owned, and otherwise access that ends at expiresAt.
    String priceText = (fullGame == null) ? (getPreorderInfo(source) == null || source.optBoolean("free") || isDemoAvailable(source)) ? source.optBoolean("promo") ? getString(R.string.st_free_until, formatDate(source.optString("promoEnd"), "MMMd")) : source.optBoolean("free") ? getString(R.string.free_to_play) : isDemoAvailable(source) ? getString(R.string.st_free_demo) : isPurchasable(source) ? formatPrice(source) : priceText(source) : buildPreorderLabel(R.string.preorder_price, source) : isPreordered(fullGame) ? getString(R.string.badge_preordered) : (hasEditions(fullGame) && "demo".equals(fullGame.optString("edition"))) ? getString(R.string.st_free_demo) : (("free".equals(fullGame.optString("access"))) ? getString(R.string.free_to_play) : (("owned".equals(fullGame.optString("access"))) ? getString(R.string.owned) : getString(R.string.st_free_until, formatDate(fullGame.optString("expiresAt"), "MMMd"))));
    TextView priceTag = WidgetFactory.createChip(this, priceText, accent);
    applyStrikethrough(priceTag, source);
    // The start margin is only needed when a demo or full badge precedes the price chip.
    tagRow.addView(priceTag, ((tagRow.getChildCount() > 0) ? WidgetFactory.createStartMarginParams(this, 6) : WidgetFactory.createStartMarginParams(this, 0)));
    left.addView(tagRow, WidgetFactory.createTopMarginParams(this, 8));
    LinearLayout shield = WidgetFactory.createRowLayout(this);
    ImageView shieldIcon = WidgetFactory.createIcon(this, R.drawable.ic_shield, -13315175);
    shield.addView(shieldIcon, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 14.0f), WidgetFactory.dpToPx(this, 14.0f)));
    TextView trust = WidgetFactory.createTextView(this, getString(R.string.trust_line), 12.0f, -6645085, false);
    WidgetFactory.setSingleEllipsizedLine(trust);
    ViewGroup.MarginLayoutParams trustLp = new WeightedLinearLayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
    trustLp.setMarginStart(WidgetFactory.dpToPx(this, 6.0f));
    shield.addView(trust, trustLp);
    left.addView(shield, WidgetFactory.createTopMarginParams(this, 8));
    headerRow.addView(left, WidgetFactory.createWeightedLayoutParams());
    LinearLayout.LayoutParams headerLp = WidgetFactory.createTopMarginParams(this, 0);
    // The -96dp top margin pulls the header up over the bottom of the hero, onto the fade.
    headerLp.topMargin = -WidgetFactory.dpToPx(this, 96.0f);
    stack.addView(headerRow, headerLp);
    LinearLayout body = WidgetFactory.createPaddedColumn(this, 0);
    body.setPadding(WidgetFactory.dpToPx(this, 20.0f), WidgetFactory.dpToPx(this, 22.0f), WidgetFactory.dpToPx(this, 20.0f), 0);
    stack.addView(body);
    int state = installState(source);
    DownloadItem task = Downloads.getTask(slug);
    View act;
    // Exactly one action view is built: a running download, then an install in progress, and
    // otherwise a button. The same view is reused for the state animation below.
    if (task != null && Downloads.isActive(slug)) {
      act = buildDownloadItem(task, accent);
      body.addView(act);
    } else if (this.installProgress.containsKey(slug)) {
      act = createInstallProgress(slug, accent);
      body.addView(act);
    } else {
      Button button = WidgetFactory.createPrimaryButton(this, "", true);
      act = button;
      WidgetFactory.setPressEffect(act);
      button.setMinHeight(WidgetFactory.dpToPx(this, 52.0f));
      button.setTextSize(17.0f);
      bindActionButton(button, source);
      if (state == 4 || state == 0 || state == 8 || state == 1) {
        WidgetFactory.setElevationWithShadow(act, -871100, 10.0f);
      }
      // For the active key in state 4, a ready notice goes above a taller button.
      if (slug.equals(this.activeKey) && state == 4) {
        body.addView(buildIconRow(R.drawable.ic_check, getString(R.string.ready_title), getString(R.string.ready_text, title), -13315175));
        button.setMinHeight(WidgetFactory.dpToPx(this, 66.0f));
        button.setTextSize(19.0f);
        body.addView(act, WidgetFactory.createTopMarginParams(this, 12));
      } else if ((fullGame != null) && isInstalled(source)) {
        LinearLayout pair = WidgetFactory.createRowLayout(this);
        pair.addView(act, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.35f));
        Button remBtn = WidgetFactory.createButton(this, getString("apk".equals(source.optString("kind")) ? R.string.uninstall : R.string.remove), 1);
        WidgetFactory.setPressEffect(remBtn);
        remBtn.setMinHeight(WidgetFactory.dpToPx(this, 52.0f));
        remBtn.setTextSize(16.0f);
        remBtn.setPadding(WidgetFactory.dpToPx(this, 10.0f), 0, WidgetFactory.dpToPx(this, 10.0f), 0);
        remBtn.setOnClickListener(new ChoiceClickListener(this, source, 3));
        ViewGroup.MarginLayoutParams remLp = new WeightedLinearLayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        remLp.setMarginStart(WidgetFactory.dpToPx(this, 10.0f));
        pair.addView(remBtn, remLp);
        body.addView(pair, WidgetFactory.createTopMarginParams(this, 0));
      } else {
        body.addView(act, WidgetFactory.createTopMarginParams(this, 0));
      }
    }
    // Download states are offset by 100 so they stay distinct from install states. For example,
    // download state 4 is stored as 104 and does not equal install state 4.
    int currentState = (task != null && Downloads.isActive(slug)) ? task.state + 100 : state;
    // The pop animation runs only when the same game is rebuilt with a changed state, never on a
    // fresh open, and only while system animations are enabled.
    if (!freshOpen && slug.equals(this.lastOpenedSlug) && this.lastButtonState != currentState && ValueAnimator.areAnimatorsEnabled()) {
      act.setScaleX(0.92f);
      act.setAlpha(0.4f);
      act.animate().scaleX(1.0f).alpha(1.0f).setDuration(320L).setInterpolator(new OvershootInterpolator(2.2f)).start();
      if (state == 4) {
        act.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
      }
    }
    // These are recorded after the comparison above. Setting them earlier would hide every state
    // change.
    this.lastOpenedSlug = slug;
    this.lastButtonState = currentState;
    View editionRow = buildEditionPicker(source);
    if (editionRow != null) {
      body.addView(editionRow, WidgetFactory.createTopMarginParams(this, 12));
    }
    // Ratings use the slug in dev.main when present, and otherwise this game's slug.
    String mainSlug = source.optJSONObject("dev") == null ? slug : source.optJSONObject("dev").optString("main", slug);
    addStarsSection(body, mainSlug);
    LinearLayout actRow = WidgetFactory.createRowLayout(this);
    if (fullGame != null && isInstalled(source) && !Downloads.isActive(slug)) {
      if (slug.equals(this.activeKey) && state == 4) {
        Button remove = WidgetFactory.createButton(this, getString("apk".equals(source.optString("kind")) ? R.string.uninstall : R.string.remove), 3);
        WidgetFactory.setIconLeft(remove, R.drawable.ic_delete);
        remove.setOnClickListener(new ChoiceClickListener(this, source, 4));
        actRow.addView(remove, WidgetFactory.createWeightedLayoutParams());
      }
    }
    if (actRow.getChildCount() > 0) {
      body.addView(actRow, WidgetFactory.createTopMarginParams(this, 10));
    }
    View edCard = buildEditionCard(source);
    if (edCard != null) {
      body.addView(edCard, WidgetFactory.createTopMarginParams(this, 18));
    }
    if (!source.optString("demoNote").isEmpty()) {
      LinearLayout note = buildIconRow(R.drawable.ic_shield, getString(R.string.early_demo), source.optString("demoNote"), -871100);
      body.addView(note, WidgetFactory.createTopMarginParams(this, 18));
    }
    ArrayList<String> evidence = new ArrayList();
    long sizeBytes = getDeclaredSize(source);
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
        TextView chip = WidgetFactory.createTextView(this, label, 13.0f, Color.WHITE, false);
        chip.setBackground(WidgetFactory.createRoundedBackground(268435455, WidgetFactory.dpToPx(this, 99.0f), 587202559, WidgetFactory.dpToPx(this, 1.0f)));
        chip.setPadding(WidgetFactory.dpToPx(this, 14.0f), WidgetFactory.dpToPx(this, 8.0f), WidgetFactory.dpToPx(this, 14.0f), WidgetFactory.dpToPx(this, 8.0f));
        evidenceRow.addView(chip, WidgetFactory.createStartMarginParams(this, ((evidenceRow.getChildCount() == 0) ? 0 : 8)));
      }
    }
    if (evidenceRow.getChildCount() > 0) {
      HorizontalScrollView row = new HorizontalScrollView(this);
      row.setHorizontalScrollBarEnabled(false);
      row.setOverScrollMode(View.OVER_SCROLL_NEVER);
      row.setClipToPadding(false);
      row.setPadding(WidgetFactory.dpToPx(this, 20.0f), 0, WidgetFactory.dpToPx(this, 20.0f), 0);
      row.addView(evidenceRow);
      // The row is screen-wide with a -20dp start margin, which cancels the body's 20dp side
      // padding. Its own 20dp padding then lines the first chip up with the body text while chips
      // scroll to the edges.
      LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(screenWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
      rowLp.topMargin = WidgetFactory.dpToPx(this, 20);
      rowLp.setMarginStart(-WidgetFactory.dpToPx(this, 20.0f));
      body.addView(row, rowLp);
    }
    String desc = source.optString("short", source.optString("tagline"));
    if (!desc.isEmpty()) {
      TextView shortText = WidgetFactory.createTextView(this, desc, 17.0f, Color.WHITE, false);
      body.addView(shortText, WidgetFactory.createTopMarginParams(this, 20));
    }
    JSONObject shotSource = (catalogItem == null) ? source : catalogItem;
    // The catalog item's shot count wins. The source's count is used only when the catalog lacks
    // one.
    int shots = shotSource.optInt("shots", source.optInt("shots", 0));
    if (shots > 0) {
      body.addView(createTitle(getString(R.string.screenshots)), WidgetFactory.createTopMarginParams(this, 28));
      HorizontalScrollView row = new HorizontalScrollView(this);
      row.setHorizontalScrollBarEnabled(false);
      row.setOverScrollMode(View.OVER_SCROLL_NEVER);
      row.setClipToPadding(false);
      LinearLayout shotRow = WidgetFactory.createRowLayout(this);
      shotRow.setPadding(WidgetFactory.dpToPx(this, 20.0f), WidgetFactory.dpToPx(this, 10.0f), WidgetFactory.dpToPx(this, 20.0f), WidgetFactory.dpToPx(this, 14.0f));
      row.addView(shotRow);
      int tile = WidgetFactory.dpToPx(this, 250.0f);
      // Screenshots are numbered from 1, so image keys run "shot1" to "shotN".
      for (int i = 1; i <= shots; i++) {
        ImageView shot = new ImageView(this);
        View shotCard = WidgetFactory.createCoverArt(this, title, accent, 14.0f, shot);
        shotCard.setForeground(getDrawable(R.drawable.fg_frame));
        shot.setContentDescription(getString(R.string.shot_n, i, shots));
        ImageLoader.loadImage(this, "shot" + i, slug, getToken(), shot, tile);
        shotCard.setClickable(true);
        shotCard.setFocusable(true);
        WidgetFactory.setPressEffect(shotCard);
        WidgetFactory.setClickAction(shotCard, new ScreenshotOverlayTask(this, slug, shots, i));
        // The tiles are 16:9. A 250dp tile at 656 px wide is 656 * 9 / 16 = 369 px tall.
        ViewGroup.MarginLayoutParams tileLp = new LinearLayout.LayoutParams(tile, tile * 9 / 16);
        if (i > 1) {
          tileLp.setMarginStart(WidgetFactory.dpToPx(this, 12.0f));
        }
        shotRow.addView(shotCard, tileLp);
      }
      LinearLayout.LayoutParams shotsLp = new LinearLayout.LayoutParams(screenWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
      shotsLp.topMargin = WidgetFactory.dpToPx(this, 0);
      shotsLp.setMarginStart(-WidgetFactory.dpToPx(this, 20.0f));
      body.addView(row, shotsLp);
    }
    JSONArray story = source.optJSONArray("story");
    if (story != null && story.length() > 0) {
      body.addView(createTitle(getString(R.string.about_game)), WidgetFactory.createTopMarginParams(this, 24));
      for (int i = 0; i < story.length(); i++) {
        TextView paragraph = WidgetFactory.createTextView(this, story.optString(i), 15.0f, -6645085, false);
        body.addView(paragraph, WidgetFactory.createTopMarginParams(this, ((i == 0) ? 8 : 10)));
      }
    }
    JSONObject featureSource = (catalogItem == null) ? source : catalogItem;
    JSONArray features = featureSource.optJSONArray("features");
    // The source's own features are used only when a catalog item exists but has none.
    JSONArray shownFeatures = (features != null || source == featureSource) ? features : source.optJSONArray("features");
    if (shownFeatures != null && shownFeatures.length() > 0) {
      body.addView(createTitle(getString(R.string.features)), WidgetFactory.createTopMarginParams(this, 28));
      for (int i = 0; i < shownFeatures.length(); i++) {
        JSONObject featureItem = shownFeatures.optJSONObject(i);
        if (featureItem != null) {
          LinearLayout card = WidgetFactory.createRowLayout(this);
          card.setGravity(Gravity.TOP);
          card.setBackground(WidgetFactory.createOutlineBackground(this, 18.0f));
          card.setPadding(WidgetFactory.dpToPx(this, 14.0f), WidgetFactory.dpToPx(this, 14.0f), WidgetFactory.dpToPx(this, 16.0f), WidgetFactory.dpToPx(this, 14.0f));
          View accentLine = new View(this);
          GradientDrawable lineBg = new GradientBackground(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{accent, WidgetFactory.withAlpha(accent,34)});
          lineBg.setCornerRadius(WidgetFactory.dpToPx(this, 99.0f));
          accentLine.setBackground(lineBg);
          card.addView(accentLine, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 3.0f), WidgetFactory.dpToPx(this, 40.0f)));
          ViewGroup textCol = WidgetFactory.createPaddedColumn(this, 0);
          textCol.setPaddingRelative(WidgetFactory.dpToPx(this, 12.0f), 0, 0, 0);
          textCol.addView(WidgetFactory.createTextView(this, featureItem.optString("title"), 15.0f, Color.WHITE, true));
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
    JSONObject shownSpecs = (specs != null || source == specSource) ? specs : source.optJSONObject("specs");
    if (shownSpecs != null && shownSpecs.length() > 0) {
      body.addView(createTitle(getString(R.string.specs)), WidgetFactory.createTopMarginParams(this, 28));
      LinearLayout specRow = WidgetFactory.createRowLayout(this);
      specRow.setGravity(Gravity.TOP);
      Iterator<String> it = shownSpecs.keys();
      while (it.hasNext()) {
        String group = it.next();
        // Spec groups that are not objects are skipped and get no box.
        JSONObject rows = shownSpecs.optJSONObject(group);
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
          box.addView(head);
          Iterator<String> keys = rows.keys();
          while (keys.hasNext()) {
            String key = keys.next();
            TextView keyText = WidgetFactory.createTextView(this, key, 11.0f, -10592664, false);
            box.addView(keyText, WidgetFactory.createTopMarginParams(this, 8));
            TextView valueText = WidgetFactory.createTextView(this, rows.optString(key), 14.0f, Color.WHITE, true);
            box.addView(valueText);
          }
          // Every spec box gets equal weight, so the groups share the row width evenly.
          ViewGroup.MarginLayoutParams boxLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
          if (specRow.getChildCount() > 0) {
            boxLp.setMarginStart(WidgetFactory.dpToPx(this, 10.0f));
          }
          specRow.addView(box, boxLp);
        }
      }
      body.addView(specRow, WidgetFactory.createTopMarginParams(this, 10));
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
      } catch (java.lang.Exception ignored) {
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
    body.addView(info, WidgetFactory.createTopMarginParams(this, 10));
    if (!isLoggedOut()) {
      String kind = source.optString("kind");
      // The report row is shown only to signed-in users and only for apk items not flagged as a
      // bundle.
      if (("apk".equals(kind)) && (!source.optBoolean("bundle"))) {
        JSONObject devInfo = source.optJSONObject("dev");
        String installerSlug = devInfo == null ? slug : devInfo.optString("main", slug);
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
    View back = WidgetFactory.createIconButton(this, R.drawable.ic_back, getString(R.string.back), Color.WHITE);
    back.setBackground(WidgetFactory.wrapWithRipple(WidgetFactory.createRoundedBackground(1711276032, WidgetFactory.dpToPx(this, 20.0f), 0, 0), WidgetFactory.dpToPx(this, 20.0f)));
    WidgetFactory.setClickAction(back, new MainRunnable(this, 16));
    bar.addView(back, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 40.0f), WidgetFactory.dpToPx(this, 40.0f)));
    TextView topTitle = WidgetFactory.createHeadline(this, title, 17.0f);
    WidgetFactory.setSingleEllipsizedLine(topTitle);
    topTitle.setAlpha(0.0f);
    topTitle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    ViewGroup.MarginLayoutParams titleLp = new WeightedLinearLayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
    titleLp.setMarginStart(WidgetFactory.dpToPx(this, 12.0f));
    bar.addView(topTitle, titleLp);
    String shareUrl = catalogItem == null ? "" : catalogItem.optString("url");
    // Share is offered only for an https URL. Without a catalog item the URL is empty and no share
    // button is added.
    if (shareUrl.startsWith("https://")) {
      View share = WidgetFactory.createIconButton(this, R.drawable.ic_share, getString(R.string.share_game), Color.WHITE);
      share.setBackground(WidgetFactory.wrapWithRipple(WidgetFactory.createRoundedBackground(1711276032, WidgetFactory.dpToPx(this, 20.0f), 0, 0), WidgetFactory.dpToPx(this, 20.0f)));
      String message = getString(R.string.share_game_text, title, shareUrl);
      WidgetFactory.setClickAction(share, new AvatarOrShareTask(this, title, message, 1));
      ViewGroup.MarginLayoutParams shareLp = new WeightedLinearLayoutParams(WidgetFactory.dpToPx(this, 40.0f), WidgetFactory.dpToPx(this, 40.0f));
      shareLp.setMarginStart(WidgetFactory.dpToPx(this, 8.0f));
      bar.addView(share, shareLp);
    }
    topBar.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    topBar.addView(border, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WidgetFactory.dpToPx(this, 1.0f), Gravity.BOTTOM));
    screen.addView(topBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    scroll.setOnScrollChangeListener(new ParallaxScrollListener(heroImg, heroH, topFade, border, topTitle));
    // The overlay is cleared first, so only one detail screen is ever attached.
    this.overlay.removeAllViews();
    this.overlay.addView(screen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setDetailMode(true);
    if (task != null && Downloads.isActive(slug)) {
      // For a running download, its current state is stored under the slug.
      this.drawnStates.put(slug, task.state);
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
        screen.setTranslationX(origin.left);
        screen.setTranslationY(origin.top);
        screen.setAlpha(0.0f);
        screen.animate().scaleX(1.0f).scaleY(1.0f).translationX(0.0f).translationY(0.0f).alpha(1.0f).setDuration(380L).setInterpolator(new DecelerateInterpolator(2.4f)).start();
      } else {
        screen.setAlpha(0.0f);
        screen.setTranslationX(directionalDp(40));
        screen.animate().alpha(1.0f).translationX(0.0f).setDuration(220L).start();
      }
      WidgetFactory.animateChildrenIn(body);
      titleText.post(new UiTask(titleText, 5));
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
    /**
     * Sign of the slide for the next animated rebuild: positive, negative or 0 for none.
     * rebuildPage always resets it to 0 after use.
     */
    public int slideDirection;
    public String authToken;
    public String pendingDrawerSlug;
    /**
     * Keyed by slug. The self-update uses the key "app", as does the check in the account page's
     * app card.
     */
    public final ConcurrentHashMap activeDownloads = new ConcurrentHashMap<>();
    public final HashSet notifiedSlugs = new HashSet<>();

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
        PullToRefreshLayout previous;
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
        detailCache.clear();
        drawnStates.clear();
        PullToRefreshLayout page = refreshLayout = new PullToRefreshLayout(this, new MainRunnable(this, 15));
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
        if (headerScrim != null) {
            int fadeDistance = WidgetFactory.dpToPx(this, 180.0F);
            // Outside the store the header background is fully opaque. The store starts it
            // transparent and fades it in over the first 180dp of scrolling. Each rebuild makes a
            // new scroll view, so no old listener has to be removed.
            headerScrim.setAlpha(storeTab ? 0.0F : 1.0F);
            if (storeTab) {
                refreshLayout.scrollView.setOnScrollChangeListener(new ScrollFadeListener(this, fadeDistance));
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
            renderDownloads(layout);
        } else if (tab != 3) {
            if (isLoggedOut()) {
                getString(R.string.lib_eyebrow);
                addSectionHeader(layout, getString(R.string.tab_library), null);
                layout.addView(buildEmptyState(R.drawable.ic_library,
                        getString(R.string.lib_guest_title),
                        getString(R.string.lib_guest_text),
                        getString(R.string.signin), new MainRunnable(this, 19)),
                        WidgetFactory.createTopMarginParams(this, 32));
            } else {
                int count = allGames.length();
                getString(R.string.lib_eyebrow);
                addSectionHeader(layout, getString(R.string.tab_library),
                        libraryLoaded
                        ? getResources().getQuantityString(R.plurals.games_count, count, count)
                        : getString(R.string.lib_loading));
                // The offline banner shows only over an already loaded library. Without loaded
                // data the offline case is covered by the empty state further down.
                if (offline && libraryLoaded) {
                    layout.addView(buildIconRow(R.drawable.ic_cloud_off,
                            getString(R.string.offline_title),
                            getString(R.string.offline_text), -30117), WidgetFactory.createTopMarginParams(this, 16));
                }
                JSONObject update = updateInfo;
                if (update != null) {
                    View banner = buildIconRow(R.drawable.ic_update,
                            getString(R.string.update_ready_title, update.optString("versionName")),
                            getString(R.string.update_ready_text), -871100);
                    banner.setOnClickListener(new MainActionClickListener(this, 0));
                    layout.addView(banner, WidgetFactory.createTopMarginParams(this, 16));
                }
                // Ask for the install permission only when the library holds an APK game.
                if (!getPackageManager().canRequestPackageInstalls()) {
                    for (int i = 0; i < allGames.length(); i++) {
                        if ("apk".equals(allGames.optJSONObject(i).optString("kind"))) {
                            View banner = buildIconRow(R.drawable.ic_shield,
                                    getString(R.string.perm_banner_title),
                                    getString(R.string.perm_banner_text), -30117);
                            banner.setOnClickListener(new MainActionClickListener(this, 1));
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
                    View banner = buildIconRow(R.drawable.ic_bell,
                            getString(R.string.verify_banner_title),
                            getString(R.string.verify_banner_text, email), -1455752);
                    banner.setOnClickListener(new MainActionClickListener(this, 2));
                    layout.addView(banner, WidgetFactory.createTopMarginParams(this, 16));
                }
                if (!libraryLoaded) {
                    // Skeletons show only while a load can still succeed. After an error or while
                    // offline, a retry state shows instead, and the offline text takes precedence
                    // over loadError.
                    if (errorMessage == null && !offline) {
                        // Placeholder cards while the library is loading.
                        for (int i = 0; i < 2; i++) {
                            View skeleton = WidgetFactory.createRingView(this, 24.0F);
                            // Height of a 16:10 card across the width left after the 20dp side
                            // paddings, but at least 220dp. At 3px per dp on a 1080px screen this
                            // gives (1080 - 120) * 10 / 16 = 600, so the 660px minimum is used.
                            LinearLayout.LayoutParams params = new WeightedLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    Math.max(WidgetFactory.dpToPx(this, 220.0F),
                                            (screenWidth() - WidgetFactory.dpToPx(this, 40.0F)) * 10 / 16));
                            params.topMargin = WidgetFactory.dpToPx(this, 20.0F);
                            layout.addView(skeleton, params);
                        }
                    } else {
                        layout.addView(buildEmptyState(R.drawable.ic_cloud_off,
                                getString(R.string.cant_reach),
                                offline ? getString(R.string.check_connection) : errorMessage,
                                getString(R.string.try_again), new MainRunnable(this, 20)),
                                WidgetFactory.createTopMarginParams(this, 32));
                    }
                } else if (count == 0) {
                    layout.addView(buildEmptyState(R.drawable.ic_library,
                            getString(R.string.lib_empty),
                            getString(R.string.lib_empty_text),
                            getString(R.string.browse_store), new MainRunnable(this, 21)),
                            WidgetFactory.createTopMarginParams(this, 32));
                } else {
                    ArrayList<JSONObject> games = new ArrayList<>();
                    JSONObject recent = null;
                    for (int i = 0; i < count; i++) {
                        JSONObject game = allGames.optJSONObject(i);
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
                            ArrayList ordered = collectAppIds(games);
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
                                layout.addView(WidgetFactory.createTitleText(this, categoryTitle(category)),
                                        WidgetFactory.createTopMarginParams(this, 26));
                                JSONObject info = findAppById(category);
                                // The server tagline is used when present. Otherwise "original"
                                // has its own text, and every other category uses the PC text.
                                layout.addView(WidgetFactory.createTextView(this,
                                        info != null && !info.optString("tagline").isEmpty()
                                        ? info.optString("tagline")
                                        : getString("original".equals(category)
                                        ? R.string.cat_original_tag
                                        : R.string.cat_pc_tag), 13.0F, -6646130, false),
                                        WidgetFactory.createTopMarginParams(this, 2));
                                addProductGrid(layout, inCategory, recent);
                            }
                        } else {
                            addProductGrid(layout, games, recent);
                        }
                    }
                }
            }
        } else if (isLoggedOut()) {
            getString(R.string.acc_guest_eyebrow);
            addSectionHeader(layout, getString(R.string.tab_account), null);
            LinearLayout card = WidgetFactory.createPaddedColumn(this, 20);
            card.setBackground(WidgetFactory.createOutlineBackground(this, 22.0F));
            card.addView(WidgetFactory.createHeadline(this, getString(R.string.acc_guest_title), 19.0F));
            card.addView(WidgetFactory.createTextView(this, getString(R.string.acc_guest_text), 14.0F, -6645085,
                    false), WidgetFactory.createTopMarginParams(this, 4));
            Button signIn = WidgetFactory.createPrimaryButton(this, getString(R.string.signin), true);
            signIn.setMinHeight(WidgetFactory.dpToPx(this, 52.0F));
            signIn.setOnClickListener(new MainActionClickListener(this, 3));
            card.addView(signIn, WidgetFactory.createTopMarginParams(this, 16));
            // Sign-up is offered unless the preference turns it off.
            if (prefs.getBoolean("signup_open", true)) {
                View signUp = WidgetFactory.createPrimaryButton(this, getString(R.string.get_started), false);
                signUp.setOnClickListener(new MainActionClickListener(this, 4));
                card.addView(signUp, WidgetFactory.createTopMarginParams(this, 10));
            } else {
                card.addView(WidgetFactory.createTextView(this, getString(R.string.signup_closed_text), 13.0F,
                        -10592664, false), WidgetFactory.createTopMarginParams(this, 12));
            }
            layout.addView(card, WidgetFactory.createTopMarginParams(this, 20));
            addSafetySection(layout);
            layout.addView(WidgetFactory.createCaption(this, getString(R.string.settings), -6645085),
                    WidgetFactory.createTopMarginParams(this, 26));
            LinearLayout settingsCard = WidgetFactory.createPaddedColumn(this, 6);
            settingsCard.setBackground(WidgetFactory.createOutlineBackground(this, 22.0F));
            String language = DeviceAttestation.getCurrentLanguage(this);
            // An empty saved language means the app follows the system language, and the row names
            // that language.
            settingsCard.addView(createRow(R.drawable.ic_globe, getString(R.string.language),
                    language.isEmpty()
                    ? getString(R.string.lang_system_x, DeviceAttestation.getLanguageLabel(this, DeviceAttestation.getLanguageOrDefault(this)))
                    : DeviceAttestation.getLanguageLabel(this, language), new MainRunnable(this, 27)));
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
            if (playerProfile == null) {
                avatarUrl = "";
            } else {
                avatarUrl = playerProfile.optString("avatar", "");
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
                ImageLoader.loadImage(this, "avatar", avatarUrl, token, avatarImage, avatarSize);
            } else {
                // No avatar yet: show the first letter of the user name.
                TextView initial = WidgetFactory.createDisplayText(this,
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
            if (playerProfile != null) {
                WidgetFactory.setClickAction(avatar, new MainRunnable(this, 22));
                avatar.setContentDescription(getString(R.string.avatar_pick));
            }
            header.addView(avatar, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 64.0F),
                    WidgetFactory.dpToPx(this, 64.0F)));
            LinearLayout identity = WidgetFactory.createPaddedColumn(this, 0);
            identity.setPaddingRelative(WidgetFactory.dpToPx(this, 14.0F), 0, 0, 0);
            TextView nameView = WidgetFactory.createHeadline(this, username, 21.0F);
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
                emailRow.addView(emailView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                // When the address is not verified, the badge reuses the verify banner title,
                // shown in a warning colour.
                emailRow.addView(WidgetFactory.createLabel(this,
                        getString(verified ? R.string.email_verified : R.string.verify_banner_title),
                        verified ? -13315175 : -30117),
                        WidgetFactory.createStartMarginParams(this, 8));
                identity.addView(emailRow, WidgetFactory.createTopMarginParams(this, 2));
            }
            TextView deviceLine = WidgetFactory.createTextView(this,
                    getResources().getQuantityString(R.plurals.games_on_device, allGames.length(),
                            allGames.length(), (Build.MANUFACTURER + " " + Build.MODEL).trim()),
                    12.0F, -10592664, false);
            deviceLine.setMaxLines(1);
            deviceLine.setEllipsize(TextUtils.TruncateAt.END);
            identity.addView(deviceLine, WidgetFactory.createTopMarginParams(this, 4));
            header.addView(identity, WidgetFactory.createWeightedLayoutParams());
            layout.addView(header, WidgetFactory.createTopMarginParams(this, 20));
            if (playerProfile != null) {
                // Defaults are level 1 with 0 of 0 XP. A "need" of 0 or less is shown as the
                // maximum level, with no count animation and a full bar.
                int level = playerProfile.optInt("level", 1);
                int xp = playerProfile.optInt("xp", 0);
                int needed = playerProfile.optInt("need", 0);
                JSONObject stars = playerProfile.optJSONObject("stars");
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
                progressCard.setBackground(WidgetFactory.createOutlineBackground(this, 22.0F));
                LinearLayout levelRow = WidgetFactory.createRowLayout(this);
                levelRow.setGravity(Gravity.CENTER_VERTICAL);
                TextView levelBadge = WidgetFactory.createTextView(this,
                        getString(R.string.lvl_badge, level), 12.0F, -15987698, true);
                levelBadge.setLetterSpacing(0.08F);
                levelBadge.setPadding(WidgetFactory.dpToPx(this, 10.0F), WidgetFactory.dpToPx(this, 4.0F),
                        WidgetFactory.dpToPx(this, 10.0F), WidgetFactory.dpToPx(this, 4.0F));
                levelBadge.setBackground(WidgetFactory.createRoundedBackground(-871100,
                        WidgetFactory.dpToPx(this, 20.0F), 0, 0));
                levelRow.addView(levelBadge);
                TextView xpView = WidgetFactory.createTextView(this,
                        needed > 0
                        ? getString(R.string.xp_line, xp, needed)
                        : getString(R.string.xp_max), 13.0F, -6645085, false);
                xpView.setMaxLines(1);
                xpView.setEllipsize(TextUtils.TruncateAt.END);
                if (needed > 0) {
                    WidgetFactory.setAnimatedText(xpView, xp, new XpLineFormatter(this, needed));
                }
                ViewGroup.MarginLayoutParams xpParams = new WeightedLinearLayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
                xpParams.setMarginStart(WidgetFactory.dpToPx(this, 10.0F));
                levelRow.addView(xpView, xpParams);
                TextView starsView = WidgetFactory.createTextView(this,
                        getString(R.string.stars_total, totalStars), 13.0F, -1455752, true);
                WidgetFactory.setAnimatedText(starsView, totalStars, new StarsTotalFormatter(this));
                levelRow.addView(starsView, WidgetFactory.createStartMarginParams(this, 8));
                progressCard.addView(levelRow);
                ShimmerProgressBar xpBar = WidgetFactory.createProgressBar(this);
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
                    xpBar.addOnAttachStateChangeListener(new ProgressDetachListener(xpBar, progress));
                } else {
                    xpBar.setProgress(progress);
                }
                LinearLayout.LayoutParams barParams = new WeightedLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WidgetFactory.dpToPx(this, 6.0F));
                barParams.topMargin = WidgetFactory.dpToPx(this, 12.0F);
                progressCard.addView(xpBar, barParams);
                JSONArray avatars = playerProfile.optJSONArray("avatars");
                // Without an avatar list the total is taken as 100, and unlocked defaults to 5.
                // The shown count never exceeds the total: 12 unlocked of 10 avatars shows as 10
                // of 10.
                int unlocked = playerProfile.optInt("avatarsUnlocked", 5);
                int avatarCount;
                if (avatars == null) {
                    avatarCount = 100;
                } else {
                    avatarCount = avatars.length();
                }
                progressCard.addView(createRow(R.drawable.ic_account,
                        getString(R.string.avatar_pick),
                        getString(R.string.avatar_pick_sub,
                                Math.min(unlocked, avatarCount), avatarCount),
                        new MainRunnable(this, 22)),
                        WidgetFactory.createTopMarginParams(this, 8));
                progressCard.addView(WidgetFactory.createTextView(this, getString(R.string.progress_how), 12.0F,
                        -10592664, false), WidgetFactory.createTopMarginParams(this, 4));
                layout.addView(progressCard, WidgetFactory.createTopMarginParams(this, 12));
            }
            // The verify banner here uses its own click action, 11, unlike action 2 in the
            // library.
            if (!verified) {
                View banner = buildIconRow(R.drawable.ic_bell,
                        getString(R.string.verify_banner_title),
                        getString(R.string.verify_banner_text, email), -1455752);
                banner.setOnClickListener(new MainActionClickListener(this, 11));
                layout.addView(banner, WidgetFactory.createTopMarginParams(this, 12));
            }
            layout.addView(WidgetFactory.createCaption(this, getString(R.string.purchases), -6645085),
                    WidgetFactory.createTopMarginParams(this, 26));
            LinearLayout purchasesCard = WidgetFactory.createPaddedColumn(this, 6);
            purchasesCard.setBackground(WidgetFactory.createOutlineBackground(this, 22.0F));
            purchasesCard.addView(createRow(R.drawable.ic_store, getString(R.string.orders),
                    getString(R.string.orders_sub), new MainRunnable(this, 25)));
            String inboxTitle = getString(R.string.inbox_title);
            int unread = pendingCount;
            purchasesCard.addView(createRow(R.drawable.ic_bell, inboxTitle,
                    unread > 0 ? getString(R.string.inbox_unread, unread)
                    : getString(R.string.inbox_sub), new MainRunnable(this, 26)),
                    WidgetFactory.createTopMarginParams(this, 6));
            // rewardsPath stays empty without account, so the rewards row is skipped.
            if (account != null) {
                rewardsPath = account.optString("rewards");
            }
            // Rewards row only when the server supplies a relative rewards path.
            if (rewardsPath.startsWith("/")) {
                purchasesCard.addView(createRow(R.drawable.ic_bell,
                        getString(R.string.rewards),
                        getString(R.string.rewards_sub), new MainActionTask(this, rewardsPath, 22)),
                        WidgetFactory.createTopMarginParams(this, 6));
            }
            layout.addView(purchasesCard, WidgetFactory.createTopMarginParams(this, 10));
            LinearLayout appCard = WidgetFactory.createPaddedColumn(this, 16);
            // The caption is added only with a pending update. The app card is always built but
            // added to the page only in that case too.
            if (updateInfo != null) {
                layout.addView(WidgetFactory.createCaption(this, getString(R.string.app_section), -6645085),
                        WidgetFactory.createTopMarginParams(this, 26));
            }
            appCard.setBackground(WidgetFactory.createOutlineBackground(this, 22.0F));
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
                    Color.WHITE, true));
            DownloadItem appDownload = Downloads.getTask("app");
            appText.addView(WidgetFactory.createTextView(this,
                    updateInfo == null ? getString(R.string.app_latest)
                    : selfUpdateSize > 0L
                    ? getString(R.string.app_ready, updateInfo.optString("versionName"),
                            WidgetFactory.formatFileSize(this, selfUpdateSize))
                    : getString(R.string.app_ready_n, updateInfo.optString("versionName")), 13.0F,
                    updateInfo == null ? -13315175 : -871100, false));
            appRow.addView(appText, WidgetFactory.createWeightedLayoutParams());
            appCard.addView(appRow);
            if (updateInfo != null) {
                // The card has three states. A running download shows a bar and a status line. An
                // install still tracked in installProgress shows the install row. Otherwise an
                // update button shows, whose label depends on an install in progress or a
                // downloaded file.
                if (appDownload != null && Downloads.isActive("app")) {
                    ShimmerProgressBar downloadBar = WidgetFactory.createProgressBar(this);
                    downloadBar.setProgress(appDownload.permille());
                    appCard.addView(downloadBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WidgetFactory.dpToPx(this, 6.0F)));
                    ((LinearLayout.LayoutParams) downloadBar.getLayoutParams()).topMargin =
                            WidgetFactory.dpToPx(this, 14.0F);
                    TextView status = WidgetFactory.createTextView(this, getDisplayName(appDownload), 12.0F,
                            -6645085, false);
                    appCard.addView(status, WidgetFactory.createTopMarginParams(this, 6));
                    registerBinding("app", downloadBar, status, appDownload.state);
                } else if (installProgress.containsKey("app")) {
                    appCard.addView(createInstallProgress("app", -871100), WidgetFactory.createTopMarginParams(this, 14));
                } else {
                    Button updateButton = WidgetFactory.createButton(this,
                            getString(activeSlugs.contains("app") ? R.string.st_installing
                            : apkFile(this, "app").exists() ? R.string.install_update
                            : R.string.update_now), 0);
                    WidgetFactory.setIconLeft(updateButton, R.drawable.ic_update);
                    // Disabled while the update is installing, so it cannot be started twice.
                    updateButton.setEnabled(!activeSlugs.contains("app"));
                    updateButton.setOnClickListener(new MainActionClickListener(this, 12));
                    appCard.addView(updateButton, WidgetFactory.createTopMarginParams(this, 14));
                }
            }
            if (updateInfo != null) {
                layout.addView(appCard, WidgetFactory.createTopMarginParams(this, 10));
            }
            addSafetySection(layout);
            layout.addView(WidgetFactory.createCaption(this, getString(R.string.settings), -6645085),
                    WidgetFactory.createTopMarginParams(this, 26));
            LinearLayout settingsCard = WidgetFactory.createPaddedColumn(this, 6);
            settingsCard.setBackground(WidgetFactory.createOutlineBackground(this, 22.0F));
            String language = DeviceAttestation.getCurrentLanguage(this);
            settingsCard.addView(createRow(R.drawable.ic_globe, getString(R.string.language),
                    language.isEmpty()
                    ? getString(R.string.lang_system_x, DeviceAttestation.getLanguageLabel(this, DeviceAttestation.getLanguageOrDefault(this)))
                    : DeviceAttestation.getLanguageLabel(this, language), new MainRunnable(this, 27)));
            // Notification permission is requested at runtime only from API 33, so below that the
            // row never shows.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                settingsCard.addView(createRow(R.drawable.ic_bell,
                        getString(R.string.notif_title),
                        getString(R.string.notif_sub), new MainRunnable(this, 28)));
            }
            settingsCard.addView(createRow(R.drawable.ic_update,
                    getString(R.string.auto_update),
                    getString(prefs.getBoolean("auto_update", false) ? R.string.auto_update_on
                    : R.string.auto_update_off), new MainRunnable(this, 29)));
            settingsCard.addView(createRow(R.drawable.ic_account, getString(R.string.manage),
                    getString(R.string.manage_sub), new NavigationTask(this, 0)));
            settingsCard.addView(createRow(R.drawable.ic_shield, getString(R.string.security),
                    getString(R.string.security_sub), new MainRunnable(this, 23)));
            settingsCard.addView(createRow(R.drawable.ic_logout, getString(R.string.sign_out),
                    getString(R.string.sign_out_sub), new MainRunnable(this, 24)));
            layout.addView(settingsCard, WidgetFactory.createTopMarginParams(this, 10));
            TextView footer = WidgetFactory.createTextView(this, getString(R.string.acc_foot), 12.0F, -10592664, false);
            footer.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            footer.setGravity(Gravity.CENTER);
            layout.addView(footer, WidgetFactory.createTopMarginParams(this, 22));
            // The version line is needed only when there is no app card, because the card shows
            // the version itself.
            if (updateInfo == null) {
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
        container.addView(refreshLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A refresh still running is carried over to the new PullToRefreshLayout, which would otherwise
        // start idle.
        if (refreshing) {
            refreshLayout.setRefreshing(true);
        }
        if (animate) {
            WidgetFactory.animateChildrenIn(layout);
        } else if (scrollY > 0) {
            ScrollView scrollView = refreshLayout.scrollView;
            ViewTreeObserver observer = scrollView.getViewTreeObserver();
            observer.addOnPreDrawListener(new ScrollOnPreDrawListener(observer, scrollView, scrollY));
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


    public final boolean isPurchasable(JSONObject game) {
        JSONObject f = getEdition(resolveGame(game), "full");
        // A full edition must exist, be neither owned nor preordered, and be either available or
        // have a preorder offer.
        return f != null && !f.optBoolean("owned") && !f.optBoolean("preordered")
                && (f.optBoolean("available") || f.optJSONObject("preorder") != null);
    }

    public final JSONObject findAppById(String id) {
        if (appList != null) {
            for (int i = 0; i < appList.length(); i++) {
                JSONObject o = appList.optJSONObject(i);
                // The id must not be null, since equals is called on it.
                if (o != null && id.equals(o.optString("id"))) return o;
            }
        }
        return null;
    }

    public final boolean canTryDemo(JSONObject game) {
        JSONObject full = findGameBySlug(game.optString("slug"));
        if (full == null) return false;
        boolean eligible = "demo".equals(full.optString("edition")) || isPreordered(full);
        return eligible && !isBlocked(full);
    }

    public final void resumeInstalls(String source) {
        // Resumes only while refreshing, with a root view and a token; otherwise it does nothing.
        if (rootFrame == null || !inForeground || getToken() == null) return;
        for (int i = 0; i < allGames.length(); i++) {
            JSONObject g = allGames.optJSONObject(i);
            if (g == null || !"apk".equals(g.optString("kind"))) continue;
            String s = g.optString("slug");
            String run = prefs.getString("inst_run_" + s, null);
            // Skips slugs with no recorded run and slugs that are already active or have an
            // confirmation intent.
            if (run == null || activeSlugs.contains(s) || installConfirmIntents.containsKey(s)) continue;
            JSONObject apk = g.optJSONObject("apk");
            // Resumes only when the install state is 3 and the recorded run matches the current
            // apk "v"; any other case drops the stale record.
            if (installState(g) == 3 && apk != null && run.equals(apk.optString("v"))) {
                // HashSet.add returns false for a slug already present, so each slug is resumed at
                // most once while it stays in the set.
                if (installedSlugs.add(s)) {
                    Logger.recordTrail("install resume (" + source + "): " + s);
                    installGame(s);
                }
            } else prefs.edit().remove("inst_run_" + s).apply();
        }
    }

    public final boolean isInstalled(JSONObject game) {
        String slug = game.optString("slug");
        if ("apk".equals(game.optString("kind"))) {
            // Apk games count as installed when their package reports a non-negative version code.
            return installedVersionCode(this, game.optString("package")) >= 0;
        }
        return getGameFile(slug).exists();
    }

    public final void restoreDeveloperSession() {
        if (devLaunchId == null || isLoggedOut() || rootFrame == null) return;
        JSONObject pending = null;
        String saved = prefs.getString("devl_" + devLaunchId, null);
        try {
            if (saved != null) pending = new JSONObject(saved);
        } catch (Exception ignored) {}
        JSONObject g = pending == null ? null : findGameBySlug(pending.optString("slug"));
        // A saved session whose game is not found yet is kept for a later call unless libraryFetched is
        // set.
        if (pending != null && g == null && !libraryFetched) return;
        // From here the record is cleared, even when it was unparseable or its game is missing.
        prefs.edit().remove("devl_" + devLaunchId).apply();
        devLaunchId = null;
        if (g != null) {
            prefs.edit().putLong("last_" + g.optString("slug"), System.currentTimeMillis()).apply();
            installGame(g, pending.optString("extra"), pending.optLong("id"));
        }
    }

    public final ArrayList collectAppIds(ArrayList list) {
        ArrayList ids = new ArrayList();
        if (appList != null)
            for (int i = 0; i < appList.length(); i++) {
                JSONObject a = appList.optJSONObject(i);
                if (a != null) ids.add(a.optString("id"));
            }
        // Falls back to "pc" and "original" when the app list is absent or has no entries.
        if (ids.isEmpty()) {
            ids.add("pc");
            ids.add("original");
        }
        for (Object entry : list) {
            JSONObject g = (JSONObject) entry;
            // Adds each game's category once, after the app ids, in the order it first appears.
            if (!ids.contains(categoryOf(g))) ids.add(categoryOf(g));
        }
        return ids;
    }

    public final void fillApkInfo(JSONArray list) {
        try {
            for (int i = 0; i < list.length(); i++) {
                JSONObject g = list.optJSONObject(i);
                // Only apk entries that lack "apk" info are filled.
                if (g == null || !"apk".equals(g.optString("kind")) || g.optJSONObject("apk") != null) continue;
                JSONObject owned = findGameBySlug(g.optString("slug"));
                // Info is copied from the owned entry only when both have the same package.
                if (owned != null && owned.optJSONObject("apk") != null
                        && owned.optString("package").equals(g.optString("package")))
                    g.put("apk", owned.optJSONObject("apk"));
            }
        } catch (Exception ignored) {}
    }

    public final void addSafetySection(LinearLayout parent) {
        parent.addView(WidgetFactory.createCaption(this, getString(R.string.safety), 0xFF9A9AA3), WidgetFactory.createTopMarginParams(this, 26));
        LinearLayout card = WidgetFactory.createPaddedColumn(this, 6);
        card.setBackground(WidgetFactory.createOutlineBackground(this, 22.0F));
        // null when the installation looks genuine, otherwise a description of the problem
        String problem = DeviceAttestation.getTamperWarning(this);
        card.addView(buildIconRow(R.drawable.ic_shield, getString(R.string.safety_genuine),
                problem == null ? getString(R.string.safety_genuine_sub) : problem,
                problem == null ? 0xFF34D399 : 0xFFFB7185));
        card.addView(buildIconRow(R.drawable.ic_check, getString(R.string.safety_verified),
                getString(R.string.safety_verified_sub), 0xFF34D399));
        card.addView(createRow(R.drawable.ic_open, getString(R.string.safety_why),
                getString(R.string.safety_why_sub), new MainRunnable(this, 4)));
        parent.addView(card, WidgetFactory.createTopMarginParams(this, 10));
    }
}
