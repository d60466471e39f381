package unnamed;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.syvirix.app.MainActivity;

/**
 * Submits the code dialog from the keyboard. codes is a one-element holder read at key time, so a
 * value set after construction is the one used.
 */
public final class SubmitOnEnterListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;
    public final String[] codes;
    public final AlertDialog dialog;
    public final EditText input;

    public SubmitOnEnterListener(MainActivity mainActivity, String[] strArr, EditText editText, AlertDialog alertDialog) {
        this.activity = mainActivity;
        this.codes = strArr;
        this.input = editText;
        this.dialog = alertDialog;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        boolean z = MainActivity.devModeEnabled;
        MainActivity mainActivity2 = this.activity;
        mainActivity2.getClass();
        // 3 is IME_ACTION_SEARCH; returning false leaves every other action to default handling.
        if (i != 3) {
            return false;
        }
        String[] strArr = this.codes;
        String str = strArr[0];
        EditText editText2 = this.input;
        // With no resolved code or empty input, the key is consumed and only the keyboard hides;
        // the dialog stays open.
        if (str == null || editText2.length() <= 0) {
            InputMethodManager inputMethodManager = (InputMethodManager) mainActivity2.getSystemService("input_method");
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(editText2.getWindowToken(), 0);
            }
            return true;
        }
        String str2 = strArr[0];
        this.dialog.dismiss();
        mainActivity2.openGame(str2, null);
        return true;
    }
}
