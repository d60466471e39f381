package com.syvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs of the Library, Downloads and Account tabs, signed in as demo through the login page. */
@RunWith(RobolectricTestRunner.class)
public class AccountTabJobsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void start() throws Exception {
        reset();
    }

    @After
    public void endWork() throws Exception {
        Harness.endWork();
    }

    /** One process per test: the statics that hold the application of an earlier test. */
    static void reset() throws Exception {
        Harness.pointAppAtServer(RuntimeEnvironment.getApplication());
    }

    // ------------------------------------------------------------------ helpers

    /** Signs in through the app's own login page, reached from the welcome page. */
    static ActivityController<MainActivity> signIn(String login, String password) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        Harness.tap(a, a.getString(R.string.welcome_have));
        List<EditText> fields = new ArrayList<>();
        Button[] button = {null};
        walk(a.getWindow().getDecorView(), v -> {
            if (v instanceof EditText && v.isShown()) fields.add((EditText) v);
            else if (v instanceof Button && ((Button) v).getText().toString().equalsIgnoreCase(a.getString(R.string.signin))) button[0] = (Button) v;
        });
        fields.get(0).setText(login);
        fields.get(1).setText(password);
        button[0].performClick();
        boolean ok = Harness.pump(() -> a.getToken() != null && a.container != null && a.playerProfile != null, 20000);
        assertTrue("signed in: " + a.getToken() + " " + a.container + " " + a.playerProfile + "\n" + Harness.screenText(a), ok);
        return c;
    }

    static void walk(View v, Consumer<View> f) {
        f.accept(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), f);
    }

    private void demo() {
        controller = signIn("demo", "demo-pass-1");
        a = controller.get();
        // The refresh after sign-in brings the player profile (level, avatars) with the library.
        assertTrue(Harness.pump(() -> a.playerProfile != null && a.playerProfile.optJSONArray("avatars") != null, 15000));
    }

    private boolean shows(String text) {
        return Harness.screenText(a).toLowerCase().contains(text.toLowerCase());
    }

    private boolean waitFor(String text) {
        boolean ok = Harness.pump(() -> shows(text), 15000);
        if (!ok) System.out.println("NOT SHOWN: " + text + "\n" + Harness.screenText(a));
        return ok;
    }

    /** Taps the shown button whose label starts with this text. */
    private void press(String label) {
        View[] hit = {null};
        walk(a.getWindow().getDecorView(), v -> {
            if (v instanceof Button && v.isShown() && ((Button) v).getText().toString().replaceAll("[\\s\\p{Z}]+", " ").trim()
                    .toLowerCase().startsWith(label.toLowerCase())) hit[0] = v;
        });
        assertNotNull(label, hit[0]);
        hit[0].performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The bottom bar: taps the tab with this label. */
    private void tab(int label) {
        Harness.tap(a, a.getString(label));
    }

    private String browserUrl() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("an activity was started", i);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    // ------------------------------------------------------------------ jobs

    /** Job 21: the library lists the owned games under their categories. */
    @Test
    public void libraryListsOwnedGames() {
        demo();
        assertTrue(waitFor("2 games"));
        assertTrue(shows("Star Drift"));
        assertTrue(shows("Crypt of Ash"));
    }

    /** Job 22: nothing downloading, then a started download listed on the Downloads tab. */
    @Test
    public void downloadsTabListsADownload() {
        demo();
        tab(R.string.tab_downloads);
        assertTrue(shows(a.getString(R.string.nothing_dl)));
        tab(R.string.tab_library);
        Harness.tap(a, "Star Drift");
        press("Download");
        a.onBackPressed();
        tab(R.string.tab_downloads);
        assertTrue(waitFor("Star Drift"));
        assertTrue(shows(a.getString(R.string.active)));
    }

    /** Job 26: profile name and e-mail, games on the device, level/XP/stars from /api/app/player. */
    @Test
    public void accountTabShowsProfileAndLevel() {
        demo();
        tab(R.string.tab_account);
        assertTrue(shows("demo@local.test"));
        assertTrue(shows("2 games · on "));
        assertTrue(shows("LVL 1"));
        assertTrue(shows("250 / 300 XP"));
        assertTrue(shows("3 ★"));
    }

    /** Job 6: the game page shows the player's stars on that game; a game without stars shows none. */
    @Test
    public void gamePageShowsThePlayersStars() {
        demo();
        a.openGame("star-drift", null);
        assertTrue(waitFor("3 stars"));
        assertTrue(shows("Ace pilot") && shows("Not a scratch") && shows(a.getString(R.string.stars_sub)));
        a.closeDetail();
        a.openGame("iron-harbor", null);
        assertTrue(Harness.pump(() -> Harness.texts(a.overlay).contains("IRON HARBOR"), 10000));
        assertTrue(!Harness.texts(a.overlay).contains(a.getString(R.string.stars_sub)));
    }

    /** Job 37: the avatar grid; a locked one tells the level, an unlocked pick is posted and shown in the header. */
    @Test
    public void avatarPickerChangesTheHeaderAvatar() {
        demo();
        tab(R.string.tab_account);
        Harness.tap(a, a.getString(R.string.avatar_pick));
        AlertDialog d = Harness.dialog(a.getString(R.string.avatar_pick));
        List<ImageView> grid = new ArrayList<>();
        walk(d.getWindow().getDecorView(), v -> { if (v instanceof ImageView && v.hasOnClickListeners()) grid.add((ImageView) v); });
        // Level 1 unlocks the first three of eight.
        grid.get(3).performClick();
        assertNotNull(Harness.dialog(a.getString(R.string.avatar_locked, 2)));
        assertTrue(d.isShowing());
        String pick = a.playerProfile.optJSONArray("avatars").optJSONObject(1).optString("id");
        grid.get(1).performClick();
        assertTrue(!d.isShowing());
        assertTrue(Harness.pump(() -> pick.equals(a.playerProfile.optString("avatar")) && headerAvatar().startsWith("avatar:" + pick + ":"), 10000));
    }

    private String headerAvatar() {
        String[] tag = {""};
        walk(a.container, v -> { if (v instanceof ImageView && v.getTag() instanceof String && ((String) v.getTag()).startsWith("avatar:")) tag[0] = (String) v.getTag(); });
        return tag[0];
    }

    /** Job 25: after a checkout attempt the order list shows a pending order. */
    @Test
    public void ordersShowAPendingOrderAfterCheckout() throws Exception {
        demo();
        assertTrue(waitFor("Crypt of Ash"));
        Harness.tap(a, "Crypt of Ash");
        assertTrue(Harness.tap(a, "Buy full game"));
        Harness.pump(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
        // The browser opens the checkout page; the server records the order then.
        String url = browserUrl();
        javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection) new java.net.URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        tab(R.string.tab_account);
        Harness.tap(a, a.getString(R.string.orders));
        assertTrue(waitFor("Order SVX-"));
        assertTrue(shows(a.getString(R.string.os_pending)));
        assertTrue(shows("Crypt of Ash"));
    }

    /** Job 24: a message with an attachment: picked, uploaded in chunks, sent, listed again. */
    @Test
    public void inboxSendsAMessageWithAnAttachment() throws Exception {
        demo();
        tab(R.string.tab_account);
        Harness.tap(a, a.getString(R.string.inbox_title));
        // The history's reply also brings the game chips.
        assertTrue(waitFor("Night Signal"));
        Harness.tap(a, "Star Drift");
        Harness.tap(a, a.getString(R.string.inbox_kindBug));
        EditText[] text = {null};
        walk(a.overlay, v -> { if (v instanceof EditText) text[0] = (EditText) v; });
        text[0].setText("The ship stalls on level 3");
        press(a.getString(R.string.inbox_attach));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri doc = Docs.add("stall.png", 1_500_000);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(doc));
        assertTrue(shows("stall.png"));
        press(a.getString(R.string.inbox_send));
        assertTrue(Harness.pump(() -> a.getString(R.string.inbox_delivered).equals(a.resultCount.getText().toString()), 15000));
        assertTrue(waitFor("The ship stalls on level 3"));
        assertTrue(waitFor(a.getString(R.string.inbox_you) + " · Star Drift · " + a.getString(R.string.inbox_kindBug)));
    }

    /** Job 34: the local build is not the genuine signed one, and the account page says so. */
    @Test
    public void safetySectionKeepsTheTamperWarning() {
        demo();
        tab(R.string.tab_account);
        assertTrue(shows(a.getString(R.string.tamper_fake)));
        Harness.tap(a, a.getString(R.string.safety_why));
        assertTrue(waitFor(a.getString(R.string.why_title)));
    }

    /** Job 33: the language dialog; the app comes back in German, then in Arabic (RTL). */
    @Test
    public void languageChangeRecreatesInGermanThenArabic() {
        demo();
        pickLanguage(7, "de");
        assertTrue(shows("Bibliothek") && shows("Konto") && shows("Sprache") && shows("Abmelden"));
        pickLanguage(12, "ar");
        assertEquals(View.LAYOUT_DIRECTION_RTL, a.getWindow().getDecorView().getLayoutDirection());
        assertTrue(shows("المكتبة") && shows("الحساب") && shows("اللغة") && shows("تسجيل الخروج"));
    }

    private void pickLanguage(int item, String tag) {
        tab(R.string.tab_account);
        Harness.tap(a, a.getString(R.string.language));
        shadowOf(Harness.dialog(a.getString(R.string.choose_language))).clickOnItem(item);
        android.app.LocaleManager lm = a.getSystemService(android.app.LocaleManager.class);
        assertEquals(tag, lm.getApplicationLocales().toLanguageTags());
        // The system's part: the app's configuration takes the locale and the activity restarts.
        RuntimeEnvironment.setQualifiers(tag);
        controller.recreate();
        a = controller.get();
        Harness.pump(() -> a.container != null, 5000);
        tab(R.string.tab_account);
    }

    /** Job 41: the notifications row asks for the permission, then opens the app's settings. */
    @Test
    public void notificationsRowAsksThenOpensSettings() {
        demo();
        tab(R.string.tab_account);
        Harness.tap(a, a.getString(R.string.notif_title));
        assertEquals(7, shadowOf(a).getLastRequestedPermission().requestCode);
        Harness.tap(a, a.getString(R.string.notif_title));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", i.getAction());
    }

    /** Auto-update row: on, and the background update job is scheduled. */
    @Test
    public void autoUpdateRowSchedulesTheUpdateJob() {
        demo();
        tab(R.string.tab_account);
        Harness.tap(a, a.getString(R.string.auto_update));
        assertTrue(shows(a.getString(R.string.auto_update_on)));
        android.app.job.JobScheduler js = a.getSystemService(android.app.job.JobScheduler.class);
        assertNotNull(js.getPendingJob(UpdateJob.JOB_ID));
    }

    /** Job 42: Manage account and Security open the web pages in the browser. */
    @Test
    public void webAccountPagesOpenInTheBrowser() {
        demo();
        tab(R.string.tab_account);
        Harness.tap(a, a.getString(R.string.manage));
        assertEquals("https://appstore.example/account", browserUrl());
        Harness.tap(a, a.getString(R.string.security));
        assertEquals("https://appstore.example/account/security", browserUrl());
    }

    /** Job 44: a crash report left by the previous run goes to /api/app/crash at the next start. */
    @Test
    public void crashReportOfThePreviousRunIsSentAtStart() throws Exception {
        demo();
        String mark = "boom " + System.nanoTime();
        unnamed.Logger.saveCrashReport(a, "crash", "2026-08-01T10:00:00Z", mark);
        controller.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Harness.pump(() -> Harness.server.crashes().stream().anyMatch(c -> mark.equals(c.optString("text"))), 10000));
        org.json.JSONObject sent = Harness.server.crashes().stream().filter(c -> mark.equals(c.optString("text"))).findFirst().get();
        assertEquals("crash", sent.optString("kind"));
        assertEquals("demo", sent.optString("user"));
        assertTrue(Harness.pump(() -> new File(a.getFilesDir(), "crashes").list().length == 0, 5000));
    }

    /** Job 44: the ANR watchdog runs from the start and reports a main thread blocked for 4 s. */
    @Test
    public void watchdogReportsABlockedMainThread() throws Exception {
        demo();
        int before = Harness.server.crashes().size();
        // The main looper is not run from here on; only the clock moves, a second per beat.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(400);
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
        }
        assertTrue(Harness.pump(() -> Harness.server.crashes().stream().skip(before)
                .anyMatch(c -> "anr".equals(c.optString("kind")) && c.optString("text").startsWith("main thread blocked")), 10000));
    }

    // ------------------------------------------------------------------ documents

    /** The system document picker's side: a content provider serving picked files. */
    public static class Docs extends ContentProvider {
        static final String AUTHORITY = "com.syvirix.test.docs";
        static File dir;

        static Uri add(String name, int size) throws Exception {
            Robolectric.setupContentProvider(Docs.class, AUTHORITY);
            dir = Files.createTempDirectory("docs").toFile();
            byte[] b = new byte[size];
            new java.util.Random(7).nextBytes(b);
            Files.write(new File(dir, name).toPath(), b);
            return Uri.parse("content://" + AUTHORITY + "/" + name);
        }

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            File f = new File(dir, uri.getLastPathSegment());
            MatrixCursor c = new MatrixCursor(cols);
            Object[] row = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) row[i] = OpenableColumns.SIZE.equals(cols[i]) ? (Object) f.length() : f.getName();
            c.addRow(row);
            return c;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
