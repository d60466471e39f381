package com.syvirix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DlProbeTest {
    @Test
    public void probe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DlJobsTest.signIn(app, false);
        // web game ready: file + v_
        java.io.File f = new java.io.File(new java.io.File(app.getFilesDir(), "games"), "star-drift.zpk");
        f.getParentFile().mkdirs();
        java.nio.file.Files.write(f.toPath(), new byte[40]);
        app.getSharedPreferences("syvirix", 0).edit().putInt("v_star-drift", 3).commit();
        Activity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("syvirix://game/star-drift"))).setup().get();
        Harness.pump(() -> Harness.screenText(a).contains("PLAY"), 20000);
        System.out.println("tap " + Harness.tap(a, "Play"));
        Intent play = shadowOf(app).getNextStartedActivity();
        System.out.println("play " + play + " " + play.getExtras());
        Activity p = Robolectric.buildActivity(PlayActivity.class, play).setup().get();
        Harness.pump(() -> !Harness.screenText(p).contains("Checking"), 5000);
        System.out.println("=== PLAY\n" + Harness.screenText(p));
        // GamesActivity
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.syvirix.ironharbor";
        pi.setLongVersionCode(41);
        shadowOf(app.getPackageManager()).installPackage(pi);
        ComponentName launcher = new ComponentName("com.syvirix.ironharbor", "com.syvirix.ironharbor.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN); filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        System.out.println("launch " + app.getPackageManager().getLaunchIntentForPackage("com.syvirix.ironharbor"));
        Activity g = Robolectric.buildActivity(GamesActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("syvirix://play/iron-harbor"))).setup().get();
        Harness.pump(() -> false, 2000);
        System.out.println("=== GAMES\n" + Harness.screenText(g));
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) System.out.println("started " + next + " " + next.getExtras());
    }
}
