/*
 * Checks the rules behind the library and account tabs: what an empty library shows, how
 * order-status spellings become card labels, how inbox sends are checked and split into chunks,
 * what the crash sweep does with an unreachable server and with unreadable files, and which tamper
 * warning the account page shows. Tests drive MainActivity under Robolectric against the store
 * server that Harness exposes, and some call that server directly over HTTPS to see what it
 * stored. Each test starts with AccountTabJobsTest.reset() and ends with Harness.endWork(). The
 * helpers at the end open a signed-out activity that is past the welcome page and send raw
 * requests to the server.
 */
package com.syvirix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.widget.LinearLayout;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.ApiResult;
import unnamed.ApiRouter;
import unnamed.InboxUploader;
import unnamed.Logger;
import unnamed.ScreenRenderTask;

/** The rules under the Library/Account-tab jobs: empty states, order statuses, inbox sending, crash sweep, tamper check. */
@RunWith(RobolectricTestRunner.class)
public class AccountTabRulesTest {
    /**
     * Robolectric's application context, used where a test needs preferences, the files directory
     * or the router without an activity.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        // Uses the same reset as the Account-tab job tests, so these rule tests start from that
        // state.
        AccountTabJobsTest.reset();
    }

    @After
    public void endWork() throws Exception {
        // JUnit runs this after every test, whether the test passed or failed.
        Harness.endWork();
    }

    /**
     * Lower-cases all visible text so a check matches a label however the layout cases it, for
     * example upper-case chips.
     */
    private static String text(MainActivity a) {
        return Harness.screenText(a).toLowerCase();
    }

    /** A user who owns nothing gets the empty library, whose button leads to the store. */
    @Test
    public void emptyLibraryLeadsToTheStore() throws Exception {
        // The last six decimal digits of the nanosecond clock make the name, e.g. nanoTime
        // 123456789 gives "fresh456789", so repeated runs rarely reuse a name already taken.
        String name = "fresh" + (System.nanoTime() % 1_000_000);
        // Only the public half of this 2048-bit RSA pair is sent, X.509-encoded and then Base64,
        // as pubkey.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        JSONObject body = new JSONObject().put("username", name).put("email", name + "@local.test")
                .put("password", "fresh-pass-1").put("terms", true)
                .put("pubkey", Base64.getEncoder().encodeToString(g.generateKeyPair().getPublic().getEncoded()));
        // The account is created over raw HTTPS, not through the form, so it exists before any
        // activity starts; 200 is the only accepted answer.
        assertEquals(200, call("POST", "/api/app/signup", null, body.toString().getBytes(StandardCharsets.UTF_8)).getResponseCode());
        MainActivity a = AccountTabJobsTest.signIn(name, "fresh-pass-1").get();
        // A brand-new account owns nothing, so the library loaded after sign-in must render the
        // empty-state text within ten seconds.
        assertTrue(Harness.pump(() -> text(a).contains(a.getString(R.string.lib_empty).toLowerCase()), 10000));
        // Matched in lower case because text() lower-cases the screen.
        assertTrue(text(a).contains("0 games"));
        Harness.tap(a, a.getString(R.string.browse_store));
        // Index 1 is the store tab, which the empty-state button must select.
        assertEquals(1, a.selectedTab);
    }

    /** Order cards: each server spelling of a status maps to its label; unknown ones stay as sent. */
    @Test
    public void orderStatusesEmptyListAndError() throws Exception {
        // A guest is enough because the cards are rendered from a canned ApiResult and are never
        // fetched.
        MainActivity a = guest();
        LinearLayout list = new LinearLayout(a);
        a.overlay.addView(list);
        // The list sits in the overlay with detailOpen set, which is the screen state the render
        // task runs under here.
        a.detailOpen = true;
        JSONArray orders = new JSONArray();
        // Nine spellings: completed and paid must give one label, and so must canceled/cancelled
        // and pending/open; on-hold is not a known status.
        String[] statuses = {"completed", "paid", "canceled", "cancelled", "refunded", "pending", "open", "failed", "on-hold"};
        // Every order has the same id, currency and 1999 cents, so the status is the only thing
        // that differs; 1999 cents prints as 19.99.
        for (String s : statuses) orders.put(new JSONObject().put("id", 7).put("status", s).put("currency", "EUR").put("totalCents", 1999));
        // run() is called directly, so the cards exist before the next line reads them.
        new ScreenRenderTask(a, list, new ApiResult(200, new JSONObject().put("orders", orders)), 1).run();
        List<String> chips = new ArrayList<>();
        // Drops the Order titles, the dash placeholder, the total label and the amount, which
        // leaves one status chip per order in list order.
        for (String t : Harness.texts(list)) if (!t.startsWith("Order") && !t.equals("—") && !t.equals(a.getString(R.string.order_total)) && !t.contains("19.99")) chips.add(t);
        // Traced: completed→PAID, paid→PAID, canceled and cancelled→CANCELLED, pending and
        // open→PENDING; on-hold is unknown and comes back upper-cased as ON-HOLD.
        assertEquals(List.of("PAID", "PAID", "CANCELLED", "CANCELLED", "REFUNDED", "PENDING", "PENDING", "FAILED", "ON-HOLD"), chips);
        // Without a "number" the card is named after the id.
        assertTrue(Harness.texts(list).contains("Order #7"));
        // The same list view is reused; an empty orders array must render the empty-state line.
        new ScreenRenderTask(a, list, new ApiResult(200, new JSONObject().put("orders", new JSONArray())), 1).run();
        assertTrue(Harness.texts(list).contains(a.getString(R.string.orders_empty)));
        // Code 0 with an empty body counts as a failed request, so the list must show both the
        // error line and the check-connection hint.
        new ScreenRenderTask(a, list, new ApiResult(0, new JSONObject()), 1).run();
        assertTrue(Harness.texts(list).containsAll(List.of(a.getString(R.string.orders_error), a.getString(R.string.check_connection))));
    }

    /**
     * Sending: a game and some text or a file are needed; a file goes up in chunks that the server
     * puts back together; a 4xx other than 429 fails the file at once, without retries.
     */
    @Test
    public void inboxSendRulesAndChunkedUpload() throws Exception {
        // The demo account is used because sending needs a session and a game to pick.
        MainActivity a = AccountTabJobsTest.signIn("demo", "demo-pass-1").get();
        a.showInbox(null);
        // Sending is only tried once showInbox has filled in inboxLimits.
        assertTrue(Harness.pump(() -> a.inboxLimits != null, 10000));
        a.actionButton.performClick();
        // With no game picked, the send button only shows the pick-a-game message.
        assertEquals(a.getString(R.string.inbox_pick), a.resultCount.getText().toString());
        a.inboxGameSlug = "iron-harbor";
        a.actionButton.performClick();
        // A game with neither text nor a file gives the empty-message error instead.
        assertEquals(a.getString(R.string.inbox_eEmpty), a.resultCount.getText().toString());

        // Over the default 8 MiB chunk: two chunks, put back together by the server.
        Uri doc = AccountTabJobsTest.Docs.add("replay.mp4", 9_000_000);
        // The exact bytes are kept so the server's copy can be compared byte for byte.
        byte[] sent = Files.readAllBytes(new File(AccountTabJobsTest.Docs.dir, "replay.mp4").toPath());
        // The document comes back as the picker's result, which is the same route a user's file
        // choice takes.
        a.onActivityResult(7301, Activity.RESULT_OK, new Intent().setData(doc));
        a.actionButton.performClick();
        assertTrue(Harness.pump(() -> a.getString(R.string.inbox_delivered).equals(a.resultCount.getText().toString()), 10000));
        JSONArray items = new JSONObject(read(call("GET", "/api/app/inbox", a.getToken(), null))).getJSONArray("items");
        JSONObject file = items.getJSONObject(items.length() - 1).getJSONArray("files").getJSONObject(0);
        // 9,000,000 bytes is over 8,388,608 (8 MiB), so it goes up as 8,388,608 + 611,392; the
        // stored length and the downloaded bytes must match the original exactly.
        assertEquals(sent.length, file.getLong("bytes"));
        assertArrayEquals(sent, call("GET", "/api/app/inbox/file/" + file.getLong("id"), a.getToken(), null).getInputStream().readAllBytes());

        long t0 = System.currentTimeMillis();
        // Runs the uploader on the test thread with a session the server rejects; 1 << 23 =
        // 8,388,608 is the chunk size, and the 4xx reply must end the file without any back-off.
        new InboxUploader(a, new ArrayList<>(List.of(doc)), "not-a-session", 1 << 23, sent.length, "iron-harbor", "msg", "x", "dev", "en").run();
        // Finishing in under two seconds shows that no retry delay was spent.
        assertTrue(System.currentTimeMillis() - t0 < 2000);
        // Pumps the main looper for 100 ms so the posted status text lands before it is read.
        Harness.pump(() -> false, 100);
        assertEquals(a.getString(R.string.inbox_failed), a.resultCount.getText().toString());
    }

    /** The crash sweep keeps reports while the server can't be reached and drops unreadable files. */
    @Test
    public void crashSweepKeepsReportsWhileOffline() throws Exception {
        ApiRouter.init(app);
        File dir = new File(app.getFilesDir(), "crashes");
        // Saves one report into the crashes directory that the sweep reads.
        Logger.saveCrashReport(app, "anr", "2026-08-01T10:00:00Z", "kept while offline");
        int port;
        // Binds a free port and closes it at once, so nothing listens there and the connection is
        // refused without waiting for a timeout.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ApiRouter.current = ApiRouter.parseServer("https://127.0.0.1:" + port, "store.local.test");
        Logger.sendPendingCrashes(app);
        // The send failed, so the one report must still be on disk.
        assertEquals(1, dir.list().length);
        // Adds a file that cannot be parsed as JSON next to the kept report.
        Files.writeString(new File(dir, "0-crash.json").toPath(), "not json");
        ApiRouter.current = ApiRouter.parseServer(Harness.server.baseUrl(), "store.local.test");
        Logger.sendPendingCrashes(app);
        // With the server reachable again, the kept report is sent and removed and the unreadable
        // file is deleted, which leaves the directory empty.
        assertEquals(0, dir.list().length);
        // The server must hold the report's text, which shows it was sent and not only deleted.
        assertTrue(Harness.server.crashes().stream().anyMatch(c -> "kept while offline".equals(c.optString("text"))));
    }

    /** The safety row names a debuggable build "modified", any other wrong signer "not genuine". */
    @Test
    public void tamperWarningForDebuggableAndForeignBuilds() throws Exception {
        MainActivity a = guest();
        Harness.tap(a, a.getString(R.string.tab_account));
        // Under Robolectric the signer check fails, so a plain build gets the not-genuine warning.
        assertTrue(text(a).contains(a.getString(R.string.tamper_fake).toLowerCase()));
        // Sets the flag on the activity's ApplicationInfo, and the rebuilt page must then show the
        // modified warning instead.
        a.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        a.rebuildPage(false);
        assertTrue(text(a).contains(a.getString(R.string.tamper_modified).toLowerCase()));
        // Only one warning shows: debuggable takes precedence over a wrong signer.
        assertFalse(text(a).contains(a.getString(R.string.tamper_fake).toLowerCase()));
    }

    // ------------------------------------------------------------------ helpers

    /** A signed-out visitor past the welcome page: the store shell. */
    private MainActivity guest() {
        // commit() writes synchronously, so the activity built next already sees welcomed and
        // skips the welcome page.
        app.getSharedPreferences("syvirix", Context.MODE_PRIVATE).edit().putBoolean("welcomed", true).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to five seconds for the store shell's container; the result is not asserted.
        Harness.pump(() -> a.container != null, 5000);
        return a;
    }

    /**
     * Returns the connection before it is read, and the caller's request for the response code or
     * stream completes the exchange.
     */
    private static HttpsURLConnection call(String method, String path, String token, byte[] body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(Harness.server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        // A null token sends no Authorization header, as for sign-up.
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body);
        }
        return c;
    }

    /**
     * Reads the whole body as UTF-8 and closes the stream; a reply of 400 or above throws from
     * getInputStream.
     */
    private static String read(HttpsURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
