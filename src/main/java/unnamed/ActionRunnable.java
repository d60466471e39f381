/*
 * Runs one of three jobs chosen by the constructor used. Kind 0 builds a login body, attaches a
 * fresh device attestation, posts it, and hands the result to the main thread. Kind 1 posts an
 * e-mail verification code with the session token and does the same. Kind 2 rebuilds the game
 * search list from the cached games and the query field; it touches views, so it must run on the
 * UI thread. The Object fields are shared slots whose meaning depends on the kind.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Work picked by kind: the login request, the e-mail verification request, or
 * refilling the game search results for the current query.
 */
public final class ActionRunnable implements Runnable {
        /**
         * 0 for login, 1 for e-mail verification, 2 for search; each constructor sets it and fills
         * the shared slots in its own way.
         */
        public final int kind;
    public final Object owner;
        public final Object primary;
        public final Object secondary;
        public final Object tertiary;
    public final Object button;
    public final KeyEvent.Callback view;
    public final EditText input;
/**
 * Login: primary, secondary and tertiary hold login, password and code; input is the code field
 * passed back to the response handler.
 */
public ActionRunnable(AuthScreens screens, String login, String password, String code, Button submitButton, EditText codeField, TextView errorView) { kind = 0; owner = screens; primary = login; secondary = password; tertiary = code; button = submitButton; input = codeField; view = errorView; }
/**
 * Verification: tertiary holds the callback run on success, not a string.
 */
public ActionRunnable(AuthScreens screens, String code, String token, Button verifyButton, WelcomeRunnable done, TextView errorView, EditText codeField) { kind = 1; owner = screens; primary = code; secondary = token; button = verifyButton; tertiary = done; input = codeField; view = errorView; }
/**
 * Search: button holds the game map and view holds the dialog, so the casts in case 2 must match
 * this layout.
 */
public ActionRunnable(MainActivity activity, LinearLayout list, EditText query, ImageView clearButton, String[] selectedSlug, LinkedHashMap gamesBySlug, AlertDialog dialog) { kind = 2; owner = activity; primary = list; input = query; secondary = clearButton; tertiary = selectedSlug; button = gamesBySlug; view = dialog; }

@Override
public void run() {
        switch (kind) {
            case 0: {
        AuthScreens screens = (AuthScreens) owner;
String login = (String) primary, password = (String) secondary, code = (String) tertiary;
Button submitButton = (Button) button;
TextView errorView = (TextView) view;
MainActivity activity = screens.activity;
                ApiResult result;
        try {
                JSONObject body = new JSONObject();
        body.put("login", login); body.put("password", password);
        // An empty code leaves the "code" key out; a null code throws here and ends in the failure
        // result below.
        if (!code.isEmpty()) body.put("code", code);
        body.put("device", AuthScreens.getDeviceName());
                // The challenge is fetched first and the new key is bound to it; the payload's
                // fields are then written into the same body.
                AttestationPayload payload = DeviceAttestation.generateDeviceKey(activity, DeviceAttestation.fetchAttestChallenge());
                payload.writeTo(body);
            result = DeviceAttestation.requestApi("POST", "/api/app/login", body, null);
        // Keep the device key only when the login went through; otherwise drop it.
        if (result.isSuccess()) DeviceAttestation.saveAttestation(activity, payload);
        else DeviceAttestation.deleteKeyAlias(payload.appId);
        } catch (Exception e) {
                // Any failure in building, attesting or sending becomes status -1 with an empty
                // body, so the response handler is still posted.
                result = new ApiResult(-1, new JSONObject()); }
                // The result is handed to the main thread, where the views can be updated.
                activity.mainHandler.post(new ResponseHandler(screens, submitButton, result, login, input, errorView)); return;
    }
case 1: {
                AuthScreens screens = (AuthScreens) owner;
            // primary goes into the body as "code". secondary is the session token, passed in the
            // slot where the buy request passes its token.
            String code = (String) primary, token = (String) secondary;
            Button verifyButton = (Button) button;
            WelcomeRunnable done = (WelcomeRunnable) tertiary;
            TextView errorView = (TextView) view;
            // A JSON failure here is ignored, and the request goes out without a code.
            JSONObject body = new JSONObject(); try { body.put("code", code); } catch (Exception ignored) {
            }
                ApiResult result = DeviceAttestation.requestApi("POST", "/api/app/verify-email", body, token);
            // This handler constructor takes the success callback, unlike the login one.
            screens.activity.mainHandler.post(new ResponseHandler(screens, verifyButton, result, done, errorView, input));
            return;
}
case 2: {
    MainActivity activity = (MainActivity) owner;
LinearLayout list = (LinearLayout) primary;
    ImageView clearButton = (ImageView) secondary;
    String[] selectedSlug = (String[]) tertiary;
    LinkedHashMap gamesBySlug = (LinkedHashMap) button;
    AlertDialog dialog = (AlertDialog) view;
    list.removeAllViews();
    // The query is lowercased with Locale.ROOT, so matching gives the same result under any device
    // locale.
    String query = input.getText().toString().trim().toLowerCase(Locale.ROOT);
    // This uses the untrimmed length, so a query of only spaces still shows the clear button.
    clearButton.setVisibility(input.length() > 0 ? View.VISIBLE : View.GONE);
    // selectedSlug[0] is reset before the list is refilled.
    selectedSlug[0] = null;
    int shown = 0;
    // LinkedHashMap iterates in insertion order, so rows keep the map's order.
    for (JSONObject game : (Collection<JSONObject>) gamesBySlug.values()) {
            String slug = game.optString("slug"), title = game.optString("title");
            // An empty query keeps every game; otherwise the title or the genre must contain it,
            // e.g. "rpg" matches genre "Action RPG".
            if (!query.isEmpty() && !title.toLowerCase(Locale.ROOT).contains(query)
            && !game.optString("genre").toLowerCase(Locale.ROOT).contains(query)) continue;
            LinearLayout row = WidgetFactory.createRowLayout(activity);
        row.setPadding(0, WidgetFactory.dpToPx(activity, 8), 0, WidgetFactory.dpToPx(activity, 8));
            ImageView cover = new ImageView(activity);
            FrameLayout art = WidgetFactory.createCoverArt(
                    activity, title, WidgetFactory.parseColorOrDefault(game.optString("accent")), 8, cover);
            ImageLoader.loadImage(
                    activity, "cover", slug, activity.getToken(), cover, WidgetFactory.dpToPx(activity, 44));
            row.addView(art, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(activity, 44), WidgetFactory.dpToPx(activity, 60)));
        ViewGroup texts = WidgetFactory.createPaddedColumn(activity, 0);
            TextView titleView = WidgetFactory.createHeadline(activity, title, 16);
            MainActivity.highlightMatch(titleView, query); WidgetFactory.setSingleEllipsizedLine(titleView); texts.addView(titleView);
            TextView genreView = WidgetFactory.createTextView(activity, game.optString("genre"), 13, 0xff9a9aa3, false);
            MainActivity.highlightMatch(genreView, query); WidgetFactory.setSingleEllipsizedLine(genreView);
            texts.addView(genreView, WidgetFactory.createTopMarginParams(activity, 2));
            LinearLayout.LayoutParams textParams = new WeightedLinearLayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            textParams.setMarginStart(WidgetFactory.dpToPx(activity, 14));
        row.addView(texts, textParams);
            // The first row stores its slug, the second sets null, and later rows keep null; so
            // the slot holds a slug only when exactly one game matched.
            selectedSlug[0] = ++shown == 1 ? slug : null;
            row.setBackground(WidgetFactory.wrapWithRipple(
                WidgetFactory.createRoundedBackground(0, WidgetFactory.dpToPx(activity, 10), 0, 0),
                WidgetFactory.dpToPx(activity, 10)));
            row.setOnClickListener(new ClickActionListener(activity, dialog, slug, 2));
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
}
// No row was added, so a "nothing found" line quoting the trimmed query in its original case takes
// the list's place.
if (list.getChildCount() == 0) {
            TextView none = WidgetFactory.createTextView(
            activity, activity.getString(R.string.search_none, input.getText().toString().trim()), 14, 0xff9a9aa3, false);
                list.addView(none, WidgetFactory.createTopMarginParams(activity, 12));
}
return;
}
}
}
}
