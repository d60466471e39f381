/*
 * Buys a game in two steps. Kind 0 posts the buy request with the token and posts a kind 1
 * instance carrying the result to the main thread. Kind 1 restores the button, then opens the
 * returned checkout URL or reports the error.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import org.json.JSONObject;

public final class PurchaseRunnable implements Runnable {
    public final int kind;

    public final String slug;

    public final MainActivity activity;

    public final Button button;

    public final CharSequence label;

    public final int amount;

    public final Object payload;

    /**
     * The network step; payload holds the token.
     */
    public PurchaseRunnable(MainActivity a, String s, String token, Button b, CharSequence lbl, int amt) {
        kind = 0;
        activity = a;
        slug = s;
        payload = token;
        button = b;
        label = lbl;
        amount = amt;
    }

    /**
     * The UI step; payload holds the buy result.
     */
    public PurchaseRunnable(MainActivity a, Button b, CharSequence lbl, int amt, ApiResult r, String s) {
        kind = 1;
        activity = a;
        button = b;
        label = lbl;
        amount = amt;
        payload = r;
        slug = s;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                final String token = (String) payload;
                JSONObject body = new JSONObject();
                try {
                    body.put("slug", slug);
                } catch (Exception ignored) {
                }
                ApiResult res = DeviceAttestation.requestApi("POST", "/api/app/buy", body, token);
                activity.mainHandler.post(new PurchaseRunnable(activity, button, label, amount, res, slug)); return;
            }
            default: {
                ApiResult res = (ApiResult) payload;
                            MainActivity a = activity;
                if (!a.isFinishing()) {
                    // The button gets its original label and amount back before any outcome is
                    // shown.
                    if (button != null) WidgetFactory.styleButton(button, String.valueOf(label), amount, true);
                    String url = res.body.optString("url");
                    // Only a successful result with an https URL opens a browser.
                    if (res.isSuccess() && url.startsWith("https://")) {
                        // The slug is saved under "buying" before the browser opens.
                        a.prefs.edit().putString("buying", slug).apply();
                        try {
                            a.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                        } catch (Exception e) {
                            a.showMessageDialog(a.getString(R.string.err_server));
                        }
                    } else if (res.statusCode == 401) a.signOut(true);
                    else {
                        switch (res.getError()) {
                            case "not_for_sale": a.showMessageDialog(a.getString(R.string.err_not_for_sale)); break;
                            // "game" and "owned" also reload data, as the catalog or ownership has
                            // changed.
                            case "game":   a.showMessageDialog(a.getString(R.string.err_game_gone));
                                a.refreshData(true); break;
                            case "limit":  a.showMessageDialog(a.getString(R.string.err_limit)); break;
                            case "owned":  a.showMessageDialog(a.getString(R.string.err_owned));
                                a.refreshData(true); break;
                            default:  a.showMessageDialog(res.describe(a));
                        }
                        // Every error path except 401 ends by refreshing progress.
                        a.refreshProgress();
                    }
                }
            }
        }
return;
    }
}
