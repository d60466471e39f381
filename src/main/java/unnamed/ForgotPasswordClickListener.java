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

    public ForgotPasswordClickListener(AuthScreens screen, EditText editText, TextView textView, Button button) {
        this.owner = screen;
        this.emailField = editText;
        this.errorView = textView;
        this.submitButton = button;
    }

    @Override
    public final void onClick(View view) {
        AuthScreens screen = this.owner;
        MainActivity mainActivity = screen.activity;
        String string2 = this.emailField.getText().toString().trim();
        if (string2.isEmpty()) {
            AuthScreens.setTextOrHide(this.errorView, mainActivity.getString(R.string.err_forgot_empty), -298619);
            return;
        }
        this.errorView.setVisibility(8);
        String string = mainActivity.getString(R.string.sending);
        Button button = this.submitButton;
        WidgetFactory.styleButton(button, string, 0, false);
        mainActivity.executor.execute(new AuthRequestTask(screen, string2, button, this.errorView));
    }
}
