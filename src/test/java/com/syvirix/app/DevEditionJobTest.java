package com.syvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 39: the "Dev builds" edition chips on a game page. */
@RunWith(RobolectricTestRunner.class)
public class DevEditionJobTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void endWork() throws Exception {
        Harness.endWork();
    }

    // Signed in with iron-harbor in the library: "Test 2" switches the entry, "Demo" is not available.
    @Test
    public void editionChipsSwitchTheLibraryEntryOrSayNotAvailable() throws Exception {
        // This class has no @Before, so statics are reset at the start of the test itself.
        Harness.resetStatics();
        DlJobsTest.signIn(app, true);
        // Marks the app's update offer as already seen, as DlJobsTest.openGame does, so its dialog
        // does not cover the page.
        app.getSharedPreferences("syvirix", 0).edit().putInt("upd_prompted", 12414).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("syvirix://game/iron-harbor"))).setup().get();
        boolean shown = Harness.pump(() -> Harness.screenText(a).contains("Dev builds"), 20000);
        assertTrue(Harness.screenText(a), shown);
        assertTrue(Harness.tap(a, a.getString(R.string.add_free)));
        boolean added = Harness.pump(() -> a.findGameBySlug("iron-harbor") != null, 10000);
        // The failure message carries the screen text and the latest dialog to show why the add
        // never landed.
        assertTrue(Harness.screenText(a) + ShadowAlertDialog.getLatestAlertDialog(), added);
        assertTrue(Harness.texts(a.overlay).contains(a.getString(R.string.dev_builds)));

        chip(a.overlay, "Test 2").performClick();
        // The chip's description gains ", on" once the switch has completed.
        assertTrue(Harness.pump(() -> chip(a.overlay, "Test 2, on") != null, 10000));
        JSONArray lib = new JSONArray(app.getSharedPreferences("syvirix", 0).getString("lib_cache", "[]"));
        assertEquals(1, lib.length());
        // The cached library holds the single entry, and its dev edition now reads "dev".
        assertEquals("dev", lib.getJSONObject(0).getJSONObject("dev").getString("edition"));

        chip(a.overlay, "Demo, not available").performClick();
        assertEquals("DEMO is not available", dialogText());

        // A stale entry still offers the demo: the server answers 409 and the app says the same.
        ShadowDialog.getLatestDialog().dismiss();
        // Only the in-memory entry is changed. renderDetail then redraws the page, so the chip's
        // description becomes a plain "Demo".
        a.findGameBySlug("iron-harbor").getJSONObject("dev").getJSONObject("options").getJSONObject("demo").put("available", true);
        a.renderDetail(false);
        chip(a.overlay, "Demo").performClick();
        // This time the dialog follows a server round trip, so the test waits for it to show.
        assertTrue(Harness.pump(() -> ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals("DEMO is not available", dialogText());
        // The refused switch leaves the entry on the "dev" edition.
        assertEquals("dev", a.findGameBySlug("iron-harbor").getJSONObject("dev").getString("edition"));
    }

    private static String dialogText() {
        // Returns the first text in the latest dialog that contains "not available", or null if
        // there is none.
        return Harness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream()
                .filter(t -> t.contains("not available")).findFirst().orElse(null);
    }

    private static View chip(View v, String desc) {
        if (v == null) return null;
        // Only shown views can match, and the description is compared without case. A null view
        // returns null, and so does a subtree with no match.
        if (v.isShown() && desc.equalsIgnoreCase(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = chip(((ViewGroup) v).getChildAt(i), desc);
            if (hit != null) return hit;
        }
        return null;
    }
}
