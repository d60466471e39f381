package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

/**
 * The verify button on the e-mail verification screen. It checks the code field and starts
 * ActionRunnable kind 1, the verify-email request; ResponseHandler mode 1 restores the button and
 * runs welcome once the server confirms the address.
 */
public final class VerifySubmitListener implements View.OnClickListener {
    public final AuthScreens owner;
    public final EditText codeField;
    public final TextView errorView;
    public final Button verifyButton;
    public final Runnable welcome;

    public VerifySubmitListener(AuthScreens owner, EditText codeField, TextView errorView, Button verifyButton, Runnable welcome) {
        this.owner = owner;
        this.codeField = codeField;
        this.errorView = errorView;
        this.verifyButton = verifyButton;
        this.welcome = welcome;
    }

    @Override
    public final void onClick(View v) {
        MainActivity activity = this.owner.activity;
        String code = this.codeField.getText().toString().trim();
        // The field's LengthFilter caps it at 6; anything but exactly six digits is not sent.
        if (!code.matches("[0-9]{6}")) {
            AuthScreens.setTextOrHide(this.errorView, activity.getString(R.string.err_code), -298619);
            return;
        }
        // The old error goes and the button shows the busy label until the result arrives.
        this.errorView.setVisibility(View.GONE);
        WidgetFactory.styleButton(this.verifyButton, activity.getString(R.string.checking), 0, false);
        // The request needs the session token of the account that is being verified.
        activity.executor.execute(new ActionRunnable(this.owner, code, activity.getToken(), this.verifyButton, (WelcomeRunnable) this.welcome, this.errorView, this.codeField));
    }
}
