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
    public static JSONObject jsonOf(Object ... arrobject) {
        JSONObject jSONObject = new JSONObject();
        int n = 0;
        try {
            while (n + 1 < arrobject.length) {
                jSONObject.put((String)arrobject[n], arrobject[n + 1]);
                n += 2;
            }
            return jSONObject;
        }
        catch (Exception exception) {
            return jSONObject;
        }
    }

    /**
     * Fire-and-forget: both the response and any exception are discarded.
     */
    public static void reportDevStatus(String string, long l, String string2, JSONObject jSONObject) {
        try {
            DeviceAttestation.requestApi("POST", "/api/app/dev/report", new JSONObject().put("id", l).put("status", string2).put("result", jSONObject), string);
        }
        catch (Exception exception) {
        }
    }
}
