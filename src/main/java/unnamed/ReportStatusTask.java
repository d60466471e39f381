/*
 * Sends one status report: with no error message the payload is {"state":"launched"}, otherwise
 * {"error": message}, and it goes with the token, id and status to
 * ReportingService.reportDevStatus.
 */
package unnamed;

import org.json.JSONObject;

public final class ReportStatusTask implements Runnable {
    public final String errorMessage;
    public final String status;
    public final String token;
    public final long reportId;

    public ReportStatusTask(String token, long reportId, String status, String errorMessage) {
        this.token = token;
        this.reportId = reportId;
        this.status = status;
        this.errorMessage = errorMessage;
    }

    @Override // java.lang.Runnable
    public final void run() {
        JSONObject result = this.errorMessage == null ? ReportingService.jsonOf("state", "launched") : ReportingService.jsonOf("error", this.errorMessage);
        ReportingService.reportDevStatus(this.token, this.reportId, this.status, result);
    }
}
