package com.syvirix.app;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stubs.KeyStoreStub;
import stubs.StoreServer;
import unnamed.ApiRouter;
import unnamed.DeviceAttestation;
import unnamed.Logger;

/** Test host: one replacement store server for the JVM, and the looper and view helpers. */
public final class Harness {
    public static StoreServer server;
    /** The workers of the test's activities, which endWork waits for. */
    private static final List<ExecutorService> work = new ArrayList<>();

    /**
     * Starts the server once, trusts its certificate, registers the keystore stand-in. Trust is
     * JVM-wide while this class is loaded once per Robolectric sandbox (each graphics mode has
     * its own), so every call trusts this sandbox's server again.
     */
    public static synchronized StoreServer server() throws Exception {
        if (server == null) {
            server = StoreServer.start(0);
        }
        server.trustThis();
        KeyStoreStub.install();
        return server;
    }

    /**
     * Points the app at the server through its own setting: the stored server list and current
     * server, read back by ApiRouter.init at the app's start.
     */
    public static void pointAppAtServer(Context context) throws Exception {
        StoreServer s = server();
        String list = s.serverListJson();
        context.getSharedPreferences("syvirix", Context.MODE_PRIVATE).edit()
                .putString("endpoints", list)
                .putString("current", "https://127.0.0.1:" + s.port() + "|store.local.test")
                .commit();
        resetStatics();
    }

    /**
     * Statics outlive one Robolectric application: starts the network layer afresh, drops the
     * earlier application's context, device key id and downloads, and turns animations off
     * before any activity starts (setup() idles the looper too).
     */
    public static void resetStatics() {
        ApiRouter.prefs = null;
        ApiRouter.current = null;
        ApiRouter.servers = new ArrayList<>();
        DeviceAttestation.appContext = null;
        DeviceAttestation.keyId = null;
        Logger.appContext = null;
        // Downloads and their service belong to the earlier application too.
        Downloads.tasks.clear();
        Downloads.instance = null;
        Downloads.mainActivity = null;
        ResumeJob.inJobFallback = false;
        ValueAnimator.setDurationScale(0f);
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle state) {
                if (a instanceof MainActivity) work.add(((MainActivity) a).executor);
                if (a instanceof GamesActivity) work.add(((GamesActivity) a).executor);
            }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    /**
     * Ends the test's activity workers: a reply that came after the test would otherwise run in
     * the next test's start, before its application exists.
     */
    public static void endWork() throws InterruptedException {
        for (ExecutorService e : work) {
            e.shutdown();
            e.awaitTermination(30, TimeUnit.SECONDS);
        }
        work.clear();
    }

    /**
     * Runs the main looper until the condition holds; false on timeout. Animations are off, as
     * with the device setting: an endless animation would keep one idle() from returning.
     */
    public static boolean pump(BooleanSupplier done, long timeoutMs) {
        ValueAnimator.setDurationScale(0f);
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * Waits for the shown alert dialog whose title or message is the text, the latest first.
     * The refresh after a start or sign-in shows dialogs of its own (the update offer, the
     * auto-update question) at moments no test controls, so the latest dialog need not be the
     * one a test's tap opened. Null when none shows.
     */
    public static AlertDialog dialog(String text) {
        AlertDialog[] hit = {null};
        pump(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0 && hit[0] == null; i--) {
                Dialog d = shown.get(i);
                if (d instanceof AlertDialog && d.isShowing() && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
                        || text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))) {
                    hit[0] = (AlertDialog) d;
                }
            }
            return hit[0] != null;
        }, 20000);
        return hit[0];
    }

    /** The texts of the shown TextViews (buttons included) below root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    public static String screenText(Activity activity) {
        return String.join("\n", texts(activity.getWindow().getDecorView()));
    }

    /** Finds the first shown view whose text contains the given text, in any case. */
    public static View find(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText() != null
                && ((TextView) root).getText().toString().toLowerCase().contains(text.toLowerCase())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = find(g.getChildAt(i), text);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** Clicks the view with the text, or the nearest clickable parent; false when not shown. */
    public static boolean tap(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) {
            return false;
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Draws the window to a PNG (needs @GraphicsMode(NATIVE) on the caller). */
    public static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = 1080, h = 2340;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
