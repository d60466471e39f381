/*
 * Wraps a Runnable as a click listener whose mode decides whether a context-click haptic pulse
 * comes before the Runnable runs.
 */
package unnamed;

import android.view.HapticFeedbackConstants;
import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int mode;
    public final Runnable target;

    public RunnableClickListener(Runnable target, int mode) { this.mode = mode; this.target = target; }

    @Override public final void onClick(View v) {
        // Modes 0, 1 and 3 only run the target. Mode 2 and any other value, such as the 4 passed
        // by setClickAction, give haptic feedback first, skipped when the view is null.
        switch (mode) {
            case 0: target.run(); return;
            case 1: target.run(); return;
            case 2: {
                if (v != null) v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                target.run(); return;
            }
            case 3: {
                target.run(); return;
            }
            default: if (v != null) v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                target.run(); return;
        }
    }
}
