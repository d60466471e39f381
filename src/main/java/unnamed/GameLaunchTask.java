/*
 * Finishes a game launch on the UI side: it clears the activity's starting marker and refreshes
 * the grid. It then either shows the game screen with an error, or starts the game's launch intent
 * with the license passed as a command-line parameter. A launch attempt also stores the
 * last-played time under the slug.
 */
package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;

import com.syvirix.app.GamesActivity;
import com.syvirix.app.IntroActivity;
import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import org.json.JSONObject;

public final class GameLaunchTask implements Runnable {
    public final GamesActivity activity;
    public final String errorMessage;
    public final JSONObject game;
    public final String gameId;
    public final String license;
    public final String slug;
    public final boolean skipIntro;

    public GameLaunchTask(GamesActivity activity, String errorMessage, JSONObject game, String gameId, String license, String slug, boolean skipIntro) {
        this.activity = activity;
        this.errorMessage = errorMessage;
        this.game = game;
        this.gameId = gameId;
        this.license = license;
        this.slug = slug;
        this.skipIntro = skipIntro;
    }

    @Override
    public final void run() {
        // Cleared before the finishing check, so the marker is dropped even when the activity is
        // closing.
        this.activity.startingSlug = null;
        if (this.activity.isFinishing()) {
            return;
        }
        this.activity.populateGrid();
        if (this.errorMessage != null) {
            this.activity.openGameScreen(this.game, this.errorMessage);
            return;
        }
        // A null intent means no launch target was found for the game id, which is reported with
        // the cant_start text on the game screen.
        Intent intent = MainActivity.findLaunchIntent(this.activity, this.gameId);
        if (intent == null) {
            this.activity.openGameScreen(this.game, this.activity.getString(R.string.cant_start));
            return;
        }
        // The params array holds "--" and then the license flag, e.g. license "abc" gives {"--",
        // "--syvirix-license=abc"}.
        intent.putExtra("command_line_params", new String[]{"--", "--syvirix-license=" + this.license});
        SharedPreferences.Editor editor = this.activity.prefs.edit();
        // Stored before the start attempt, so the time is recorded even if starting throws below.
        editor.putLong("last_" + this.slug, System.currentTimeMillis()).apply();
        Logger.recordTrail("games launcher: play " + this.slug);
        try {
            // The intro plays unless skipped, the game brings its own, or its slug is listed as having one.
            if (!this.skipIntro && !this.game.optBoolean("ownIntro") && !IntroActivity.KNOWN_SLUGS.contains(this.game.optString("slug"))) {
                IntroActivity.start(this.activity, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                this.activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Exception e) {
            this.activity.openGameScreen(this.game, this.activity.getString(R.string.cant_start));
        }
    }
}
