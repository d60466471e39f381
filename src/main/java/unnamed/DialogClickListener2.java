/*
 * Handles a dialog button press in one of two ways chosen by the constructor. Kind 0 reads a code
 * from an EditText and passes it with tag to AuthScreens.submitGoogleToken only when it is exactly
 * six digits. Kind 1 stores a reinstall marker in the activity's preferences and then opens the
 * system uninstall screen for a package. The input and tag fields carry different things per kind.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.syvirix.app.MainActivity;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;
    public final String tag;
    public final Object input;

    public DialogClickListener2(AuthScreens owner, EditText input, String tag) {
        this.kind = 0;
        this.owner = owner;
        this.input = input;
        this.tag = tag;
    }

    public DialogClickListener2(MainActivity owner, String tag, String packageName) {
        this.kind = 1;
        this.owner = owner;
        this.tag = tag;
        this.input = packageName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                AuthScreens screen = (AuthScreens) owner;
                EditText codeInput = (EditText) this.input;
                // The text is trimmed first, so " 123456 " passes; "12345" or letters are ignored
                // without any message.
                String code = codeInput.getText().toString().trim();
                if (code.matches("[0-9]{6}"))
                    screen.submitGoogleToken(tag, code);
                break;

            default:
                MainActivity activity = (MainActivity) owner;
                String packageName = (String) this.input;
                // The marker is tag and the current epoch milliseconds joined by a colon, e.g.
                // "x:1700000000000", written before the uninstall intent is started.
                activity.prefs.edit().putString("reinstall", tag + ":" + System.currentTimeMillis()).apply();
                try {
                    // A failure to start the DELETE intent is swallowed, and the marker stays
                    // saved.
                    activity.startActivity(new Intent("android.intent.action.DELETE", Uri.parse("package:" + packageName)));
                } catch (Exception ignored) {
                }
                break;
        }
    }
}
