/*
 * Handles the sign-up button. The username and e-mail are trimmed, then the username, e-mail and
 * password are checked, and each field that fails shows its own error. If any field fails, a
 * general form error is shown and nothing is sent. After that the terms box is checked. When
 * everything passes, the button shows a "creating account" state and a SignupTask is queued on the
 * activity's executor, with the field values and error views it needs to report back.
 */
package unnamed;

import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

/** Validates the sign-up form and starts account creation in the background. */
public final class SignUpFormClickListener implements View.OnClickListener {
    public final AuthScreens state;
    public final EditText username;
    public final EditText email;
    public final EditText password;
    public final TextView usernameError;
    public final TextView emailError;
    public final TextView passwordError;
    public final TextView formError;
    public final CheckBox termsBox;
    public final Button submit;

    public SignUpFormClickListener(
            AuthScreens state,
            EditText username,
            EditText email,
            EditText password,
            TextView usernameError,
            TextView emailError,
            TextView passwordError,
            TextView formError,
            CheckBox termsBox,
            Button submit) {
        this.state = state;
        this.username = username;
        this.email = email;
        this.password = password;
        this.usernameError = usernameError;
        this.emailError = emailError;
        this.passwordError = passwordError;
        this.formError = formError;
        this.termsBox = termsBox;
        this.submit = submit;
    }

    @Override
    public void onClick(View view) {
        MainActivity context = state.activity;
        String accountUsername = username.getText().toString().trim();
        String addressValue = email.getText().toString().trim();
        // The password is not trimmed, so spaces at either end count toward its length and are
        // sent as typed.
        String secretValue = password.getText().toString();

        // All three checks run before this flag is read, so every failing field shows its error on
        // the same tap.
        boolean invalid = false;
        if (!AuthScreens.USERNAME_PATTERN.matcher(accountUsername).matches()) {
            AuthScreens.setTextOrHide(
                    usernameError,
                    context.getString(R.string.username_invalid),
                    0xFFFB7185);
            invalid = true;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(addressValue).matches()) {
            AuthScreens.setTextOrHide(
                    emailError,
                    context.getString(R.string.email_invalid),
                    0xFFFB7185);
            invalid = true;
        }
        // Only length is checked: 9 characters fail and 10 pass, whatever the characters are.
        if (secretValue.length() < 10) {
            AuthScreens.setTextOrHide(
                    passwordError,
                    context.getString(R.string.err_password_weak),
                    0xFFFB7185);
            invalid = true;
        }
        if (invalid) {
            AuthScreens.setTextOrHide(
                    formError,
                    context.getString(R.string.err_fix_fields),
                    0xFFFB7185);
            return;
        }
        // The terms box is checked only after all fields are valid, so its message never hides a
        // field error.
        if (!termsBox.isChecked()) {
            AuthScreens.setTextOrHide(
                    formError,
                    context.getString(R.string.err_terms),
                    0xFFFB7185);
            return;
        }

        // The form error is hidden before the request starts, so an old message does not stay on
        // screen.
        formError.setVisibility(View.GONE);
        WidgetFactory.styleButton(
                submit,
                context.getString(R.string.creating_account),
                0,
                false);
        // The request runs on the executor, not the UI thread. The error views are passed in the
        // order username, form, e-mail, password, which is not the order of this class's fields.
        context.executor.execute(
                new SignupTask(
                        state,
                        accountUsername,
                        addressValue,
                        secretValue,
                        submit,
                        usernameError,
                        formError,
                        emailError,
                        passwordError));
    }
}
