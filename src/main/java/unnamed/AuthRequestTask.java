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
  /**
   * The two constructors differ only in the order of Button and TextView, and that order picks the
   * mode.
   */
  public AuthRequestTask(AuthScreens o, String l, Button b, TextView tv) { mode = 0; owner = o; login = l; submitButton = b; messageView = tv; }
  public AuthRequestTask(AuthScreens o, String l, TextView tv, Button b) { mode = 1; owner = o; login = l; messageView = tv; submitButton = b; }
  @Override public void run() {
    switch (mode) {
      default: {
        String l = login;
        JSONObject b = new JSONObject();
        // If the put fails, the body stays empty and the request is still sent.
        try { b.put("login", l); } catch (Exception ex) { /* ignored */ }
        // Blocking request made on this thread. The result is posted to the main handler for the
        // UI.
        ApiResult r = DeviceAttestation.requestApi("POST", "/api/app/forgot", b, null);
        AuthScreens s = owner; s.activity.mainHandler.post(new MultiTaskRunnable(s, submitButton, r, l, messageView));
        break;
      }
      case 1: {
        String login1 = login;
        // Resend sends an empty body, and the login goes as the fourth argument.
        ApiResult rr = DeviceAttestation.requestApi("POST", "/api/app/resend-verification", new JSONObject(), login1);
        AuthScreens s = owner; s.activity.mainHandler.post(new NetworkTask(s, rr, messageView, submitButton, 3));
        break;
      }
    }
  }
}
