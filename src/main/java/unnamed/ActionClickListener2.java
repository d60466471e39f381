/*
 * Click handler for AuthScreens links. Kind 0 opens the password-reset page with resultCode
 * URI-encoded as the login query value, and every other kind shows the login form prefilled with
 * resultCode.
 */
package unnamed;

import android.net.Uri;
import android.view.View;

public final class ActionClickListener2
implements View.OnClickListener {
    public final int kind;
    public final AuthScreens jsType;
    public final String resultCode;

    public ActionClickListener2(AuthScreens screen, String string, int n) {
        this.kind = n;
        this.jsType = screen;
        this.resultCode = string;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                this.jsType.activity.openUrl("/reset?login=" + Uri.encode(this.resultCode));
                return;
            }
        }
        String string = this.resultCode;
        this.jsType.showLogin(string, false);
    }
}
