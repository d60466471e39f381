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
        // Clears openDialogName only if it still names this dialog, so a dialog opened since keeps its
        // name. dialogName must not be null.
        if (dialogName.equals(activity.openDialogName))
            activity.openDialogName = null;
    }
}
