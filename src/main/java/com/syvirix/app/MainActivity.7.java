package com.syvirix.app;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.PurchaseClickListener;
import unnamed.MultiTaskRunnable;
import unnamed.PerfDiagnostics;
import unnamed.BackHandler;
import unnamed.ActionClickListener;
import unnamed.ShimmerProgressBar;
import unnamed.TaskRunnable;
import unnamed.ReportingService;
import unnamed.MainRunnable;
import unnamed.NavTapRunnable;
import unnamed.AuthScreens;
import unnamed.AddAppTask;
import unnamed.BackInvokeCallback;
import unnamed.MainActionTask;
import unnamed.WidgetFactory;
import unnamed.ClickActionListener;
import unnamed.DeviceAttestation;

public class MainActivity extends Activity {
    public static boolean devModeEnabled;
    /**
     * OR-ing with 1 makes the value always odd and so never zero; for example, a draw of 4 becomes
     * 5.
     */
    public static final long randomSeed = new SecureRandom().nextLong() | 1L;
    public static final ConcurrentHashMap pendingInstalls = new ConcurrentHashMap<>();
    public static final int[] sortOrder = {1, 0, 2, 3};
    /**
     * Entries line up by index with editionLabelIds.
     */
    public static final String[] editionKeys = {"demo", "full", "dev"};
    public static final int[] editionLabelIds = {R.string.dev_demo, R.string.dev_full, R.string.dev_test};
    public FrameLayout contentFrame;
    public int bottomInset;
    public long lastAutoUpdateMillis;
    public String pendingSlug;
    public BackInvokeCallback backCallback;
    public String authState;
    public LinearLayout attachmentList;
    public String authCode;
    public LinearLayout buildsContainer;
    public String errorMessage;
    public LinearLayout categoryContainer;
    public LinearLayout actionRow;
    public boolean detailOpen;
    public long bytesDone;
    public SharedPreferences prefs;
    public String pendingEdition;
    public boolean isRefreshing;
    public Runnable pendingTask;
    public long downloadStartMillis;
    public String currentPackage;
    public long downloadStartedAt;
    public JSONObject updateInfo;
    public JSONObject catalog;
    public long touchDownMillis;
    public boolean loading;
    public long lastDrawMillis;
    public boolean paused;
    public long hangWatchStart;
    public boolean started;
    public boolean paused2;
    public long lastCheckTime;
    public String statusText;
    public int pageIndex;
    public FrameLayout rootFrame;
    public boolean overlayShown;
    public LinearLayout tabBar;
    public final ThreadPoolExecutor executor;
    public final Handler mainHandler;
    public final AuthScreens accountHelper;
    public JSONArray allGames;
    public JSONArray catalogItems;
    public final HashSet bindings;
    public int selectedTab;
    public final HashMap detailCache;
    public final HashMap bindingPositions;
    public final HashMap cachedIcons;
    public final MainRunnable pollTask;
    public final HashMap editionMap;
    public final HashSet activeSlugs;
    public final ConcurrentHashMap activeDownloads;
    public String emptyText;
    public String issueType;
    public final ArrayList pendingAttachments;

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
        JSONObject full = getEdition(resolveSlug(item), "full");
        // Blocked only when the full edition is owned and not preordered while a demo edition
        // exists and is available.
        return full != null && full.optBoolean("owned") && !full.optBoolean("preordered") && getEdition(resolveSlug(item), "demo") != null && getEdition(resolveSlug(item), "demo").optBoolean("available");
    }

    public final void runDevEdition(String action, String slug, String edition) {
        String token = getToken();
        // Does nothing when no token is stored. The request itself runs on the executor, off the
        // main thread.
        if (token == null) return;
        PerfDiagnostics.recordTrail("dev edition " + action + " -> " + slug);
        executor.execute(new MultiTaskRunnable(this, action, slug, token, edition));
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
            // The tab whose slug equals emptyText is drawn selected.
            boolean selected = category.equals(emptyText);
            View tab = createChip(item.optString("title"), selected);
            tab.setOnClickListener(new ClickActionListener(this, category, items, 3));
            // -2 is WRAP_CONTENT, so tabs size to their title at a fixed 40 dp height.
            ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(-2, WidgetFactory.dpToPx(this, 40.0F));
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
        int state = getInstallState(item);
        String pkg = item.optString("slug");
        // APK items show the size actually to fetch, which can be a patch or a partial amount.
        // Other kinds show the base size.
        long downloadBytes = "apk".equals(item.optString("kind")) ? getDownloadSize(item) : getBaseSize(item);
        String size = WidgetFactory.formatFileSize(MainActivity.this, downloadBytes);
        // Icons are cleared first because several states below set none, and a reused button would
        // otherwise keep the previous state's icon.
        button.setCompoundDrawablesRelative(null, null, null, null);

        switch (state) {
            case 0:
                WidgetFactory.styleButton(button, getString(R.string.download_size_btn, size), 0, true);
                WidgetFactory.setIconLeft(button, R.drawable.ic_download);
                WidgetFactory.setClickAction(button, new MainActionTask(this, pkg, 15));
                break;
            case 1: // resume
                WidgetFactory.styleButton(button, getString(R.string.resume_download), 0, true);
                WidgetFactory.setIconLeft(button, R.drawable.ic_download);
                WidgetFactory.setClickAction(button, new MainActionTask(this, pkg, 16));
                break;
            case 2: {
                long resumable = getResumableBytes(item);
                // The size is shown only when resumable bytes are known and positive.
                WidgetFactory.styleButton(button, resumable > 0
                    ? getString(R.string.update_size, WidgetFactory.formatFileSize(MainActivity.this, resumable))
                    : getString(R.string.update), 2, true);
                WidgetFactory.setIconLeft(button, R.drawable.ic_update);
                WidgetFactory.setClickAction(button, new MainActionTask(this, pkg, 17));
                break;
            }
            case 3:
                // A version code of 0 or more means the package is already installed, so the label
                // offers an update instead of a fresh install.
                WidgetFactory.styleButton(button, getString(versionCodeOf(MainActivity.this, item.optString("package")) >= 0 ? R.string.install_update : R.string.install), 2, true);
                WidgetFactory.setClickAction(button, new MainActionTask(this, pkg, 18));
                break;
            case 4:
                WidgetFactory.styleButton(button, getString(canTryDemo(item) ? R.string.play_demo : R.string.play), 0, true);
                WidgetFactory.setIconLeft(button, R.drawable.ic_play);
                WidgetFactory.setClickAction(button, new MainActionTask(this, pkg, 13));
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
                WidgetFactory.setClickAction(button, new AddAppTask(this, pkg, shouldInstall, button, 1));
                break;
            }
            case 9:
                // Preorder is tested before the plain purchase branch because both require
                // isPurchasable.
                if (isPurchasable(item) && getPreorderInfo(item) != null) {
                    WidgetFactory.styleButton(button, buildPreorderLabel(R.string.preorder_price, item), 2, true);
                    applyStrikethrough(button, item);
                    WidgetFactory.setClickAction(button, new PurchaseClickListener(this, pkg, button, 0));
                } else if (isPurchasable(item)) {
                    WidgetFactory.styleButton(button, buildPreorderLabel(R.string.buy_price, item), 2, true);
                    applyStrikethrough(button, item);
                    WidgetFactory.setClickAction(button, new PurchaseClickListener(this, pkg, button, 1));
                } else if (isComingSoon(item)) {
                    WidgetFactory.styleButton(button, getString(R.string.full_soon), 1, false);
                } else if (hasEditions(item)) {
                    WidgetFactory.styleButton(button, getString(R.string.not_for_sale), 1, false);
                } else {
                    WidgetFactory.styleButton(button, getString(R.string.buy_price, priceText(item)), 1, true);
                    WidgetFactory.setIconLeft(button, R.drawable.ic_open);
                    WidgetFactory.setClickAction(button, new MainActionTask(this, pkg, 19));
                }
                break;
            case 10: {
                JSONObject world = item.optJSONObject("world");
                String worldSize = WidgetFactory.formatFileSize(MainActivity.this, world.optLong("bytes"));
                WidgetFactory.styleButton(button, getString(R.string.world_get, worldSize), 2, true);
                WidgetFactory.setIconLeft(button, R.drawable.ic_download);
                WidgetFactory.setClickAction(button, new MainActionTask(this, pkg, 14));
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
            row.addView(WidgetFactory.createTintedIcon(this,
                mime != null && mime.startsWith("video/") ? R.drawable.ic_play : R.drawable.ic_open, -871100),
                new LinearLayout.LayoutParams(WidgetFactory.dpToPx(this, 18.0F), WidgetFactory.dpToPx(this, 18.0F)));

            // An unknown size arrives here as -1 from queryFileSize.
            TextView name = WidgetFactory.createTextView(this, queryDisplayName(file) + "  \u00b7  " + formatSize(queryFileSize(file)), 13.0F, -1, false);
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
                    int st = getInstallState(g);
                    if (st == 3) installFromSlug(pending);
                    else if (st == 10) startWorldDownload(pending);
                    else startDownload(pending, false);
                }
            }
        } else if (pending != null && paused2) {
            prefs.edit().remove("after_allow").apply();
        }
        // "reinstall" is stored as "slug:millis". An empty or malformed value splits into other
        // than two parts and is skipped.
        String raw = prefs.getString("reinstall", "");
        String[] parts = raw.split(":");
        JSONObject target = parts.length == 2 ? findGameBySlug(parts[0]) : null;
        if (target != null) {
            boolean missing = versionCodeOf(MainActivity.this, target.optString("package")) < 0;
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
        catalog = null;
        HashMap pending = ReportingService.pending;
        getSharedPreferences("syvirix", MODE_PRIVATE).edit().putBoolean("devlink", false).apply();
        stopService(new Intent(this, ReportingService.class));
        allGames = new JSONArray();
        catalogItems = new JSONArray();
        paused2 = false;
        paused = false;
        loading = false;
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
            View chip = createChip(entry[1], entry[0].equals(issueType));
            chip.setOnClickListener(new ActionClickListener(this, entry, 1));
            ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(-2, WidgetFactory.dpToPx(this, 40.0F));
            layoutParams.setMarginEnd(WidgetFactory.dpToPx(this, 8.0F));
            actionRow.addView(chip, layoutParams);
        }
    }

    public final void registerBinding(String pkg, ShimmerProgressBar bar, TextView view, int index) {
        List items = (List) detailCache.get(pkg);
        // Each package keeps every registered bar and text pair, but only the most recent index.
        if (items == null) { items = new ArrayList(); detailCache.put(pkg, items); }
        items.add(new View[] {bar, view});
        bindingPositions.put(pkg, index);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // While a hang is being watched (within 20000 ms of hangWatchStart), a touch-down is
        // dispatched first and logged afterwards, so the trail can record whether a view took it.
        // This branch returns on its own; falling through would dispatch the same event twice.
        if (hangWatchStart > 0 && SystemClock.uptimeMillis() - hangWatchStart < 20000 && action == MotionEvent.ACTION_DOWN) {
            // While a hang is being watched, the touch is dispatched first and logged afterwards
            boolean taken = super.dispatchTouchEvent(ev);
            try {
                long now = touchDownMillis = SystemClock.uptimeMillis();
                PerfDiagnostics.recordTrail("touch " + (int) ev.getX() + "," + (int) ev.getY()
                    + " tab=" + selectedTab + " taken=" + taken + " draw " + (now - lastDrawMillis) + " ms ago");
                int index = getTabAtPoint(ev);
                if (index >= 0 && index != selectedTab) {
                    final int nav = index;
                    mainHandler.postDelayed(new NavTapRunnable(this, nav, 0), 700);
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
                PerfDiagnostics.recordTrail("touch " + (int) ev.getX() + "," + (int) ev.getY()
                    + " tab=" + selectedTab + (delivered > 100 ? " seen after " + delivered + " ms" : ""));
                int index = getTabAtPoint(ev);
                // A tap on a different tab queues a NavTapRunnable 700 ms later. A tap on the tab
                // already selected queues nothing.
                if (index >= 0 && index != selectedTab) {
                    final int nav = index;
                    mainHandler.postDelayed(new NavTapRunnable(this, nav, 0), 700);
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                long held = SystemClock.uptimeMillis() - touchDownMillis;
                // Only presses held over 400 ms since the last down, and cancellations, are
                // logged.
                if (held > 400 || action == MotionEvent.ACTION_CANCEL) {
                    PerfDiagnostics.recordTrail((action == MotionEvent.ACTION_CANCEL ? "touch cancelled" : "touch up")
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

    public final String formatPrice(JSONObject item) {
        JSONObject full = getEdition(resolveSlug(item), "full");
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
        if (Build.VERSION.SDK_INT < 33) return;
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
        JSONObject full = getEdition(resolveSlug(item), "full");
        return full != null && !full.optBoolean("available") && full.optBoolean("comingSoon");
    }

    public final long getDownloadSize(JSONObject item) {
        JSONObject base = item.optJSONObject("apk");
        long full = getBaseSize(item);

        JSONObject deltas = base == null ? null : base.optJSONObject("deltas");
        if (deltas == null) deltas = new JSONObject();

        // Any failure here, such as the package not being installed, falls through to the other
        // sizes.
        try {
            PackageInfo pi = Downloads.findPackageInfo(MainActivity.this, item);
            long code = Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
            File apk = new File(pi.applicationInfo.sourceDir);
            // Patch sizes are keyed by the installed version code and the installed APK length,
            // e.g. "42:18350080". A patch counts only when it is positive and smaller than the
            // full size.
            long patch = deltas.optLong(code + ":" + apk.length(), 0);
            if (patch > 0 && patch < full) return patch;
        } catch (Exception ignored) {}

        // Bytes recorded for an active download under the catalog key replace the full size only
        // when they lie between zero and full.
        Long active = (Long) activeDownloads.get(catalogKey(item));
        if (active != null && active > 0 && active < full) return active;
        return full;
    }
}
