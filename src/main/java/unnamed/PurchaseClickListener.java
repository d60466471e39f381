package unnamed;

import android.widget.Button;

import com.syvirix.app.MainActivity;

/**
 * Buy button of a game page, run through setClickAction. Kind 0 is the pre-order button and kind 1
 * the plain purchase; both open the same web checkout, where the server knows whether the game is
 * pre-ordered.
 */
public final class PurchaseClickListener implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String slug;
    public final Button button;

    public PurchaseClickListener(MainActivity activity, String slug, Button button, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.slug = slug;
        this.button = button;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
            default:
                // Signed out, startCheckout sends the user to sign in first and keeps the slug.
                activity.startCheckout(slug, button);
                return;
        }
    }
}
