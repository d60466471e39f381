package unnamed;

import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.syvirix.app.IntroActivity;

/**
 * Kind 0: target is the ValueAnimator that auto-scrolls a chip strip back and forth; the first
 * touch stops it for good. Kind 1: target is the IntroActivity; a tap skips the intro video.
 */
public final class TouchHandler implements View.OnTouchListener {
    public final int kind;
    public final Object target;

    public TouchHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (kind) {
            case 0:
                // Once the user touches the strip, they scroll it themselves. false leaves the
                // event to the HorizontalScrollView, so the same touch still scrolls.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) ((ValueAnimator) target).cancel();
                return false;
            default:
                IntroActivity intro = (IntroActivity) target;
                // The tap counts only after the video has shown for a second, so a touch left
                // over from the launch does not skip it at once. proceedToNext runs only once.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && SystemClock.uptimeMillis() - intro.startTime >= 1000L) {
                    intro.proceedToNext();
                }
                // The whole gesture is consumed, so the UP of the tap reaches this listener.
                return true;
        }
    }
}
