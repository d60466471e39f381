/*
 * Holds an app id, public key and optional attestation array, and writes the key and the
 * attestation, when present, into a JSON object; appId and retryCount are not written.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AttestationPayload {
    public final JSONArray attestation;
    public final String appId;
    public final String pubKey;
    public int retryCount = -1;

    public AttestationPayload(String appId, String pubKey, JSONArray attestation) {
        this.appId = appId;
        this.pubKey = pubKey;
        this.attestation = attestation;
    }

    public final void writeTo(JSONObject json) throws JSONException {
        json.put("pubkey", this.pubKey);
        JSONArray attestation = this.attestation;
        // A null attestation adds no "attestation" key, so the object carries only "pubkey".
        if (attestation != null) {
            json.put("attestation", attestation);
        }
    }
}
