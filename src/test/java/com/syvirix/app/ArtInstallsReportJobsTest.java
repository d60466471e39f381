/*
 * Runs three whole flows under Robolectric against the store server: a download that first needs
 * permission to install packages, the report of games installed outside the app, and fetching and
 * caching game art. Each test puts a session in preferences through DlJobsTest.signIn and then
 * opens MainActivity through open(), usually on a game page link. The shadow package manager
 * decides whether installs may be requested and which packages are installed. Shared statics and
 * the image memory cache are reset before each test.
 */
package com.syvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import unnamed.DeviceAttestation;
import unnamed.ImageLoader;

/** Jobs 27 (allow installs from this source), 43 (report installed games) and 36 (images). */
@RunWith(RobolectricTestRunner.class)
public class ArtInstallsReportJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        Harness.resetStatics();
        // Emptied so a picture must come from disk or the network, not from an earlier test's
        // memory.
        ImageLoader.memoryCache.evictAll();
    }

    @After
    public void endWork() throws Exception {
        Harness.endWork();
    }

    private ActivityController<MainActivity> open(String link) {
        app.getSharedPreferences("syvirix", 0).edit().putInt("upd_prompted", 12414).commit();
        // A null link starts the plain launcher intent; otherwise an ACTION_VIEW intent carrying
        // the link opens that page.
        Intent i = link == null ? new Intent(app, MainActivity.class) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    @Test
    public void apkDownloadWithoutPermissionAsksThenContinuesAfterSettings() throws Exception {
        DlJobsTest.signIn(app, true);
        // Installs from this source are refused, so the download must stop at the permission
        // dialog.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        ActivityController<MainActivity> c = open("syvirix://game/iron-harbor");
        MainActivity a = c.get();
        assertTrue(Harness.pump(() -> Harness.screenText(a).contains("ADD TO LIBRARY"), 20000));
        assertTrue(Harness.tap(a, "Add to library"));
        // The test waits for the download label carrying the package size.
        assertTrue(Harness.pump(() -> Harness.screenText(a).contains("DOWNLOAD \u00b7 4 KB"), 20000));
        Harness.tap(a, "Download \u00b7");
        AlertDialog d = Harness.dialog(a.getString(R.string.allow_installs_title));
        assertNotNull("no permission dialog", d);
        // No service has started yet, because the download is held back until the permission is
        // granted.
        assertNull("nothing queued yet", shadowOf(app).getNextStartedService());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work of the click, including starting Settings, runs.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.syvirix.app", settings.getDataString());
        // The slug is saved under after_allow so the download can go on after the return from
        // Settings.
        assertEquals("iron-harbor", app.getSharedPreferences("syvirix", 0).getString("after_allow", null));
        // The user allows it in Settings and comes back: the download starts.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Plays leaving for Settings and coming back; the resume finds the permission granted.
        c.pause().stop().restart().start().resume();
        // after_allow is removed once it has been acted on.
        assertTrue(Harness.pump(() -> !app.getSharedPreferences("syvirix", 0).contains("after_allow"), 10000));
        Intent dl = shadowOf(app).getNextStartedService();
        assertNotNull("download not started", dl);
        // The started service is Downloads, so the download is queued.
        assertEquals(Downloads.class.getName(), dl.getComponent().getClassName());
    }

    @Test
    public void libraryLoadReportsInstalledGames() throws Exception {
        DlJobsTest.signIn(app, true);
        String token = app.getSharedPreferences("syvirix", 0).getString("token", null);
        // XP before the game is owned.
        int before = xp(token);
        ActivityController<MainActivity> c = open("syvirix://game/iron-harbor");
        MainActivity a = c.get();
        assertTrue(Harness.pump(() -> Harness.screenText(a).contains("ADD TO LIBRARY"), 20000));
        assertTrue(Harness.tap(a, "Add to library"));
        assertTrue(Harness.pump(() -> Harness.screenText(a).contains("DOWNLOAD"), 20000));
        // XP after the game is added to the library.
        int owned = xp(token);
        // The game is installed outside the app; the next library load reports it.
        PackageInfo info = new PackageInfo();
        info.packageName = a.findGameBySlug("iron-harbor").optString("package");
        info.setLongVersionCode(3);
        // Installs a package with the game's package name and version code 3, as if it had been
        // installed outside the app.
        shadowOf(app.getPackageManager()).installPackage(info);
        // Pause and resume reload the library, and that load reports the installed packages.
        c.pause().resume();
        // 25 XP more for the one installed game reported.
        assertTrue("no report", Harness.pump(() -> xp(token) == owned + 25, 20000));
        // Adding the game alone is worth 100 XP on this server.
        assertEquals(100, owned - before);
    }

    /** The server's player XP counts the installed games it was told of (25 each). */
    private static int xp(String token) {
        // A reply without xp gives 0 through optInt.
        return DeviceAttestation.requestApi("GET", "/api/app/player", null, token).body.optInt("xp");
    }

    @Test
    public void gameArtIsFetchedShownAndCached() throws Exception {
        DlJobsTest.signIn(app, false);
        File art = new File(app.getCacheDir(), "art");
        MainActivity a = open("syvirix://game/star-drift").get();
        // Art is cached under cacheDir/art as kind-slug.jpg, and the hero or the cover may arrive
        // first.
        assertTrue("no art cached", Harness.pump(() -> new File(art, "hero-star-drift.jpg").exists()
                || new File(art, "cover-star-drift.jpg").exists(), 20000));
        assertTrue("no art shown", Harness.pump(() -> shownImage(a.getWindow().getDecorView()), 5000));
    }

    /**
     * Depth-first search of the visible tree for an ImageView holding a bitmap whose tag names
     * star-drift; an invisible parent hides its whole subtree, and a null tag becomes "null",
     * which never matches.
     */
    private static boolean shownImage(View v) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && String.valueOf(v.getTag()).contains("star-drift")) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shownImage(((ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }
}
