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
    public void onDismiss(DialogInterface di) {
        MainActivity a = activity;
        String name = dialogName;
        Logger.recordTrail("dialog " + name + " closed");
        // Clears baseUrl2 only if it still names this dialog, so a dialog opened since keeps its
        // name. dialogName must not be null.
        if (name.equals(a.baseUrl2))
            a.baseUrl2 = null;
    }
}
