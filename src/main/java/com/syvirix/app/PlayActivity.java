/*
 * Shows the game's title and a licence-check status, then starts a ValidationTask on a new thread
 * with the slug, saved token and version from the Intent. The webView and extras fields start
 * empty. Each lifecycle callback acts on the WebView only when it is non-null, so these callbacks
 * are harmless before the game page exists. onDestroy clears pending main-thread posts, destroys
 * the WebView and drops the bundle's files.
 */
package com.syvirix.app;

import unnamed.ApiRouter;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import unnamed.ClickForwarder;
import unnamed.DeviceAttestation;
import unnamed.PaddingInsetsListener;
import unnamed.SystemUiCompat;
import unnamed.ValidationTask;
import unnamed.WidgetFactory;

public class PlayActivity extends Activity {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public TextView statusView;
    public Button backButton;
    public WebView webView;

    /** The bundle's files by path (without the leading slash), served by PlayWebViewClient. */
    public HashMap<String, byte[]> extras;

    /**
     * The made-up host the game page is loaded from. Nothing goes to the network for it:
     * PlayWebViewClient answers every request for this host from extras and blocks all others.
     */
    public static final String GAME_HOST = "games.example";

    public static final int DEFAULT_FLAGS = 0;

    /** Hides the system bars so the game runs full screen. */
    public final void hideSystemBars() {
        // Android 11 (API 30) and later hide the bars through the insets controller; older
        // versions fall back to the flags below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                SystemUiCompat.setTransientBarsSwipe(controller);
            }
        } else {
            // LAYOUT_STABLE keeps the layout insets fixed while the bars hide and reappear, so the
            // content does not jump; IMMERSIVE_STICKY lets a swipe show the bars only briefly.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override public final void attachBaseContext(Context base) {
        super.attachBaseContext(DeviceAttestation.applySavedLocale(base));
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiRouter.init(this);
        // The screen stays on during the game.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout root = WidgetFactory.createPaddedColumn(this, 32);
        root.setGravity(Gravity.CENTER);

        TextView titleView = WidgetFactory.createTextView(this, getIntent().getStringExtra("title"), 26.0F, getColor(R.color.text), true);
        titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        titleView.setGravity(Gravity.CENTER);

        // The status starts with the licence-check text while the validation thread runs.
        statusView = WidgetFactory.createTextView(this, getString(R.string.checking_license), 15.0F, getColor(R.color.muted), false);
        statusView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        statusView.setGravity(Gravity.CENTER);

        backButton = WidgetFactory.createPrimaryButton(this, getString(R.string.back_to_library), false);
        // GONE rather than INVISIBLE, so the hidden button takes no space in the centred column.
        backButton.setVisibility(View.GONE);
        backButton.setOnClickListener(new ClickForwarder(this, 1));

        root.addView(titleView, WidgetFactory.createTopMarginParams(this, 0));
        root.addView(statusView, WidgetFactory.createTopMarginParams(this, 10));
        root.addView(backButton, WidgetFactory.createTopMarginParams(this, 24));
        root.setOnApplyWindowInsetsListener(new PaddingInsetsListener());
        setContentView(root);

        String slug = getIntent().getStringExtra("slug");
        // A missing "v" extra gives version 0, and a missing token is passed on as null.
        int versionCode = getIntent().getIntExtra("v", 0);
        SharedPreferences prefs = getSharedPreferences("syvirix", MODE_PRIVATE);
        String token = prefs.getString("token", null);
        // The check runs on its own thread, off the main thread; onDestroy does not stop it.
        new Thread(new ValidationTask(this, slug, token, versionCode)).start();
    }

    @Override public final void onResume() {
        super.onResume();
        // The WebView is resumed and paused together with the activity, so the game page does not
        // keep running while the screen is not in front.
        if (webView != null) webView.onResume();
    }

    @Override public final void onPause() {
        super.onPause();
        if (webView != null) webView.onPause();
    }

    @Override public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The bars are hidden again on every focus gain, because a dialog or a swipe can bring
        // them back; while the WebView is null the licence screen keeps its bars.
        if (hasFocus && webView != null) hideSystemBars();
    }

    @Override public final void onDestroy() {
        // A null token removes every pending callback and message, so nothing queued runs against
        // the destroyed WebView or views.
        mainHandler.removeCallbacksAndMessages(null);
        if (webView != null) webView.destroy();
        // Dropping the map lets the bundle's bytes be collected.
        extras = null;
        super.onDestroy();
    }
}
