package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.syvirix.app.MainActivity;

// dialog confirm: uninstall the package, or run the update action and clear its stored version marker
public final class ApkInstallDialogListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;
  public final boolean uninstall;
  public final String slug;
  public final String packageName;
  public ApkInstallDialogListener(MainActivity activity, boolean uninstall, String slug, String packageName) { this.activity = activity; this.uninstall = uninstall; this.slug = slug; this.packageName = packageName; }
  @Override public void onClick(DialogInterface dialog, int which) {
    // packageName goes into the "package:" URI of the uninstall prompt.
    if (uninstall) { // clear the stored marker and open the system uninstall prompt
      // Uninstall clears the "apkv_" key, while the update path clears the "v_" key.
      activity.prefs.edit().remove("apkv_" + slug).apply();
      // A failed start is swallowed, and the marker stays cleared.
      try { activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName))); } catch (Exception e) { /* ignored */ }
      return;
    }
    // The update is queued before the "v_" marker is removed, so the task may start first.
    activity.executor.execute(new MainActionTask(activity, slug, 1));
    activity.prefs.edit().remove("v_" + slug).apply();
  }
}
