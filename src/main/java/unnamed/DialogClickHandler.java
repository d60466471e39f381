/*
 * Handles dialog button clicks by kind. Kind 0 opens install settings for the payload string, kind
 * 1 applies a chosen language, and any other kind opens the remove dialog for the payload game
 * JSON.
 */
package unnamed;

import android.app.LocaleManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.LocaleList;

import com.syvirix.app.MainActivity;

import org.json.JSONObject;

/** Receives a click on a dialog button. */
public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;

    public final MainActivity activity;

    public final Object payload;

    public DialogClickHandler(MainActivity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: activity.openInstallSettings((String) payload); return;
            case 1:
                dialog.dismiss();
                // which is the chosen item's index into languageCodes. Choosing the language
                // already in the payload only dismisses the dialog.
                if (!DeviceAttestation.languageCodes[which].equals((String) payload)) {
                    final String code = DeviceAttestation.languageCodes[which];
                    // The choice is saved under "lang" before it is applied.
                    activity.getSharedPreferences("syvirix", Context.MODE_PRIVATE).edit().putString("lang", code).apply();
                    // From API 33 the per-app locale is set through LocaleManager; an empty code
                    // gives an empty locale list, which means following the system language.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        LocaleManager localeManager = activity.getSystemService(LocaleManager.class);
                        localeManager.setApplicationLocales(
                                code.isEmpty() ? LocaleList.getEmptyLocaleList() : LocaleList.forLanguageTags(code));
                    } else {
                        // Below API 33 the activity is only recreated, after the choice has been
                        // saved.
                        activity.recreate();
                    }
                }
                return;
            default:
                              activity.showRemoveDialog((JSONObject) payload);
        }
    }
}
