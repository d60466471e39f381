/*
 * Click handler for AuthScreens links. Kind 0 opens the password-reset page with login
 * URI-encoded as the login query value, and every other kind shows the login form prefilled with
 * login.
 */
package unnamed;

import android.net.Uri;
import android.view.View;

public final class ActionClickListener2
implements View.OnClickListener {
    public final int kind;
    public final AuthScreens screens;
    public final String login;

    public ActionClickListener2(AuthScreens screens, String login, int kind) {
        this.kind = kind;
        this.screens = screens;
        this.login = login;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                this.screens.activity.openUrl("/reset?login=" + Uri.encode(this.login));
                return;
            }
        }
        this.screens.showLogin(this.login, false);
    }
}
