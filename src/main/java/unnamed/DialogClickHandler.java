package unnamed;

import android.app.LocaleManager;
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

    public DialogClickHandler(MainActivity a, Object obj, int kind) {
        this.kind = kind;
        activity = a;
        payload = obj;
    }

    @Override
    public void onClick(DialogInterface dl, int w) {
        switch (kind) {
            case 0: activity.openInstallSettings((String) payload); return;
            case 1:
                dl.dismiss();
                // w is the chosen item's index into languageCodes. Choosing the language already
                // in the payload only dismisses the dialog.
                if (!DeviceAttestation.languageCodes[w].equals((String) payload)) {
                    final String val = DeviceAttestation.languageCodes[w];
                    activity.getSharedPreferences("syvirix", 0).edit().putString("lang", val).apply();
                    // From API 33 the locale goes to LocaleManager, and an empty code sets an
                    // empty list so the system locales apply. Older versions save the preference
                    // and then recreate the activity.
                    if (Build.VERSION.SDK_INT >= 33) {
                        LocaleManager lm = activity.getSystemService(LocaleManager.class);
                        lm.setApplicationLocales(
                                val.isEmpty() ? LocaleList.getEmptyLocaleList() : LocaleList.forLanguageTags(val));
                    } else {
                        activity.recreate();
                    }
                }
                return;
            // Any other kind expects a JSONObject payload.
            default:
                              activity.showRemoveDialog((JSONObject) payload);
        }
    }
}
