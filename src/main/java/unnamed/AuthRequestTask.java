/*
 * Runs one auth request off the main thread and hands the ApiResult back to the UI through the
 * activity's mainHandler. The constructor picks the mode by argument order: (login, Button,
 * TextView) gives a forgot-password request and (token, TextView, Button) gives a
 * resend-verification request. Both modes post their result runnable with the same button and
 * message view.
 */
package unnamed;

import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

/** Auth request workers. mode 0 = forgot, mode 1 = resend-verification. */
public final class AuthRequestTask implements Runnable {
  public final int mode;
  public final AuthScreens owner;
  public final String login;
  public final Button submitButton;
  public final TextView messageView;
  public AuthRequestTask(AuthScreens owner, String login, Button submitButton, TextView messageView) { mode = 0; this.owner = owner; this.login = login; this.submitButton = submitButton; this.messageView = messageView; }
  /**
   * The token is stored in the login field, and run reads it from there as the session token for
   * mode 1.
   */
  public AuthRequestTask(AuthScreens owner, String token, TextView messageView, Button submitButton) { mode = 1; this.owner = owner; this.login = token; this.messageView = messageView; this.submitButton = submitButton; }
  @Override public void run() {
    switch (mode) {
      // Mode 0 lands here: the body is {"login": login} and the fourth argument, the session
      // token, is null.
      default: {
        JSONObject body = new JSONObject();
        try { body.put("login", login); } catch (Exception ex) { /* ignored */ }
        ApiResult result = DeviceAttestation.requestApi("POST", "/api/app/forgot", body, null);
        owner.activity.mainHandler.post(new MultiTaskRunnable(owner, submitButton, result, login, messageView));
        break;
      }
      case 1: {
        // Resend sends an empty body; in this mode login holds the session token, which goes as
        // the fourth argument.
        ApiResult result = DeviceAttestation.requestApi("POST", "/api/app/resend-verification", new JSONObject(), login);
        owner.activity.mainHandler.post(new NetworkTask(owner, result, messageView, submitButton, 3));
        break;
      }
    }
  }
}
