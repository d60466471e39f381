/*
 * Validates the forgot-password email and starts the request. A blank entry (after trimming) shows
 * err_forgot_empty and stops. Otherwise the error is hidden, the submit button is relabelled with
 * the sending text, and AuthRequestTask runs on the activity executor with the trimmed email,
 * button and error view.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

public final class ForgotPasswordClickListener
implements View.OnClickListener {
    public final AuthScreens owner;
    public final EditText emailField;
    public final TextView errorView;
    public final Button submitButton;

    public ForgotPasswordClickListener(AuthScreens owner, EditText emailField, TextView errorView, Button submitButton) {
        this.owner = owner;
        this.emailField = emailField;
        this.errorView = errorView;
        this.submitButton = submitButton;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.owner.activity;
        String login = this.emailField.getText().toString().trim();
        if (login.isEmpty()) {
            AuthScreens.setTextOrHide(this.errorView, activity.getString(R.string.err_forgot_empty), -298619);
            return;
        }
        this.errorView.setVisibility(View.GONE);
        WidgetFactory.styleButton(this.submitButton, activity.getString(R.string.sending), 0, false);
        activity.executor.execute(new AuthRequestTask(this.owner, login, this.submitButton, this.errorView));
    }
}
