/*
 * When the intro media finishes playing, control passes to the intro activity's proceedToNext, so
 * the end of playback is what moves the app past the intro.
 */
package unnamed;

import android.media.MediaPlayer;

import com.syvirix.app.IntroActivity;

public final class IntroCompletionListener implements MediaPlayer.OnCompletionListener {
    public final IntroActivity activity;

    public IntroCompletionListener(IntroActivity introActivity) {
        this.activity = introActivity;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        this.activity.proceedToNext();
    }
}
