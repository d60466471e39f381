/*
 * Static wrappers around two platform calls: a blur RenderEffect whose edges use CLAMP tiling, and
 * a switch on whether device properties are included in key attestation. Both platform APIs need
 * Android 12 (API 31) or later.
 */
package unnamed;

import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.security.keystore.KeyGenParameterSpec;

public abstract class EffectsHelper {
    public static RenderEffect createBlurEffect(float x, float y) {
        return RenderEffect.createBlurEffect(x, y, Shader.TileMode.CLAMP);
    }

    public static void enableDevicePropertiesAttestation(KeyGenParameterSpec.Builder builder) {
        builder.setDevicePropertiesAttestationIncluded(true);
    }

    public static void disableDevicePropertiesAttestation(KeyGenParameterSpec.Builder builder) {
        builder.setDevicePropertiesAttestationIncluded(false);
    }
}
