package unnamed;

import android.widget.Button;

/**
 * One second of the resend countdown: shows the next lower number on the button. With false,
 * startResendCountdown stops once the button has left the window.
 */
public final class ResendCountdownTask implements Runnable {
    public final AuthScreens owner;
    public final Button button;
    public final int seconds;

    public ResendCountdownTask(AuthScreens owner, Button button, int seconds) {
        this.owner = owner;
        this.button = button;
        this.seconds = seconds;
    }

    @Override
    public final void run() {
        this.owner.startResendCountdown(this.button, this.seconds - 1, false);
    }
}
