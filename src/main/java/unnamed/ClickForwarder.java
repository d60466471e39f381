/*
 * Click listener whose action is chosen by mode: mode 0 passes the click on to another button, and
 * any other mode finishes a PlayActivity.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.syvirix.app.PlayActivity;

public final class ClickForwarder implements View.OnClickListener {
    public final int mode;
    public final KeyEvent.Callback target;

    public ClickForwarder(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0 -> {
                var button = (Button) target;
                // The click is passed on only while the target button is enabled, so a disabled
                // button's own click listener never runs through this path.
                if (button.isEnabled()) button.performClick();
            }
            default -> {
                var activity = (PlayActivity) target;
                activity.finish();
            }
        }
    }
}
