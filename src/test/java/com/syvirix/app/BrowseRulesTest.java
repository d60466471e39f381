/*
 * Checks the rules that browsing rests on: how ApiRouter parses and filters server origins, when
 * it fails over to another server, how games are ordered by last play, and how search filters and
 * highlights store and library entries. setUp clears ApiRouter's static prefs, current and servers
 * before each test, so one test's router state cannot steer the next. Teardown is handed to
 * Harness. Two tests run real requests: they point the app at Harness's server, write an endpoint
 * list into the "syvirix" preferences, and then let the app read it as it would at start.
 */
package com.syvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.net.ssl.SSLException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.ApiRouter;
import unnamed.KeyPair;
import unnamed.LastPlayedComparator;

/** The rules the browse jobs rest on: server list, failover, recency order, search. */
@RunWith(RobolectricTestRunner.class)
public class BrowseRulesTest {
    private Context app;
    /**
     * This is the same "syvirix" file the app reads, so values written here reach ApiRouter.init,
     * MainActivity and GamesActivity.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ValueAnimator.setDurationScale(0f); // animations off, as Harness.pump does: setup() idles too
        prefs = app.getSharedPreferences("syvirix", Context.MODE_PRIVATE);
        // ApiRouter holds these as statics that outlive a test within one process. Emptying them
        // means failover and init start from nothing every time.
        ApiRouter.prefs = null;
        ApiRouter.current = null;
        ApiRouter.servers = new ArrayList<>();
    }

    @After
    public void endWork() throws Exception {
        // JUnit runs this after every test, including failed ones, so Harness can finish its work
        // before the next test.
        Harness.endWork();
    }

    @Test
    public void serverListKeepsOnlyBareHttpsOrigins() {
        // The surrounding spaces and the trailing slash are dropped, while the port and the host's
        // case are kept.
        KeyPair named = ApiRouter.parseServer(" https://Store.Example.com:8443/ ", "STORE.example.com");
        assertEquals("https://Store.Example.com:8443", named.first);
        assertNull(named.second); // the SNI name equals the host
        // An IP host with a distinct dotted name is accepted, and the pair joins as "origin|name".
        assertEquals("https://10.0.0.2|edge.example.com", ApiRouter.parseServer("https://10.0.0.2", "edge.example.com").join());
        // Each entry must come back null: plain http, a path, a query, user info, localhost, a
        // bare IP with no separate name, an IPv6 literal, and a label that starts with a hyphen.
        for (String bad : new String[] {"http://store.example.com", "https://store.example.com/api",
                "https://store.example.com?x=1", "https://u@store.example.com", "https://localhost",
                "https://10.0.0.2", "https://[::1]", "https://-bad.example.com"}) {
            assertNull(bad, ApiRouter.parseServer(bad, null));
        }
        // A name with no dot is refused even when the URL itself would pass.
        assertNull(ApiRouter.parseServer("https://store.example.com", "no_dots"));
        // The list starts with an ftp entry, a bare string and s0 with a slash. The loop then adds
        // s0 to s8 and s0 again (i % 9 gives 0..8, 0).
        StringBuilder list = new StringBuilder("[{\"url\":\"ftp://x.example.com\"},\"junk\",{\"url\":\"https://s0.example.com/\"}");
        for (int i = 0; i < 10; i++) {
            list.append(",{\"url\":\"https://s").append(i % 9).append(".example.com\"}");
        }
        List<KeyPair> servers = ApiRouter.parseServers(list.append(']').toString());
        // Nine distinct valid origins remain after the bad entries and the repeats of s0 are
        // dropped. Only eight are kept: index 7 is s7, not s6, which shows the duplicates
        // collapsed rather than filling slots, and s8 is left out.
        assertEquals(8, servers.size());
        assertEquals("https://s0.example.com", servers.get(0).join());
        assertEquals("https://s7.example.com", servers.get(7).join());
        // Truncated JSON yields an empty list rather than an exception.
        assertTrue(ApiRouter.parseServers("[{\"url\":").isEmpty());
    }

    @Test
    public void failoverOnlyOnConnectionErrorsAndWrapsAround() {
        // Connection-level failures count as network errors: a refused connection, an unknown host
        // even when it is only the cause, a connect timeout, a closed TLS connection, and an
        // unreachable network.
        assertTrue(ApiRouter.isNetworkError(new ConnectException("refused")));
        assertTrue(ApiRouter.isNetworkError(new IOException("wrapped", new UnknownHostException("x"))));
        assertTrue(ApiRouter.isNetworkError(new SocketTimeoutException("connect timed out")));
        assertTrue(ApiRouter.isNetworkError(new SSLException("connection closed")));
        assertTrue(ApiRouter.isNetworkError(new java.net.SocketException("Network is unreachable")));
        // A read timeout, an IOException carrying an HTTP status, and null are not network errors,
        // so they do not by themselves move to another server.
        assertFalse(ApiRouter.isNetworkError(new SocketTimeoutException("Read timed out")));
        assertFalse(ApiRouter.isNetworkError(new IOException("HTTP 500")));
        assertFalse(ApiRouter.isNetworkError(null));

        KeyPair a = new KeyPair("https://a.example.com", null), b = new KeyPair("https://b.example.com", null);
        KeyPair c = new KeyPair("https://c.example.com", null);
        // With a single server there is nowhere to go, so failover returns null.
        ApiRouter.servers = Arrays.asList(a);
        assertNull(ApiRouter.failover(a, new ConnectException(), false)); // nothing else to try
        ApiRouter.servers = Arrays.asList(a, b, c);
        ApiRouter.current = c;
        // Failing c, the last server, wraps to the head of the list, and a becomes current.
        assertEquals(a, ApiRouter.failover(c, new ConnectException(), false));
        assertEquals(a, ApiRouter.current);
        // The server after b is still returned as the answer for this caller, but current is left
        // on a.
        assertEquals(c, ApiRouter.failover(b, new ConnectException(), false));
        assertEquals(a, ApiRouter.current); // another call already moved away from b
        // A read timeout gives no failover unless the third argument is true. With true, the same
        // error yields b, the server after a.
        assertNull(ApiRouter.failover(a, new SocketTimeoutException("Read timed out"), false));
        assertEquals(b, ApiRouter.failover(a, new SocketTimeoutException("Read timed out"), true));
    }

    /** A listed server that refuses connections is passed over; the next one becomes current and is stored. */
    @Test
    public void requestPassesOverARefusingServerAndStoresTheNext() throws Exception {
        Harness.pointAppAtServer(app);
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port with nothing listening, so
        // connections to it are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // substring(1) strips the opening bracket from Harness's list, so the refusing origin is
        // spliced in as its first element and the result is still one JSON array.
        String list = "[{\"url\":\"https://127.0.0.1:" + closedPort + "\",\"host\":\"store.local.test\"},"
                + Harness.server.serverListJson().substring(1);
        // Removing "current" makes init start from the first listed server, the refusing one, as
        // the next assertion confirms.
        prefs.edit().putString("endpoints", list).remove("current").commit();
        ApiRouter.init(app);
        assertEquals(closedPort, java.net.URI.create(ApiRouter.getCurrent().first).getPort());

        // No failover is triggered by hand here: the request itself meets the refused connection
        // and must move on.
        unnamed.ApiResult store = unnamed.DeviceAttestation.requestApi("GET", "/api/app/store", null, null);

        assertEquals(200, store.statusCode);
        // Index 1 is the first of Harness's own servers, right after the refusing one.
        KeyPair live = ApiRouter.servers.get(1);
        assertEquals(live.join(), ApiRouter.getCurrent().join());
        // The new choice is also written back under "current", so a later init would start from
        // it.
        assertEquals(live.join(), prefs.getString("current", null));
    }

    @Test
    public void recentlyPlayedGamesComeFirst() throws Exception {
        // b was played at 200 and c at 100, and a has no entry, so the most recent first gives "b
        // c a".
        prefs.edit().putLong("last_b", 200).putLong("last_c", 100).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        // The activity is built without setup, and its prefs are pointed at the file that holds
        // these times before sorting.
        main.prefs = prefs;
        List<JSONObject> games = new ArrayList<>(Arrays.asList(game("a", null), game("c", null), game("b", null)));
        games.sort(new LastPlayedComparator(main));
        assertEquals("b c a", slugs(games));

        // The games launcher: installed games first, each group by last play.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "pkg.a";
        // Only pkg.a is installed, so a comes first although it was never played. b and c follow
        // by last play, and the web entry is absent from the result.
        shadowOf(app.getPackageManager()).installPackage(installed);
        JSONArray lib = new JSONArray().put(game("b", "pkg.b")).put(game("c", "pkg.c")).put(game("a", "pkg.a"))
                .put(new JSONObject().put("slug", "web").put("kind", "web"));
        prefs.edit().putString("lib_cache", lib.toString()).commit();
        GamesActivity games2 = Robolectric.buildActivity(GamesActivity.class).get();
        games2.prefs = prefs;
        assertEquals("a b c", slugs(games2.loadLibrary()));
    }

    @Test
    public void searchMatchesTitleOrGenreAcrossStoreAndLibrary() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.catalogItems = new JSONArray().put(new JSONObject().put("slug", "x").put("title", "Ash Road").put("genre", "Racing"))
                .put(new JSONObject().put("slug", "y").put("title", "Bright").put("genre", "Dark Ash Horror"));
        a.allGames = new JSONArray().put(new JSONObject().put("slug", "x").put("title", "Old copy").put("genre", "Ash"))
                .put(new JSONObject().put("slug", "z").put("title", "Owned Ash").put("genre", "RPG"));
        MainActivity.showSearchDialog(a);
        AlertDialog d = Harness.dialog(a.getString(R.string.search));
        EditText field = (EditText) find(d.getWindow().getDecorView(), EditText.class);
        // The padded, upper-case query still matches, so it is trimmed and compared without case.
        // It hits x by title, y by genre and the library's z by title.
        field.setText("  ASH ");
        List<String> rows = Harness.texts(d.getWindow().getDecorView());
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Ash Road", "Dark Ash Horror", "Owned Ash")));
        assertFalse(rows.contains("Old copy")); // the store entry wins a shared slug
        // "racing" matches only x's genre, so y's row, titled "Bright", drops out.
        field.setText("racing");
        assertTrue(Harness.texts(d.getWindow().getDecorView()).contains("Ash Road"));
        assertFalse(Harness.texts(d.getWindow().getDecorView()).contains("Bright"));

        TextView title = new TextView(app);
        title.setText("Ash and ASH");
        // Matches are found regardless of case, at offsets 0 and 8 of "Ash and ASH", giving two
        // spans. The second starts at 8.
        MainActivity.highlightMatch(title, "ash");
        ForegroundColorSpan[] spans = ((Spanned) title.getText()).getSpans(0, 11, ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals(8, ((Spanned) title.getText()).getSpanStart(spans[1]));
        TextView plain = new TextView(app);
        plain.setText("Ash");
        // An empty query leaves the text as plain, unspanned text.
        MainActivity.highlightMatch(plain, "");
        assertFalse(plain.getText() instanceof Spanned);
    }

    // Jobs 1 and 3: a signed-in start that cannot reach the server shows the cached lists, the
    // library under an offline banner.
    @Test
    public void offlineStartShowsTheCachedLibraryAndStore() throws Exception {
        Harness.pointAppAtServer(app); // trusts the store first: TLS factories are cached per process
        int dead;
        // A bound-then-closed port gives a dead endpoint, so every request from the app fails to
        // connect.
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        // The only listed server is dead. The token and user make this a signed-in start, and each
        // cache holds one game to show.
        prefs.edit().putString("endpoints", "[{\"url\":\"https://127.0.0.1:" + dead + "\",\"host\":\"store.local.test\"}]")
                .putString("token", "cached-session").putString("user", "demo")
                .putString("lib_cache", new JSONArray().put(game("star-drift", null).put("title", "Star Drift")).toString())
                .putString("store_cache", new JSONArray().put(game("iron-harbor", null).put("title", "Iron Harbor")).toString())
                .commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The offline banner may appear only after the request to the dead port fails, hence the
        // 20-second wait.
        assertTrue(Harness.pump(() -> Harness.screenText(a).contains(a.getString(R.string.offline_title)), 20000));
        assertTrue(Harness.screenText(a).contains("Star Drift"));
        // The first tab shows the store, which is drawn from store_cache.
        a.tabBar.getChildAt(0).performClick();
        assertTrue(Harness.screenText(a).contains("Iron Harbor"));
    }

    private static JSONObject game(String slug, String pkg) throws Exception {
        // A null package leaves the key out, because org.json's put with a null value removes the
        // key.
        return new JSONObject().put("slug", slug).put("kind", "apk").put("package", pkg);
    }

    private static String slugs(List<JSONObject> games) {
        // The slugs are joined with single spaces, so an order can be checked as one string such
        // as "b c a".
        StringBuilder out = new StringBuilder();
        for (JSONObject g : games) {
            out.append(out.length() > 0 ? " " : "").append(g.optString("slug"));
        }
        return out.toString();
    }

    private static View find(View v, Class<?> type) {
        // The search is depth-first in child order and also tests the root itself. The first view
        // of the type wins, and null means none was found.
        if (type.isInstance(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), type);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }
}
