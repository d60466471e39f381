/*
 * Thin wrappers over newer Android calls: marking a key spec as StrongBox-backed, flagging a
 * TextView as an accessibility heading, and checking a package's signing certificate.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.security.keystore.KeyGenParameterSpec;
import android.widget.TextView;

public abstract class CompatUtils {
    public static void enableStrongBox(KeyGenParameterSpec.Builder builder) {
        builder.setIsStrongBoxBacked(true);
    }

    public static void setHeading(TextView textView) {
        textView.setAccessibilityHeading(true);
    }

    public static boolean verifySigningCert(PackageManager packageManager, String str, byte[] bArr) {
        // Type 1 is PackageManager.CERT_INPUT_SHA256, so bArr must be the certificate's SHA-256
        // digest.
        return packageManager.hasSigningCertificate(str, bArr, 1);
    }
}
