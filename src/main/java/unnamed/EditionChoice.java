package unnamed;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import org.json.JSONObject;

/**
 * One chip of the "Dev builds" picker on a game page, run through setClickAction. It does for its
 * own edition what DeviceChoiceClickListener does for a row of the edition dialog.
 */
public final class EditionChoice implements Runnable {
    public final MainActivity activity;
    public final boolean available;
    public final String label;
    public final boolean selected;
    public final JSONObject app;
    public final String mainSlug;
    public final String key;

    public EditionChoice(MainActivity activity, boolean available, String label, boolean selected, JSONObject app, String mainSlug, String key) {
        this.activity = activity;
        this.available = available;
        this.label = label;
        this.selected = selected;
        this.app = app;
        this.mainSlug = mainSlug;
        this.key = key;
    }

    @Override
    public final void run() {
        if (!available) {
            activity.showMessageDialog(activity.getString(R.string.dev_not_available, label));
            return;
        }
        // The edition already on: only a reinstall is offered, and only when it is installed.
        if (selected) {
            if (activity.isInstalled(app)) activity.showReinstallDialog(app, label);
            return;
        }
        // Asks the server to switch the library entry to this edition.
        activity.runDevEdition(mainSlug, key, label);
    }
}
