package unnamed;

import android.content.DialogInterface;

import com.syvirix.app.MainActivity;

/**
 * Buttons of MainActivity's own dialogs. Kind 0 "wait for Wi-Fi" of the big-download dialog,
 * 1 sign-out confirmation, 2 "yes" to the auto-update offer, 3 "update" of the app-update prompt.
 * (On a MainActionTask the dialog buttons use DialogActionListener instead.)
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public DialogClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                // Nothing is queued: the big download is left for later, when the user taps the
                // game's download button again on Wi-Fi.
                Logger.recordTrail("big download put off: wait for Wi-Fi");
                dialog.dismiss();
                return;
            case 1:
                // true: the login screen follows, prefilled with the last login.
                activity.signOut(true);
                return;
            case 2:
                activity.setAutoUpdate(true);
                return;
            default:
                activity.startSelfUpdate();
                return;
        }
    }
}
