/*
 * Bundles six jobs in one Runnable, chosen by kind, with each constructor storing its arguments in
 * shared untyped fields whose meaning depends on kind. Kind 0 shows the outcome of the
 * forgot-password send on an AuthScreens page, kind 1 plays an intro animation, and kind 3 opens
 * an edition picker dialog; these touch views and so must run on the main thread. Kind 2 sends a
 * dev edition change through DeviceAttestation.requestApi, kind 4 probes a download size and
 * updates the download maps, and any other kind installs an APK. These three report back by
 * posting a follow-up task to mainHandler.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvirix.app.Downloads;
import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import java.io.File;

import org.json.JSONObject;

public final class MultiTaskRunnable implements Runnable {
    /**
     * The general constructor takes kind from the caller; the other three fix it at 2, 1 and 0.
     */
    public final int kind;
    public final Object ctx;
    public final Object view;
    public final Object text;
    public final Object extra;
    public final Object extra2;

    /**
     * The argument types must match the casts of the chosen kind, e.g. for kind 4 view is the
     * entry JSON, text the token, extra the map key and extra2 the Runnable to post.
     */
    public MultiTaskRunnable(MainActivity ctx, Object view, String text, Object extra, Object extra2, int kind) {
        this.kind = kind;
        this.ctx = ctx;
        this.view = view;
        this.text = text;
        this.extra = extra;
        this.extra2 = extra2;
    }

    /**
     * Game is stored in text and edition in view; run reads them back the same way.
     */
    public MultiTaskRunnable(MainActivity ctx, String game, String edition, String token, String label) {
        this.kind = 2;
        this.ctx = ctx;
        this.text = game;
        this.view = edition;
        this.extra = token;
        this.extra2 = label;
    }

    public MultiTaskRunnable(AuthScreens ctx, ImageView mark, View glow, TextView wordmark, LinearLayout column) {
        this.kind = 1;
        this.ctx = ctx;
        this.view = mark;
        this.extra = glow;
        this.extra2 = wordmark;
        this.text = column;
    }

    public MultiTaskRunnable(AuthScreens ctx, Button button, ApiResult result, String email, TextView statusView) {
        this.kind = 0;
        this.ctx = ctx;
        this.view = button;
        this.extra = result;
        this.text = email;
        this.extra2 = statusView;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                AuthScreens authScreens = (AuthScreens) ctx;
                Button button = (Button) view;
                ApiResult result = (ApiResult) extra;
                String email = (String) text;
                TextView statusView = (TextView) extra2;
                MainActivity activity = authScreens.activity;
                // Nothing is updated once the activity is finishing, because the request can
                // complete after the screen has gone.
                if (!activity.isFinishing()) {
                    // The button text is reset whether the request succeeded or failed.
                    WidgetFactory.styleButton(button, activity.getString(R.string.forgot_send), 0, true);
                    if (result.isSuccess()) {
                        // On success a new page gets a round check badge and a card showing the
                        // email, with a web-reset button and a back-to-sign-in button built as
                        // ActionClickListener2 kinds 0 and 1.
                        LinearLayout root = authScreens.createPage(new DeferredCallRunnable(authScreens, email, 0), null);
                        FrameLayout badge = new FrameLayout(activity);
                        badge.setBackground(WidgetFactory.createRoundedBackground(340450944, WidgetFactory.dpToPx(activity, 99.0f), 860544640, WidgetFactory.dpToPx(activity, 1.0f)));
                        badge.addView(WidgetFactory.createIcon(activity, R.drawable.ic_check, -13315175),
                                new FrameLayout.LayoutParams(WidgetFactory.dpToPx(activity, 34.0f), WidgetFactory.dpToPx(activity, 34.0f), Gravity.CENTER));
                        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(WidgetFactory.dpToPx(activity, 76.0f),
                                WidgetFactory.dpToPx(activity, 76.0f));
                        badgeParams.gravity = Gravity.CENTER_HORIZONTAL;
                        root.addView(badge, badgeParams);
                        ViewGroup card = authScreens.addSectionCard(root, activity.getString(R.string.forgot_sent_title),
                                activity.getString(R.string.forgot_sent, email), 22);
                        Button resetButton = WidgetFactory.createPrimaryButton(activity, activity.getString(R.string.reset_on_web), true);
                        resetButton.setMinHeight(WidgetFactory.dpToPx(activity, 52.0f));
                        resetButton.setOnClickListener(new ActionClickListener2(authScreens, email, 0));
                        card.addView(resetButton, WidgetFactory.createTopMarginParams(activity, 18));
                        View backButton = WidgetFactory.createPrimaryButton(activity, activity.getString(R.string.back_to_signin), false);
                        backButton.setOnClickListener(new ActionClickListener2(authScreens, email, 1));
                        card.addView(backButton, WidgetFactory.createTopMarginParams(activity, 10));
                    } else {
                        // A "limit" error code gets its own string. Every other failure shows
                        // result.describe.
                        AuthScreens.setTextOrHide(statusView, "limit".equals(result.getError()) ? activity.getString(R.string.err_limit) : result.describe(activity), -298619);
                    }
                }
                return;
            }

            case 1: {
                AuthScreens authScreens = (AuthScreens) ctx;
                ImageView mark = (ImageView) view;
                View glow = (View) extra;
                TextView wordmark = (TextView) extra2;
                LinearLayout column = (LinearLayout) text;
                // The mark starts at half scale and invisible, then grows to full size with an
                // overshoot over 650 ms.
                mark.setScaleX(0.5f);
                mark.setScaleY(0.5f);
                mark.setAlpha(0.0f);
                mark.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(650L).setInterpolator(new OvershootInterpolator(1.6f)).start();
                glow.setScaleX(0.3f);
                glow.setScaleY(0.3f);
                glow.setAlpha(0.0f);
                // ListItem kind 0 runs for the glow once its 900 ms entrance finishes.
                glow.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(900L).withEndAction(new ListItem(glow, 0)).start();
                // This animator drives the listener on the text view from 0.9 down to 0.36 over
                // the same 900 ms as the glow.
                ValueAnimator spacing = ValueAnimator.ofFloat(0.9f, 0.36f);
                spacing.setDuration(900L);
                spacing.setInterpolator(new DecelerateInterpolator(2.0f));
                spacing.addUpdateListener(new AnimatorUpdateDispatcher(wordmark, 0));
                wordmark.setAlpha(0.0f);
                // The text fades in over 600 ms after a 150 ms delay, while the spacing animator
                // runs alongside it.
                wordmark.animate().alpha(1.0f).setDuration(600L).setStartDelay(150L).start();
                spacing.start();
                // Fade in the views below the text one after another
                int n = 0;
                for (int i = column.indexOfChild(wordmark) + 1; i < column.getChildCount(); ++i, ++n) {
                    View child = column.getChildAt(i);
                    child.setAlpha(0.0f);
                    child.setTranslationY(WidgetFactory.dpToPx(authScreens.activity, 18.0f));
                    // The n-th such child starts after 420 + 70·n ms, e.g. the third (n = 2) at
                    // 560 ms. If wordmark is not a child of column, indexOfChild gives -1 and every
                    // child is animated.
                    child.animate().alpha(1.0f).translationY(0.0f).setStartDelay(n * 70L + 420L).setDuration(420L).setInterpolator(new DecelerateInterpolator(2.0f)).start();
                }
                return;
            }

            case 2: {
                MainActivity activity = (MainActivity) ctx;
                String game = (String) text;
                String edition = (String) view;
                String token = (String) extra;
                String label = (String) extra2;
                JSONObject body = new JSONObject();
                try {
                    body.put("game", game).put("edition", edition);
                } catch (Exception ignored) {
                }
                // The request runs on the current thread; its result, label and game are then
                // posted to the main handler as a NetworkTask.
                ApiResult result = DeviceAttestation.requestApi("POST", "/api/app/dev/edition", body, token);
                activity.mainHandler.post(new NetworkTask(activity, result, label, game));
                return;
            }

            case 3: {
                MainActivity activity = (MainActivity) ctx;
                JSONObject options = (JSONObject) view;
                String currentEdition = (String) text;
                JSONObject game = (JSONObject) extra;
                String mainSlug = (String) extra2;
                String[] editionKeys = MainActivity.editionKeys;
                // Exactly three labels are built, one per dialog row, read from the first three
                // edition keys.
                String[] labels = new String[3];
                // editionKeys needs at least three entries. The current edition gets a check mark
                // whatever its availability. Others get a suffix when not available, and a null
                // options marks all of them unavailable.
                for (int index = 0; index < 3; index += 1) {
                    // For example, if currentEdition equals editionKeys[1], row 1 shows its label
                    // plus "  ✓", while an unavailable row 2 gets "  · " and the short
                    // not-available text.
                    JSONObject entry = options == null ? null : options.optJSONObject(editionKeys[index]);
                    boolean available = entry != null && entry.optBoolean("available");
                    labels[index] = activity.editionLabel(index, options) + (editionKeys[index].equals(currentEdition) ? "  ✓" : (available ? "" : "  · " + activity.getString(R.string.dev_not_available_short)));
                }
                // A choice goes to DeviceChoiceClickListener with the same options, current
                // edition, game and slug; Close only dismisses the dialog.
                new AlertDialog.Builder(activity).setTitle(R.string.dev_builds).setItems(labels, new DeviceChoiceClickListener(activity, options, currentEdition, game, mainSlug)).setNegativeButton(R.string.close, null).show();
                return;
            }

            case 4: {
                MainActivity activity = (MainActivity) ctx;
                JSONObject entry = (JSONObject) view;
                String token = (String) text;
                String key = (String) extra;
                Runnable onQueued = (Runnable) extra2;
                JSONObject apk = entry.optJSONObject("apk");
                // deltaSize is -1 when the entry has no apk object or token is null.
                long deltaSize = apk != null && token != null ? Downloads.probeSize(activity, entry, entry.optString("slug"), "apk", apk.optString("sha256"), apk.optLong("size"), token) : -1L;
                // Both maps are updated before onQueued is posted, so the posted task sees the new
                // state.
                activity.activeDownloads.put(key, deltaSize);
                activity.activeDownloadKeys.remove(key);
                activity.mainHandler.post(new TaskRunnable2(activity, onQueued, 8));
                return;
            }

            default: {
                MainActivity activity = (MainActivity) ctx;
                File file = (File) view;
                String packageName = (String) text;
                String slug = (String) extra;
                String version = (String) extra2;
                Handler handler = activity.mainHandler;
                try {
                    // installApk reports progress through a ProgressAnimator for the slug; a
                    // normal return posts MainActionTask kind 3.
                    MainActivity.installApk(activity, file, packageName, slug, version, new ProgressAnimator(activity, slug));
                    handler.post(new MainActionTask(activity, slug, 3));
                } catch (InstallAbortedException ex) {
                    handler.post(new MainActionTask(activity, slug, 4));
                } catch (InstallBlockedException ex) {
                    handler.post(new MainActionTask(activity, slug, 5));
                } catch (Exception ex) {
                    // Any other failure is added to the trail with the slug and the exception text
                    // before kind 6 is posted.
                    Logger.recordTrail("install " + slug + " failed: " + ex);
                    handler.post(new MainActionTask(activity, slug, 6));
                }
                return;
            }
        }
    }
}
