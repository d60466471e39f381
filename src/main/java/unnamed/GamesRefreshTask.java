/*
 * Starts a game download when run, passing the held JSON game data and false to
 * GamesActivity.startGameDownload; both switch branches make the identical call, so mode does not
 * change the result.
 */
package unnamed;

import com.syvirix.app.GamesActivity;

import org.json.JSONObject;

public final class GamesRefreshTask implements Runnable {
    public GamesRefreshTask(GamesActivity activity, JSONObject data, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.data = data;
    }

    public final int mode;

    public final GamesActivity activity;

    public final JSONObject data;
    @Override public final void run() {
        switch (mode) {
            case 0: {
                activity.startGameDownload(data, false);
            } break;
            default: {
                activity.startGameDownload(data, false);
            } break;
        }
    }
}
