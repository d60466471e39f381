package unnamed;

import android.widget.TextView;

/**
 * An immutable bundle of one live availability check: the screen, the check generation, the hint
 * view and which field (0 username, else e-mail). TaskRunnable kind 3 reads it back on the main
 * thread.
 */
public final class CellHolder {
    public CellHolder(AuthScreens owner, int requestId, TextView statusView, int kind) {
        this.requestId = requestId;
        this.owner = owner;
        this.kind = kind;
        this.statusView = statusView;
    }

    public final int requestId;
    public final AuthScreens owner;
    public final int kind;
    public final TextView statusView;
}
