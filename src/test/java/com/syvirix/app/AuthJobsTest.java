/*
 * Covers sign-up, e-mail verification, sign-in with and without a second factor, password reset,
 * browser sign-in, device re-keying and sign-out. Each flow clicks and types in MainActivity's
 * visible views against the store server. The helpers find views by their exact text, ignoring
 * case and skipping anything hidden, and settle() advances the main looper's clock in 100 ms steps
 * so debounced checks and countdowns fire. Codes come from the server's mailbox through lastCode,
 * and browse() reads the page the app opened and returns its app link to the activity as a new
 * intent.
 */
package com.syvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import unnamed.DeviceAttestation;

/** The account jobs (issue 10), each run from the launcher activity against the store server. */
@RunWith(RobolectricTestRunner.class)
public class AuthJobsTest {
    @Before
    public void pointAtServer() throws Exception {
        // Points the app at the store server before each test.
        Harness.pointAppAtServer(RuntimeEnvironment.getApplication());
    }

    @After
    public void endWork() throws Exception {
        Harness.endWork();
    }

    @Test
    public void signUpShowsAvailabilityRefusesAWeakPasswordAndNeedsTheTerms() {
        MainActivity a = launch().get();
        press(a, "I have an account");
        press(a, "Create account");
        // Field order on the form: username, e-mail, password.
        List<EditText> f = fields(a);
        f.get(0).setText("demo");
        // An existing name is reported once the debounced availability check has run.
        assertTrue(settle(() -> shows(a, "This username is taken"), 5000));
        String name = uniqueName();
        f.get(0).setText(name);
        f.get(1).setText(name + "@example.com");
        f.get(2).setText("short1");
        assertTrue(settle(() -> shows(a, "Username is available") && shows(a, "E-mail is available"), 5000));
        press(a, "Create account");
        // A weak password shows both the field error and the form-level hint.
        assertTrue(shows(a, "Password is too weak") && shows(a, "Fix the highlighted fields"));
        f.get(2).setText("longenough12");
        press(a, "Create account");
        // A strong password is still refused until the terms box is ticked.
        assertTrue(shows(a, "Please accept the terms"));
        checkTerms(a);
        press(a, "Create account");
        assertTrue(settle(() -> shows(a, "Verify your e-mail"), 10000));
        assertTrue(shows(a, "We sent a code to " + name + "@example.com"));
        // The username is stored as soon as the account is created, before verification.
        assertEquals(name, a.prefs.getString("user", null));
    }

    @Test
    public void verifyEmailWithTheMailedCodeAfterAResend() {
        MainActivity a = launch().get();
        String email = signUp(a, uniqueName(), "example.com");
        // The first countdown after sign-up is 45 seconds.
        assertTrue(shows(a, "Resend in 45"));
        // 46 seconds of looper time let that countdown end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        // The code mailed at sign-up is kept so the test can check that a resend issues a
        // different one.
        String first = Harness.server.lastCode(email);
        press(a, "Resend code");
        assertTrue(settle(() -> shows(a, "Code sent again"), 5000));
        // After a resend the wait becomes 60 seconds and the button stays disabled until it ends.
        assertTrue(shows(a, "Resend in 60") && !find(a, "Resend in 60").isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(find(a, "Resend code").isEnabled());
        String code = Harness.server.lastCode(email);
        assertFalse(code.equals(first));
        // Six digits submit by themselves.
        fields(a).get(0).setText(first.equals("000000") ? "111111" : "000000");
        assertTrue(settle(() -> shows(a, "Wrong code"), 5000));
        fields(a).get(0).setText(code);
        // Success shows as a toast; the verified flag and the library follow.
        assertTrue(settle(() -> "E-mail verified".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000));
        assertTrue(a.prefs.getBoolean("verified", false));
        assertTrue(settle(() -> a.rootFrame != null && shows(a, "Library"), 5000));
    }

    @Test
    public void welcomeHaveAnAccountThenSignInAfterAWrongPassword() {
        MainActivity a = launch().get();
        assertTrue(shows(a, "Welcome to Syvirix"));
        press(a, "I have an account");
        assertTrue(shows(a, "Welcome back") && find(a, "Sign in") != null);
        List<EditText> f = fields(a);
        f.get(0).setText("demo@local.test");
        f.get(1).setText("not-the-password");
        press(a, "Sign in");
        assertTrue(settle(() -> shows(a, "Wrong login or password"), 10000));
        // A wrong password leaves no token.
        assertEquals(null, a.getToken());
        f.get(1).setText("demo-pass-1");
        press(a, "Sign in");
        // The demo account's library titles show that the sign-in worked.
        assertTrue(settle(() -> shows(a, "Star Drift") && shows(a, "Crypt of Ash"), 15000));
        // last_login keeps the username even though the e-mail was typed, and it is what sign-out
        // prefills later.
        assertEquals("demo", a.prefs.getString("last_login", null));
    }

    @Test
    public void signInAsksForTheSixDigitCodeWhenTheAccountHasOne() {
        MainActivity a = launch().get();
        press(a, "I have an account");
        List<EditText> f = fields(a);
        // Only login and password at first; the code field appears once the server asks for it.
        assertEquals(2, f.size());
        f.get(0).setText("guard");
        f.get(1).setText("guard-pass-1");
        press(a, "Sign in");
        assertTrue(settle(() -> shows(a, "Enter your two-factor code"), 10000));
        f = fields(a);
        assertEquals(3, f.size());
        // The third field takes the code the server mailed for this account.
        f.get(2).setText(Harness.server.lastCode("guard@local.test"));
        press(a, "Sign in");
        assertTrue(settle(() -> a.rootFrame != null && shows(a, "Library"), 15000));
        assertEquals("guard", a.prefs.getString("user", null));
    }

    @Test
    public void forgotPasswordShowsTheLinkWasSent() {
        MainActivity a = launch().get();
        press(a, "I have an account");
        fields(a).get(0).setText("demo");
        press(a, "Forgot password?");
        assertTrue(shows(a, "Reset password"));
        // The login typed on the sign-in page is carried into the reset form.
        assertEquals("demo", fields(a).get(0).getText().toString());
        press(a, "Send link");
        assertTrue(settle(() -> shows(a, "We sent a link to demo"), 10000));
        assertTrue(shows(a, "Check your e-mail") && shows(a, "Reset on the web"));
        press(a, "Back to sign in");
        assertTrue(shows(a, "Welcome back"));
    }

    @Test
    public void continueWithGoogleSignsInThroughTheBrowser() throws Exception {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        press(a, "I have an account");
        press(a, "Continue with Google");
        String link = browse(c);
        assertTrue(link, link.startsWith("syvirix://auth?code="));
        assertTrue(settle(() -> a.rootFrame != null && a.getToken() != null, 10000));
        // The e-mail comes from the Google account after the browser round trip.
        assertEquals("player@gmail.test", a.prefs.getString("email", null));
        // g_verifier is cleared once the returned code has been used.
        assertEquals(null, a.prefs.getString("g_verifier", null));
    }

    @Test
    public void verifyWithGoogleMarksTheEmailVerified() throws Exception {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        signUp(a, uniqueName(), "gmail.com");
        // The default is true, so this fails if the flag is missing; a new account starts
        // unverified.
        assertFalse(a.prefs.getBoolean("verified", true));
        press(a, "Verify with Google");
        String link = browse(c);
        assertTrue(link, link.startsWith("syvirix://open?google=verified&code="));
        assertTrue(settle(() -> "E-mail verified".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
        assertTrue(a.prefs.getBoolean("verified", false));
        assertTrue(a.rootFrame != null);
    }

    /**
     * Job 35: the sign-in key comes with the keystore's attestation chain; a start with a key not
     * yet attested re-keys, and the server then takes the new key. A chain over a challenge the
     * server never issued is refused.
     */
    @Test
    public void startUpRekeysTheDeviceAndAnUnissuedChallengeIsRefused() throws Exception {
        MainActivity a = signIn("demo", "demo-pass-1");
        String alias = a.prefs.getString("key_alias", null);
        // The device key alias has a fixed prefix, and attested shows that the sign-in sent an
        // attestation.
        assertTrue(alias, alias.startsWith("syvirix-device-"));
        assertTrue(a.prefs.getBoolean("attested", false));
        // As after a sign-in that had no attestation: the next start re-keys.
        a.prefs.edit().putBoolean("attested", false).commit();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The AndroidKeyStore is loaded with no parameters so the old and new aliases can be
        // looked up.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // saveAttestation commits the flag first and deletes the old key after it.
        assertTrue(settle(() -> {
            try {
                return again.prefs.getBoolean("attested", false) && !ks.containsAlias(alias);
            } catch (java.security.KeyStoreException e) {
                throw new AssertionError(e);
            }
        }, 15000));
        String next = again.prefs.getString("key_alias", null);
        assertFalse(alias.equals(next));
        String token = again.getToken();
        // The session token still works after the re-key.
        assertTrue(DeviceAttestation.requestApi("GET", "/api/app/library", null, token).isSuccess());
        byte[] d = MessageDigest.getInstance("SHA-256").digest(ks.getCertificate(next).getPublicKey().getEncoded());
        StringBuilder kid = new StringBuilder();
        // The key id is the first 16 bytes of SHA-256 over the new public key as 32 hex digits; &
        // 0xff turns each byte into 0..255, e.g. byte -85 prints as "ab".
        for (int i = 0; i < 16; i++) kid.append(String.format("%02x", d[i] & 0xff));
        assertEquals(kid.toString(), DeviceAttestation.keyId);
        // A key bound to a challenge of the device's own making.
        byte[] made = new byte[32];
        new java.security.SecureRandom().nextBytes(made);
        // Wraps the random 32 bytes in the same JSON shape as a server challenge, with mode on.
        unnamed.AttestationPayload fake = DeviceAttestation.generateDeviceKey(again,
                new org.json.JSONObject().put("challenge", java.util.Base64.getEncoder().encodeToString(made)).put("mode", "on"));
        org.json.JSONObject body = new org.json.JSONObject();
        fake.writeTo(body);
        unnamed.ApiResult refused = DeviceAttestation.requestApi("POST", "/api/app/rekey", body, token);
        // The rekey is refused with attestation_invalid, and the next line checks that the current
        // key still works.
        assertEquals("attestation_invalid", refused.getError());
        assertTrue(DeviceAttestation.requestApi("GET", "/api/app/library", null, token).isSuccess());
    }

    @Test
    public void signOutReturnsToSignInWithTheLastLoginAndANewAccountThenVerifies() {
        MainActivity a = signIn("demo", "demo-pass-1");
        press(a, "Account");
        assertTrue(settle(() -> shows(a, "Sign out of this device"), 5000));
        press(a, "Sign out");
        // Confirms the "Sign out?" dialog.
        Harness.dialog("Sign out?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the sign-out 200 ms of looper time to finish.
        settle(() -> false, 200);
        assertTrue(shows(a, "Welcome back"));
        assertEquals("demo", fields(a).get(0).getText().toString());
        assertEquals(null, a.getToken());
        // The last login is prefilled, the token is gone and the cached library is cleared.
        assertEquals(null, a.prefs.getString("lib_cache", null));
        // A new account from there: once its e-mail is verified, the main layout is on screen.
        press(a, "Create account");
        String name = uniqueName();
        List<EditText> f = fields(a);
        f.get(0).setText(name);
        f.get(1).setText(name + "@example.com");
        f.get(2).setText("longenough12");
        checkTerms(a);
        press(a, "Create account");
        assertTrue(settle(() -> shows(a, "Verify your e-mail"), 10000));
        // Six digits submit by themselves, so typing the code is the last step.
        fields(a).get(0).setText(Harness.server.lastCode(name + "@example.com"));
        // The main layout's container must be attached to the window, not only built.
        assertTrue(settle(() -> a.container != null && a.container.isAttachedToWindow() && shows(a, "Library"), 10000));
        assertFalse(shows(a, "Verify your e-mail"));
    }

    // ------------------------------------------------------------ helpers (also AuthRulesTest)

    static ActivityController<MainActivity> launch() {
        // Creates, starts and resumes the activity, then gives it 200 ms of looper time for its
        // first posted work; a condition that is always false simply runs out the time.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        settle(() -> false, 200);
        return c;
    }

    /** Idles the main looper with its clock running (debounces, countdowns) until the condition holds. */
    static boolean settle(BooleanSupplier done, long ms) {
        // Wall-clock deadline; each pass advances 100 ms of looper time, tests the condition, then
        // sleeps 20 ms so background threads can post results, and an interrupt ends with false.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    static String uniqueName() {
        // Base 36 of nanoTime mod 2,000,000,000 after a u, e.g. 35 gives "uz".
        return "u" + Long.toString(System.nanoTime() % 2_000_000_000L, 36);
    }

    static boolean shows(MainActivity a, String text) {
        return find(a, text) != null;
    }

    /** The shown view whose text is exactly the given text, in any case. */
    static TextView find(MainActivity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    /** The shown button with exactly this text, in any case. */
    static TextView button(MainActivity a, String text) {
        // Only Button views match, so plain text with the same words is skipped.
        return find(a.getWindow().getDecorView(), text, Button.class);
    }

    private static TextView find(View v, String text) {
        return find(v, text, TextView.class);
    }

    private static TextView find(View v, String text, Class<? extends TextView> kind) {
        // A null or hidden view ends the search and hides its subtree; the text is trimmed and
        // compared ignoring case, and the first hit in depth-first order wins.
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (kind.isInstance(v) && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView hit = find(((ViewGroup) v).getChildAt(i), text, kind);
            if (hit != null) return hit;
        }
        return null;
    }

    /** Clicks the first shown clickable view with exactly this text (or its clickable parent). */
    static void press(MainActivity a, String text) {
        View hit = clickable(a.getWindow().getDecorView(), text);
        // On a miss the assertion message carries the screen text.
        assertNotNull("no " + text + " in\n" + Harness.screenText(a), hit);
        hit.performClick();
        // Runs the work the click posted before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View clickable(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text)) {
            // Climbs from the matching text to the first ancestor that has a click listener, so a
            // label inside a clickable row presses the row; if none has one, the search goes on
            // into the children.
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                if (p.hasOnClickListeners()) return p;
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = clickable(((ViewGroup) v).getChildAt(i), text);
            if (hit != null) return hit;
        }
        return null;
    }

    static List<EditText> fields(MainActivity a) {
        List<EditText> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<EditText> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        // Visible EditTexts in depth-first order, which is the form's field order.
        if (v instanceof EditText) out.add((EditText) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static void checkTerms(MainActivity a) {
        List<View> boxes = new ArrayList<>();
        walk(a.getWindow().getDecorView(), boxes);
        ((CheckBox) boxes.get(0)).setChecked(true);
    }

    private static void walk(View v, List<View> boxes) {
        if (v instanceof CheckBox) boxes.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), boxes);
    }

    /** Signs up from the welcome page through the form; returns the e-mail. Ends on the verify page. */
    static String signUp(MainActivity a, String name, String domain) {
        press(a, "I have an account");
        press(a, "Create account");
        List<EditText> f = fields(a);
        f.get(0).setText(name);
        f.get(1).setText(name + "@" + domain);
        f.get(2).setText("longenough12");
        checkTerms(a);
        press(a, "Create account");
        assertTrue(settle(() -> shows(a, "Verify your e-mail"), 10000));
        return name + "@" + domain;
    }

    /** Signs in from the welcome page; ends on the library. */
    static MainActivity signIn(String login, String password) {
        MainActivity a = launch().get();
        press(a, "I have an account");
        List<EditText> f = fields(a);
        f.get(0).setText(login);
        f.get(1).setText(password);
        press(a, "Sign in");
        // rootFrame is set once the main layout exists, and Library must also be on screen.
        assertTrue(settle(() -> a.rootFrame != null && shows(a, "Library"), 15000));
        return a;
    }

    /**
     * Plays the browser: opens the URL the app started, follows the stand-in Google page to its
     * syvirix:// link and hands that back to the activity (pause, new intent, resume). Returns the link.
     */
    static String browse(ActivityController<MainActivity> c) throws Exception {
        // Peeks so the started intent stays queued for the next line to take.
        assertTrue(settle(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        HttpURLConnection page = (HttpURLConnection) new URL(view.getDataString()).openConnection();
        String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("href=\"(syvirix://[^\"]+)\"").matcher(html);
        assertTrue(html, m.find());
        // Takes the first href that starts with the app's scheme and unescapes &amp; so the query
        // parameters split, e.g. code=1&amp;x=2 becomes code=1&x=2.
        String link = m.group(1).replace("&amp;", "&");
        // The new intent arrives between pause and resume, the order Android uses when a running
        // activity receives one.
        c.pause();
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        c.resume();
        return link;
    }
}
