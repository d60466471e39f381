package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

/** Avatar pick: shows the locked message, or dismisses the dialog and queues the avatar change on the executor. */
public final class AvatarUploadTask implements Runnable {
  public final MainActivity activity;
  public final boolean locked;
  public final int limit;
  public final AlertDialog[] dialogHolder;
  public final String avatarId;
  public AvatarUploadTask(MainActivity a, boolean lo, int lim, AlertDialog[] h, String id) { activity = a; locked = lo; limit = lim; dialogHolder = h; avatarId = id; }
  @Override public void run() {
    MainActivity a = activity;
    // When locked, shows the message with the limit. The dialog stays open and nothing is queued.
    if (locked) { a.showMessageDialog(a.getString(R.string.avatar_locked, limit)); return; }
    Dialog dialog = dialogHolder[0];
    // Dismissed before the token check, so the dialog closes even when nothing gets queued.
    if (dialog != null) dialog.dismiss();
    String avToken = a.getToken();
    if (avToken == null) return;
    String intent = avatarId;
    Logger.recordTrail("avatar " + intent);
    // Queued on the activity executor with mode 0, not run on this thread.
    a.executor.execute(new AvatarOrShareTask(a, intent, avToken, 0));
  }
}
