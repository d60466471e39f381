package com.syvirix.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ActivityAction;
import unnamed.IntegrityChecker;
import unnamed.Logger;
import unnamed.ViewUtils;

public class MainActivity extends Activity {
    public SharedPreferences prefs;
    public FrameLayout container;
    public FrameLayout rootFrame;
    public JSONArray allGames;
    public JSONArray appList;
    public JSONObject settings;
    public boolean isRefreshing;
    public String errorMessage;
    public LinearLayout tabBar;
    public final HashSet installedSlugs;
    public final HashMap editionMap;
    public final HashSet activeSlugs;
    // Random odd value, fixed for the lifetime of the process
    public static final long randomSeed = new SecureRandom().nextLong() | 1L;
    public long downloadStartedAt;
    public static boolean devModeEnabled;
    public String currentKind;
    public String pendingSlug2;
    public String lastOpenedSlug;
    public boolean busy3;
    public FrameLayout overlay;
    public boolean overlayShown;
    public Rect clipRect;
    public String authToken;
    public boolean paused2;

    public final HashMap cachedIcons;

    public final boolean isPurchasable(JSONObject game) {
        JSONObject f = getEdition(resolveSlug(game), "full");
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
        if (rootFrame == null || !isRefreshing || getToken() == null) return;
        for (int i = 0; i < allGames.length(); i++) {
            JSONObject g = allGames.optJSONObject(i);
            if (g == null || !"apk".equals(g.optString("kind"))) continue;
            String s = g.optString("slug");
            String run = prefs.getString("inst_run_" + s, null);
            // Skips slugs with no recorded run and slugs that are already active or have an
            // edition entry.
            if (run == null || activeSlugs.contains(s) || editionMap.containsKey(s)) continue;
            JSONObject apk = g.optJSONObject("apk");
            // Resumes only when the install state is 3 and the recorded run matches the current
            // apk "v"; any other case drops the stale record.
            if (getInstallState(g) == 3 && apk != null && run.equals(apk.optString("v"))) {
                // HashSet.add returns false for a slug already present, so each slug is resumed at
                // most once while it stays in the set.
                if (installedSlugs.add(s)) {
                    Logger.log("install resume (" + source + "): " + s);
                    installFromSlug(s);
                }
            } else prefs.edit().remove("inst_run_" + s).apply();
        }
    }

    public final boolean isInstalled(JSONObject game) {
        String slug = game.optString("slug");
        if ("apk".equals(game.optString("kind"))) {
            // Apk games count as installed when their package reports a non-negative version code.
            return versionCodeOf(this, game.optString("package")) >= 0;
        }
        return getGameFile(slug).exists();
    }

    public final void restoreDeveloperSession() {
        if (currentKind == null || isLoggedOut() || rootFrame == null) return;
        JSONObject pending = null;
        String saved = prefs.getString("devl_" + currentKind, null);
        try {
            if (saved != null) pending = new JSONObject(saved);
        } catch (Exception ignored) {}
        JSONObject g = pending == null ? null : findGameBySlug(pending.optString("slug"));
        // A saved session whose game is not found yet is kept for a later call unless paused2 is
        // set.
        if (pending != null && g == null && !paused2) return;
        // From here the record is cleared, even when it was unparseable or its game is missing.
        prefs.edit().remove("devl_" + currentKind).apply();
        currentKind = null;
        if (g != null) {
            prefs.edit().putLong("last_" + g.optString("slug"), System.currentTimeMillis()).apply();
            startInstall(g, pending.optString("extra"), pending.optLong("id"));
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
        for (Object oo : list) {
            JSONObject g = (JSONObject) oo;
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
        parent.addView(ViewUtils.createCaption(this, getString(R.string.safety), 0xFF9A9AA3), ViewUtils.createTopMarginParams(this, 26));
        LinearLayout card = ViewUtils.createColumn(this, 6);
        card.setBackground(ViewUtils.createCardBackground(this, 22.0F));
        // null when the installation looks genuine, otherwise a description of the problem
        String problem = IntegrityChecker.findProblem(this);
        card.addView(buildFeatureRow(R.drawable.ic_shield, getString(R.string.safety_genuine),
                problem == null ? getString(R.string.safety_genuine_sub) : problem,
                problem == null ? 0xFF34D399 : 0xFFFB7185));
        card.addView(buildFeatureRow(R.drawable.ic_check, getString(R.string.safety_verified),
                getString(R.string.safety_verified_sub), 0xFF34D399));
        card.addView(createRow(R.drawable.ic_open, getString(R.string.safety_why),
                getString(R.string.safety_why_sub), new ActivityAction(this, 4)));
        parent.addView(card, ViewUtils.createTopMarginParams(this, 10));
    }
}
