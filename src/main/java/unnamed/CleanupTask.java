/*
 * Runs one of three housekeeping jobs chosen by mode: 0 sends pending crash reports, 1 deletes the
 * "inflight" file in the app's files directory, and any other value abandons this app's
 * package-install sessions that are neither committed nor active. The crash report and session
 * jobs swallow their own failures.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;

public final class CleanupTask implements Runnable {
    public CleanupTask(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    public final int mode;

    public final Context context;
    @Override public final void run() {
        switch (mode) {
            case 0: {
                try {
                    Logger.sendPendingCrashes(context);
                } catch (Throwable ignored) {
                    // reporting is best-effort
                }
            } break;
            case 1: {
                // File.delete returns false for a missing file, so this has no effect when no such
                // file exists.
                new File(context.getFilesDir(), "inflight").delete();
            } break;
            default: {
                // SessionInfo.isCommitted exists only from API 31, so older devices skip the
                // sweep.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        PackageInstaller installer = context.getPackageManager()
                                .getPackageInstaller();
                        // Abandon sessions that were neither committed nor active.
                        for (PackageInstaller.SessionInfo session : installer.getMySessions()) {
                            if (session.isCommitted() || session.isActive()) {
                                continue;
                            }
                            installer.abandonSession(session.getSessionId());
                            Logger.recordTrail("dropped dead install session "
                                    + session.getSessionId() + " "
                                    + session.getAppPackageName());
                        }
                    } catch (Exception ignored) {
                        // startup cleanup is best-effort
                    }
                }
            } break;
        }
    }
}
