package unnamed;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.syvirix.app.MainActivity;

/**
 * Submits the search dialog from the keyboard. selectedSlug is a one-element holder read at key
 * time, so a value set after construction is the one used.
 */
public final class SubmitOnEnterListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;
    public final String[] selectedSlug;
    public final AlertDialog dialog;
    public final EditText input;

    public SubmitOnEnterListener(MainActivity activity, String[] selectedSlug, EditText input, AlertDialog dialog) {
        this.activity = activity;
        this.selectedSlug = selectedSlug;
        this.input = input;
        this.dialog = dialog;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        this.activity.getClass();
        // Returning false leaves every action but IME_ACTION_SEARCH to default handling.
        if (actionId != EditorInfo.IME_ACTION_SEARCH) {
            return false;
        }
        // With no single matching slug or empty input, the key is consumed and only the keyboard
        // hides; the dialog stays open.
        if (this.selectedSlug[0] == null || this.input.length() <= 0) {
            InputMethodManager inputMethodManager = (InputMethodManager) this.activity.getSystemService("input_method");
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(this.input.getWindowToken(), 0);
            }
            return true;
        }
        String slug = this.selectedSlug[0];
        this.dialog.dismiss();
        this.activity.openGame(slug, null);
        return true;
    }
}
