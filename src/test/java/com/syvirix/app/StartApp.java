package com.syvirix.app;

import android.app.Activity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the launcher activity against the replacement server, waits until the
 * store has loaded the catalog, prints the screen's texts and writes target/start.png. Left out
 * of the test command by surefire's excludes; run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Harness.pointAppAtServer(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // First run: the welcome page, then "Explore store" as a new visitor would.
        Harness.pump(() -> false, 1000);
        System.out.println("=== welcome ===");
        System.out.println(Harness.screenText(activity));
        Harness.tap(activity, activity.getString(R.string.explore_store));
        boolean loaded = Harness.pump(() -> Harness.screenText(activity).contains("Star Drift"), 60000);
        System.out.println("=== screen (" + (loaded ? "loaded" : "timed out") + ") ===");
        System.out.println(Harness.screenText(activity));
        File png = new File("target/start.png");
        Harness.screenshot(activity, png);
        System.out.println("=== screenshot: " + png.getAbsolutePath());
    }
}
