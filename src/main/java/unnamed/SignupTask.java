/*
 * Performs signup on a worker thread. It builds a body with the credentials, device name,
 * attestation payload, terms flag and language, and posts it to the signup endpoint. It then hands
 * the response, the username and every form view to SignUpResultTask on the main thread.
 */
package unnamed;

import android.widget.Button;
import android.widget.TextView;

import com.syvirix.app.MainActivity;

import org.json.JSONObject;

public final class SignupTask
implements Runnable {
    public final AuthScreens owner;
    public final String username;
    public final String email;
    public final String password;
    public final Button submitButton;
    public final TextView usernameError;
    public final TextView generalError;
    public final TextView emailError;
    public final TextView passwordError;

    public SignupTask(AuthScreens screen, String string, String string2, String string3, Button button, TextView textView, TextView textView2, TextView textView3, TextView textView4) {
        this.owner = screen;
        this.username = string;
        this.email = string2;
        this.password = string3;
        this.submitButton = button;
        this.usernameError = textView;
        this.generalError = textView2;
        this.emailError = textView3;
        this.passwordError = textView4;
    }

    @Override
    public final void run() {
        String string = this.username;
        String string2 = this.email;
        String string3 = this.password;
        AuthScreens screen = this.owner;
        MainActivity mainActivity = screen.activity;
        ApiResult response;
        try {
            JSONObject body = new JSONObject();
            body.put("username", string);
            body.put("email", string2);
            body.put("password", string3);
            body.put("device", AuthScreens.getDeviceName());
            // A fresh challenge is fetched and a device key generated before the request, and the
            // payload writes its fields into the body.
            AttestationPayload payload = DeviceAttestation.generateDeviceKey(mainActivity, DeviceAttestation.fetchAttestChallenge());
            payload.writeTo(body);
            body.put("terms", true);
            body.put("lang", DeviceAttestation.getLanguageOrDefault(mainActivity));
            response = DeviceAttestation.requestApi("POST", "/api/app/signup", body, null);
            // The attestation is kept only if the account was created; otherwise the key alias is
            // deleted so no unused key remains.
            if (response.isSuccess()) {
                DeviceAttestation.saveAttestation(mainActivity, payload);
            } else {
                DeviceAttestation.deleteKeyAlias(payload.appId);
            }
        }
        catch (Exception exception) {
            // Any exception, including a failed challenge or key generation, yields status -1 with
            // an empty body, so a result is always posted.
            response = new ApiResult(-1, new JSONObject());
        }
        mainActivity.mainHandler.post(new SignUpResultTask(screen, this.submitButton, response, string, this.usernameError, this.generalError, this.emailError, this.passwordError));
    }
}
