package unnamed;

import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.os.SystemClock;
import android.view.animation.LinearInterpolator;

import com.syvirix.app.MainActivity;
import com.syvirix.app.ResumeJob;

import java.io.Serializable;

/**
 * Has two roles, chosen by the constructor arguments. Each method casts both fields to its own
 * types, and a mismatch throws ClassCastException.
 */
public final class ProgressAnimator implements DownloadCallback {
    public final Object source;
    public final Serializable clipHolder;

    public ProgressAnimator(Object obj, Serializable serializable) {
        this.source = obj;
        this.clipHolder = serializable;
    }

    @Override
    public void onUpdate(DownloadItem item) {
        ResumeJob resumeJob = (ResumeJob) this.source;
        long[] jArr = (long[]) this.clipHolder;
        boolean z = ResumeJob.inJobFallback;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // jArr[0] holds the time of the last post. Updates arriving within 700 ms of it are
        // dropped, so the main thread sees at most one per 700 ms.
        if (elapsedRealtime - jArr[0] >= 700) {
            jArr[0] = elapsedRealtime;
            resumeJob.mainHandler.post(new DownloadTaskAction(item, 3));
        }
    }

    /**
     * Any earlier animation is cancelled first. A missing drawable ends the call.
     */
    public void animateClipLevel(long duration) {
        ValueAnimator[] valueAnimatorArr = (ValueAnimator[]) this.source;
        ClipDrawable[] clipDrawableArr = (ClipDrawable[]) this.clipHolder;
        boolean z = MainActivity.devModeEnabled;
        ValueAnimator valueAnimator = valueAnimatorArr[0];
        if (valueAnimator != null) {
            valueAnimator.cancel();
            valueAnimatorArr[0] = null;
        }
        if (clipDrawableArr[0] == null) {
            return;
        }
        boolean z2 = false;
        if (duration > 0) {
            Typeface typeface = WidgetFactory.typeface;
            if (ValueAnimator.areAnimatorsEnabled()) {
                z2 = true;
            }
        }
        // When the duration is zero or negative, or animations are disabled system-wide, the clip
        // jumps straight to the full level of 10000.
        if (!z2) {
            clipDrawableArr[0].setLevel(10000);
            return;
        }
        ClipDrawable clipDrawable = clipDrawableArr[0];
        // Reveals the drawable linearly from level 0 to 10000 over the duration.
        valueAnimatorArr[0] = ValueAnimator.ofInt(0, 10000).setDuration(duration);
        valueAnimatorArr[0].setInterpolator(new LinearInterpolator());
        valueAnimatorArr[0].addUpdateListener(new AnimatorUpdateDispatcher(clipDrawable, 3));
        valueAnimatorArr[0].start();
    }
}
