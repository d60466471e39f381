package com.syvirix.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTabJobsTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Harness.pointAppAtServer(RuntimeEnvironment.getApplication());
    }

    /** Signs in through the app's login page, as a user would from the welcome page. */
    private MainActivity signIn(String login, String password) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.pump(() -> Harness.find(a.getWindow().getDecorView(), a.getString(R.string.welcome_have)) != null, 5000);
        Harness.tap(a, a.getString(R.string.welcome_have));
        java.util.List<EditText> fields = new java.util.ArrayList<>();
        Button[] button = {null};
        walk(a.getWindow().getDecorView(), v -> {
            if (v instanceof EditText && v.isShown()) fields.add((EditText) v);
            else if (v instanceof Button && ((Button) v).getText().toString().equalsIgnoreCase(a.getString(R.string.signin))) button[0] = (Button) v;
        });
        fields.get(0).setText(login);
        fields.get(1).setText(password);
        button[0].performClick();
        Harness.pump(() -> a.getToken() != null && a.container != null, 20000);
        return a;
    }

    private static void walk(View v, java.util.function.Consumer<View> f) {
        f.accept(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), f);
    }

    @Test
    public void explore() {
        long t = System.currentTimeMillis();
        activity = signIn("demo", "demo-pass-1");
        System.out.println("signed in in " + (System.currentTimeMillis() - t));
        Harness.pump(() -> false, 3000);
        System.out.println("=== library ===\n" + Harness.screenText(activity));
        activity.selectTab(3);
        Harness.pump(() -> false, 1000);
        System.out.println("=== account ===\n" + Harness.screenText(activity));
        activity.selectTab(2);
        Harness.pump(() -> false, 500);
        System.out.println("=== downloads ===\n" + Harness.screenText(activity));
    }
}
