package unnamed;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.syvirix.app.PlayActivity;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Small main-thread steps posted to a handler or run as an animation end action. The target's
 * type depends on the kind:
 * 0 AtomicLong heartbeat of the main-thread watchdog, 2 tab icon, 4 search field, 5 detail title,
 * 6 InstallResultReceiver, 7 PlayActivity, 8 ZoomImageView.
 */
public final class UiTask implements Runnable {
    public final int kind;
    public final Object target;

    public UiTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // The watchdog thread compares this stamp with its own clock; a stamp that stops
                // moving means the main thread did not get to this task.
                ((AtomicLong) target).set(android.os.SystemClock.uptimeMillis());
                return;
            case 2:
                // Second half of the "already on this tab" bounce: the icon, raised 4 dp, drops
                // back to rest.
                ((ImageView) target).animate().translationY(0f).setDuration(180L).start();
                return;
            case 4:
                // Clear button of the search field. The field's TextWatcher then refreshes the
                // results and hides the button.
                ((EditText) target).setText("");
                return;
            case 5:
                // Posted once the detail page has been laid out: screen readers start on the
                // page's heading instead of the view that opened it.
                ((View) target).performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                return;
            case 6:
                // An install result arrived from a run that died: the pending installs recorded
                // for the current build are offered again.
                ((InstallResultReceiver) target).activity.resumeInstalls("result");
                return;
            case 7:
                // The play licence has expired, so the session ends; opening the game again
                // checks the licence anew.
                PlayActivity play = (PlayActivity) target;
                if (!play.isFinishing()) play.finish();
                return;
            default:
                // End of the animated zoom reset: the view goes back to plain fit-centre drawing,
                // as the jump without animation does.
                ZoomImageView zoomView = (ZoomImageView) target;
                zoomView.zoom = 1.0F;
                zoomView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                return;
        }
    }
}
