/*
 * Handles an avatar pick. A locked avatar only shows a message naming the limit and leaves the
 * dialog open; otherwise the picker dialog closes, and the change is logged and queued on the
 * activity's executor with the session token.
 */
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
  public AvatarUploadTask(MainActivity activity, boolean locked, int limit, AlertDialog[] dialogHolder, String avatarId) { this.activity = activity; this.locked = locked; this.limit = limit; this.dialogHolder = dialogHolder; this.avatarId = avatarId; }
  @Override public void run() {
    if (locked) { activity.showMessageDialog(activity.getString(R.string.avatar_locked, limit)); return; }
    // The dialog is read from a one-element holder, so it can be filled in after this task is
    // built; null means there is nothing to dismiss.
    Dialog dialog = dialogHolder[0];
    if (dialog != null) dialog.dismiss();
    String token = activity.getToken();
    // Without a token the dialog still closes, but nothing is queued.
    if (token == null) return;
    Logger.recordTrail("avatar " + avatarId);
    activity.executor.execute(new AvatarOrShareTask(activity, avatarId, token, 0));
  }
}
