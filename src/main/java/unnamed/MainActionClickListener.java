/*
 * Click handler whose mode, fixed at construction, picks one action on MainActivity: switching
 * tabs, opening account pages, closing panels, picking inbox attachments or sending an inbox
 * message. Sending validates input on the click, marks the activity busy and disables the action
 * button, then gathers a device summary and attachment sizes. The upload itself is handed to the
 * activity's executor as an InboxUploader. Any mode outside 0 to 11 starts the self-update.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import java.util.ArrayList;
import java.util.Locale;

public final class MainActionClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public MainActionClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Modes 6 and 8 both close the panel.
        switch (this.mode) {
            case 0:
                activity.selectTab(3);
                return;
            case 1:
                activity.openInstallSettings(null);
                return;
            // Modes 2 and 11 are the verify-e-mail banners (library and account): they open the
            // enter-code page, not required, so it keeps its back and "later" actions.
            case 2:
                activity.clearViews();
                activity.updateBackCallback();
                activity.accountHelper.showVerify(false);
                return;
            case 3:
                activity.onLogin(null);
                return;
            case 4:
                activity.clearViews();
                activity.updateBackCallback();
                activity.accountHelper.showSignup();
                return;
            case 5:
                // Logged-out users go to signup or login; logged-in users land on tab 0.
                if (activity.isLoggedOut()) {
                    // signup_open counts as true when never stored, so signup is shown unless the
                    // preference was set to false.
                    boolean signupOpen = activity.prefs.getBoolean("signup_open", true);
                    if (signupOpen) {
                        activity.clearViews();
                        activity.updateBackCallback();
                        activity.accountHelper.showSignup();
                        return;
                    } else {
                        activity.onLogin(null);
                        return;
                    }
                }
                activity.selectTab(0);
                return;
            case 6:
                activity.closePanel();
                return;
            case 7:
                activity.dismissOverlay();
                return;
            case 8:
                activity.closePanel();
                return;
            case 9:
                // Opens the system document picker for one or more images or videos; the result
                // returns to the activity under request code 7301.
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("*/*");
                intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"image/*", "video/*"});
                intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                try {
                    activity.startActivityForResult(intent, 7301);
                    return;
                } catch (Exception e) {
                    // Starting the picker can throw, for example when no app handles the action;
                    // the error becomes a status line instead of a crash.
                    activity.setStatusMessage(activity.getString(R.string.inbox_failed), -298619);
                    return;
                }
            case 10:
                // Ignores the tap while a send is in flight.
                if (activity.busy) {
                    return;
                }
                EditText input = activity.messageInput;
                if (input != null) {
                    String text = input.getText().toString().trim();
                    // An empty inboxGameSlug blocks sending before the body is checked, even when
                    // attachments are queued.
                    if (activity.inboxGameSlug.isEmpty()) {
                        activity.setStatusMessage(activity.getString(R.string.inbox_pick), -298619);
                        return;
                    }
                    // The text was trimmed, so a body of only spaces counts as empty when no
                    // attachments are queued.
                    if (text.isEmpty() && activity.pendingAttachments.isEmpty()) {
                        activity.setStatusMessage(activity.getString(R.string.inbox_eEmpty), -298619);
                        return;
                    }
                    // busy and the disabled button block repeat taps; both are set here, before
                    // the background work starts.
                    activity.busy = true;
                    activity.actionButton.setEnabled(false);
                    String token = activity.getToken();
                    String game = activity.inboxGameSlug;
                    String kind = activity.issueType;
                    DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                    // If the memory query below fails, totalMem stays 0 and the summary reads RAM
                    // 0.0 GB.
                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                    try {
                        ((ActivityManager) activity.getSystemService("activity")).getMemoryInfo(memoryInfo);
                    } catch (Exception ignored) {
                    }
                    // Screen size is written longer side first, so a 1080x2400 portrait screen
                    // gives 2400x1080; RAM is totalMem in GiB with one decimal, e.g. 8589934592
                    // bytes gives 8.0 GB.
                    String device = Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ") · " + Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) + "x" + Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) + " · RAM " + String.format(Locale.ROOT, "%.1f GB", memoryInfo.totalMem / 1073741824.0d) + " · Vantoro 1.24.13 · " + DeviceAttestation.getPrimaryLocale(activity).toLanguageTag();
                    String languageTag = DeviceAttestation.getPrimaryLocale(activity).toLanguageTag();
                    // A snapshot, so later changes to pendingAttachments do not affect this
                    // upload.
                    ArrayList attachments = new ArrayList(activity.pendingAttachments);
                    // The chunk limit defaults to 8388608 and is raised to at least 1048576; a
                    // limit of 500000 becomes 1048576.
                    long chunk = Math.max(1048576L, activity.inboxLimits.optLong("chunk", 8388608L));
                    long totalSize = 0L;
                    for (Object attachment : attachments) {
                        // Sizes below zero count as 0.
                        totalSize += Math.max(0L, activity.queryFileSize((Uri) attachment));
                    }
                    // total is at least 1, even with no attachments or only unknown sizes.
                    long total = Math.max(1L, totalSize);
                    activity.setStatusMessage(attachments.isEmpty() ? activity.getString(R.string.inbox_sending) : activity.getString(R.string.inbox_uploading) + " 0%", -871100);
                    activity.executor.execute(new InboxUploader(activity, attachments, token, chunk, total, game, kind, text, device, languageTag));
                    return;
                }
                return;
            case 11:
                activity.clearViews();
                activity.updateBackCallback();
                activity.accountHelper.showVerify(false);
                return;
            default:
                activity.startSelfUpdate();
                return;
        }
    }
}
