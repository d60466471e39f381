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
        public final int kind;
    public final Object owner;
        public final Object primary;
        public final Object secondary;
        public final Object tertiary;
    public final Object button;
    public final KeyEvent.Callback view;
    public final EditText input;
/**
 * Kind 0 is the login. The fields are reused differently per kind.
 */
public ActionRunnable(AuthScreens a, String login, String pass, String code, Button b, EditText et, TextView st) { kind = 0; owner = a; primary = login; secondary = pass; tertiary = code; button = b; input = et; view = st; }
/**
 * Kind 1 is the e-mail verification.
 */
public ActionRunnable(AuthScreens a, String em, String tk, Button b, WelcomeRunnable done, TextView st, EditText et) { kind = 1; owner = a; primary = em; secondary = tk; button = b; tertiary = done; input = et; view = st; }
/**
 * Kind 2 refills the search list.
 */
public ActionRunnable(MainActivity a, LinearLayout list, EditText q, ImageView clear, String[] first, LinkedHashMap byslug, AlertDialog d) { kind = 2; owner = a; primary = list; input = q; secondary = clear; tertiary = first; button = byslug; view = d; }

@Override
public void run() {
        switch (kind) {
            case 0: {
        AuthScreens o = (AuthScreens) owner;
// Despite the local names, primary holds the login, secondary the password and tertiary the code.
String email = (String) primary, login = (String) secondary, dn = (String) tertiary;
Button b = (Button) button;
TextView s = (TextView) view;
MainActivity a = o.activity;
                ApiResult res;
        try {
                JSONObject body = new JSONObject();
        body.put("login", email); body.put("password", login);
        // An empty code leaves "code" out of the body.
        if (!dn.isEmpty()) body.put("code", dn);
        body.put("device", AuthScreens.getDeviceName());
                // A challenge is fetched and a device key generated before the request, and the
                // key's payload goes into the same body.
                AttestationPayload att = DeviceAttestation.generateDeviceKey(a, DeviceAttestation.fetchAttestChallenge());
                att.writeTo(body);
            res = DeviceAttestation.requestApi("POST", "/api/app/login", body, null);
        // Keep the device key only when the login went through; otherwise drop it.
        if (res.isSuccess()) DeviceAttestation.saveAttestation(a, att);
        else DeviceAttestation.deleteKeyAlias(att.appId);
        } catch (Exception e) {
                // Any failure becomes status -1 with an empty body, so the handler always gets a
                // result to restore the UI.
                res = new ApiResult(-1, new JSONObject()); }
                a.mainHandler.post(new ResponseHandler(o, b, res, email, input, s)); return;
    }
case 1: {
                AuthScreens o = (AuthScreens) owner;
            // primary goes into the body as "code". secondary is passed in the slot where the buy
            // request passes its token.
            String code = (String) primary, email = (String) secondary;
            Button b = (Button) button;
            WelcomeRunnable done = (WelcomeRunnable) tertiary;
            TextView s = (TextView) view;
            JSONObject body = new JSONObject(); try { body.put("code", code); } catch (Exception ignored) {
            }
                ApiResult res = DeviceAttestation.requestApi("POST", "/api/app/verify-email", body, email);
            o.activity.mainHandler.post(new ResponseHandler(o, b, res, done, s, input));
            return;
}
case 2: {
    MainActivity a = (MainActivity) owner;
LinearLayout list = (LinearLayout) primary;
    ImageView clear = (ImageView) secondary;
    String[] first = (String[]) tertiary;
    LinkedHashMap byslug = (LinkedHashMap) button;
    AlertDialog d = (AlertDialog) view;
    list.removeAllViews();
    // The query is folded with Locale.ROOT, so matching doesn't shift with the device locale.
    String q = input.getText().toString().trim().toLowerCase(Locale.ROOT);
    // The clear icon shows for any text, including whitespace only.
    clear.setVisibility(input.length() > 0 ? View.VISIBLE : View.GONE);
    // first[0] is reset before the list is refilled.
    first[0] = null;
    int shown = 0;
    // Rows follow the map's insertion order.
    for (JSONObject base : (Collection<JSONObject>) byslug.values()) {
            String slug = base.optString("slug"), name = base.optString("title");
            // An empty query lists every game. Otherwise the title or the genre must contain the
            // query.
            if (!q.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(q)
            && !base.optString("genre").toLowerCase(Locale.ROOT).contains(q)) continue;
            LinearLayout row = WidgetFactory.createRowLayout(a);
        row.setPadding(0, WidgetFactory.dpToPx(a, 8), 0, WidgetFactory.dpToPx(a, 8));
            ImageView cover = new ImageView(a);
            FrameLayout art = WidgetFactory.createCoverArt(
                    a, name, WidgetFactory.parseColorOrDefault(base.optString("accent")), 8, cover);
            ImageLoader.loadImage(
                    a, "cover", slug, a.getToken(), cover, WidgetFactory.dpToPx(a, 44));
            row.addView(art, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(a, 44), WidgetFactory.dpToPx(a, 60)));
        ViewGroup texts = WidgetFactory.createPaddedColumn(a, 0);
            TextView nm = WidgetFactory.createHeadline(a, name, 16);
            MainActivity.highlightMatch(nm, q); WidgetFactory.setSingleEllipsizedLine(nm); texts.addView(nm);
            TextView gn = WidgetFactory.createTextView(a, base.optString("genre"), 13, 0xff9a9aa3, false);
            MainActivity.highlightMatch(gn, q); WidgetFactory.setSingleEllipsizedLine(gn);
            texts.addView(gn, WidgetFactory.createTopMarginParams(a, 2));
            LinearLayout.LayoutParams tw = new WeightedLinearLayoutParams(0, -2, 1);
            tw.setMarginStart(WidgetFactory.dpToPx(a, 14));
        row.addView(texts, tw);
            // Holds the slug after the first row and becomes null from the second on. It names a
            // game only when exactly one matched; three matches leave null.
            first[0] = ++shown == 1 ? slug : null;
            row.setBackground(WidgetFactory.wrapWithRipple(
                WidgetFactory.createRoundedBackground(0, WidgetFactory.dpToPx(a, 10), 0, 0),
                WidgetFactory.dpToPx(a, 10)));
            row.setOnClickListener(new ClickActionListener(a, d, slug, 2));
            list.addView(row, new LinearLayout.LayoutParams(-1, -2));
}
// The message shows the trimmed query as typed, not lower-cased.
if (list.getChildCount() == 0) {
            TextView none = WidgetFactory.createTextView(
            a, a.getString(R.string.search_none, input.getText().toString().trim()), 14, 0xff9a9aa3, false);
                list.addView(none, WidgetFactory.createTopMarginParams(a, 12));
}
return;
}
}
}
}
