/*
 * The type of target must match the mode. Modes 0 and 1 cast it to MainActionTask and call run()
 * directly, so the task runs on the thread delivering the click rather than on an executor. Other
 * modes cast it to AuthScreens.
 */
package unnamed;

import android.content.DialogInterface;

/** Dialog button listener: modes 0 and 1 run a MainActionTask, otherwise the stored "g_verifier" is removed. */
public final class DialogActionListener implements DialogInterface.OnClickListener {
  public final int mode;
  public final Object target;
  public DialogActionListener(Object target, int mode) { this.mode = mode; this.target = target; }
  @Override public void onClick(DialogInterface dialog, int which) {
    switch (mode) {
      default: {
        ((AuthScreens) target).activity.prefs.edit().remove("g_verifier").apply();
        break;
      }
      case 0: {
        MainActionTask task = (MainActionTask) target;
        task.run();
        break;
      }
      case 1: {
        MainActionTask task = (MainActionTask) target;
        task.run();
        break;
      }
    }
  }
}
