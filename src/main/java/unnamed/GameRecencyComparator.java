package unnamed;

import com.syvirix.app.GamesActivity;

import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONObject;

public final class GameRecencyComparator implements Comparator {
    public final GamesActivity activity;
    public final HashMap favorites;

    public GameRecencyComparator(GamesActivity activity, HashMap favorites) {
        this.activity = activity;
        this.favorites = favorites;
    }

    @Override
    public final int compare(Object first, Object second) {
        JSONObject game = (JSONObject) first;
        JSONObject other = (JSONObject) second;
        int n = GamesActivity.DEFAULT_FLAGS;
        boolean favorite = (boolean) favorites.get(game.optString("slug"));
        // Favourites sort first. Otherwise the later "last_" timestamp comes first, and a missing
        // one counts as 0. The favorites map needs an entry for every compared slug.
        int result = favorite != ((boolean) favorites.get(other.optString("slug"))) ? (favorite ? -1 : 1) : Long.compare(this.activity.prefs.getLong("last_" + other.optString("slug"), 0L), this.activity.prefs.getLong("last_" + game.optString("slug"), 0L));
        return result;
    }
}
