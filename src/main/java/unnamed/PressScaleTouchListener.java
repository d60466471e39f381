/*
 * Shrinks a view to 96% on touch down and springs it back with the shared overshoot on release or
 * cancel.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

public final class PressScaleTouchListener implements View.OnTouchListener {
  @Override public boolean onTouch(View v, MotionEvent e) {
    switch (e.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // animate() returns the view's single animator, so setting null clears the overshoot left
        // by the last release.
        v.animate().scaleX(0.96f).scaleY(0.96f).setInterpolator(null).setDuration(110).start(); break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        v.animate().scaleX(1f).scaleY(1f).setInterpolator(Interpolators.overshoot).setDuration(220).start(); break;
    }
    return false; // never consume, the click still fires
  }
}
