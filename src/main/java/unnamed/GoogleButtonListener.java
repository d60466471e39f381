package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

/**
 * The Google button on the sign-in, sign-up and verify screens. It starts GoogleSignInTask mode 0:
 * a sign-in start, or on the verify screen (verify true) a request to verify and bind the signed-in
 * account, which needs the session token. GoogleSignInTask mode 1 puts labelRes back on the button.
 */
public final class GoogleButtonListener implements View.OnClickListener {
    public final AuthScreens owner;
    public final Button button;
    public final int labelRes;
    public final boolean verify;
    public final TextView errorView;

    public GoogleButtonListener(AuthScreens owner, Button button, int labelRes, boolean verify, TextView errorView) {
        this.owner = owner;
        this.button = button;
        this.labelRes = labelRes;
        this.verify = verify;
        this.errorView = errorView;
    }

    @Override
    public final void onClick(View v) {
        MainActivity activity = this.owner.activity;
        this.errorView.setVisibility(View.GONE);
        // The Google button is a secondary button (style 1), the style GoogleSignInTask restores.
        WidgetFactory.styleButton(this.button, activity.getString(this.verify ? R.string.checking : R.string.signing_in), 1, false);
        activity.executor.execute(new GoogleSignInTask(this.owner, this.verify, this.verify ? activity.getToken() : null, this.button, this.labelRes, this.errorView));
    }
}
