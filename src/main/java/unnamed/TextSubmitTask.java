package unnamed;

import android.widget.EditText;

/** Deferred submit of the trimmed input text. mode 0 = forgot password, otherwise login. */
public final class TextSubmitTask implements Runnable {
  public final int mode;
  public final AuthScreens target;
  public final EditText input;
  public TextSubmitTask(AuthScreens t, EditText i, int m) { mode = m; target = t; input = i; }
  /**
   * Reads and trims the field when run, not when constructed. Any mode other than 0 goes to login.
   */
  @Override public void run() {
    switch (mode) {
      case 0: {
        AuthScreens s = target; s.showForgotPassword(input.getText().toString().trim()); break;
      }
      default: {
        AuthScreens s = target; s.showLogin(input.getText().toString().trim(), false); break;
      }
    }
  }
}
