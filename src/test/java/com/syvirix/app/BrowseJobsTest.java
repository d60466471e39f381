/*
 * Robolectric tests that start MainActivity from a fresh launch and walk the browsing flows: the
 * welcome page, tab bar, offline store and pull to refresh, home sections and genre filter,
 * search, game page with screenshots and share, and adding, buying or linking out to games. setUp
 * points the app at the Harness store server and endWork closes each test. start lets the welcome
 * page settle and taps through to the store; openStore also waits for a known title as proof that
 * the catalog loaded. The view helpers search the window's view tree depth first over visible
 * views. touch, pull and doubleTap build MotionEvent sequences for gestures that performClick
 * cannot produce.
 */
package com.syvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import java.net.ServerSocket;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import unnamed.ApiRouter;
import unnamed.DeviceAttestation;
import unnamed.WidgetFactory;
import unnamed.ZoomImageView;

/** The browse jobs (JOBS.md 1-10, 38, 40), run from the launcher against the store server. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {
    /**
     * Application context from setUp, used to write shared preferences before the activity is
     * built.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Harness.pointAppAtServer(app);
    }

    @After
    public void endWork() throws Exception {
        Harness.endWork();
    }

    // Job 2: first run shows the welcome page; "I have an account" opens sign-in and is remembered.
    @Test
    public void welcomePageLeadsToSignInOnce() {
        // Built directly instead of through start, because start would tap past the welcome page
        // this test checks. Pumping with a condition that is never true just runs the main loop
        // for 200 ms.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.pump(() -> false, 200);
        String welcome = Harness.screenText(a);
        assertTrue(welcome, welcome.contains("WELCOME TO SYVIRIX") && welcome.contains("EXPLORE THE STORE"));
        assertTrue(Harness.tap(a, a.getString(R.string.welcome_have)));
        assertTrue(Harness.screenText(a).contains(a.getString(R.string.forgot_link)));
        assertTrue(a.prefs.getBoolean("welcomed", false));
        // A second launch must read the stored "welcomed" flag, skip the welcome page and select
        // the first tab.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(Harness.screenText(again).contains("WELCOME TO SYVIRIX"));
        assertTrue(again.tabBar.getChildAt(0).isSelected()); // the store
    }

    // Job 1: the shell's four tabs, in order, each showing its page; back returns to the store.
    @Test
    public void tabBarSwitchesBetweenTheFourPages() {
        MainActivity a = openStore();
        String[] pages = {"Star Drift", "Sign in to see your games.", "Nothing downloading", "browsing as a guest"};
        String[] names = {"Store", "Library", "Downloads", "Account"};
        // Walks from the last tab to the first, so each click moves the selection away from a
        // different tab and the loop ends on the store.
        for (int i = 3; i >= 0; i--) {
            // The first text inside each tab is its label.
            assertEquals(names[i], Harness.texts(a.tabBar.getChildAt(i)).get(0));
            a.tabBar.getChildAt(i).performClick();
            assertTrue(names[i], Harness.screenText(a).contains(pages[i]));
            assertTrue(a.tabBar.getChildAt(i).isSelected());
        }
        a.tabBar.getChildAt(2).performClick();
        a.onBackPressed();
        assertEquals(1, a.selectedTab);
        assertTrue(Harness.screenText(a).contains("Star Drift"));
    }

    // Job 3: with the server down the store is offline; once it is back, pull to refresh loads it.
    @Test
    public void offlineStoreLoadsAfterPullToRefresh() throws Exception {
        int dead;
        // Binding port 0 makes the OS pick a free port. Closing the socket leaves that port with
        // nothing listening, so requests to it fail.
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        // Endpoint list as a JSON array of url/host objects, with the current server as
        // "url|host".
        String list = "[{\"url\":\"https://127.0.0.1:" + dead + "\",\"host\":\"store.local.test\"}]";
        app.getSharedPreferences("syvirix", 0).edit().putString("endpoints", list)
                .putString("current", "https://127.0.0.1:" + dead + "|store.local.test").commit();
        MainActivity a = start();
        assertTrue(Harness.pump(() -> Harness.screenText(a).contains(a.getString(R.string.store_offline)), 20000));
        // The stored endpoints still name the dead port, so the live server is set on
        // ApiRouter.current directly.
        ApiRouter.current = ApiRouter.parseServer(Harness.server.baseUrl(), "store.local.test"); // back up
        pull(a.refreshLayout);
        // The refreshing flag must be set as soon as the gesture ends, before the store has
        // loaded.
        assertTrue(a.refreshLayout.refreshing);
        assertTrue(Harness.pump(() -> Harness.screenText(a).contains("Star Drift"), 20000));
        assertFalse(Harness.screenText(a).contains(a.getString(R.string.store_offline)));
    }

    // Job 4 (+40): the store home: hero, rails, the upcoming section with genre chips, boards, news.
    @Test
    public void storeHomeShowsItsSectionsAndFilters() {
        MainActivity a = openStore();
        String s = Harness.screenText(a);
        // One text from each section, so a missing section is named in the failure message.
        for (String part : new String[] {"FREE UNTIL DEC 31", "See all", "Crypt of Ash", "Free to play",
                "Coming soon", "Frost Line", "Gilded Keep", "Genre boards", "Enter the world", "Most played",
                "The test store is open", a.getString(R.string.store_note)}) {
            assertTrue(part + " in\n" + s, s.contains(part));
        }
        // The no-match message must not show before a genre is chosen.
        assertFalse(s.contains(a.getString(R.string.filter_none)));
        // tapExact rather than Harness.tap, which matches other texts in the "BUY · " tests below;
        // only the clickable view whose text is exactly "RPG" is wanted.
        tapExact(a.refreshLayout, "RPG");
        s = Harness.screenText(a);
        // The filter keeps Gilded Keep and drops Frost Line and the "Coming soon" text.
        assertTrue(s.contains("Gilded Keep") && !s.contains("Frost Line") && !s.contains("Coming soon"));
        // A news item opens its article in the overlay.
        assertTrue(Harness.tap(a, "The test store is open"));
        assertTrue(Harness.texts(a.overlay).toString().contains("Every game here is a placeholder"));
    }

    // Job 5: search lists matches live, says when nothing matches, and opens the single hit.
    @Test
    public void searchFindsOpensAndSaysNone() {
        MainActivity a = openStore();
        // The search button has no text, so it is found by its content description.
        byDesc(a.getWindow().getDecorView(), a.getString(R.string.search)).performClick();
        AlertDialog d = Harness.dialog(a.getString(R.string.search));
        EditText field = (EditText) all(d.getWindow().getDecorView(), EditText.class).get(0);
        field.setText("zzz");
        assertTrue(Harness.texts(d.getWindow().getDecorView()).contains(a.getString(R.string.search_none, "zzz")));
        field.setText("horror");
        List<String> rows = Harness.texts(d.getWindow().getDecorView());
        assertTrue(rows.toString(), rows.contains("Crypt of Ash") && !rows.contains("Star Drift"));
        // 3 is EditorInfo.IME_ACTION_SEARCH. With one hit left, the action closes the dialog and
        // records that game's slug as pending.
        field.onEditorAction(3);
        assertFalse(d.isShowing());
        assertEquals("crypt-of-ash", a.pendingSlug);
    }

    // Jobs 6, 7, 38: the game page, its screenshots with double-tap zoom, share, and back.
    @Test
    public void gamePageShowsDetailsScreenshotsAndShare() {
        MainActivity a = openStore();
        a.openGame("crypt-of-ash", null);
        String page = Harness.texts(a.overlay).toString();
        for (String part : new String[] {"CRYPT OF ASH", "Metacritic 84", "Horror RPG", "FREE DEMO",
                "BUY · $19.99", "Full game available to buy", "Screenshots", "Full price"}) {
            assertTrue(part + " in " + page, page.contains(part));
        }
        // Prices are in the currency's minor units: yen have none.
        assertEquals("¥1,500", WidgetFactory.formatCurrency(a, 1500, "JPY"));
        byDesc(a.overlay, a.getString(R.string.share_game)).performClick();
        // Share starts a chooser; the ACTION_SEND intent is inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://appstore.example/games/crypt-of-ash"));

        ((View) byDesc(a.overlay, a.getString(R.string.shot_n, 2, 2)).getParent()).performClick();
        assertNotNull(a.contentFrame);
        ZoomImageView shot = (ZoomImageView) byDesc(a.contentFrame, a.getString(R.string.shot_n, 2, 2));
        // Gives the image a 64x36 bitmap and a 640x360 layout, so the double tap lands on a sized
        // view at its centre (320, 180).
        shot.setImageDrawable(new BitmapDrawable(a.getResources(), Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888)));
        shot.layout(0, 0, 640, 360);
        doubleTap(shot, 320, 180);
        assertTrue(shot.zoomed);
        // Back unwinds one level per press: the zoom first, then the viewer, then the game page,
        // which clears pendingSlug.
        a.onBackPressed();
        assertFalse(shot.zoomed);
        assertNotNull(a.contentFrame);
        a.onBackPressed();
        assertNull(a.contentFrame);
        assertEquals("crypt-of-ash", a.pendingSlug);
        a.onBackPressed();
        assertNull(a.pendingSlug);
    }

    // Job 8: signed out, "Add to library" asks to sign in; signed in, the free game joins the library.
    @Test
    public void addFreeGameToLibrary() throws Exception {
        MainActivity a = openStore();
        String user = newUser();
        a.openGame("night-signal", null);
        // While signed out this tap leads to the login screen that signIn fills.
        assertTrue(Harness.tap(a, a.getString(R.string.add_free)));
        signIn(a, user);
        a.openGame("night-signal", null);
        assertTrue(Harness.tap(a, a.getString(R.string.add_free)));
        // The add goes through the server, so the test waits up to 10 s for the game to appear in
        // the library.
        boolean ok = Harness.pump(() -> a.findGameBySlug("night-signal") != null, 10000);
        // On failure, the message carries the screen text and the latest dialog.
        assertTrue(Harness.screenText(a) + ShadowAlertDialog.getLatestAlertDialog(), ok);
        String page = Harness.texts(a.overlay).toString();
        assertTrue(page, page.contains("DOWNLOAD") && page.contains("FREE UNTIL DEC 31"));
        a.onBackPressed();
        assertTrue(Harness.screenText(a), Harness.screenText(a).contains("Night Signal"));
    }

    // Job 9: "Buy" opens the web checkout; the pending return says so and refreshes the library.
    @Test
    public void buyPaidGameOpensCheckoutAndReturnsPending() throws Exception {
        MainActivity a = openStore();
        String user = newUser();
        a.openGame("crypt-of-ash", null);
        // "BUY · " matches the price button whatever the price.
        assertTrue(Harness.tap(a, "BUY · "));
        signIn(a, user);
        a.openGame("crypt-of-ash", null);
        assertTrue(Harness.tap(a, "BUY · "));
        // The checkout page opens only after a server round-trip, so the test waits for the
        // started activity.
        assertTrue(Harness.pump(() -> shadowOf(a).peekNextStartedActivity() != null, 10000));
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(Harness.server.baseUrl() + "/checkout/"));
        // The "buying" key keeps the slug until the purchase deep link comes back.
        assertEquals("crypt-of-ash", a.prefs.getString("buying", null));
        long before = a.lastRefreshMs;
        // The 5 ms sleep makes the refresh time taken on return strictly greater than the one
        // saved in before.
        SystemClock.sleep(5);
        // The return arrives as a deep link with status=pending, which must show the toast, clear
        // "buying" and refresh.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("syvirix://purchase/crypt-of-ash?status=pending")));
        assertEquals(a.getString(R.string.purchase_pending), ShadowToast.getTextOfLatestToast());
        assertNull(a.prefs.getString("buying", null));
        assertTrue(a.lastRefreshMs > before);
    }

    // Job 10: a paid game sold without editions offers its web page.
    @Test
    public void paidGameWithoutEditionsOpensItsWebPage() {
        MainActivity a = openStore();
        a.openGame("ember-vale", null);
        // With no editions, the buy button opens the game's web page instead of checkout.
        assertTrue(Harness.tap(a, "BUY · $9.00"));
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://appstore.example/games/ember-vale", web.getDataString());
    }

    // ---------------------------------------------------------------- helpers

    private MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main loop for 100 ms so the welcome page is up before its button is tapped.
        Harness.pump(() -> false, 100);
        Harness.tap(a, a.getString(R.string.explore_store));
        return a;
    }

    private MainActivity openStore() {
        MainActivity a = start();
        // Up to 30 s, since the first catalog load from the server can take a while.
        assertTrue(Harness.pump(() -> Harness.screenText(a).contains("Star Drift"), 30000));
        return a;
    }

    /** A fresh account on the server, so the jobs leave the seeded users as they are. */
    private static String newUser() throws Exception {
        // "b" plus the base-36 remainder of nanoTime modulo 10^9, at most six characters since
        // 36^6 > 10^9. A remainder of 35 gives "bz".
        String name = "b" + Long.toString(System.nanoTime() % 1000000000L, 36);
        // Sends a fresh 2048-bit RSA public key, X.509-encoded and Base64 without line breaks, as
        // the signup pubkey. The account is made directly through the API, not the UI.
        KeyPairGenerator kg = KeyPairGenerator.getInstance("RSA");
        kg.initialize(2048);
        String pub = Base64.encodeToString(kg.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        JSONObject body = new JSONObject().put("username", name).put("email", name + "@example.com")
                .put("password", "pass-word-1").put("terms", true).put("pubkey", pub);
        assertEquals(200, DeviceAttestation.requestApi("POST", "/api/app/signup", body, null).statusCode);
        return name;
    }

    /** Fills the login screen the app has shown and waits for the signed-in library. */
    private static void signIn(MainActivity a, String user) {
        // The first two visible fields of the login screen are login and password.
        List<View> fields = all(a.getWindow().getDecorView(), EditText.class);
        ((EditText) fields.get(0)).setText(user);
        ((EditText) fields.get(1)).setText("pass-word-1");
        // Clicks every visible button whose text equals the sign-in label ignoring case, since the
        // button may show it in capitals.
        for (View b : all(a.getWindow().getDecorView(), Button.class)) {
            if (((Button) b).getText().toString().equalsIgnoreCase(a.getString(R.string.signin))) {
                b.performClick();
            }
        }
        // Sign-in counts as done only with a token, the tab bar, the library page and a loaded
        // store, all within 20 s.
        assertTrue(Harness.pump(() -> a.getToken() != null && a.tabBar != null
                && Harness.screenText(a).contains("LIBRARY") && a.storeLoaded, 20000));
    }

    /** Clicks the clickable view showing exactly this text. */
    private static void tapExact(View root, String text) {
        // Searches depth first and clicks the first match only; a TextView without a click
        // listener is passed over.
        for (View v : all(root, android.widget.TextView.class)) {
            if (((android.widget.TextView) v).getText().toString().equals(text) && v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    private static View byDesc(View v, String desc) {
        // An invisible view ends the search of its whole subtree.
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.getContentDescription() != null && v.getContentDescription().toString().equals(desc)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = byDesc(((ViewGroup) v).getChildAt(i), desc);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    private static List<View> all(View v, Class<?> type) {
        List<View> out = new ArrayList<>();
        // Only the view's own visibility flag is checked. Visible children of a hidden parent are
        // still collected, unlike in byDesc.
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) {
            out.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    private static void touch(View v, long down, long at, int action, float x, float y) {
        // Meta state 0 means no modifier keys. The event is recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger pulled down from the top of the page, well past the refresh distance. */
    private static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        // far is 600 dp below the start, so at density 1 the finger moves from y=20 to y=620. The
        // 40 dp first move starts the drag before the long move.
        float y = 20, far = y + 600 * v.getResources().getDisplayMetrics().density;
        touch(v, t, t, MotionEvent.ACTION_DOWN, 100, y);
        touch(v, t, t + 20, MotionEvent.ACTION_MOVE, 100, y + 40 * v.getResources().getDisplayMetrics().density);
        touch(v, t, t + 40, MotionEvent.ACTION_MOVE, 100, far);
        touch(v, t, t + 60, MotionEvent.ACTION_UP, 100, far);
    }

    private static void doubleTap(View v, float x, float y) {
        // Two 50 ms taps whose downs are 120 ms apart, inside the platform's double-tap timeout,
        // at the same point.
        long t = SystemClock.uptimeMillis();
        touch(v, t, t, MotionEvent.ACTION_DOWN, x, y);
        touch(v, t, t + 50, MotionEvent.ACTION_UP, x, y);
        touch(v, t + 120, t + 120, MotionEvent.ACTION_DOWN, x, y);
        touch(v, t + 120, t + 170, MotionEvent.ACTION_UP, x, y);
    }
}
