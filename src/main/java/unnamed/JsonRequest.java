package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One JSON call to one server, run under ApiRouter.runWithTimeout by
 * DeviceAttestation.sendApiRequest. Connection errors are thrown, not turned into a result:
 * sendApiRequest fails over to the next server only on an exception.
 */
public final class JsonRequest implements Callable<ApiResult> {
    public final KeyPair server;
    public final String method;
    public final String path;
    /** Null for calls without a body (GET). */
    public final JSONObject body;
    public final String auth;
    public final int timeout;
    public final boolean followRedirects;

    public JsonRequest(KeyPair server, String method, String path, JSONObject body, String auth,
                       int timeout, boolean followRedirects) {
        this.server = server;
        this.method = method;
        this.path = path;
        this.body = body;
        this.auth = auth;
        this.timeout = timeout;
        this.followRedirects = followRedirects;
    }

    @Override
    public final ApiResult call() throws IOException {
        HttpURLConnection connection = DeviceAttestation.openConnection(server, path, auth);
        try {
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(followRedirects);
            // The caller's read timeout replaces the 20 s default (60 s for delta-any, 120 s for
            // inbox send).
            connection.setReadTimeout(timeout);
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // No fixed-length streaming mode: with it the JDK's HttpURLConnection drops the
                // body of a 401 reply (HttpRetryException), so "credentials" or "code_required"
                // would never reach the caller.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            // Error replies carry their JSON in the error stream, which can be null.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = "";
            if (in != null) {
                try (InputStream stream = in) {
                    text = new String(DeviceAttestation.readStream(stream), StandardCharsets.UTF_8);
                }
            }
            text = text.trim();
            // Only a body starting with "{" is parsed; anything else is an empty object. A body
            // that is not valid JSON is a reply the app cannot read: status 0, as postBytes does.
            if (!text.startsWith("{")) {
                return new ApiResult(code, new JSONObject());
            }
            try {
                return new ApiResult(code, new JSONObject(text));
            } catch (JSONException malformed) {
                return new ApiResult(0, new JSONObject());
            }
        } finally {
            connection.disconnect();
        }
    }
}
