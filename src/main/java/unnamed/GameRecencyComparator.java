package unnamed;

import com.syvirix.app.GamesActivity;

import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONObject;

public final class GameRecencyComparator implements Comparator {
    public final GamesActivity activity;
    public final HashMap installed;

    public GameRecencyComparator(GamesActivity activity, HashMap installed) {
        this.activity = activity;
        this.installed = installed;
    }

    @Override
    public final int compare(Object first, Object second) {
        JSONObject game = (JSONObject) first;
        JSONObject other = (JSONObject) second;
        boolean gameInstalled = (boolean) installed.get(game.optString("slug"));
        // Installed games sort first. Otherwise the later "last_" timestamp comes first, and a missing
        // one counts as 0. The installed map needs an entry for every compared slug.
        return gameInstalled != ((boolean) installed.get(other.optString("slug"))) ? (gameInstalled ? -1 : 1) : Long.compare(this.activity.prefs.getLong("last_" + other.optString("slug"), 0L), this.activity.prefs.getLong("last_" + game.optString("slug"), 0L));
    }
}
