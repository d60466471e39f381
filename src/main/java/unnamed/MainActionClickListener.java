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

/**
 * Maps a button's mode number to one MainActivity action. Mode 10 sends the inbox message, and any
 * mode not listed starts the self-update.
 */
public final class MainActionClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public MainActionClickListener(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.mode;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                boolean z2 = MainActivity.devModeEnabled;
                mainActivity.selectTab(3);
                return;
            case 1:
                boolean z3 = MainActivity.devModeEnabled;
                mainActivity.openInstallSettings(null);
                return;
            // Modes 2 and 11 are the verify-e-mail banners (library and account): they open the
            // enter-code page, not required, so it keeps its back and "later" actions.
            case 2:
                boolean z4 = MainActivity.devModeEnabled;
                mainActivity.clearViews();
                mainActivity.updateBackCallback();
                mainActivity.accountHelper.showVerify(false);
                return;
            case 3:
                boolean z5 = MainActivity.devModeEnabled;
                mainActivity.onLogin(null);
                return;
            case 4:
                boolean z6 = MainActivity.devModeEnabled;
                mainActivity.clearViews();
                mainActivity.updateBackCallback();
                mainActivity.accountHelper.showSignup();
                return;
            // A logged-out user goes to signup while the "signup_open" pref is true (its default)
            // and to login otherwise. A logged-in user goes to tab 0.
            case 5:
                boolean z7 = MainActivity.devModeEnabled;
                if (mainActivity.isLoggedOut()) {
                    boolean z8 = mainActivity.prefs.getBoolean("signup_open", true);
                    if (z8) {
                        mainActivity.clearViews();
                        mainActivity.updateBackCallback();
                        mainActivity.accountHelper.showSignup();
                        return;
                    } else {
                        mainActivity.onLogin(null);
                        return;
                    }
                }
                mainActivity.selectTab(0);
                return;
            case 6:
                boolean z9 = MainActivity.devModeEnabled;
                mainActivity.closePanel();
                return;
            case 7:
                boolean z10 = MainActivity.devModeEnabled;
                mainActivity.dismissOverlay();
                return;
            case 8:
                boolean z11 = MainActivity.devModeEnabled;
                mainActivity.closePanel();
                return;
            case 9:
                boolean z12 = MainActivity.devModeEnabled;
                // Lets the user pick several images or videos. The result comes back under request
                // code 7301.
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("*/*");
                intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"image/*", "video/*"});
                intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                try {
                    mainActivity.startActivityForResult(intent, 7301);
                    return;
                } catch (Exception unused) {
                    mainActivity.setStatusMessage(mainActivity.getString(R.string.inbox_failed), -298619);
                    return;
                }
            case 10:
                ArrayList arrayList = mainActivity.pendingAttachments;
                // The busy flag stops a second tap from starting a parallel upload while one is
                // running.
                if (mainActivity.busy) {
                    return;
                }
                EditText editText = mainActivity.messageInput;
                if (editText != null) {
                    String trim = editText.getText().toString().trim();
                    // An empty emptyText blocks sending before the body is checked, even when
                    // attachments are queued.
                    if (mainActivity.emptyText.isEmpty()) {
                        mainActivity.setStatusMessage(mainActivity.getString(R.string.inbox_pick), -298619);
                        return;
                    }
                    // The text counts only after trimming, so whitespace with no attachments is
                    // rejected.
                    if (trim.isEmpty() && arrayList.isEmpty()) {
                        mainActivity.setStatusMessage(mainActivity.getString(R.string.inbox_eEmpty), -298619);
                        return;
                    }
                    mainActivity.busy = true;
                    mainActivity.actionButton.setEnabled(false);
                    String token = mainActivity.getToken();
                    String str = mainActivity.emptyText;
                    String str2 = mainActivity.issueType;
                    DisplayMetrics displayMetrics = mainActivity.getResources().getDisplayMetrics();
                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                    // If this fails, totalMem stays 0 and the report shows "RAM 0.0 GB".
                    try {
                        ((ActivityManager) mainActivity.getSystemService("activity")).getMemoryInfo(memoryInfo);
                    } catch (Exception unused2) {
                    }
                    // The larger side is printed first, so rotation does not change the string:
                    // 1080x2400 gives "2400x1080". RAM is divided by 2^30, so 8589934592 bytes
                    // gives "8.0 GB". Locale.ROOT keeps the decimal point a '.'.
                    String str3 = Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ") · " + Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) + "x" + Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) + " · RAM " + String.format(Locale.ROOT, "%.1f GB", Double.valueOf(memoryInfo.totalMem / 1073741824.0d)) + " · Vantoro 1.24.13 · " + DeviceAttestation.getPrimaryLocale(mainActivity).toLanguageTag();
                    String languageTag = DeviceAttestation.getPrimaryLocale(mainActivity).toLanguageTag();
                    // Copies the list so later edits to pendingAttachments do not change what this
                    // upload sends.
                    ArrayList arrayList2 = new ArrayList(arrayList);
                    // The server value is clamped to at least 1 MiB, and 8 MiB is used when it is
                    // absent. A configured 512000 becomes 1048576.
                    long chunk = Math.max(1048576L, mainActivity.inboxLimits.optLong("chunk", 8388608L));
                    long totalSize = 0L;
                    for (Object attachment : arrayList2) {
                        // Sizes below zero count as 0, so an unreadable file cannot shrink the
                        // total.
                        totalSize += Math.max(0L, mainActivity.queryFileSize((Uri) attachment));
                    }
                    // Never 0, even with no attachments or all sizes unknown.
                    long max = Math.max(1L, totalSize);
                    mainActivity.setStatusMessage(arrayList2.isEmpty() ? mainActivity.getString(R.string.inbox_sending) : mainActivity.getString(R.string.inbox_uploading) + " 0%", -871100);
                    mainActivity.executor.execute(new InboxUploader(mainActivity, arrayList2, token, chunk, max, str, str2, trim, str3, languageTag));
                    return;
                }
                return;
            case 11:
                boolean z13 = MainActivity.devModeEnabled;
                mainActivity.clearViews();
                mainActivity.updateBackCallback();
                mainActivity.accountHelper.showVerify(false);
                return;
            default:
                boolean z14 = MainActivity.devModeEnabled;
                mainActivity.startSelfUpdate();
                return;
        }
    }
}
