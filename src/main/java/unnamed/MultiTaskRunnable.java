package unnamed;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.os.Handler;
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
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * One Runnable serving five jobs chosen by kind. The six fields are untyped slots whose meaning
 * depends on kind, so each constructor and the matching case in run must agree on which slot holds
 * what.
 */
public final class MultiTaskRunnable implements Runnable {
    public final int kind;
    public final Object ctx;
    public final Object view;
    public final Object text;
    public final Object extra;
    public final Object extra2;

    /**
     * Builds kind 3, kind 4 or any other value, which runs the install job. The second argument
     * goes to view, the third to text, the fourth to extra and the fifth to extra2. Callers must
     * pass the types that case casts to.
     */
    public MultiTaskRunnable(MainActivity ctx, Object service, String authToken, Object androidAccount, Object callback, int kind) {
        this.kind = kind;
        this.ctx = ctx;
        this.view = service;
        this.text = authToken;
        this.extra = androidAccount;
        this.extra2 = callback;
    }

    /**
     * Kind 2: the first string is posted as "game", the second as "edition", the third is the
     * request token and the fourth is passed on as a label.
     */
    public MultiTaskRunnable(MainActivity ctx, String authToken, String androidAccount, String service, String callback) {
        this.kind = 2;
        this.ctx = ctx;
        this.text = authToken;
        this.view = androidAccount;
        this.extra = service;
        this.extra2 = callback;
    }

    /**
     * Kind 1: the LinearLayout is kept in text. It must be the parent of the TextView, because
     * only the children after it are faded in.
     */
    public MultiTaskRunnable(AuthScreens ctx, ImageView error, View latestRelease, TextView downloadFlow, LinearLayout token) {
        this.kind = 1;
        this.ctx = ctx;
        this.view = error;
        this.extra = latestRelease;
        this.extra2 = downloadFlow;
        this.text = token;
    }

    /**
     * Kind 0: the string is the email that is shown and reused by the follow-up actions.
     */
    public MultiTaskRunnable(AuthScreens ctx, Button error, ApiResult latestRelease, String downloadFlow, TextView token) {
        this.kind = 0;
        this.ctx = ctx;
        this.view = error;
        this.extra = latestRelease;
        this.text = downloadFlow;
        this.extra2 = token;
    }

    @Override
    public final void run() {
        int i = kind;
        Object extra2 = this.extra2;
        Object extra = this.extra;
        Object text = this.text;
        Object view = this.view;
        Object ctx = this.ctx;
        int n = 0;
        switch (i) {
            case 0: {
                AuthScreens authScreens = (AuthScreens) ctx;
                Button button = (Button) view;
                ApiResult result = (ApiResult) extra;
                String email = (String) text;
                TextView statusView = (TextView) extra2;
                MainActivity activity = authScreens.activity;
                // Skipped entirely once the activity is finishing, so the button is not reset
                // either.
                if (!activity.isFinishing()) {
                    // The button returns to its send label before either outcome is shown.
                    WidgetFactory.styleButton(button, activity.getString(R.string.forgot_send), 0, true);
                    if (result.isSuccess()) {
                        LinearLayout layout = authScreens.createPage(new DeferredCallRunnable(authScreens, email, 0), null);
                        FrameLayout badge = new FrameLayout(activity);
                        badge.setBackground(WidgetFactory.createRoundedBackground(340450944, WidgetFactory.dpToPx(activity, 99.0f), 860544640, WidgetFactory.dpToPx(activity, 1.0f)));
                        // Gravity 17 centres the check icon in the badge. The gravity of 1 below
                        // centres the badge horizontally.
                        badge.addView(WidgetFactory.createIcon(activity, R.drawable.ic_check, -13315175),
                                new FrameLayout.LayoutParams(WidgetFactory.dpToPx(activity, 34.0f), WidgetFactory.dpToPx(activity, 34.0f), 17));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WidgetFactory.dpToPx(activity, 76.0f),
                                WidgetFactory.dpToPx(activity, 76.0f));
                        params.gravity = 1;
                        layout.addView(badge, params);
                        ViewGroup group = authScreens.addSectionCard(layout, activity.getString(R.string.forgot_sent_title),
                                activity.getString(R.string.forgot_sent, email), 22);
                        Button resetButton = WidgetFactory.createPrimaryButton(activity, activity.getString(R.string.reset_on_web), true);
                        resetButton.setMinHeight(WidgetFactory.dpToPx(activity, 52.0f));
                        resetButton.setOnClickListener(new ActionClickListener2(authScreens, email, 0));
                        group.addView(resetButton, WidgetFactory.createTopMarginParams(activity, 18));
                        View backButton = WidgetFactory.createPrimaryButton(activity, activity.getString(R.string.back_to_signin), false);
                        backButton.setOnClickListener(new ActionClickListener2(authScreens, email, 1));
                        group.addView(backButton, WidgetFactory.createTopMarginParams(activity, 10));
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
                ImageView imageView = (ImageView) view;
                View title = (View) extra;
                TextView trim = (TextView) extra2;
                LinearLayout vpn = (LinearLayout) text;
                // Start values are set before animate(), so each animation runs from them and not
                // from the current state.
                imageView.setScaleX(0.5f);
                imageView.setScaleY(0.5f);
                imageView.setAlpha(0.0f);
                imageView.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(650L).setInterpolator(new OvershootInterpolator(1.6f)).start();
                title.setScaleX(0.3f);
                title.setScaleY(0.3f);
                title.setAlpha(0.0f);
                title.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(900L).withEndAction(new ListItem(title, 0)).start();
                // This animator drives the listener on the text view from 0.9 down to 0.36 over
                // the same 900 ms as the title.
                ValueAnimator ofFloat = ValueAnimator.ofFloat(0.9f, 0.36f);
                ofFloat.setDuration(900L);
                ofFloat.setInterpolator(new DecelerateInterpolator(2.0f));
                ofFloat.addUpdateListener(new AnimatorUpdateDispatcher(trim, 0));
                trim.setAlpha(0.0f);
                trim.animate().alpha(1.0f).setDuration(600L).setStartDelay(150L).start();
                ofFloat.start();
                // Fade in the views below the text one after another
                for (int i2 = vpn.indexOfChild(trim) + 1; i2 < vpn.getChildCount(); ++i2, ++n) {
                    View child = vpn.getChildAt(i2);
                    child.setAlpha(0.0f);
                    child.setTranslationY(WidgetFactory.dpToPx(authScreens.activity, 18.0f));
                    // The n-th such child starts after 420 + 70·n ms, e.g. the third (n = 2) at
                    // 560 ms. If trim is not a child of vpn, indexOfChild gives -1 and every child
                    // is animated.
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
                boolean verbose = MainActivity.devModeEnabled;
                JSONObject body = new JSONObject();
                try {
                    body.put("game", game).put("edition", edition);
                } catch (Exception ignored) {
                }
                // The request runs on the thread executing this task. Only the result is handed to
                // the main handler.
                ApiResult result = DeviceAttestation.requestApi("POST", "/api/app/dev/edition", body, token);
                activity.mainHandler.post(new NetworkTask(activity, result, label, game));
                return;
            }

            case 3: {
                MainActivity activity = (MainActivity) ctx;
                JSONObject account = (JSONObject) view;
                String subscribe = (String) text;
                JSONObject result = (JSONObject) extra;
                String intent = (String) extra2;
                String[] editionKeys = MainActivity.editionKeys;
                String[] labels = new String[3];
                // editionKeys needs at least three entries. The current edition gets a check mark
                // whatever its availability. Others get a suffix when not available, and a null
                // account marks all of them unavailable.
                for (int index = 0; index < 3; index += 1) {
                    JSONObject entry = account == null ? null : account.optJSONObject(editionKeys[index]);
                    boolean available = entry != null && entry.optBoolean("available");
                    labels[index] = activity.editionLabel(index, account) + (editionKeys[index].equals(subscribe) ? "  ✓" : (available ? "" : "  · " + activity.getString(R.string.dev_not_available_short)));
                }
                new AlertDialog.Builder(activity).setTitle(R.string.dev_builds).setItems(labels, new DeviceChoiceClickListener(activity, account, subscribe, result, intent)).setNegativeButton(R.string.close, null).show();
                return;
            }

            case 4: {
                MainActivity activity = (MainActivity) ctx;
                JSONObject build = (JSONObject) view;
                String serial = (String) text;
                String edition = (String) extra;
                Runnable refresh = (Runnable) extra2;
                boolean verbose = MainActivity.devModeEnabled;
                LinkedHashMap tasks = Downloads.tasks;
                JSONObject apk = build.optJSONObject("apk");
                // taskId is -1 when the build has no apk object or serial is null.
                long taskId = apk != null && serial != null ? Downloads.probeSize(activity, build, build.optString("slug"), "apk", apk.optString("sha256"), apk.optLong("size"), serial) : -1L;
                // Both maps are updated before refresh is posted, so the posted task sees the new
                // state.
                activity.activeDownloads.put(edition, taskId);
                activity.activeDownloadKeys.remove(edition);
                activity.mainHandler.post(new TaskRunnable2(activity, refresh, 8));
                return;
            }

            default: {
                MainActivity mainActivity = (MainActivity) ctx;
                File file = (File) view;
                String key = (String) text;
                String sha256 = (String) extra;
                String dev_bypass_rollback = (String) extra2;
                Handler handler = mainActivity.mainHandler;
                try {
                    // Outcomes map to MainActionTask codes: 3 success, 4 aborted, 5 blocked, 6 any
                    // other failure.
                    MainActivity.installApk(mainActivity, file, key, sha256, dev_bypass_rollback, new ProgressAnimator(mainActivity, sha256));
                    handler.post(new MainActionTask(mainActivity, sha256, 3));
                } catch (InstallAbortedException ex) {
                    handler.post(new MainActionTask(mainActivity, sha256, 4));
                } catch (InstallBlockedException ex) {
                    handler.post(new MainActionTask(mainActivity, sha256, 5));
                } catch (Exception ex) {
                    // Only the general failure is written to the trail.
                    Logger.recordTrail("install " + sha256 + " failed: " + ex);
                    handler.post(new MainActionTask(mainActivity, sha256, 6));
                }
                return;
            }
        }
    }
}
