/*
 * Checks, for each locale in LANGUAGES, that formatted strings and plurals show the arguments
 * their callers pass, and that every string resource takes the same format arguments as English.
 * specs reduces a string to its sorted conversions so that each translation can be compared with
 * the English text.
 */
package com.syvirix.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private static final String[] LANGUAGES = {"en", "zh-CN", "ja", "ko", "es", "pt-BR", "de", "fr", "ru", "tr", "pl", "ar", "fa"};
    /**
     * Group 1 is an explicit argument index such as the 2 in %2$d; group 2 is the conversion
     * letter, after optional flags, width and precision.
     */
    private static final Pattern SPEC = Pattern.compile("%(?:(\\d+)\\$)?[-#+ 0,(]*\\d*(?:\\.\\d+)?([a-zA-Z])");

    @Test
    public void stringsTakeTheArgumentsTheirCallersPass() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (String tag : LANGUAGES) {
            // A copy, so the application's own configuration stays unchanged; the context built
            // from it resolves resources in that locale.
            Configuration conf = new Configuration(app.getResources().getConfiguration());
            conf.setLocale(Locale.forLanguageTag(tag));
            Context c = app.createConfigurationContext(conf);
            // app_ready: version and size (account app card)
            String s = c.getString(R.string.app_ready, "1.24.14", "12 MB");
            assertEquals(tag, true, s.contains("1.24.14") && s.contains("12 MB"));
            // games_on_device: count and device name, in every plural form the language has
            for (int n : new int[] {0, 1, 2, 3, 5, 11, 21, 100, 1000000}) {
                String num = String.format(conf.getLocales().get(0), "%d", n); // Arabic digits in ar
                String p = c.getResources().getQuantityString(R.plurals.games_on_device, n, n, "Acme Phone");
                assertEquals(tag + " " + n + ": " + p, true, p.contains(num) && p.contains("Acme Phone"));
                p = c.getResources().getQuantityString(R.plurals.games_count, n, n);
                assertEquals(tag + " " + n + ": " + p, true, p.contains(num));
            }
            // Every other string takes the same arguments as the English one its callers were written for.
            Resources en = app.getResources(), res = c.getResources();
            // R.string fields are static ints, so getInt(null) reads each resource id.
            for (Field f : R.string.class.getFields()) {
                int id = f.getInt(null);
                assertEquals(tag + " " + f.getName(), specs(en.getString(id)), specs(res.getString(id)));
            }
        }
    }

    /** The conversions in argument order; a lone %s counts as %1$s. */
    private static List<String> specs(String text) {
        List<String> out = new ArrayList<>();
        Matcher m = SPEC.matcher(text);
        int next = 1;
        while (m.find()) {
            // %n is a line break and takes no argument.
            if (m.group(2).equals("n")) continue;
            // Example: "%s of %2$d" gives 1s then 2d; lowercasing makes %S count the same as %s.
            out.add((m.group(1) != null ? m.group(1) : String.valueOf(next++)) + m.group(2).toLowerCase(Locale.ROOT));
        }
        // Sorted, so a translation that puts "%2$d" before "%1$s" still matches the English order.
        out.sort(null);
        return out;
    }
}
