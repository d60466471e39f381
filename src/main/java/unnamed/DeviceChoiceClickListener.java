package unnamed;

import android.content.DialogInterface;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import org.json.JSONObject;

/**
 * Handles a choice in the edition dialog. The index selects a key from MainActivity.editionKeys.
 */
public final class DeviceChoiceClickListener implements DialogInterface.OnClickListener {
    public final JSONObject availability;
    public final String clientIdResult;
    public final JSONObject deviceArray;
    public final MainActivity mainActivity;
    public final String slug;

    public DeviceChoiceClickListener(MainActivity mainActivity, JSONObject jSONObject, String str, JSONObject jSONObject2, String str2) {
        this.mainActivity = mainActivity;
        this.availability = jSONObject;
        this.clientIdResult = str;
        this.deviceArray = jSONObject2;
        this.slug = str2;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        boolean z = MainActivity.devModeEnabled;
        MainActivity mainActivity = this.mainActivity;
        String str = MainActivity.editionKeys[i];
        String editionLabel = mainActivity.editionLabel(i, this.availability);
        // A null availability object, or a missing entry, counts as unavailable and leads to the
        // message dialog.
        JSONObject optJSONObject = this.availability == null ? null : this.availability.optJSONObject(str);
        if (optJSONObject != null && optJSONObject.optBoolean("available")) {
            // Choosing the edition that is already current only offers a reinstall, and only when
            // it is installed. Otherwise the tap does nothing.
            if (str.equals(this.clientIdResult)) {
                JSONObject jSONObject = this.deviceArray;
                if (mainActivity.isInstalled(jSONObject)) {
                    mainActivity.showReinstallDialog(jSONObject, editionLabel);
                    return;
                }
                return;
            }
            mainActivity.runDevEdition(this.slug, str, editionLabel);
            return;
        }
        mainActivity.showMessageDialog(mainActivity.getString(R.string.dev_not_available, editionLabel));
    }
}
