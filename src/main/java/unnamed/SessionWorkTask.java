/*
 * Background work for session records and device keys, chosen by mode, with payload as its one
 * input. Mode 0 appends payload as a line to trail.log. Mode 1 overwrites the inflight file with
 * payload and a timestamp. Any other mode runs a one-time device key rekey. Failures in the two
 * file modes are swallowed.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;

import org.json.JSONObject;

/** Session-lifecycle runnables. mode 0 = trail append+rotate, 1 = inflight sentinel, otherwise a one-time device key rekey. */
public final class SessionWorkTask implements Runnable {
  public final int mode;
  public final Context context;
  public final String payload;
  public SessionWorkTask(Context context, String payload, int mode) { this.mode = mode; this.context = context; this.payload = payload; }
  @Override public void run() {
    switch (mode) {
      case 0: {
        String line = payload;
        try {
          File trail = new File(context.getFilesDir(), "trail.log");
          // For example, a 50000-byte file keeps bytes 25000 to 49999, and then the new line is
          // appended.
          if (trail.length() > 48000) { // rotation: keep the latest half
            byte[] all = Files.readAllBytes(trail.toPath());
            Files.write(trail.toPath(), Arrays.copyOfRange(all, all.length / 2, all.length));
          }
          try (FileOutputStream trailOut = new FileOutputStream(trail, true)) {
            trailOut.write((line + "\n").getBytes(StandardCharsets.UTF_8));
          }
        } catch (Throwable ex) { /* ignored */ }
        break;
      }
      case 1: {
        String why = payload;
        try {
          // Files.write truncates the file, so only the latest reason and time remain.
          Files.write(new File(context.getFilesDir(), "inflight").toPath(),
              (why + " at " + Instant.now()).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ex) { /* ignored */ }
        break;
      }
      default: {
        Context c = context; String newLocale = payload;
        synchronized (DeviceAttestation.class) {
          // The flag is set under the class lock before any network call. Only the first caller
          // with a non-null payload rekeys, and the flag stays set even if that attempt fails.
          if (DeviceAttestation.localeOverridden || newLocale == null) return;
          DeviceAttestation.localeOverridden = true;
        }
        JSONObject rkCh = DeviceAttestation.fetchAttestChallenge();
        if (rkCh == null || "off".equals(rkCh.optString("mode"))) return;
        AttestationPayload rk = null;
        try {
          rk = DeviceAttestation.generateDeviceKey(c, rkCh);
          // Every failure path deletes the new key's alias; the key is saved only on a success
          // reply with "rekeyed": true.
          if (rk.attestation == null) { DeviceAttestation.deleteKeyAlias(rk.appId); return; }
          JSONObject rkBody = new JSONObject();
          rk.writeTo(rkBody);
          if (rk.retryCount >= 0) rkBody.put("unwrapMs", rk.retryCount);
          ApiResult rkRes = DeviceAttestation.requestApi("POST", "/api/app/rekey", rkBody, newLocale);
          if (rkRes.isSuccess() && rkRes.body.optBoolean("rekeyed")) {
            DeviceAttestation.saveAttestation(c, rk);
          } else {
            DeviceAttestation.deleteKeyAlias(rk.appId);
          }
        } catch (Exception ex) {
          if (rk != null) DeviceAttestation.deleteKeyAlias(rk.appId);
        }
        break;
      }
    }
  }
}
