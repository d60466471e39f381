package unnamed;

import android.content.Intent;

import com.syvirix.app.GamesActivity;
import com.syvirix.app.MainActivity;

/**
 * Games launcher actions, picked by kind. 0 opens the store app (the "open Syvirix" button under
 * the sign-in and empty-library notices). 1 runs after the library was fetched again and lib_cache
 * rewritten: the last check for a pending link has happened, so the grid is redrawn and the link
 * resolved or dropped.
 */
public final class GamesExitTask implements Runnable {
    public final GamesActivity activity;
    public final int kind;

    public GamesExitTask(GamesActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                activity.startActivity(new Intent(activity, MainActivity.class));
                return;
            default:
                activity.linkFinal = true;
                if (activity.isFinishing()) return;
                activity.populateGrid();
                activity.resolvePendingLink();
        }
    }
}
