/*
 * Checks the username field (mode 0) or the e-mail field (any other mode) as the user types, and
 * shows a help, error or "checking" message under the field. A format check runs right away. Only
 * input that passes is handed to a debounced ValidationTask, posted through the activity's main
 * handler. The pending array is shared between runs, so each run can cancel the check that the run
 * before it scheduled.
 */
package unnamed;

import android.widget.EditText;
import android.widget.TextView;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

public final class FieldValidationTask implements Runnable {
    public final int mode;
    public final AuthScreens owner;
    public final EditText input;
    public final Runnable[] pending;
    public final TextView message;

    public FieldValidationTask(AuthScreens owner, EditText input, Runnable[] pending, TextView message, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.input = input;
        this.pending = pending;
        this.message = message;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                var user = input.getText().toString().trim();
                MainActivity activity = owner.activity;
                // Cancels the check scheduled by the previous run before anything else, so a fast
                // typist starts at most one check per pause.
                activity.mainHandler.removeCallbacks(pending[0]);
                // The counter goes up on every run, even for empty or malformed input, and the new
                // value is handed to the ValidationTask created below.
                int gen = ++owner.usernameCheckId;
                if (user.isEmpty()) {
                    AuthScreens.setTextOrHide(message, activity.getString(R.string.username_help), 0xFF5E5E68);
                } else if (!AuthScreens.USERNAME_PATTERN.matcher(user).matches()) {
                    AuthScreens.setTextOrHide(message, activity.getString(R.string.username_invalid),
                            user.length() >= 3 ? 0xFFFB7185 : 0xFF5E5E68);
                } else {
                    AuthScreens.setTextOrHide(message, activity.getString(R.string.checking), 0xFF5E5E68);
                    // Debounce the username check.
                    pending[0] = new ValidationTask(owner, user, gen, message, 0);
                    // The check starts 450 ms after the last run; any run within that time cancels
                    // it through the removeCallbacks call above.
                    activity.mainHandler.postDelayed(pending[0], 450);
                }
            }
            default -> {
                var mail = input.getText().toString().trim();
                MainActivity activity = owner.activity;
                activity.mainHandler.removeCallbacks(pending[0]);
                int gen = ++owner.emailCheckId;
                if (mail.isEmpty()) {
                    // An empty e-mail field shows an empty message, unlike the username field,
                    // which shows help text.
                    AuthScreens.setTextOrHide(message, "", 0xFF5E5E68);
                } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
                    // A malformed e-mail is shown in the grey hint colour in every case, with no
                    // length rule as the username has.
                    AuthScreens.setTextOrHide(message, activity.getString(R.string.email_invalid), 0xFF5E5E68);
                } else {
                    AuthScreens.setTextOrHide(message, activity.getString(R.string.checking), 0xFF5E5E68);
                    // Debounce the e-mail check.
                    pending[0] = new ValidationTask(owner, mail, gen, message, 1);
                    // The e-mail check waits 550 ms, 100 ms longer than the username check.
                    activity.mainHandler.postDelayed(pending[0], 550);
                }
            }
        }
    }
}
