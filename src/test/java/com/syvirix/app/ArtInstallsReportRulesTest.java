/*
 * Tests the edge rules behind the install-permission pending action and the on-disk art cache.
 * Native graphics mode is used, so bitmaps really encode and decode. The first test calls
 * MainActivity.openInstallSettings with Settings unreachable and then reachable, and checks what a
 * resume does while the permission stays denied. The second plants files of chosen age and content
 * in cacheDir/art and loads them through ImageLoader.loadImage into bare ImageViews.
 */
package com.syvirix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import unnamed.ImageLoader;

/** The rules under jobs 27 (pending action after the install permission) and 36 (the art cache). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtInstallsReportRulesTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        Harness.resetStatics();
        ImageLoader.memoryCache.evictAll();
    }

    @After
    public void endWork() throws Exception {
        Harness.endWork();
    }

    /**
     * A settings screen that can't be opened leaves no pending action; back from Settings still
     * without the permission, once the library has loaded, the pending action is dropped and
     * nothing downloads.
     */
    @Test
    public void pendingInstallIsDroppedWhenSettingsFailsOrPermissionStaysDenied() throws Exception {
        DlJobsTest.signIn(app, false);
        app.getSharedPreferences("syvirix", 0).edit().putInt("upd_prompted", 12414).commit();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // The pending action is only handled once the library has loaded, so the test waits for
        // libraryFetched.
        assertTrue(Harness.pump(() -> a.libraryFetched, 20000));
        // With activity checking on, starting an activity that nothing resolves throws, so
        // Settings cannot open and no after_allow may be saved.
        shadowOf(app).checkActivities(true);
        a.openInstallSettings("iron-harbor");
        assertNull(a.prefs.getString("after_allow", null));
        shadowOf(app).checkActivities(false);
        a.openInstallSettings("iron-harbor");
        // With checking off, the start succeeds and the slug is saved.
        assertEquals("iron-harbor", a.prefs.getString("after_allow", null));
        c.pause().resume();
        // A resume with the permission still denied drops the pending action.
        assertNull(a.prefs.getString("after_allow", null));
        // Drains every started service, and none of them may be Downloads.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(Downloads.class.getName().equals(i.getComponent().getClassName()));
        }
    }

    /**
     * A cached picture younger than three days is shown without a fetch; an older one is fetched
     * again; one that doesn't decode is deleted and nothing is shown.
     */
    @Test
    public void artCacheKeepsThreeDaysAndDropsUndecodableFiles() throws Exception {
        DlJobsTest.signIn(app, false);
        File dir = new File(app.getCacheDir(), "art");
        dir.mkdirs();
        // An 8×8 red PNG, so a picture fetched from the server can be told apart by a width above
        // 8.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffff0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] mine = png.toByteArray();

        File fresh = new File(dir, "cover-star-drift.jpg");
        Files.write(fresh.toPath(), mine);
        // Two days old, which is under the three-day limit, so it counts as fresh.
        fresh.setLastModified(System.currentTimeMillis() - 2 * DAY);
        // A view not yet measured asks for width 0: the cached picture shows at full size.
        ImageView v = load("cover", "star-drift", 0);
        assertTrue(Harness.pump(() -> v.getDrawable() instanceof BitmapDrawable, 10000));
        assertEquals(8, ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth());
        // The file is untouched, so it was not fetched again.
        assertArrayEquals(mine, Files.readAllBytes(fresh.toPath()));

        File old = new File(dir, "hero-star-drift.jpg");
        Files.write(old.toPath(), mine);
        // Four days old, which is over the limit, so it must be fetched again.
        old.setLastModified(System.currentTimeMillis() - 4 * DAY);
        ImageView w = load("hero", "star-drift", 64);
        assertTrue(Harness.pump(() -> w.getDrawable() instanceof BitmapDrawable, 10000));
        // A width above 8 shows the server's picture replaced the planted one.
        assertTrue(((BitmapDrawable) w.getDrawable()).getBitmap().getWidth() > 8);
        // A modified time within the last day shows the file was rewritten.
        assertTrue(System.currentTimeMillis() - old.lastModified() < DAY);

        File bad = new File(dir, "cover-night-signal.jpg");
        // Content that no bitmap decoder accepts.
        Files.write(bad.toPath(), "not a picture".getBytes());
        ImageView x = load("cover", "night-signal", 64);
        // The undecodable file is deleted and the view is left without a drawable.
        assertTrue(Harness.pump(() -> !bad.exists(), 10000));
        assertNull(x.getDrawable());
    }

    private ImageView load(String kind, String name, int width) {
        ImageView v = new ImageView(app);
        String token = app.getSharedPreferences("syvirix", 0).getString("token", null);
        ImageLoader.loadImage(app, kind, name, token, v, width);
        // loadImage must tag the view before it returns, and a width of 0 means a view not yet
        // measured.
        assertNotNull(v.getTag());
        return v;
    }
}
