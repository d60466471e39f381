/*
 * Reads and trims the EditText text at the moment it runs, then passes it to showForgotPassword in
 * mode 0 or to showLogin, with false, in any other mode.
 */
package unnamed;

import android.widget.EditText;

/** Deferred submit of the trimmed input text. mode 0 = forgot password, otherwise login. */
public final class TextSubmitTask implements Runnable {
  public final int mode;
  public final AuthScreens target;
  public final EditText input;
  public TextSubmitTask(AuthScreens target, EditText input, int mode) { this.mode = mode; this.target = target; this.input = input; }
  @Override public void run() {
    switch (mode) {
      case 0: {
        target.showForgotPassword(input.getText().toString().trim()); break;
      }
      default: {
        target.showLogin(input.getText().toString().trim(), false); break;
      }
    }
  }
}
