/*
 * Builds the account screens: sign-in, sign-up, password reset, a signup-closed notice and e-mail
 * verification, plus shared pieces such as cards, error labels, link texts and the Google button.
 * Each screen starts from createPage, which records the screen's back action on the activity,
 * swaps in a fresh view tree and returns the column to fill. Most screens then add a card through
 * addSectionCard and hand their fields and labels to listener and task objects that act on input.
 * The login, signup and forgot screens set activity.authState to name the form, signup-closed
 * clears it, and showVerify leaves it as it was. Google sign-in ends in submitGoogleToken, which
 * needs a verifier saved in prefs.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import java.util.Locale;
import java.util.regex.Pattern;

public final class AuthScreens {
    /**
     * Matches the whole string only: 3 to 20 ASCII letters, digits, underscores or dots. For
     * example "ab" fails on length and "a-b" on the hyphen. The upper bound of 20 agrees with the
     * LengthFilter on the sign-up username field.
     */
    public static final Pattern USERNAME_PATTERN = Pattern.compile("^[A-Za-z0-9_.]{3,20}$");
    /** Generation of the live username check; a reply from an older check is dropped. */
    public int usernameCheckId;
    /** Generation of the live e-mail check, its own counter separate from the username's. */
    public int emailCheckId;
    public final MainActivity activity;

    public AuthScreens(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Joins manufacturer and model with one space; trim drops the leftover edge space when either
     * part is blank, so a blank manufacturer gives just the model.
     */
    public static String getDeviceName() {
        return (Build.MANUFACTURER + " " + Build.MODEL).trim();
    }

    /**
     * Gives the keyboard a Done action key and routes the field's editor actions to a listener
     * built around the button.
     */
    public static void bindSubmitOnEnter(EditText field, Button button) {
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        field.setOnEditorActionListener(new EditorActionClickListener(button));
    }

    /**
     * A null or empty value hides the view with GONE, so it also gives up its layout space;
     * otherwise the view is shown. The text and color are applied in both cases.
     */
    public static void setTextOrHide(TextView view, String value, int color) {
        view.setText(value);
        view.setTextColor(color);
        view.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public final LinearLayout addSectionCard(LinearLayout root, String title, String subtitle, int topDp) {
        LinearLayout card = WidgetFactory.createPaddedColumn(activity, 20);
        card.setBackground(WidgetFactory.createOutlineBackground(activity, 24));
        root.addView(card, WidgetFactory.createTopMarginParams(activity, topDp));
        TextView heading = WidgetFactory.createHeadline(activity, title, 22);
        WidgetFactory.applyTextStyle(heading);
        card.addView(heading);
        if (subtitle != null) {
            card.addView(WidgetFactory.createTextView(activity, subtitle, 14, 0xFF9A9AA3, false), WidgetFactory.createTopMarginParams(activity, 4));
        }
        return card;
    }

    /**
     * authState is cleared because no form is showing. The back action is MainRunnable kind 0, the
     * same one sign-in and sign-up use. The card offers sign-in (ActionClickListener3 action 0)
     * and a non-primary browse-store button (action 1).
     */
    public final void showSignupClosed() {
        activity.authState = null;
        LinearLayout root = createPage(new MainRunnable(activity, 0), null);
        FrameLayout iconHalo = new FrameLayout(activity);
        iconHalo.setBackground(WidgetFactory.createRoundedBackground(0x148A7CFF, WidgetFactory.dpToPx(activity, 99), 0x338A7CFF, WidgetFactory.dpToPx(activity, 1)));
        iconHalo.addView(WidgetFactory.createIcon(activity, R.drawable.ic_bell, 0xFFF2B544), new FrameLayout.LayoutParams(WidgetFactory.dpToPx(activity, 32), WidgetFactory.dpToPx(activity, 32), Gravity.CENTER));
        LinearLayout.LayoutParams haloParams = new LinearLayout.LayoutParams(WidgetFactory.dpToPx(activity, 76), WidgetFactory.dpToPx(activity, 76));
        haloParams.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(iconHalo, haloParams);
        LinearLayout card = addSectionCard(root, activity.getString(R.string.signup_closed_title), activity.getString(R.string.signup_closed_text), 22);
        Button signInButton = WidgetFactory.createPrimaryButton(activity, activity.getString(R.string.signin), true);
        signInButton.setMinHeight(WidgetFactory.dpToPx(activity, 52));
        signInButton.setOnClickListener(new ActionClickListener3(this, 0));
        card.addView(signInButton, WidgetFactory.createTopMarginParams(activity, 18));
        Button browseButton = WidgetFactory.createPrimaryButton(activity, activity.getString(R.string.browse_store), false);
        browseButton.setOnClickListener(new ActionClickListener3(this, 1));
        card.addView(browseButton, WidgetFactory.createTopMarginParams(activity, 10));
    }

    /**
     * Starts empty and GONE, so it takes no space until a message is set. The polite live region
     * makes screen readers announce later text without interrupting the user.
     */
    public final TextView createErrorLabel() {
        TextView error = WidgetFactory.createTextView(activity, "", 14, 0xFFFB7185, false);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        error.setVisibility(View.GONE);
        return error;
    }

    /**
     * The back action is a DeferredCallRunnable that holds prefilledLogin. A null prefilledLogin
     * leaves the field empty. The send button's click goes to ForgotPasswordClickListener with the
     * field, the error label and the button. Done on the field is bound to that same button.
     */
    public final void showForgotPassword(String prefilledLogin) {
        activity.authState = "forgot";
        LinearLayout root = createPage(new DeferredCallRunnable(this, prefilledLogin, 1), null);
        addLogo(root, 56, 0);
        LinearLayout card = addSectionCard(root, activity.getString(R.string.forgot_title), activity.getString(R.string.forgot_sub), 22);
        EditText loginField = WidgetFactory.createTextField(activity, activity.getString(R.string.hint_login), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        loginField.setAutofillHints("emailAddress");
        if (prefilledLogin != null) loginField.setText(prefilledLogin);
        TextView errorText = createErrorLabel();
        Button sendButton = WidgetFactory.createPrimaryButton(activity, activity.getString(R.string.forgot_send), true);
        sendButton.setMinHeight(WidgetFactory.dpToPx(activity, 52));
        card.addView(loginField, WidgetFactory.createTopMarginParams(activity, 18));
        card.addView(errorText, WidgetFactory.createTopMarginParams(activity, 10));
        card.addView(sendButton, WidgetFactory.createTopMarginParams(activity, 14));
        bindSubmitOnEnter(loginField, sendButton);
        // The link task gets the field itself rather than prefilledLogin, so whatever is typed by
        // the time of the tap is available to it.
        root.addView(createLinkText(activity.getString(R.string.back_to_signin), 0xFFF2B544, new TextSubmitTask(this, loginField, 1)), WidgetFactory.createTopMarginParams(activity, 14));
        sendButton.setOnClickListener(new ForgotPasswordClickListener(this, loginField, errorText, sendButton));
    }

    /**
     * Builds the shared page shell. It layers a gradient host, an optional full-bleed image under
     * a dark scrim, an inset-aware container and a fill-viewport scroll view. Inside sits a 24-dp
     * padded, vertically centered column whose first row holds the back arrow (only when
     * backAction is non-null), a spacer and the language chip. The tree replaces the activity's
     * whole content, and the returned column is what each screen fills.
     */
    public final LinearLayout createPage(Runnable backAction, String imageAsset) {
        // Stored, and the back callback refreshed, before anything is built, so updateBackCallback
        // already sees this page's action, or null for pages without back.
        activity.pendingTask = backAction;
        activity.updateBackCallback();
        FrameLayout scrimHost = new FrameLayout(activity);
        scrimHost.setBackground(createBackgroundGradient());
        // With an image asset, the host holds the center-cropped image and a three-stop dark
        // gradient over it. The image is decorative and hidden from accessibility.
        if (imageAsset != null) {
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            scrimHost.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Requested at the screen's width in pixels.
            ImageCache.loadBackground(activity, image, imageAsset, activity.getResources().getDisplayMetrics().widthPixels);
            scrimHost.addView(WidgetFactory.createGradientView(activity, false, 0x7A090B10, 0xB8090B10, 0xF4090B10), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        FrameLayout safeContainer = new FrameLayout(activity);
        // Without an image the container paints a second gradient over the host's. With one it
        // stays transparent so the image and scrim show through.
        if (imageAsset == null) {
            safeContainer.setBackground(createBackgroundGradient());
        }
        safeContainer.setOnApplyWindowInsetsListener(new PaddingInsetsListener());
        scrimHost.addView(safeContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ScrollView scrollView = new ScrollView(activity);
        // Fill-viewport makes the column at least as tall as the screen, so CENTER_VERTICAL can
        // center short forms; taller forms scroll.
        scrollView.setFillViewport(true);
        safeContainer.addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout root = WidgetFactory.createPaddedColumn(activity, 24);
        root.setGravity(Gravity.CENTER_VERTICAL);
        scrollView.addView(root);
        LinearLayout topRow = WidgetFactory.createRowLayout(activity);
        if (backAction != null) {
            View backButton = WidgetFactory.createIconButton(activity, R.drawable.ic_back, activity.getString(R.string.back), Color.WHITE);
            backButton.setOnClickListener(new RunnableClickListener(backAction, 1));
            topRow.addView(backButton, new LinearLayout.LayoutParams(WidgetFactory.dpToPx(activity, 48), WidgetFactory.dpToPx(activity, 48)));
        }
        // Zero width with weight 1 absorbs the spare width, which pushes the language chip to the
        // row's end.
        topRow.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        TextView languageButton = WidgetFactory.createTextView(activity, DeviceAttestation.getLanguageLabel(activity, DeviceAttestation.getLanguageOrDefault(activity)), 13, Color.WHITE, true);
        languageButton.setGravity(Gravity.CENTER_VERTICAL);
        languageButton.setMinHeight(WidgetFactory.dpToPx(activity, 36));
        languageButton.setPadding(WidgetFactory.dpToPx(activity, 14), 0, WidgetFactory.dpToPx(activity, 14), 0);
        languageButton.setBackground(WidgetFactory.wrapWithRipple(WidgetFactory.createRoundedBackground(0x14FFFFFF, WidgetFactory.dpToPx(activity, 99), 0x24FFFFFF, WidgetFactory.dpToPx(activity, 1)), WidgetFactory.dpToPx(activity, 99)));
        languageButton.setContentDescription(activity.getString(R.string.change_language));
        languageButton.setOnClickListener(new ActionClickListener3(this, 2));
        topRow.addView(languageButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(topRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // setContentView discards whatever screen was showing before.
        activity.setContentView(scrimHost);
        // Alpha is set to 0 right after the swap and then animated to 1 over 180 ms, so the page
        // fades in instead of appearing at once.
        root.setAlpha(0f);
        root.animate().alpha(1f).setDuration(180).start();
        return root;
    }

    /**
     * Radial gradient of radius 520 dp, centered 15% across the top edge. It runs from two
     * translucent tints to opaque 0xFF0C0C0E at the rim. Each call makes a new drawable, so the
     * two uses in createPage get separate instances.
     */
    public final GradientDrawable createBackgroundGradient() {
        GradientDrawable background = new GradientDrawable();
        background.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        background.setColors(new int[]{0x408A7CFF, 0x204FD6FF, 0xFF0C0C0E});
        background.setGradientRadius(WidgetFactory.dpToPx(activity, 520));
        background.setGradientCenter(0.15f, 0.0f);
        return background;
    }

    /**
     * Reads the verifier saved under g_verifier. When it is absent, the Google failure toast is
     * shown and nothing is sent. Otherwise the auth code, the verifier and totpCode, which may be
     * null, go to NetworkTask kind 0 on the background executor.
     */
    public final void submitGoogleToken(String authCode, String totpCode) {
        String pkceVerifier = activity.prefs.getString("g_verifier", null);
        if (pkceVerifier == null) {
            Toast.makeText(activity, R.string.google_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // The "signing in" toast is shown only when totpCode is null.
        if (totpCode == null) Toast.makeText(activity, R.string.signing_in, Toast.LENGTH_SHORT).show();
        activity.executor.execute(new NetworkTask(this, authCode, pkceVerifier, totpCode, 0));
    }

    /**
     * Adds a non-primary button 18 dp below the previous view, followed by a centered divider
     * text. The listener gets the label resource, isVerifyStep and the form's error label, so one
     * builder serves sign-in, sign-up and verify.
     */
    public final void addGoogleButton(LinearLayout parent, int labelRes, boolean isVerifyStep, TextView errorText) {
        Button button = WidgetFactory.createPrimaryButton(activity, activity.getString(labelRes), false);
        button.setMinHeight(WidgetFactory.dpToPx(activity, 52));
        button.setOnClickListener(new GoogleButtonListener(this, button, labelRes, isVerifyStep, errorText));
        parent.addView(button, WidgetFactory.createTopMarginParams(activity, 18));
        TextView dividerText = WidgetFactory.createTextView(activity, activity.getString(R.string.google_or), 13, 0xFF5E5E68, false);
        dividerText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        dividerText.setGravity(Gravity.CENTER);
        parent.addView(dividerText, WidgetFactory.createTopMarginParams(activity, 10));
    }

    /**
     * Link-styled text: bold, centered and at least 48 dp tall for touch, with a ripple over a
     * transparent 12-dp rounded background. A tap runs action through RunnableClickListener kind
     * 0.
     */
    public final TextView createLinkText(String text, int color, Runnable action) {
        TextView link = WidgetFactory.createTextView(activity, text, 15, color, true);
        link.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        link.setGravity(Gravity.CENTER);
        link.setMinHeight(WidgetFactory.dpToPx(activity, 48));
        link.setPadding(WidgetFactory.dpToPx(activity, 8), 0, WidgetFactory.dpToPx(activity, 8), 0);
        link.setBackground(WidgetFactory.wrapWithRipple(WidgetFactory.createRoundedBackground(0, WidgetFactory.dpToPx(activity, 12), 0, 0), WidgetFactory.dpToPx(activity, 12)));
        link.setOnClickListener(new RunnableClickListener(action, 0));
        return link;
    }

    /**
     * authRequired only picks the card subtitle, the sign-in-needed text instead of the usual one.
     * The back action is MainRunnable kind 0 over the gold-particles background.
     */
    public final void showLogin(String prefilledEmail, boolean authRequired) {
        activity.authState = "login";
        LinearLayout root = createPage(new MainRunnable(activity, 0), "gold-particles");
        addLogo(root, 72, 4);
        TextView appName = WidgetFactory.createTextView(activity, activity.getString(R.string.wordmark), 26, Color.WHITE, true);
        appName.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        appName.setGravity(Gravity.CENTER);
        appName.setLetterSpacing(0.32f);
        root.addView(appName, WidgetFactory.createTopMarginParams(activity, 16));
        TextView tagline = WidgetFactory.createTextView(activity, activity.getString(R.string.tagline), 15, 0xFF9A9AA3, false);
        tagline.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tagline.setGravity(Gravity.CENTER);
        root.addView(tagline, WidgetFactory.createTopMarginParams(activity, 4));
        LinearLayout card = addSectionCard(root, activity.getString(R.string.signin_title), activity.getString(authRequired ? R.string.signin_needed : R.string.signin_sub), 28);
        EditText loginField = WidgetFactory.createTextField(activity, activity.getString(R.string.hint_login), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        loginField.setAutofillHints("username");
        // Next moves focus on to the password field; only the password and code fields submit on
        // Done.
        loginField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        if (prefilledEmail != null) loginField.setText(prefilledEmail);
        EditText passwordField = WidgetFactory.createTextField(activity, activity.getString(R.string.hint_password), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setAutofillHints("password");
        // The code field starts GONE with a 6-digit cap and is still handed to LoginClickListener
        // along with the other fields.
        EditText codeField = WidgetFactory.createTextField(activity, activity.getString(R.string.hint_code), InputType.TYPE_CLASS_NUMBER);
        codeField.setAutofillHints("smsOTPCode");
        codeField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        codeField.setVisibility(View.GONE);
        TextView errorText = createErrorLabel();
        Button signInButton = WidgetFactory.createPrimaryButton(activity, activity.getString(R.string.signin), true);
        signInButton.setMinHeight(WidgetFactory.dpToPx(activity, 52));
        // The Google button goes first in the card, above the login field, and shares the form's
        // error label.
        addGoogleButton(card, R.string.google_continue, false, errorText);
        card.addView(loginField, WidgetFactory.createTopMarginParams(activity, 14));
        card.addView(wrapWithPasswordToggle(passwordField), WidgetFactory.createTopMarginParams(activity, 12));
        card.addView(codeField, WidgetFactory.createTopMarginParams(activity, 12));
        // Like the reset screen's back link, this gets the login field itself, so the current
        // entry is available at tap time.
        TextView forgotLink = createLinkText(activity.getString(R.string.forgot_link), 0xFF9A9AA3, new TextSubmitTask(this, loginField, 0));
        forgotLink.setTextSize(14);
        LinearLayout.LayoutParams forgotParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // END puts the link on the right in left-to-right layouts and on the left in right-to-left
        // ones.
        forgotParams.gravity = Gravity.END;
        forgotParams.topMargin = WidgetFactory.dpToPx(activity, 4);
        card.addView(forgotLink, forgotParams);
        card.addView(errorText, WidgetFactory.createTopMarginParams(activity, 4));
        card.addView(signInButton, WidgetFactory.createTopMarginParams(activity, 14));
        bindSubmitOnEnter(passwordField, signInButton);
        bindSubmitOnEnter(codeField, signInButton);
        root.addView(createLinkText(activity.getString(R.string.join), 0xFFF2B544, new WelcomeRunnable(this, 3)), WidgetFactory.createTopMarginParams(activity, 16));
        TextView legalText = WidgetFactory.createTextView(activity, activity.getString(R.string.login_foot), 12, 0xFF5E5E68, false);
        legalText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        legalText.setGravity(Gravity.CENTER);
        root.addView(legalText, WidgetFactory.createTopMarginParams(activity, 8));
        signInButton.setOnClickListener(new LoginClickListener(this, loginField, passwordField, codeField, errorText, signInButton));
    }

    /**
     * Corner radius is 29% of the size: 72 dp gives 20.88 dp and 56 dp gives 16.24 dp.
     * clipToOutline trims the artwork to that rounded background.
     */
    public final void addLogo(LinearLayout root, int sizeDp, int marginTopDp) {
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.ic_launcher_art);
        logo.setBackground(WidgetFactory.createRoundedBackground(0xFF121214, WidgetFactory.dpToPx(activity, sizeDp * 0.29f), 0x12FFFFFF, WidgetFactory.dpToPx(activity, 1)));
        logo.setClipToOutline(true);
        logo.setContentDescription(activity.getString(R.string.app_name));
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(WidgetFactory.dpToPx(activity, sizeDp), WidgetFactory.dpToPx(activity, sizeDp));
        logoParams.gravity = Gravity.CENTER_HORIZONTAL;
        logoParams.topMargin = WidgetFactory.dpToPx(activity, marginTopDp);
        root.addView(logo, logoParams);
    }

    /**
     * 56 dp of end padding keeps the text clear of the 52-dp toggle pinned to the field's end.
     * Relative padding puts that gap on the correct side in RTL. The toggle's background is
     * removed so only the eye icon shows, and its listener gets both the field and the toggle.
     */
    public final FrameLayout wrapWithPasswordToggle(EditText passwordField) {
        passwordField.setPaddingRelative(WidgetFactory.dpToPx(activity, 16), WidgetFactory.dpToPx(activity, 14), WidgetFactory.dpToPx(activity, 56), WidgetFactory.dpToPx(activity, 14));
        FrameLayout wrapper = new FrameLayout(activity);
        wrapper.addView(passwordField, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View toggle = WidgetFactory.createIconButton(activity, R.drawable.ic_eye, activity.getString(R.string.show_password), 0xFF9A9AA3);
        toggle.setBackground(null);
        toggle.setOnClickListener(new ClickActionListener(this, passwordField, toggle, 0));
        wrapper.addView(toggle, new FrameLayout.LayoutParams(WidgetFactory.dpToPx(activity, 52), WidgetFactory.dpToPx(activity, 52), Gravity.END | Gravity.CENTER_VERTICAL));
        return wrapper;
    }

    /**
     * A missing signup_open pref counts as open. An explicit false redirects to the signup-closed
     * page, which clears authState itself.
     */
    public final void showSignup() {
        if (!activity.prefs.getBoolean("signup_open", true)) {
            showSignupClosed();
            return;
        }
        activity.authState = "signup";
        LinearLayout root = createPage(new MainRunnable(activity, 0), "gold-particles");
        addLogo(root, 56, 0);
        LinearLayout card = addSectionCard(root, activity.getString(R.string.signup_title), activity.getString(R.string.signup_sub), 18);
        EditText usernameField = WidgetFactory.createTextField(activity, activity.getString(R.string.hint_username), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        usernameField.setAutofillHints("username");
        // A cap of 20 matches the upper bound of USERNAME_PATTERN.
        usernameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        usernameField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        TextView usernameHint = WidgetFactory.createTextView(activity, activity.getString(R.string.username_help), 12, 0xFF5E5E68, false);
        EditText emailField = WidgetFactory.createTextField(activity, activity.getString(R.string.hint_email), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setAutofillHints("emailAddress");
        emailField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        TextView emailHint = WidgetFactory.createTextView(activity, "", 12, 0xFF5E5E68, false);
        emailHint.setVisibility(View.GONE);
        EditText passwordField = WidgetFactory.createTextField(activity, activity.getString(R.string.hint_password), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setAutofillHints("newPassword");
        // Caps password input at 200 characters.
        passwordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        LinearLayout strengthRow = WidgetFactory.createRowLayout(activity);
        // Four equal-weight bars, 4 dp tall, with 6 dp gaps after the first. They start faint and
        // are handed to the password task.
        View[] strengthBars = new View[4];
        for (int index = 0; index < 4; index++) {
            strengthBars[index] = new View(activity);
            strengthBars[index].setBackground(WidgetFactory.createRoundedBackground(0x1FFFFFFF, WidgetFactory.dpToPx(activity, 99), 0, 0));
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(0, WidgetFactory.dpToPx(activity, 4), 1);
            if (index > 0) barParams.setMarginStart(WidgetFactory.dpToPx(activity, 6));
            strengthRow.addView(strengthBars[index], barParams);
        }
        // The bars are hidden from accessibility. The polite live-region hint below them is what
        // screen readers hear.
        strengthRow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        TextView passwordHint = WidgetFactory.createTextView(activity, activity.getString(R.string.pw_help), 12, 0xFF5E5E68, false);
        passwordHint.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout termsRow = WidgetFactory.createRowLayout(activity);
        termsRow.setGravity(Gravity.TOP);
        CheckBox termsCheckbox = new CheckBox(activity);
        termsCheckbox.setButtonTintList(ColorStateList.valueOf(0xFFF2B544));
        // The checkbox is described with both link texts because its visible label is a separate
        // text view.
        termsCheckbox.setContentDescription(activity.getString(R.string.terms_link) + ", " + activity.getString(R.string.privacy_link));
        termsRow.addView(termsCheckbox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        String termsTemplate = activity.getString(R.string.terms_link);
        String privacyTemplate = activity.getString(R.string.privacy_link);
        // Both link texts are inserted into the agreement template, then found again with indexOf
        // to place the link spans.
        String fullText = activity.getString(R.string.terms_agree, termsTemplate, privacyTemplate);
        SpannableString spannable = new SpannableString(fullText);
        // Set when a link span handles the tap, so the text click does not toggle the checkbox
        boolean[] linkConsumed = {false};
        int termsIndex = fullText.indexOf(termsTemplate);
        // When a translation alters the inserted text, indexOf returns -1 and the span is skipped,
        // leaving plain text. Only the first occurrence gets linked.
        if (termsIndex >= 0) spannable.setSpan(new LinkClickableSpan(this, linkConsumed, "/terms"), termsIndex, termsIndex + termsTemplate.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int privacyIndex = fullText.indexOf(privacyTemplate);
        if (privacyIndex >= 0) spannable.setSpan(new LinkClickableSpan(this, linkConsumed, "/privacy"), privacyIndex, privacyIndex + privacyTemplate.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView termsText = WidgetFactory.createTextView(activity, "", 13, 0xFF9A9AA3, false);
        termsText.setText(spannable);
        // LinkMovementMethod is what makes the clickable spans respond to taps.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setHighlightColor(0x338A7CFF);
        termsText.setPadding(WidgetFactory.dpToPx(activity, 4), WidgetFactory.dpToPx(activity, 6), 0, WidgetFactory.dpToPx(activity, 6));
        termsText.setOnClickListener(new ActionClickListener(linkConsumed, termsCheckbox, 0));
        termsRow.addView(termsText, WidgetFactory.createWeightedLayoutParams());
        TextView errorText = createErrorLabel();
        Button createButton = WidgetFactory.createPrimaryButton(activity, activity.getString(R.string.create_account), true);
        createButton.setMinHeight(WidgetFactory.dpToPx(activity, 52));
        addGoogleButton(card, R.string.google_continue, false, errorText);
        card.addView(usernameField, WidgetFactory.createTopMarginParams(activity, 14));
        card.addView(usernameHint, WidgetFactory.createTopMarginParams(activity, 6));
        card.addView(emailField, WidgetFactory.createTopMarginParams(activity, 14));
        card.addView(emailHint, WidgetFactory.createTopMarginParams(activity, 6));
        card.addView(wrapWithPasswordToggle(passwordField), WidgetFactory.createTopMarginParams(activity, 14));
        card.addView(strengthRow, WidgetFactory.createTopMarginParams(activity, 10));
        card.addView(passwordHint, WidgetFactory.createTopMarginParams(activity, 6));
        card.addView(termsRow, WidgetFactory.createTopMarginParams(activity, 14));
        card.addView(errorText, WidgetFactory.createTopMarginParams(activity, 8));
        card.addView(createButton, WidgetFactory.createTopMarginParams(activity, 14));
        bindSubmitOnEnter(passwordField, createButton);
        root.addView(createLinkText(activity.getString(R.string.have_account), 0xFFF2B544, new WelcomeRunnable(this, 1)), WidgetFactory.createTopMarginParams(activity, 14));
        // One-element arrays give each validation task a slot it can write and read across
        // keystrokes, one Runnable per field.
        Runnable[] pendingUsernameRunnable = new Runnable[1];
        Runnable[] pendingEmailRunnable = new Runnable[1];
        // Username and email use the same task class, kinds 0 and 1, each with its own slot and
        // hint. The password uses NetworkTask kind 1 with the bars and its hint.
        FieldValidationTask onUsernameChanged = new FieldValidationTask(this, usernameField, pendingUsernameRunnable, usernameHint, 0);
        usernameField.addTextChangedListener(new TextChangeListener(onUsernameChanged, 0));
        FieldValidationTask onEmailChanged = new FieldValidationTask(this, emailField, pendingEmailRunnable, emailHint, 1);
        emailField.addTextChangedListener(new TextChangeListener(onEmailChanged, 0));
        NetworkTask onPasswordChanged = new NetworkTask(this, passwordField, strengthBars, passwordHint, 1);
        passwordField.addTextChangedListener(new TextChangeListener(onPasswordChanged, 0));
        // The submit listener gets every field, every hint, the error label and the terms
        // checkbox.
        createButton.setOnClickListener(new SignUpFormClickListener(this, usernameField, emailField, passwordField, usernameHint, emailHint, passwordHint, errorText, termsCheckbox, createButton));
    }

    /**
     * Shows the countdown label, then posts ResendCountdownTask with the current seconds to run
     * one second later; at zero or below it shows the plain resend label instead. With resetStyle
     * false, a button that is no longer attached to a window ends the loop, so a page swap stops
     * the countdown. showVerify passes 45 and true, so the first step runs even before the button
     * reaches the window.
     */
    public final void startResendCountdown(Button button, int seconds, boolean resetStyle) {
        if (!resetStyle && !button.isAttachedToWindow()) return;
        if (seconds <= 0) {
            WidgetFactory.styleButton(button, activity.getString(R.string.resend), 1, true);
            return;
        }
        WidgetFactory.styleButton(button, activity.getString(R.string.resend_in, WidgetFactory.formatNumber(activity, seconds, 0)), 1, false);
        activity.mainHandler.postDelayed(new ResendCountdownTask(this, button, seconds), 1000);
    }

    /**
     * When required there is no back arrow and resend starts locked for 45 seconds. Otherwise the
     * back arrow and the verify-later link both run the same welcome runnable. authState is left
     * unchanged.
     */
    public final void showVerify(boolean required) {
        Runnable welcome = new WelcomeRunnable(this, 2);
        LinearLayout root = createPage(required ? null : welcome, null);
        FrameLayout iconHalo = new FrameLayout(activity);
        iconHalo.setBackground(WidgetFactory.createRoundedBackground(0x148A7CFF, WidgetFactory.dpToPx(activity, 99), 0x338A7CFF, WidgetFactory.dpToPx(activity, 1)));
        iconHalo.addView(WidgetFactory.createIcon(activity, R.drawable.ic_bell, 0xFFF2B544), new FrameLayout.LayoutParams(WidgetFactory.dpToPx(activity, 32), WidgetFactory.dpToPx(activity, 32), Gravity.CENTER));
        LinearLayout.LayoutParams haloParams = new LinearLayout.LayoutParams(WidgetFactory.dpToPx(activity, 76), WidgetFactory.dpToPx(activity, 76));
        haloParams.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(iconHalo, haloParams);
        String email = activity.prefs.getString("email", "");
        // The subtitle names the stored email, falling back to the stored username when the email
        // is empty.
        LinearLayout card = addSectionCard(root, activity.getString(R.string.verify_title), activity.getString(R.string.verify_sub, email.isEmpty() ? activity.prefs.getString("user", "") : email), 22);
        EditText codeField = WidgetFactory.createTextField(activity, "", InputType.TYPE_CLASS_NUMBER);
        codeField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        codeField.setAutofillHints("smsOTPCode");
        codeField.setTextSize(28);
        codeField.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        // Monospace and wide spacing keep the six digit slots even. Forced LTR keeps the digits in
        // order under right-to-left layouts.
        codeField.setLetterSpacing(0.5f);
        codeField.setTextDirection(View.TEXT_DIRECTION_LTR);
        codeField.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        codeField.setGravity(Gravity.CENTER);
        codeField.setHint("\u2022\u2022\u2022\u2022\u2022\u2022");
        codeField.setContentDescription(activity.getString(R.string.hint_code));
        TextView errorText = createErrorLabel();
        Button verifyButton = WidgetFactory.createPrimaryButton(activity, activity.getString(R.string.verify_btn), true);
        verifyButton.setMinHeight(WidgetFactory.dpToPx(activity, 52));
        Button resendButton = WidgetFactory.createPrimaryButton(activity, activity.getString(R.string.resend), false);
        if (email.toLowerCase(Locale.ROOT).matches(".*@(gmail|googlemail)\\.com"))
            addGoogleButton(card, R.string.google_verify, true, errorText);
        card.addView(codeField, WidgetFactory.createTopMarginParams(activity, 18));
        card.addView(errorText, WidgetFactory.createTopMarginParams(activity, 10));
        card.addView(verifyButton, WidgetFactory.createTopMarginParams(activity, 14));
        card.addView(resendButton, WidgetFactory.createTopMarginParams(activity, 10));
        bindSubmitOnEnter(codeField, verifyButton);
        root.addView(createLinkText(activity.getString(R.string.verify_later), 0xFF9A9AA3, welcome), WidgetFactory.createTopMarginParams(activity, 14));
        // Each edit of the code runs TaskRunnable2 kind 1 with the field and the verify button.
        TaskRunnable2 onCodeChanged = new TaskRunnable2(codeField, verifyButton, 1);
        codeField.addTextChangedListener(new TextChangeListener(onCodeChanged, 0));
        verifyButton.setOnClickListener(new VerifySubmitListener(this, codeField, errorText, verifyButton, welcome));
        resendButton.setOnClickListener(new ClickActionListener(this, resendButton, errorText, 1));
        // When verification is optional, resend is ready straight away.
        if (required) startResendCountdown(resendButton, 45, true);
        codeField.requestFocus();
    }
}
