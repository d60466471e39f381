/*
 * Static helpers for a base Service: one builds a JSONObject from alternating key/value arguments
 * and one posts a dev report status to the server. The pending map and seen set are static, so all
 * instances share them.
 */
package unnamed;

import android.app.Service;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public abstract class ReportingService
extends Service {
    public static final HashMap pending = new HashMap<>();
    public static final HashSet seen = new HashSet<>();

    /**
     * Arguments are read as key, value pairs, and an odd trailing argument is ignored; a
     * non-String key or a failed put stops early and returns the pairs added so far.
     */
    public static JSONObject jsonOf(Object ... pairs) {
        JSONObject json = new JSONObject();
        int i = 0;
        try {
            while (i + 1 < pairs.length) {
                json.put((String)pairs[i], pairs[i + 1]);
                i += 2;
            }
            return json;
        }
        catch (Exception e) {
            return json;
        }
    }

    /**
     * Fire-and-forget: both the response and any exception are discarded.
     */
    public static void reportDevStatus(String token, long id, String status, JSONObject result) {
        try {
            DeviceAttestation.requestApi("POST", "/api/app/dev/report", new JSONObject().put("id", id).put("status", status).put("result", result), token);
        }
        catch (Exception e) {
        }
    }
}
