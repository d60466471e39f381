package unnamed;

import android.content.Context;

import com.syvirix.app.R;

import org.json.JSONObject;

/**
 * One reply from the store API: the HTTP status and the JSON body. Status 0 means no server
 * answered (or the reply could not be read); -1 means the request was never built or sent, which
 * callers create themselves for client-side failures (keystore, JSON, digest).
 */
public final class ApiResult {
    public final int statusCode;
    /** Never null: replies without a JSON object body carry an empty object. */
    public final JSONObject body;

    public ApiResult(int statusCode, JSONObject body) {
        this.statusCode = statusCode;
        this.body = body == null ? new JSONObject() : body;
    }

    /** Any 2xx status. */
    public final boolean isSuccess() {
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * The server's machine-readable error ("limit", "code", "attestation_required", ...), or ""
     * when the body has none, so callers can switch on it without a null check.
     */
    public final String getError() {
        return body.optString("error", "");
    }

    /**
     * Text for the user when a call failed. The server's own "message" wins; otherwise the app's
     * strings by error value and status: no reply is a connection problem, 401 an expired
     * session, 429 or "limit" too many attempts, anything else a server error.
     */
    public final String describe(Context context) {
        String message = body.optString("message", "");
        if (!message.isEmpty()) {
            return message;
        }
        String error = getError();
        if ("attestation_required".equals(error)) {
            return context.getString(R.string.err_attestation);
        }
        if (statusCode == 429 || "limit".equals(error)) {
            return context.getString(R.string.err_limit);
        }
        if (statusCode == 0) {
            return context.getString(R.string.check_connection);
        }
        if (statusCode == 401) {
            return context.getString(R.string.err_sign_in_again);
        }
        return context.getString(R.string.err_server);
    }

    @Override
    public String toString() {
        return statusCode + " " + body;
    }
}
