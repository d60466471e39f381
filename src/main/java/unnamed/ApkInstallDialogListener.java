package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.syvirix.app.MainActivity;

// dialog confirm: uninstall the package, or run the update action and clear its stored version marker
public final class ApkInstallDialogListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;
  public final boolean uninstall;
  public final String versionKey;
  public final String packageName;
  public ApkInstallDialogListener(MainActivity a, boolean un, String vk, String pn) { activity = a; uninstall = un; versionKey = vk; packageName = pn; }
  @Override public void onClick(DialogInterface d, int w) {
    // packageName goes into the "package:" URI of the uninstall prompt.
    String apkPath = packageName;
    MainActivity a = activity;
    boolean removeAfter = uninstall;
    String versionTag = versionKey;
    if (removeAfter) { // clear the stored marker and open the system uninstall prompt
      // Uninstall clears the "apkv_" key, while the update path clears the "v_" key.
      a.prefs.edit().remove("apkv_" + versionTag).apply();
      // A failed start is swallowed, and the marker stays cleared.
      try { a.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + apkPath))); } catch (Exception e) { /* ignored */ }
      return;
    }
    // The update is queued before the "v_" marker is removed, so the task may start first.
    a.executor.execute(new MainActionTask(a, versionTag, 1));
    a.prefs.edit().remove("v_" + versionTag).apply();
  }
}
