/*
 * One click listener whose mode, fixed at construction, selects the action and how the two stored
 * objects are cast. Mode 0 toggles a checkbox unless a one-shot skip flag is set, modes 1 to 3 act
 * on the main activity, and any other mode cancels a download.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import com.syvirix.app.Downloads;
import com.syvirix.app.MainActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    public final Object first;
    public final Object second;

    public ActionClickListener(Object first, Object second, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
            {
                boolean [] skipFlag = (boolean[]) this.first;
                CheckBox checkBox = (CheckBox) this.second;
                // The flag is one-shot: a true value swallows exactly this click and clears
                // itself, so the next click toggles again.
                if (skipFlag[0]) {
                    skipFlag[0] = false;
                } else {
                    checkBox.toggle();
                }
            }
            return;
            case 1:
            {
                MainActivity owner = (MainActivity) this.first;
                // Only element 0 of the array is read; it becomes the activity's issue type before
                // the kinds list is redrawn from it.
                String kind = ((String[]) this.second)[0];
                owner.issueType = kind;
                owner.renderInboxKinds();
            }
            return;
            case 2:
                MainActivity activity = (MainActivity) this.first;
                Uri uri = (Uri) this.second;
                // While busy is set the click does nothing and the attachment stays in the list.
                if (!activity.busy) {
                    activity.pendingAttachments.remove(uri);
                    activity.renderAttachments();
                }
            return;
            case 3:
            {
                MainActivity mainActivity = (MainActivity) this.first;
                Intent intent = (Intent) this.second;
                try {
                    // The flag is added to a copy, so the stored intent keeps its flags.
                    mainActivity.startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    // Any exception from starting the stored intent, not only a missing target,
                    // falls back to flushInstalls.
                    mainActivity.flushInstalls();
                }
            }
            return;
            default:
            {
                MainActivity mainActivity = (MainActivity) this.first;
                DownloadItem downloadItem = (DownloadItem) this.second;
                Downloads.sendCommand(mainActivity, "cancel", downloadItem.id);
            }
            return;
        }
    }
}
