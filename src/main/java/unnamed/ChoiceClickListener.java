/*
 * Click listener that routes a tapped item's JSON object to the main activity: indexes 0 to 2 open
 * the hero sheet, and 3 or any other value opens the remove dialog.
 */
package unnamed;

import android.view.View;

import com.syvirix.app.MainActivity;

import org.json.JSONObject;

public final class ChoiceClickListener implements View.OnClickListener {
    public final int index;
    public final MainActivity activity;
    public final JSONObject object;

    public ChoiceClickListener(MainActivity activity, JSONObject object, int index) {
        this.index = index;
        this.activity = activity;
        this.object = object;
    }

    @Override
    public final void onClick(View view) {
        // index is only a switch key here; it is not used as a position into any list.
        switch (this.index) {
            case 0:
                this.activity.showHeroSheet(this.object); break;
            case 1:
                this.activity.showHeroSheet(this.object); break;
            case 2:
                this.activity.showHeroSheet(this.object); break;
            case 3:
                this.activity.showRemoveDialog(this.object); break;
            default:
                this.activity.showRemoveDialog(this.object); break;
        }
    }
}
