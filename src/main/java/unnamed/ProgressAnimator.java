/*
 * Serves two unrelated uses, told apart by what the constructor received. onUpdate expects a
 * ResumeJob and a long array, and animateClipLevel expects a ValueAnimator array and a
 * ClipDrawable array, each using only slot 0. Calling a method on an instance built for the other
 * use fails with a ClassCastException.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.graphics.drawable.ClipDrawable;
import android.os.SystemClock;
import android.view.animation.LinearInterpolator;

import com.syvirix.app.ResumeJob;

import java.io.Serializable;

public final class ProgressAnimator implements DownloadCallback {
    public final Object source;
    public final Serializable clipHolder;

    public ProgressAnimator(Object source, Serializable clipHolder) {
        this.source = source;
        this.clipHolder = clipHolder;
    }

    @Override
    public void onUpdate(DownloadItem item) {
        ResumeJob resumeJob = (ResumeJob) this.source;
        long[] lastPost = (long[]) this.clipHolder;
        long now = SystemClock.elapsedRealtime();
        // lastPost[0] holds the time of the last post. Updates arriving within 700 ms of it are
        // dropped, so the main thread sees at most one per 700 ms.
        if (now - lastPost[0] >= 700) {
            lastPost[0] = now;
            resumeJob.mainHandler.post(new DownloadTaskAction(item, 3));
        }
    }

    public void animateClipLevel(long duration) {
        ValueAnimator[] animators = (ValueAnimator[]) this.source;
        ClipDrawable[] clips = (ClipDrawable[]) this.clipHolder;
        // A running animation is cancelled and cleared first, so two never drive the same clip.
        ValueAnimator previous = animators[0];
        if (previous != null) {
            previous.cancel();
            animators[0] = null;
        }
        if (clips[0] == null) {
            return;
        }
        boolean animate = false;
        // A duration of 0 or less, or animators turned off system-wide, sets the clip straight to
        // its full level of 10000.
        if (duration > 0) {
            if (ValueAnimator.areAnimatorsEnabled()) {
                animate = true;
            }
        }
        if (!animate) {
            clips[0].setLevel(10000);
            return;
        }
        ClipDrawable clip = clips[0];
        // The level rises linearly from 0 to 10000; with 400 ms it reaches 5000 after 200 ms.
        animators[0] = ValueAnimator.ofInt(0, 10000).setDuration(duration);
        animators[0].setInterpolator(new LinearInterpolator());
        animators[0].addUpdateListener(new AnimatorUpdateDispatcher(clip, 3));
        animators[0].start();
    }
}
