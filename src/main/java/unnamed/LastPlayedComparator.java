/*
 * Orders game JSON objects newest first by the "last_" + slug timestamp in the activity's
 * preferences; a game with no stored value counts as -1 and sorts after those with non-negative
 * times.
 */
package unnamed;

import com.syvirix.app.MainActivity;

import java.util.Comparator;

import org.json.JSONObject;

public final class LastPlayedComparator implements Comparator {
    public final MainActivity activity;

    public LastPlayedComparator(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int compare(Object first, Object second) {
        JSONObject o1 = (JSONObject) first;
        JSONObject o2 = (JSONObject) second;
        long o2LastRun = activity.prefs.getLong("last_" + o2.optString("slug"), -1L);
        long o1LastRun = activity.prefs.getLong("last_" + o1.optString("slug"), -1L);
        return Long.compare(o2LastRun, o1LastRun);
    }
}
