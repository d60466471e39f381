package unnamed;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.WeakHashMap;
import java.util.function.IntFunction;

/**
 * Stateless holder of shared view factories. The typeface caches below are static, so the first
 * face built for a weight tier is reused by every later caller and context.
 */
public abstract class WidgetFactory {
    public static Typeface typeface;
    /**
     * Cache for weights of 800 and above.
     */
    public static Typeface extraBoldTypeface;
    /**
     * Cache for weights 700 to 799.
     */
    public static Typeface boldTypeface;
    /**
     * Cache for weights below 700. Whichever weight in a tier is requested first is reused for the
     * whole tier: if 500 is requested first, a later request for 400 returns the 500 face. A
     * sans-serif fallback is cached the same way and is never retried.
     */
    public static Typeface regularTypeface;
    /**
     * Weak keys, so a progress bar that is no longer referenced elsewhere can drop out of the map.
     * Each bar has at most one tracked animator.
     */
    public static final WeakHashMap<ProgressBar, ObjectAnimator> progressAnimators = new WeakHashMap<>();

    /** Runs the action on click with haptic feedback. */
    public static void setClickAction(View view, Runnable action) { view.setOnClickListener(new RunnableClickListener(action, 4)); }

    /** Animates progress increases; uses a brief linear pass while an earlier animation was still running. */
    public static void setProgressAnimated(ProgressBar progressBar, int progress) {
        if (progressBar == null) return;
        // The entry is taken out before cancelling. Whether the old animator was still running
        // decides the timing of the next one.
        ObjectAnimator old = progressAnimators.remove(progressBar);
        boolean chase = old != null && old.isRunning();
        if (old != null) old.cancel();
        int current = progressBar.getProgress();
        // Decreases, disabled animations, indeterminate bars, and bars that are detached or not
        // shown jump straight to the value. Nothing is stored in the map in that case.
        if (progress <= current || !android.animation.ValueAnimator.areAnimatorsEnabled() || progressBar.isIndeterminate() || !progressBar.isAttachedToWindow() || !progressBar.isShown()) { progressBar.setProgress(progress); return; }
        ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", current, progress);
        // A fresh run lasts 280 ms plus half the jump, capped at 700: a jump of 200 takes 380 ms,
        // and any jump of 840 or more takes 700 ms. A chase interrupts a running animation, so it
        // uses a fixed 320 ms linear pass instead of starting a new deceleration.
        animator.setDuration(chase ? 320 : Math.min(700, 280 + (progress - current) / 2)); animator.setInterpolator(chase ? new android.view.animation.LinearInterpolator() : new DecelerateInterpolator(1.6f)); animator.addListener(new AnimatorCleanupListener(progressBar, 0)); progressAnimators.put(progressBar, animator); animator.start();
    }

    /**
     * Fills a bar that was left empty until attached (the account XP bar) to its value in
     * thousandths. Posted shortly after attach, so the bar is shown and the fill animates; the
     * animator is tracked in progressAnimators, where the bar's detach listener cancels it.
     */
    public static void setShimmerTier(ShimmerProgressBar bar, int progress) { setProgressAnimated(bar, progress); }

    /** Returns a system insets snapshot across old and edge-to-edge window APIs. */
    @SuppressWarnings("deprecation")
    public static int[] getSystemInsets(WindowInsets insets) {
        // On API 30 and later the bars include the display cutout. The bottom inset takes the
        // larger of the bars and the keyboard, so content clears whichever is taller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
            // Array order is left, top, right, bottom on both paths.
            return new int[]{bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom)};
        }
        // Older APIs only offer the deprecated system-window getters.
        return new int[]{insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()};
    }

    /** Creates the standard text view used throughout the interface. */
    public static TextView createTextView(Context context, String value, float sizeSp, int colour, boolean medium) {
        // A colour of -1 is opaque white. The medium flag picks both the medium family and the
        // BOLD style.
        TextView view = new TextView(context); view.setText(value); view.setTextSize(sizeSp); view.setTextColor(colour); view.setLineSpacing(0, 1.2f); view.setTypeface(Typeface.create(medium ? "sans-serif-medium" : "sans-serif", medium ? Typeface.BOLD : Typeface.NORMAL)); view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START); return view;
    }

    /** Applies the heading treatment to large titles. */
    public static TextView createHeadline(Context context, String value, float sizeSp) { TextView headline = createTextView(context, value, sizeSp, Color.WHITE, true); headline.setTypeface(getTypeface(context, 700)); headline.setLetterSpacing(-0.01f); headline.setLineSpacing(0, 1.1f); return headline; }

    /** Extra-bold, tightly spaced display text with a soft shadow. */
    public static TextView createDisplayText(Context context, String value, float sizeSp) { TextView display = createTextView(context, value, sizeSp, Color.WHITE, true); display.setTypeface(getTypeface(context, 800)); display.setLetterSpacing(-0.025f); display.setLineSpacing(0, 0.98f); display.setIncludeFontPadding(false); display.setShadowLayer(dpToPx(context, 12), 0, dpToPx(context, 2), 0x99000000); return display; }

    /** Applies letter spacing unless the text contains Arabic or Han characters. */
    public static void setLetterSpacingUnlessComplexScript(TextView view, float spacing) { CharSequence text = view.getText(); for (int index = 0; index < text.length(); index++) { Character.UnicodeScript script = Character.UnicodeScript.of(text.charAt(index)); if (script == Character.UnicodeScript.ARABIC || script == Character.UnicodeScript.HAN) return; } view.setLetterSpacing(spacing); }

    /** Builds a cached Manrope typeface at the requested weight, falling back to sans-serif. */
    public static Typeface getTypeface(Context context, int weight) { Typeface cached = weight >= 800 ? extraBoldTypeface : weight >= 700 ? boldTypeface : regularTypeface; if (cached != null) return cached; Typeface constructed; try { constructed = new Typeface.Builder(context.getAssets(), "fonts/Manrope.ttf").setFontVariationSettings("'wght' " + weight).build(); if (constructed == null) throw new RuntimeException(); } catch (Throwable unsupported) { constructed = Typeface.create("sans-serif", weight >= 700 ? Typeface.BOLD : Typeface.NORMAL); } if (weight >= 800) extraBoldTypeface = constructed; else if (weight >= 700) boldTypeface = constructed; else regularTypeface = constructed; return constructed; }

    /** Creates a rounded single-line input field with a highlighted focused state. */
    public static EditText createTextField(Context context, String hint, int inputType) {
        EditText field = new EditText(context);
        field.setHint(hint); field.setSingleLine(true); field.setInputType(inputType); field.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL)); field.setTextSize(16); field.setTextColor(Color.WHITE); field.setHintTextColor(0xFF5E5E68); field.setMinHeight(dpToPx(context, 52));
        // The focused state must be added before the empty default set. A StateListDrawable uses
        // the first matching entry, so the reverse order would never show focus.
        GradientDrawable normal = createRoundedBackground(0xFF151923, dpToPx(context, 14), 0, 0); GradientDrawable focused = createRoundedBackground(0xFF1C2130, dpToPx(context, 14), 0xFFF2B544, dpToPx(context, 1)); StateListDrawable background = new StateListDrawable(); background.addState(new int[]{android.R.attr.state_focused}, focused); background.addState(new int[]{}, normal);
        // Padding comes after the background because setting a background can replace the view's
        // padding with the drawable's own.
        field.setBackground(background); field.setPadding(dpToPx(context, 16), dpToPx(context, 14), dpToPx(context, 16), dpToPx(context, 14));
        return field;
    }
    /** Creates an upper-case bold caption with wide letter spacing. */
    public static TextView createCaption(Context context, String value, int colour) { TextView caption = createTextView(context, value.toUpperCase(DeviceAttestation.getPrimaryLocale(context)), 11, colour, true); caption.setTypeface(getTypeface(context, 700)); setLetterSpacingUnlessComplexScript(caption, 0.12f); return caption; }

    /** Formats currency minor units (the currency's own fraction digits) in the user's locale, defaulting to USD when no code is given. */
    public static String formatCurrency(Context context, long amountMinor, String currency) { NumberFormat format = NumberFormat.getCurrencyInstance(DeviceAttestation.getPrimaryLocale(context)); try { format.setCurrency(Currency.getInstance(currency == null || currency.isEmpty() ? "USD" : currency)); } catch (Exception ignored) {} int digits = Math.max(0, format.getCurrency().getDefaultFractionDigits()); format.setMinimumFractionDigits(digits); format.setMaximumFractionDigits(digits); return format.format(amountMinor / Math.pow(10, digits)); }

    /** Formats a byte count as a localized KB, MB or GB string. */
    public static String formatFileSize(Context context, long bytes) { if (bytes >= 1024L * 1024L * 1024L) return context.getString(R.string.size_gb, formatNumber(context, bytes / 1024d / 1024d / 1024d, 1)); if (bytes >= 1024L * 1024L) return context.getString(R.string.size_mb, formatNumber(context, bytes / 1024d / 1024d, 1)); return context.getString(R.string.size_kb, formatNumber(context, Math.max(1, bytes / 1024), 0)); }

    /** Formats a number in the user's locale with a fixed number of fraction digits. */
    public static String formatNumber(Context context, double value, int decimals) { java.text.NumberFormat format = java.text.NumberFormat.getInstance(DeviceAttestation.getPrimaryLocale(context)); format.setMinimumFractionDigits(decimals); format.setMaximumFractionDigits(decimals); return format.format(value); }

    /** Formats a value given in tenths of a percent as a localized percentage. */
    public static String formatPercent(ContextWrapper context, int tenthsOfPercent) { return java.text.NumberFormat.getPercentInstance(DeviceAttestation.getPrimaryLocale(context)).format(tenthsOfPercent / 1000d); }

    /** Moves each RGB channel a third of the way towards white, returning an opaque colour. */
    public static int lighten(int colour) {
        // The input alpha is discarded.
        int red = (colour >> 16) & 255, green = (colour >> 8) & 255, blue = colour & 255;
        // Each channel gains a third of its distance to 255, truncated. For example, 48 becomes 48
        // + 207 / 3 = 117, while 255 stays 255. The result is always opaque.
        return 0xFF000000 | ((red + (255 - red) / 3) << 16) | ((green + (255 - green) / 3) << 8) | (blue + (255 - blue) / 3);
    }

    /** Adds a consistent status chip for card metadata. */
    public static TextView createChip(Context context, String value, int colour) { TextView chip = createTextView(context, value.toUpperCase(DeviceAttestation.getPrimaryLocale(context)), 10, colour == Color.WHITE || colour == 0xFF9A9AA3 ? Color.WHITE : lighten(colour), true); chip.setBackground(createRoundedBackground(colour == Color.WHITE || colour == 0xFF9A9AA3 ? 0x1FFFFFFF : withAlpha(colour, 46), dpToPx(context, 6), 0, 0)); chip.setPadding(dpToPx(context, 7), dpToPx(context, 4), dpToPx(context, 7), dpToPx(context, 4)); setSingleEllipsizedLine(chip); DeviceAttestation.applyLanguageTypography(chip, 10, 0); return chip; }

    /** Adds alpha without changing the source colour's RGB value. */
    public static int withAlpha(int colour, int alpha) { return (colour & 0xFFFFFF) | (alpha << 24); }

    /** Converts a small text label into an outlined badge. */
    public static TextView createLabel(Context context, String text, int colour) { TextView view = createTextView(context, text.toUpperCase(DeviceAttestation.getPrimaryLocale(context)), 10, colour == Color.WHITE ? 0xFF0B0D12 : lighten(colour), true); setLetterSpacingUnlessComplexScript(view, 0.06f); view.setTypeface(getTypeface(context, 800)); view.setBackground(createRoundedBackground(colour == Color.WHITE ? 0xF2FFFFFF : 0xD90E1014, dpToPx(context, 6), colour == Color.WHITE ? 0 : withAlpha(colour, 128), dpToPx(context, 1))); view.setPadding(dpToPx(context, 8), dpToPx(context, 4), dpToPx(context, 8), dpToPx(context, 4)); setSingleEllipsizedLine(view); DeviceAttestation.applyLanguageTypography(view, 10, 0.06f); return view; }

    /** Builds a cover frame with a tinted gradient and initials placeholder beneath the given image. */
    public static FrameLayout createCoverArt(Context context, String title, int colour, float cornerDp, ImageView image) {
        FrameLayout cover = new FrameLayout(context);
        // The first stop keeps the tint's RGB at alpha 0x55 and ignores its own alpha.
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0x55000000 | (colour & 0xFFFFFF), 0xFF232328, 0xFF121214});
        // Clipping to the outline makes the image corners follow the rounded background.
        background.setCornerRadius(dpToPx(context, cornerDp)); cover.setBackground(background); cover.setClipToOutline(true);
        // Words are split on whitespace, em dashes and hyphens. At most two initials are taken,
        // only from words that start with a letter. For example, "the dark-tower" gives "TD". A
        // title with no such word leaves the placeholder empty.
        StringBuilder initials = new StringBuilder(); for (String word : title.split("[\\s—-]+")) if (!word.isEmpty() && Character.isLetter(word.charAt(0)) && initials.length() < 2) initials.append(Character.toUpperCase(word.charAt(0)));
        // Added before the image, so the initials show only where the image draws nothing. The
        // placeholder is hidden from accessibility because the image carries the description.
        TextView placeholder = createTextView(context, initials.toString(), 22, (colour & 0xFFFFFF) | 0xCC000000, true); placeholder.setGravity(Gravity.CENTER); placeholder.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); cover.addView(placeholder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setContentDescription(context.getString(R.string.cover_art, title)); cover.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return cover;
    }

    /** Limits the text to one line ending in an ellipsis. */
    public static void setSingleEllipsizedLine(TextView view) { view.setMaxLines(1); view.setEllipsize(TextUtils.TruncateAt.END); }

    /** Parses a colour string, falling back to the accent colour when it is invalid. */
    public static int parseColorOrDefault(String value) { try { return Color.parseColor(value); } catch (Exception ignored) { return 0xFFF2B544; } }

    /** Creates a decorative view backed by a shimmer drawable. */
    public static View createRingView(MainActivity activity, float sizeDp) { View ring = new View(activity); ring.setBackground(new ShimmerDrawable(dpToPx(activity, sizeDp))); ring.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); return ring; }

    /** Creates an extra-bold 20sp title. */
    public static TextView createTitleText(MainActivity activity, String value) { TextView title = createTextView(activity, value, 20, Color.WHITE, true); title.setTypeface(getTypeface(activity, 800)); title.setLetterSpacing(-0.02f); title.setLineSpacing(0, 1.0f); applyTextStyle(title); return title; }

    /** Applies the API 28+ text treatment through the compatibility helper. */
    public static void applyTextStyle(TextView view) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) CompatUtils.setHeading(view); }

    /** Sets the text; when not yet attached, shows the zero value and defers the real one until attach. */
    public static void setAnimatedText(TextView view, int generation, IntFunction<String> text) {
        // The generation is both the value passed to the formatter and the gate below.
        String value = text.apply(generation); view.setText(value);
        // With animations off, an attached view, or a generation of zero or less, the real text
        // stays as set.
        if (!ValueAnimator.areAnimatorsEnabled() || view.isAttachedToWindow() || generation <= 0) return;
        // The minimum width is measured from the real text, padding included, so the view does not
        // grow when that text replaces the zero value. The content description keeps the real
        // value while zero is displayed.
        int width = (int) Math.ceil(view.getPaint().measureText(value)); view.setMinWidth(view.getPaddingLeft() + width + view.getPaddingRight()); view.setContentDescription(value); view.setText(text.apply(0)); view.addOnAttachStateChangeListener(new TextTypingAttachListener(generation, view, text, value));
    }

    /** Creates a decorative tinted icon. */
    public static ImageView createIcon(Context context, int drawable, int tint) { ImageView icon = new ImageView(context); icon.setImageResource(drawable); icon.setImageTintList(ColorStateList.valueOf(tint)); icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); return icon; }

    /** Creates a round, rippled icon button with a 48dp minimum touch target. */
    public static ImageView createIconButton(Context context, int drawable, String description, int tint) { ImageView button = new ImageView(context); button.setImageResource(drawable); button.setImageTintList(ColorStateList.valueOf(tint)); button.setScaleType(ImageView.ScaleType.CENTER); button.setContentDescription(description); button.setBackground(wrapWithRipple(createRoundedBackground(0x1AFFFFFF, dpToPx(context, 999), 0, 0), dpToPx(context, 999))); button.setClickable(true); button.setFocusable(true); button.setMinimumWidth(dpToPx(context, 48)); button.setMinimumHeight(dpToPx(context, 48)); return button; }

    /** Places the icon inline before the button text as an image span. */
    public static void setIconLeft(Button button, int drawable) { Drawable icon = button.getContext().getDrawable(drawable).mutate(); int size = dpToPx(button.getContext(), 20); icon.setBounds(0, 0, size, size); icon.setTint(button.getCurrentTextColor()); button.setCompoundDrawablesRelative(null, null, null, null); CharSequence text = new SpannableStringBuilder("\u2002 ").append(button.getText().toString()); ((SpannableStringBuilder) text).setSpan(new ImageSpan(icon, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? DynamicDrawableSpan.ALIGN_CENTER : DynamicDrawableSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); button.setText(text); }

    /** Wraps a drawable in a light ripple with a rounded mask. */
    public static RippleDrawable wrapWithRipple(Drawable base, float cornerDp) { return new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), base, createRoundedBackground(Color.WHITE, cornerDp, 0, 0)); }

    /** Creates a rounded fill with an optional stroke. */
    public static GradientDrawable createRoundedBackground(int colour, float cornerDp, int strokeColour, int strokeDp) {
        // Radius and stroke width are used as pixels without conversion, so callers pass converted
        // values. A stroke width of 0 or less means no outline, and the stroke colour is then
        // ignored.
        GradientDrawable background = new GradientDrawable(); background.setColor(colour); background.setCornerRadius(cornerDp); if (strokeDp > 0) background.setStroke(strokeDp, strokeColour); return background;
    }

    /** Attaches the press-scale touch feedback. */
    public static void setPressEffect(View view) { view.setOnTouchListener(new PressScaleTouchListener()); }

    /** Sets the elevation and, on API 28+, the shadow colour. */
    public static void setElevationWithShadow(View view, int shadowColour, float dp) { view.setElevation(dpToPx(view.getContext(), dp)); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { view.setOutlineSpotShadowColor(shadowColour); view.setOutlineAmbientShadowColor(shadowColour); } }

    /** Fades and slides the children in with a staggered delay. */
    public static void animateChildrenIn(LinearLayout layout) {
        // With animations disabled the children are left untouched at full opacity and position.
        if (!android.animation.ValueAnimator.areAnimatorsEnabled()) return;
        // The start state is set synchronously so children never flash in place. The delay grows
        // by 55 ms per child and is capped after seven steps, so every child from the eighth
        // onward starts at 385 ms.
        for (int index = 0, delay = 0; index < layout.getChildCount(); index++) { View child = layout.getChildAt(index); child.setAlpha(0f); child.setTranslationY(dpToPx(layout.getContext(), 22)); child.animate().alpha(1f).translationY(0f).setStartDelay(Math.min(delay++, 7) * 55L).setDuration(380).setInterpolator(new DecelerateInterpolator(2f)).start(); }
    }

    /** Translucent diagonal gradient with a faint outline. */
    public static GradientDrawable createOutlineBackground(Context context, float cornerDp) { GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0x1CFFFFFF, 0x0AFFFFFF, 0x06FFFFFF}); background.setCornerRadius(dpToPx(context, cornerDp)); background.setStroke(dpToPx(context, 1), 0x1FFFFFFF); return background; }

    /** Rounded horizontal progress bar with the accent gradient fill. */
    public static ShimmerProgressBar createProgressBar(MainActivity activity) {
        // A 99 dp radius keeps both ends fully rounded on any bar thinner than twice that.
        float radius = dpToPx(activity, 99f);
        ShimmerProgressBar progress = new ShimmerProgressBar(activity, radius);
        // With a max of 1000, one unit of progress is a tenth of a percent.
        progress.setMax(1000);
        GradientDrawable track = createRoundedBackground(0x1FFFFFFF, radius, 0, 0);
        GradientDrawable fill = createGradientTrack(radius);
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{track, new ClipDrawable(fill, Gravity.START, ClipDrawable.HORIZONTAL)});
        // These ids let the ProgressBar find the track and the clip layer. The clip layer's level
        // follows progress, revealing the fill from the start edge.
        drawable.setId(0, android.R.id.background); drawable.setId(1, android.R.id.progress);
        progress.setProgressDrawable(drawable);
        // Only the indeterminate mode is tinted; determinate progress shows the gradient fill.
        progress.setIndeterminateTintList(ColorStateList.valueOf(0xFFF2B544));
        return progress;
    }

    /** Rounded left-to-right accent gradient used as the progress fill. */
    public static GradientDrawable createGradientTrack(float cornerDp) { GradientDrawable track = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFF7D27A, 0xFFF2B544, 0xFFE09A2B}); track.setCornerRadius(cornerDp); return track; }

    /** Rounded horizontal progress bar filled with a gradient of the given colour. */
    public static ShimmerProgressBar createGradientProgressBar(MainActivity activity, int accent) {
        float radius = dpToPx(activity, 99f);
        ShimmerProgressBar progress = new ShimmerProgressBar(activity, radius);
        progress.setMax(1000);
        // The gradient runs from the accent at alpha 204 (80%) to fully opaque.
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{withAlpha(accent, 204), withAlpha(accent, 255)});
        gradient.setCornerRadius(radius);
        Drawable filled = createRoundedBackground(0x1affffff, radius, 0x26ffffff, dpToPx(activity, 1));
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{filled, new ClipDrawable(gradient, Gravity.START, ClipDrawable.HORIZONTAL)});
        drawable.setId(0, android.R.id.background); drawable.setId(1, android.R.id.progress);
        // Hidden from accessibility, so it is not announced separately.
        progress.setProgressDrawable(drawable); progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return progress;
    }

    /** Builds the shared button and applies the style of the given kind. */
    public static Button createButton(Context context, String text, int kind) {
        // Removing the state list animator drops the default press elevation animation.
        Button btn = new Button(context); btn.setAllCaps(false); btn.setTextSize(15); btn.setTypeface(getTypeface(context, 800)); DeviceAttestation.applyLanguageTypography(btn, 13, 0.06f); btn.setMaxLines(1); btn.setStateListAnimator(null);
        // Both the TextView and View minimums are set because both constrain measurement. This
        // keeps a 48 dp touch target.
        btn.setMinHeight(dpToPx(context, 48)); btn.setMinimumHeight(dpToPx(context, 48)); btn.setMinWidth(dpToPx(context, 48)); btn.setMinimumWidth(dpToPx(context, 48));
        btn.setPadding(dpToPx(context, 20), 0, dpToPx(context, 20), 0);
        btn.setCompoundDrawablePadding(dpToPx(context, 8));
        // Styling runs last so text, colours and background are applied after sizing. New buttons
        // always start enabled.
        styleButton(btn, text, kind, true);
        return btn;
    }

    /** Re-skins a button for the given kind and enabled state; disabled buttons get a grey style. */
    public static void styleButton(Button btn, String text, int kind, boolean enabled) {
        Context context = btn.getContext();
        float cornerRadius = dpToPx(context, 12);
        // Null text becomes empty. Text is upper-cased with the primary locale.
        btn.setText(text == null ? "" : text.toUpperCase(DeviceAttestation.getPrimaryLocale(context)));
        btn.setEnabled(enabled);
        GradientDrawable background; int textColour;
        // Kinds: 0 gradient, 1 outline, 2 solid accent, 3 tinted, 4 dark outlined. Because default
        // shares case 1, any other value gets the outline style.
        switch (kind) {
            case 0:
                // Accent gradient with a thin translucent stroke.
                background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFF8C64C, 0xFFE09B15});
                // This stroke is 1 raw pixel, not 1 dp.
                background.setCornerRadius(cornerRadius); background.setStroke(1, 0x80FFE082); textColour = 0xFF141210; break;
            default:
            case 1:
                // Translucent white fill with a light outline.
                background = createRoundedBackground(0x14FFFFFF, cornerRadius, 0x4DFFFFFF, dpToPx(context, 1)); textColour = Color.WHITE; break;
            case 2:
                // Solid accent fill.
                background = createRoundedBackground(0xFFF2B544, cornerRadius, 0, 0); textColour = 0xFF141210; break;
            case 3:
                // Faint tinted fill with matching text.
                background = createRoundedBackground(0x1FFB7185, cornerRadius, 0, 0); textColour = 0xFFFB7185; break;
            case 4:
                // Dark fill with an outline matching the text colour.
                background = createRoundedBackground(0xFF1F1B14, cornerRadius, 0xFFF5B62A, Math.max(1, Math.round(dpToPx(context, 1.5f)))); textColour = 0xFFF5B62A; break;
        }
        // The disabled style replaces both the chosen background and the text colour, whatever the
        // kind. The ripple still wraps it.
        if (!enabled) {
            background = createRoundedBackground(0x0FFFFFFF, cornerRadius, 0, 0);
            textColour = 0xFF5E5E68;
        }
        btn.setBackground(wrapWithRipple(background, cornerRadius));
        btn.setTextColor(textColour);
        // Compound drawables are retinted to the text colour. An icon added by setIconLeft lives
        // in a text span instead and keeps the colour it had when it was added.
        Drawable[] compound = btn.getCompoundDrawablesRelative();
        for (Drawable icon : compound) if (icon != null) icon.setTint(textColour);
    }

    /** Short alias choosing the filled or outlined button style. */
    public static Button createPrimaryButton(Context context, String text, boolean primary) { return createButton(context, text, primary ? 0 : 1); }

    /** Creates a vertical layout with equal padding on all sides. */
    public static LinearLayout createPaddedColumn(Context context, int paddingDp) { LinearLayout column = new LinearLayout(context); column.setOrientation(LinearLayout.VERTICAL); column.setPadding(dpToPx(context, paddingDp), dpToPx(context, paddingDp), dpToPx(context, paddingDp), dpToPx(context, paddingDp)); return column; }

    /** Wrap-content layout parameters with a start margin. */
    public static LinearLayout.LayoutParams createStartMarginParams(Context context, int startDp) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.setMarginStart(dpToPx(context, startDp)); return params; }

    /** Full-width layout parameters with a top margin. */
    public static LinearLayout.LayoutParams createTopMarginParams(Context context, int topDp) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.topMargin = dpToPx(context, topDp); return params; }

    /** Creates equal-width horizontal rows without repeating weight=1 construction. */
    public static LinearLayout.LayoutParams createWeightedLayoutParams() { return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f); }

    /** Creates a horizontal, vertically centred row. */
    public static LinearLayout createRowLayout(Context context) { LinearLayout row = new LinearLayout(context); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); return row; }

    /** Creates a decorative view with a horizontal or vertical gradient background. */
    public static View createGradientView(Context context, boolean horizontal, int... colours) {
        View view = new View(context);
        // The colours go straight to GradientDrawable, in order, along the chosen axis.
        view.setBackground(new GradientDrawable(horizontal ? GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.TOP_BOTTOM, colours));
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /** Converts density-independent pixels to rounded pixels. */
    public static int dpToPx(Context context, float dp) { return Math.round(dp * context.getResources().getDisplayMetrics().density); }

}
