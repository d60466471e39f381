package unnamed;

import com.syvirix.app.MainActivity;

import org.json.JSONObject;

/**
 * Reports a launch outcome. A null errorMessage sends {"state":"launched"}; any other value sends
 * {"error": message}.
 */
public final class ReportStatusTask implements Runnable {
    public final String errorMessage;
    public final String slug;
    public final String taskId;
    public final long timestamp;

    public ReportStatusTask(String taskId, long timestamp, String slug, String errorMessage) {
        this.taskId = taskId;
        this.timestamp = timestamp;
        this.slug = slug;
        this.errorMessage = errorMessage;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean devMode = MainActivity.devModeEnabled;
        String error = this.errorMessage;
        JSONObject status = error == null ? ReportingService.jsonOf("state", "launched") : ReportingService.jsonOf("error", error);
        ReportingService.reportDevStatus(this.taskId, this.timestamp, this.slug, status);
    }
}
