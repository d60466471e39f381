/*
 * Plays a bundled intro video full screen in front of a game, then starts the game Intent carried
 * in the "next" extra. The static start method wraps a game Intent in this screen. proceedToNext
 * is the path that launches the game, and the finished flag limits it to one launch. The back
 * button and onStop set the same flag without launching, so leaving the intro cancels the game.
 * The completion and error listeners are registered on the video view before playback starts.
 */
package com.syvirix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.util.Arrays;
import java.util.HashSet;

import unnamed.IntroCompletionListener;
import unnamed.IntroErrorListener;
import unnamed.Logger;
import unnamed.SystemUiCompat;
import unnamed.TouchHandler;

public class IntroActivity extends Activity {
    public VideoView videoView;
    public long startTime;
    public boolean finished;
    public static final HashSet<String> KNOWN_SLUGS = new HashSet<>(
        Arrays.asList("pichbaz", "kashibaz", "sycrpg"));

    /** Shows the intro before the game; if that fails, starts the game at once. */
    public static void start(Context context, Intent game) {
        // If this screen cannot be opened, the catch starts the game Intent directly, so the game
        // is still reached.
        try {
            context.startActivity(new Intent(context, IntroActivity.class)
                    .putExtra("next", game).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception failure) {
            context.startActivity(game);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the video plays without input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setBackgroundColor(0xFF000000);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        root.setOnTouchListener(new TouchHandler(this, 1));
        setContentView(root);
        // full-screen intro: the status bar and navigation are hidden
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later the insets controller hides the bars; older versions use the
            // deprecated system UI flags below.
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                SystemUiCompat.setTransientBarsSwipe(controller);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        startTime = SystemClock.uptimeMillis();
        videoView.setOnCompletionListener(new IntroCompletionListener(this));
        videoView.setOnErrorListener(new IntroErrorListener(this));
        // If setting the resource URI or starting playback throws, the game is launched at once
        // instead of leaving the black screen up.
        try {
            videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro));
            videoView.start();
        } catch (Exception failure) {
            proceedToNext();
        }
    }

    public final void proceedToNext() {
        // The finished flag makes repeated calls return here, and it stops a call that arrives
        // after back or onStop from launching the game.
        if (finished) return;
        finished = true;
        try {
            // A failure to stop playback is ignored because the screen finishes anyway.
            videoView.stopPlayback();
        } catch (Exception ignored) {}
        Intent next = getIntent().getParcelableExtra("next");
        // next is null when the screen was opened without start; then it only closes.
        if (next != null) {
            try {
                startActivity(next);
            } catch (Exception failure) {
                Logger.recordTrail("intro: game start failed " + failure);
            }
        }
        finish();
        // Zero animations make the switch from the intro to the game show no transition.
        overridePendingTransition(0, 0);
    }

    /** Back during the intro: the game is not launched. */
    @Override public final void onBackPressed() {
        // Setting the flag first means no later playback callback can launch the game through
        // proceedToNext.
        finished = true;
        super.onBackPressed();
    }

    /** Leaving the screen during the intro closes it; the game is not launched. */
    @Override
    public final void onStop() {
        super.onStop();
        // A rotation also stops the activity; the isChangingConfigurations check keeps the intro
        // from closing then, and the finished check avoids a second finish after proceedToNext.
        if (!finished && !isChangingConfigurations()) {
            finished = true;
            try { videoView.stopPlayback(); } catch (Exception ignored) {}
            finish();
        }
    }
}
