package unnamed;

import android.widget.TextView;

/**
 * An immutable bundle of a cell's kind, position, text view and payload.
 */
public final class CellHolder {
    public CellHolder(AuthScreens payload, int kind, TextView textView, int position) {
        this.kind = kind;
        this.payload = payload;
        this.position = position;
        this.textView = textView;
    }

    public final int kind;
    public final AuthScreens payload;
    public final int position;
    public final TextView textView;
}
