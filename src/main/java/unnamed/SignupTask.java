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

    public SignupTask(AuthScreens owner, String username, String email, String password, Button submitButton, TextView usernameError, TextView generalError, TextView emailError, TextView passwordError) {
        this.owner = owner;
        this.username = username;
        this.email = email;
        this.password = password;
        this.submitButton = submitButton;
        this.usernameError = usernameError;
        this.generalError = generalError;
        this.emailError = emailError;
        this.passwordError = passwordError;
    }

    @Override
    public final void run() {
        MainActivity activity = this.owner.activity;
        ApiResult response;
        try {
            JSONObject body = new JSONObject();
            body.put("username", this.username);
            body.put("email", this.email);
            body.put("password", this.password);
            body.put("device", AuthScreens.getDeviceName());
            // A fresh challenge is fetched and a device key generated before the request, and the
            // payload writes its fields into the body.
            AttestationPayload payload = DeviceAttestation.generateDeviceKey(activity, DeviceAttestation.fetchAttestChallenge());
            payload.writeTo(body);
            body.put("terms", true);
            body.put("lang", DeviceAttestation.getLanguageOrDefault(activity));
            response = DeviceAttestation.requestApi("POST", "/api/app/signup", body, null);
            // The attestation is kept only if the account was created; otherwise the key alias is
            // deleted so no unused key remains.
            if (response.isSuccess()) {
                DeviceAttestation.saveAttestation(activity, payload);
            } else {
                DeviceAttestation.deleteKeyAlias(payload.appId);
            }
        }
        catch (Exception exception) {
            // Any exception, including a failed challenge or key generation, yields status -1 with
            // an empty body, so a result is always posted.
            response = new ApiResult(-1, new JSONObject());
        }
        activity.mainHandler.post(new SignUpResultTask(this.owner, this.submitButton, response, this.username, this.usernameError, this.generalError, this.emailError, this.passwordError));
    }
}
