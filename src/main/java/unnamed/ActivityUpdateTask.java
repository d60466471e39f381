/*
 * Applies an ApiResult to MainActivity when run, with mode choosing the handler and fixing what
 * value means: a game or item id (mode 0), a ready-made error text from a message send (mode 1),
 * or the new avatar id (any other mode). Every mode signs out on HTTP 401 and shows other failures
 * through info.describe. Mode 0 and the avatar handler do nothing once the activity is finishing;
 * mode 1 has no such check.
 */
package unnamed;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Completion callbacks for the main activity. */
public final class ActivityUpdateTask implements Runnable {
    /**
     * Mode is given explicitly here: 0 picks the game handler, 1 the message-send handler and any
     * other value the avatar handler.
     */
    public ActivityUpdateTask(MainActivity activity, ApiResult info, String value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.info = info;
        this.value = value;
    }

    /**
     * Always mode 1; note that value comes before info here, unlike in the other constructor.
     */
    public ActivityUpdateTask(MainActivity activity, String value, ApiResult info) {
        mode = 1;
        this.activity = activity;
        this.value = value;
        this.info = info;
    }

    public final int mode;

    public final MainActivity activity;

    public final ApiResult info;

    public final String value;
    @Override public final void run() {
        switch (mode) {
            case 0: {
                if (activity.isFinishing()) return;
                // The branches below run only when this test fails, so a success without result
                // "web" ends in the last branch, which reloads the data.
                if (info.isSuccess()
                        && "web".equals(info.body.optString("result"))) {
                    JSONObject slug2 = activity.findGameOrItem(value);
                    activity.refreshProgress();
                    // A null lookup also takes the else branch, so an unknown id opens the game
                    // page instead of checkout.
                    if (slug2 != null && activity.isPurchasable(slug2)) {
                        activity.startCheckout(value, null);
                    } else {
                        activity.openUrl("/games/" + value);
                    }
                } else if (info.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    activity.signOut(true);
                } else if (!info.isSuccess()) {
                    activity.showMessageDialog(info.describe(activity));
                    activity.refreshProgress();
                } else {
                    activity.refreshData(true);
                }
            } break;
            case 1: {
                // These are reset before the outcome is read, so every path, sign-out included,
                // leaves the send button usable again.
                activity.busy = false;
                View button = activity.actionButton;
                if (button != null) {
                    button.setEnabled(true);
                }
                // A non-null value takes precedence over whatever info holds.
                if (value != null) {
                    activity.setStatusMessage(value, 0xFFFB7185);
                } else if (info.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    activity.signOut(true);
                } else if (!info.isSuccess()) {
                    // Status 0 means no HTTP reply arrived, so a fixed string replaces describe;
                    // both failure branches use the same color.
                    activity.setStatusMessage(info.statusCode == 0
                            ? activity.getString(R.string.inbox_failed)
                            : info.describe(activity), 0xFFFB7185);
                } else {
                    // The body's "message" is shown when present, else the bundled delivered text.
                    activity.setStatusMessage(info.body.optString("message",
                            activity.getString(R.string.inbox_delivered)), 0xFF34D399);
                    // Attachments and input are cleared only on success, so a failed send keeps
                    // the draft for another try.
                    activity.pendingAttachments.clear();
                    activity.renderAttachments();
                    TextView input = activity.messageInput;
                    if (input != null) input.setText("");
                    // Reload only when the list is on screen.
                    if (activity.detailOpen) {
                        View container = activity.buildsContainer;
                        if (container != null && container.isAttachedToWindow()) {
                            activity.loadBuilds();
                        }
                    }
                }
            } break;
            default: {
                if (activity.isFinishing()) return;
                if (info.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    activity.signOut(true);
                } else if (!info.isSuccess()) {
                    activity.showMessageDialog(info.describe(activity));
                } else {
                    // Update the cached player data with the new avatar.
                    try {
                        if (activity.playerProfile != null) {
                            // Every entry in "avatars" gets "current" true when its "id" equals
                            // value and false otherwise.
                            activity.playerProfile.put("avatar", value);
                            JSONArray avatars = activity.playerProfile.optJSONArray("avatars");
                            if (avatars != null) {
                                for (int i = 0; i < avatars.length(); i++) {
                                    JSONObject avatar = avatars.optJSONObject(i);
                                    if (avatar != null) {
                                        avatar.put("current", value.equals(avatar.optString("id")));
                                    }
                                }
                            }
                            // Stored as JSON text under "player_cache"; an exception from the puts
                            // skips this write but not the haptic feedback and refresh below.
                            activity.prefs.edit()
                                    .putString("player_cache", activity.playerProfile.toString())
                                    .apply();
                        }
                    } catch (Exception ignored) {
                        // cache write is best-effort
                    }
                    View root = activity.rootFrame;
                    if (root != null) {
                        root.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                    }
                    activity.refreshProgress();
                }
            } break;
        }
    }
}
