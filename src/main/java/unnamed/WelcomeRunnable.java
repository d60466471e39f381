package unnamed;

import com.syvirix.app.MainActivity;

/**
 * Steps of the auth flow. Any mode outside 0 to 3 takes the default branch.
 */
public final class WelcomeRunnable implements Runnable {
    // switches the behavior of this method
    public final int mode;
    public final AuthScreens owner;

    public WelcomeRunnable(AuthScreens owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: // mark welcomed, then show login
                // apply() updates the in-memory prefs at once and writes to disk later, so the
                // flag is already readable when login shows.
                this.owner.activity.prefs.edit().putBoolean("welcomed", true).apply();
                this.owner.showLogin(null, false);
                return;
            case 1: // show login
                this.owner.showLogin(null, false);
            return;
            case 2: // clear the pending task and rebuild the layout
                MainActivity activity = this.owner.activity;
                activity.pendingTask = null;
                activity.buildLayout();
            return;
            case 3: // show signup
                this.owner.showSignup();
                return;
            default: // mark welcomed, then reset the activity state
                this.owner.activity.prefs.edit().putBoolean("welcomed", true).apply();
                this.owner.activity.goHome();
                return;
        }
    }
}
