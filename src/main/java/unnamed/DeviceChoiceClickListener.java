/*
 * Handles a tap in a dialog that lists editions of a game. The tapped position selects an edition
 * key, and the availability JSON decides whether that edition can be used. MainActivity then
 * offers a reinstall, runs that edition, or shows a not-available message.
 */
package unnamed;

import android.content.DialogInterface;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import org.json.JSONObject;

public final class DeviceChoiceClickListener implements DialogInterface.OnClickListener {
    public final JSONObject availability;
    public final String currentEdition;
    public final JSONObject game;
    public final MainActivity mainActivity;
    public final String slug;

    public DeviceChoiceClickListener(MainActivity mainActivity, JSONObject availability, String currentEdition, JSONObject game, String slug) {
        this.mainActivity = mainActivity;
        this.availability = availability;
        this.currentEdition = currentEdition;
        this.game = game;
        this.slug = slug;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // which is used directly as an index into MainActivity.editionKeys, so the dialog items
        // must be in the same order as that array.
        String key = MainActivity.editionKeys[which];
        String editionLabel = mainActivity.editionLabel(which, this.availability);
        JSONObject edition = this.availability == null ? null : this.availability.optJSONObject(key);
        // A null availability, a missing entry for the key and available=false all end in the
        // not-available message.
        if (edition != null && edition.optBoolean("available")) {
            // Tapping the edition already in use offers a reinstall only when the game is
            // installed; otherwise the tap does nothing.
            if (key.equals(this.currentEdition)) {
                if (mainActivity.isInstalled(this.game)) {
                    mainActivity.showReinstallDialog(this.game, editionLabel);
                    return;
                }
                return;
            }
            mainActivity.runDevEdition(this.slug, key, editionLabel);
            return;
        }
        mainActivity.showMessageDialog(mainActivity.getString(R.string.dev_not_available, editionLabel));
    }
}
