/*
 * Promotes the Downloads service to the foreground with notification id 1; the third argument is
 * the foreground service type.
 */
package unnamed;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import com.syvirix.app.Downloads;

public abstract class ForegroundNotifier {
    public static void runAsForeground(Downloads downloads, Notification notification) {
        downloads.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
