/*
 * Robolectric tests for the account screens of MainActivity, driven through helpers imported from
 * AuthJobsTest: the local form checks, how each server error code becomes a field and form
 * message, and how login replies are handled. Before each test the app is pointed at the Harness
 * server, and after each test Harness.endWork runs, so every test launches against a known
 * endpoint. The private helpers fill a form, press its button and block until the button is
 * enabled again or the next page shows. That wait is what lets each step read the reply to the
 * previous request.
 */
package com.syvirix.app;

import static com.syvirix.app.AuthJobsTest.button;
import static com.syvirix.app.AuthJobsTest.checkTerms;
import static com.syvirix.app.AuthJobsTest.fields;
import static com.syvirix.app.AuthJobsTest.find;
import static com.syvirix.app.AuthJobsTest.launch;
import static com.syvirix.app.AuthJobsTest.press;
import static com.syvirix.app.AuthJobsTest.settle;
import static com.syvirix.app.AuthJobsTest.shows;
import static com.syvirix.app.AuthJobsTest.uniqueName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import java.security.Security;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.KeyStoreStub;

/** The rules under the account jobs: form checks, error-code messages and login reply handling. */
@RunWith(RobolectricTestRunner.class)
public class AuthRulesTest {
    @Before
    public void pointAtServer() throws Exception {
        Harness.pointAppAtServer(RuntimeEnvironment.getApplication());
    }

    @After
    public void endWork() throws Exception {
        Harness.endWork();
    }

    @Test
    public void authFormsCheckTheirFieldsAndNameEachServerError() {
        // Empty submits on the sign-in and reset forms must each show their own prompt before any
        // field is filled.
        MainActivity a = launch().get();
        press(a, "I have an account");
        press(a, "Sign in");
        assertTrue(shows(a, "Enter your login and password"));
        press(a, "Forgot password?");
        press(a, "Send link");
        assertTrue(shows(a, "Enter your username or e-mail"));
        press(a, "Back to sign in");
        press(a, "Create account");
        List<EditText> f = fields(a);
        // Local checks: every bad field at once.
        f.get(0).setText("a!");
        f.get(1).setText("not-an-email");
        f.get(2).setText("nine-char");
        press(a, "Create account");
        assertTrue(shows(a, "Username is not valid") && shows(a, "Enter a valid e-mail"));
        assertTrue(shows(a, "Password is too weak") && shows(a, "Fix the highlighted fields"));
        checkTerms(a);
        // Server codes, each on its field and the form line.
        String name = uniqueName();
        // "demo" is an existing username; the count of 2 below means the message shows once under
        // the field and once on the form line.
        submit(a, "demo", name + "@example.com", "longenough12");
        assertEquals(2, count(a, "This username is taken"));
        submit(a, name, "demo@local.test", "longenough12");
        assertEquals(2, count(a, "This e-mail is already registered"));
        submit(a, name, name + "@example.com", "lettersonlyhere");
        assertTrue(shows(a, "Use at least 8 characters, with letters and digits.") && shows(a, "Password is too weak"));
        // No device key (keystore failure): nothing is sent, the device message shows.
        Security.removeProvider("AndroidKeyStore");
        try {
            submit(a, name, name + "@example.com", "longenough12");
        } finally {
            KeyStoreStub.install();
        }
        assertTrue(shows(a, "Can't sign in on this device. Check your connection."));
        // The same data now succeeds, because the failed attempt sent nothing and the fresh name
        // is still free.
        submit(a, name, name + "@example.com", "longenough12");
        assertTrue(shows(a, "Verify your e-mail"));
        // The verify page sends only six digits.
        fields(a).get(0).setText("123");
        press(a, "Verify");
        assertTrue(shows(a, "Wrong code") && button(a, "Verify").isEnabled());
    }

    @Test
    public void loginRepliesShowCodeFieldCredentialsAndLimitAnd401SignsOut() {
        MainActivity a = launch().get();
        press(a, "I have an account");
        String nobody = uniqueName();
        signIn(a, nobody, "whatever-1");
        // Two fields after the reply means no code field was added for an unknown login.
        assertTrue(shows(a, "Wrong login or password") && fields(a).size() == 2);
        // code_required shows the code field; a wrong code is "Wrong code".
        signIn(a, "guard@local.test", "guard-pass-1");
        assertTrue(shows(a, "Enter your two-factor code"));
        EditText code = fields(a).get(2);
        // Picks whichever of two fixed codes differs from the one the server last issued for this
        // login, so the code is always wrong.
        code.setText("000000".equals(Harness.server.lastCode("guard@local.test")) ? "111111" : "000000");
        signIn(a, "guard@local.test", "guard-pass-1");
        assertTrue(shows(a, "Wrong code"));
        code.setText("");
        // Five failures of one login, then the server's limit.
        for (int i = 0; i < 4; i++) signIn(a, nobody, "whatever-1");
        assertTrue(shows(a, "Wrong login or password"));
        signIn(a, nobody, "whatever-1");
        assertTrue(shows(a, "Too many attempts. Please wait a moment."));
        assertEquals(null, a.getToken());
        // A token the server no longer knows: the library refresh answers 401 and signs out.
        a.prefs.edit().putString("token", "stale-token").putString("last_login", "demo").commit();
        MainActivity b = launch().get();
        assertTrue(settle(() -> shows(b, "Welcome back"), 10000));
        // After the sign-out the login field is refilled from last_login and no token remains.
        assertEquals("demo", fields(b).get(0).getText().toString());
        assertEquals(null, b.getToken());
    }

    /** Fills the sign-in form, submits and waits for the button to come back. */
    private static void signIn(MainActivity a, String login, String password) {
        fields(a).get(0).setText(login);
        fields(a).get(1).setText(password);
        press(a, "Sign in");
        // button may be null when the page has replaced the form, hence the null check before
        // isEnabled.
        assertTrue(settle(() -> button(a, "Sign in") != null && button(a, "Sign in").isEnabled(), 10000));
    }

    private static void submit(MainActivity a, String name, String email, String password) {
        List<EditText> f = fields(a);
        f.get(0).setText(name);
        f.get(1).setText(email);
        f.get(2).setText(password);
        press(a, "Create account");
        // && binds tighter than ||, so the null check guards only the button branch. The wait ends
        // on the verify page (success) or on a re-enabled button (any failed reply).
        assertTrue(settle(() -> shows(a, "Verify your e-mail") || button(a, "Create account") != null && button(a, "Create account").isEnabled(), 10000));
    }

    private static int count(MainActivity a, String text) {
        // Counts exact matches among all texts under the window, so a message shown on a field and
        // on the form line counts 2.
        return Collections.frequency(Harness.texts(a.getWindow().getDecorView()), text);
    }
}
