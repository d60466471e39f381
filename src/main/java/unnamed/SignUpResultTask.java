/*
 * Handles the result of a sign-up request on the UI thread: it restores the submit button and, on
 * success, logs the user in and shows the verification step. On failure, the server's error string
 * is mapped first to a small code and then to messages on the matching field and the general error
 * line. Closed sign-up is the exception: it instead sets a persisted flag and shows the closed
 * screen.
 */
package unnamed;

import android.widget.Button;
import android.widget.TextView;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import org.json.JSONObject;

public final class SignUpResultTask implements Runnable {
    public final AuthScreens signUpForm;
    public final Button submitButton;
    public final ApiResult result;
    public final String username;
    public final TextView usernameError;
    public final TextView generalError;
    public final TextView emailError;
    public final TextView passwordError;

    public SignUpResultTask(AuthScreens signUpForm, Button submitButton, ApiResult result, String username, TextView usernameError, TextView generalError, TextView emailError, TextView passwordError) {
        this.signUpForm = signUpForm;
        this.submitButton = submitButton;
        this.result = result;
        this.username = username;
        this.usernameError = usernameError;
        this.generalError = generalError;
        this.emailError = emailError;
        this.passwordError = passwordError;
    }

    @Override
    public final void run() {
        byte code;
        MainActivity activity = this.signUpForm.activity;
        // Nothing is updated once the activity is finishing.
        if (activity.isFinishing()) {
            return;
        }
        // The button is restored before the outcome is checked, so it is reset for success and for
        // every failure.
        WidgetFactory.styleButton(this.submitButton, activity.getString(R.string.create_account), 0, true);
        if (this.result.isSuccess()) {
            JSONObject body = this.result.body;
            // Login is recorded with the response body and the typed username before the verify
            // screen is shown.
            this.signUpForm.activity.onLoggedIn(body, username, false);
            this.signUpForm.showVerify(true);
            return;
        }
        String error = this.result.getError();
        // Error strings are first folded into codes; an unknown string gives -1 and falls to the
        // default branch.
        switch (error) {
            case "email_taken":
                code = 0;
                break;
            case "signup_closed":
                code = 3;
                break;
            case "password_weak":
                code = 8;
                break;
            case "username_taken":
                code = 2;
                break;
            case "pubkey":
                code = 4;
                break;
            case "username_invalid":
                code = 5;
                break;
            case "limit":
                code = 6;
                break;
            case "email_invalid":
                code = 1;
                break;
            case "terms":
                code = 7;
                break;
            default:
                code = -1;
        }
        switch (code) {
            case 0:
                // Field errors pair a specific message on the field with a general one, e.g.
                // email_taken sets both the email and the general lines.
                AuthScreens.setTextOrHide(this.emailError, activity.getString(R.string.email_taken), -298619);
                AuthScreens.setTextOrHide(this.generalError, activity.getString(R.string.err_email_taken), -298619);
                return;
            case 1:
                AuthScreens.setTextOrHide(this.emailError, activity.getString(R.string.email_invalid), -298619);
                AuthScreens.setTextOrHide(this.generalError, activity.getString(R.string.err_fix_fields), -298619);
                return;
            case 2:
                AuthScreens.setTextOrHide(this.usernameError, activity.getString(R.string.username_taken), -298619);
                AuthScreens.setTextOrHide(this.generalError, activity.getString(R.string.err_username_taken), -298619);
                return;
            case 3:
                // Saved to preferences so sign-up stays marked closed beyond this screen, then the
                // form is replaced by the closed screen.
                activity.prefs.edit().putBoolean("signup_open", false).apply();
                this.signUpForm.showSignupClosed();
                return;
            case 4:
                AuthScreens.setTextOrHide(this.generalError, activity.getString(R.string.err_pubkey), -298619);
                return;
            case 5:
                AuthScreens.setTextOrHide(this.usernameError, activity.getString(R.string.username_invalid), -298619);
                AuthScreens.setTextOrHide(this.generalError, activity.getString(R.string.err_fix_fields), -298619);
                return;
            case 6:
                AuthScreens.setTextOrHide(this.generalError, activity.getString(R.string.err_limit), -298619);
                return;
            case 7:
                AuthScreens.setTextOrHide(this.generalError, activity.getString(R.string.err_terms), -298619);
                return;
            case 8:
                JSONObject body = this.result.body;
                // The server's message, if present in the body, is shown on the password field;
                // the general line always uses the local weak-password text.
                AuthScreens.setTextOrHide(this.passwordError, body.optString("message", activity.getString(R.string.err_password_weak)), -298619);
                AuthScreens.setTextOrHide(this.generalError, activity.getString(R.string.err_password_weak), -298619);
                return;
            default:
                // Status -1 is reported with the err_pubkey text, like the pubkey code; any other
                // status uses the result's description.
                AuthScreens.setTextOrHide(this.generalError, this.result.statusCode == -1 ? activity.getString(R.string.err_pubkey) : this.result.describe(activity), -298619);
        }
    }
}
