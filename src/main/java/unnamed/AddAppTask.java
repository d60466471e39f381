/*
 * Adds an app to the signed-in user's account in two steps, chosen by kind. A run with any kind
 * but 0 carries the tapped Button as payload. It sends a logged-out user to login for this slug;
 * otherwise it shows the adding label on the button and queues a kind-0 copy carrying the token on
 * the executor. That kind-0 run posts to /api/app/add and hands the result to the main handler.
 */
package unnamed;

import android.widget.Button;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import org.json.JSONObject;

public final class AddAppTask implements Runnable {
    public final int kind;

    public final MainActivity activity;
    public final String slug;
    public final boolean demoEdition;

    public final Object payload;

    public AddAppTask(MainActivity activity, String slug, boolean demoEdition, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.slug = slug;
        this.demoEdition = demoEdition;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                String token = (String) payload;
                JSONObject body = new JSONObject();
                try {
                    body.put("slug", slug);
                    // The edition field is sent only for the demo edition. A failed put is
                    // swallowed and the request still goes out with whatever the body holds.
                    if (demoEdition) body.put("edition", "demo");
                } catch (Exception ignored) {
                }
                ApiResult response = DeviceAttestation.requestApi("POST", "/api/app/add", body, token);
                activity.mainHandler.post(new ActivityUpdateTask(activity, response, slug, 0));
                break;
            }
            default: {
                Button button = (Button) payload;
                if (activity.isLoggedOut()) {
                    activity.onLogin(slug);
                    break;
                }
                WidgetFactory.styleButton(button, activity.getString(R.string.adding), 0, false);
                String token = activity.getToken();
                activity.executor.execute(new AddAppTask(activity, slug, demoEdition, token, 0));
                break;
            }
        }
    }
}
