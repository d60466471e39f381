/*
 * Runnable with two jobs picked by the constructor used. The first (kind 0) writes a countdown to
 * startTime into a TextView and, while time remains, posts the Runnable held in tickHolder[0]
 * again after one second. The second (kind 1) finishes a game launch: it shows and reports an
 * error that was passed in, or builds the launch intent with the license and extra command-line
 * arguments, starts it directly or through IntroActivity, and reports done or failed. The five
 * generic slots hold different types for each kind and are cast back in run.
 */
package unnamed;

import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvirix.app.IntroActivity;
import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

public final class LaunchTask implements Runnable {
    public final Object firstArg;
    public final Object secondArg;
    public final Object fourthArg;
    public final Serializable fifthArg;
    public final Serializable thirdArg;
    public final MainActivity activity;
    public final long startTime;
    public final JSONObject info;
    public final int kind;

    /**
     * Countdown constructor: unitKeys needs four entries, read in order as days, hours, minutes
     * and seconds; unitLabels may be null.
     */
    public LaunchTask(MainActivity activity, FrameLayout container, long startTime, JSONObject info, JSONObject unitLabels, String[] unitKeys, TextView countdownView, Runnable[] tickHolder) {
        this.kind = 0;
        this.activity = activity;
        this.firstArg = container;
        this.startTime = startTime;
        this.info = info;
        this.secondArg = unitLabels;
        this.thirdArg = unitKeys;
        this.fourthArg = countdownView;
        this.fifthArg = tickHolder;
    }

    /**
     * Launch constructor: a non-null error means the launch has already failed; startTime is also
     * passed on as the id in each status report.
     */
    public LaunchTask(MainActivity activity, String error, String taskId, long startTime, String packageName, String license, String extraArgs, JSONObject info) {
        this.kind = 1;
        this.activity = activity;
        this.firstArg = error;
        this.secondArg = taskId;
        this.startTime = startTime;
        this.thirdArg = packageName;
        this.fourthArg = license;
        this.fifthArg = extraArgs;
        this.info = info;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        JSONObject info = this.info;
        Serializable fifth = this.fifthArg;
        Object fourth = this.fourthArg;
        Serializable third = this.thirdArg;
        Object second = this.secondArg;
        Object first = this.firstArg;
        switch (kind) {
            case 0: {
                FrameLayout container = (FrameLayout) first;
                JSONObject unitLabels = (JSONObject) second;
                String[] unitKeys = (String[]) third;
                TextView countdownView = (TextView) fourth;
                Runnable[] tickHolder = (Runnable[]) fifth;
                // Ticking stops once the container is detached or the activity is destroyed, which
                // ends the chain of delayed posts.
                if (container.isAttachedToWindow() && !activity.isDestroyed()) {
                    // Remaining time is clamped to zero and then split; 90061 seconds gives 1 day,
                    // 1 hour, 1 minute and 1 second.
                    long secondsLeft = Math.max(0L, this.startTime - System.currentTimeMillis()) / 1000;
                    long[] parts = {secondsLeft / 86400, (secondsLeft / 3600) % 24, (secondsLeft / 60) % 60, secondsLeft % 60};
                    StringBuilder builder = new StringBuilder(info.optString("left"));
                    builder.append("   ");
                    int index = 0;
                    while (true) {
                        if (index >= 4) {
                            break;
                        }
                        // Seconds are shown only while no whole days are left
                        if (index != 3 || parts[0] <= 0) {
                            // With no labels object the key itself is appended; otherwise the
                            // label's first letter is used, and an empty label falls back to the
                            // key.
                            String label = unitLabels == null ? unitKeys[index] : unitLabels.optString(unitKeys[index]);
                            builder.append(WidgetFactory.formatNumber(activity, parts[index], 0));
                            builder.append(label.isEmpty() ? unitKeys[index] : label.substring(0, 1));
                            builder.append(' ');
                            index++;
                        } else {
                            break;
                        }
                    }
                    // Trim drops the trailing space left after the last unit.
                    countdownView.setText(builder.toString().trim().toUpperCase(DeviceAttestation.getPrimaryLocale(activity)));
                    // At zero no further tick is posted, so the text stays at zero.
                    if (secondsLeft > 0) {
                        activity.mainHandler.postDelayed(tickHolder[0], 1000L);
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                String error = (String) first;
                String taskId = (String) second;
                String packageName = (String) third;
                String license = (String) fourth;
                String extraArgs = (String) fifth;
                boolean devMode = MainActivity.devModeEnabled;
                MainActivity mainActivity = this.activity;
                long startTime = this.startTime;
                // An error passed in is shown and reported as failed before any intent lookup.
                if (error != null) {
                    mainActivity.showMessageDialog(error);
                    mainActivity.reportStatus(taskId, startTime, "failed", error);
                    return;
                }
                Intent launchIntent = MainActivity.findLaunchIntent(mainActivity, packageName);
                // With no launchable activity for the package, progress is refreshed and the
                // failure is reported with no dialog shown.
                if (launchIntent == null) {
                    mainActivity.refreshProgress();
                    mainActivity.reportStatus(taskId, startTime, "failed", "no launcher activity");
                    return;
                }
                // Arguments start with a "--" separator and then the license flag; extra arguments
                // are trimmed and split on runs of whitespace, so "-a   -b" adds two entries.
                ArrayList args = new ArrayList(Arrays.asList("--", "--syvirix-license=" + license));
                if (extraArgs != null && !extraArgs.trim().isEmpty()) {
                    args.addAll(Arrays.asList(extraArgs.trim().split("\\s+")));
                }
                launchIntent.putExtra("command_line_params", (String[]) args.toArray(new String[0]));
                try {
                    // When startTime is 0, IntroActivity runs first unless the info sets ownIntro
                    // or its slug is in KNOWN_SLUGS; any other startTime starts the game directly.
                    if (startTime == 0) {
                        HashSet knownSlugs = IntroActivity.KNOWN_SLUGS;
                        boolean showIntro = !(info.optBoolean("ownIntro") || IntroActivity.KNOWN_SLUGS.contains(info.optString("slug")));
                        if (showIntro) {
                            // FLAG_ACTIVITY_NEW_TASK starts the game in its own task.
                            IntroActivity.start(mainActivity, launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } else {
                            mainActivity.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    } else {
                        mainActivity.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    mainActivity.reportStatus(taskId, startTime, "done", null);
                    return;
                } catch (Exception e) {
                    // Any exception while starting is shown and reported with the same cant_start
                    // message.
                    mainActivity.showMessageDialog(mainActivity.getString(R.string.cant_start));
                    mainActivity.reportStatus(taskId, startTime, "failed", mainActivity.getString(R.string.cant_start));
                    return;
                }
            }
        }
    }
}
