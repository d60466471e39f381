package unnamed;

import android.content.DialogInterface;

import com.syvirix.app.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final String dialogName;

    public DialogDismissListener(MainActivity activity, String dialogName) {
        this.activity = activity;
        this.dialogName = dialogName;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Logger.recordTrail("dialog " + dialogName + " closed");
        // Clears baseUrl2 only if it still names this dialog, so a dialog opened since keeps its
        // name. dialogName must not be null.
        if (dialogName.equals(activity.baseUrl2))
            activity.baseUrl2 = null;
    }
}
