/*
 * Adapts a Runnable to TextWatcher: only afterTextChanged acts, running the callback after each
 * edit, while the before and during hooks and the four private helpers do nothing.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

public final class TextChangeListener implements TextWatcher {

    public final int kind;
    public final Runnable callback;

    public TextChangeListener(Runnable callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void beforeTextChanged(CharSequence ignored0, int ignored1, int ignored2, int ignored3) {
    }

    @Override
    public final void onTextChanged(CharSequence ignored0, int ignored1, int ignored2, int ignored3) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch (kind) {
            case 0:
                // Runs once for every change to the text, including changes made by code, with no
                // debounce.
                callback.run();
                break;
            // Any kind but 0 casts the callback to ActionRunnable. It must be one, or a
            // ClassCastException is thrown.
            default:
                ((ActionRunnable) callback).run();
                break;
        }
    }

    private final void ignoreBeforeChange(CharSequence line, int col, int end, int start) {
    }

    private final void ignoreOnChange(CharSequence line, int col, int end, int start) {
    }

    private final void ignoreAfterChange(CharSequence line, int col, int end, int start) {
    }

    private final void ignoreChangeSpan(CharSequence line, int col, int end, int start) {
    }
}
