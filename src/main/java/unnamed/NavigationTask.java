/*
 * Maps mode to one MainActivity call: 0 opens the /account page, 1 refreshes data with true, 2
 * dismisses the popup, and any other value refreshes progress.
 */
package unnamed;

import com.syvirix.app.MainActivity;

/** Small UI actions posted to the main activity. */
public final class NavigationTask implements Runnable {
    public NavigationTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    public final int mode;

    public final MainActivity activity;
    @Override public final void run() {
        switch (mode) {
            case 0:
                activity.openUrl("/account");
                break;
            case 1:
                activity.refreshData(true);
                break;
            case 2:
                activity.dismissPopup();
                break;
            default:
                activity.refreshProgress();
                break;
        }
    }
}
