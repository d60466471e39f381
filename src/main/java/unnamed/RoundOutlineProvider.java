package unnamed;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Pill-shaped outline for elevated frames that have no background of their own (kind 0 the chip
 * of a download card, kind 1 the install progress frame). Without an outline their elevation
 * would cast no shadow. Both kinds draw the same shape.
 */
public final class RoundOutlineProvider extends ViewOutlineProvider {
    public final int kind;

    public RoundOutlineProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        // A corner radius of half the height makes both ends fully round.
        int w = view.getWidth(), h = view.getHeight();
        outline.setRoundRect(0, 0, w, h, h / 2f);
    }
}
