/*
 * Handles the sign-in button. It reads the email, password and code fields and rejects an empty
 * email or password with an inline error. Otherwise it restyles the button as signing in and hands
 * the credentials to an ActionRunnable on the activity's executor.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

public final class LoginClickListener implements View.OnClickListener {
    public final AuthScreens owner;
    public final EditText emailField;
    public final EditText passwordField;
    public final EditText codeField;
    public final TextView errorView;
    public final Button submitButton;

    public LoginClickListener(AuthScreens owner, EditText emailField, EditText passwordField, EditText codeField, TextView errorView, Button submitButton) {
        this.owner = owner;
        this.emailField = emailField;
        this.passwordField = passwordField;
        this.codeField = codeField;
        this.errorView = errorView;
        this.submitButton = submitButton;
    }

    @Override
    public final void onClick(View v) {
        MainActivity activity = this.owner.activity;
        // Email and code are trimmed, but the password is kept exactly as typed, so leading or
        // trailing spaces stay part of it.
        String email = this.emailField.getText().toString().trim();
        String password = this.passwordField.getText().toString();
        String code = this.codeField.getText().toString().trim();
        // The code field may be empty; only email and password are required.
        if (email.isEmpty() || password.isEmpty()) {
            AuthScreens.setTextOrHide(this.errorView, activity.getString(R.string.err_login_empty), -298619);
            return;
        }
        this.errorView.setVisibility(View.GONE);
        WidgetFactory.styleButton(this.submitButton, activity.getString(R.string.signing_in), 0, false);
        activity.executor.execute(new ActionRunnable(this.owner, email, password, code, this.submitButton, this.codeField, this.errorView));
    }
}
