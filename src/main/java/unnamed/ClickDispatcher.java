/*
 * Click listener that opens a game for a fixed tag and layout through MainActivity.openGame. All
 * three branches of the mode switch make the same call with the same arguments, so the mode value
 * does not change what a click does.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;

import com.syvirix.app.MainActivity;

public final class ClickDispatcher implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final String tag;
    public final FrameLayout layout;

    public ClickDispatcher(MainActivity activity, String tag, FrameLayout layout, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.tag = tag;
        this.layout = layout;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0 -> {
                activity.openGame(tag, layout);
            }
            case 1 -> {
                activity.openGame(tag, layout);
            }
            default -> {
                activity.openGame(tag, layout);
            }
        }
    }
}
