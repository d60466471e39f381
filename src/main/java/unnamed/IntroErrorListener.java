package unnamed;

import android.media.MediaPlayer;

import com.syvirix.app.IntroActivity;

/**
 * Fired when the intro clip cannot be played. The error is written to the trail, reported as
 * handled, and the intro moves on.
 */
public final class IntroErrorListener implements MediaPlayer.OnErrorListener {
    public final IntroActivity activity;

    public IntroErrorListener(IntroActivity introActivity) { this.activity = introActivity; }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.recordTrail("intro error " + what + "/" + extra);
        this.activity.proceedToNext();
        // Returning true marks the error handled, so MediaPlayer does not go on to call the
        // completion listener.
        return true;
    }
}
