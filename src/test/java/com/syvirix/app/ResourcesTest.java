package com.syvirix.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void stringsTakeTheArgumentsTheirCallersPass() {
        Context c = RuntimeEnvironment.getApplication();
        // app_ready: version and size (account app card)
        String s = c.getString(R.string.app_ready, "1.24.14", "12 MB");
        assertEquals(true, s.contains("1.24.14") && s.contains("12 MB"));
        // games_on_device: count and device name
        String p = c.getResources().getQuantityString(R.plurals.games_on_device, 3, 3, "Acme Phone");
        assertEquals(true, p.contains("3") && p.contains("Acme Phone"));
    }
}
