package unnamed;

import android.view.View;

/** Auth flow link taps. mode 0 = show login, mode 1 = reset state, otherwise language picker. */
public final class ActionClickListener3 implements View.OnClickListener {
  public final int mode;
  public final AuthScreens owner;
  public ActionClickListener3(AuthScreens owner, int mode) { this.mode = mode; this.owner = owner; }
  @Override public void onClick(View v) {
    switch (mode) {
      // Any mode other than 0 and 1 opens the language dialog.
      default: owner.activity.showLanguageDialog(); break;
      // Passes no login text, unlike TextSubmitTask, which passes the trimmed input.
      case 0: { owner.showLogin(null, false); break; }
      case 1: { owner.activity.goHome(); break; }
    }
  }
}
