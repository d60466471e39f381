package unnamed;

import android.content.DialogInterface;

/** Dialog button listener: modes 0 and 1 run a MainActionTask, otherwise the stored "g_verifier" is removed. */
public final class DialogActionListener implements DialogInterface.OnClickListener {
  public final int mode;
  public final Object target;
  public DialogActionListener(Object t, int m) { mode = m; target = t; }
  @Override public void onClick(DialogInterface d, int w) {
    // The type of target depends on the mode: AuthScreens for the default, MainActionTask for 0
    // and 1. A mismatch throws ClassCastException.
    switch (mode) {
      default: {
        ((AuthScreens) target).activity.prefs.edit().remove("g_verifier").apply();
        break;
      }
      case 0: {
        MainActionTask u = (MainActionTask) target;
        u.run();
        break;
      }
      case 1: {
        MainActionTask u = (MainActionTask) target;
        u.run();
        break;
      }
    }
  }
}
