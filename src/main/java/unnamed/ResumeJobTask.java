package unnamed;

import com.syvirix.app.ResumeJob;

/**
 * Runnable that calls {@link ResumeJob#resumeOrWatch} with 60000 in mode 0 and -1 in any other mode.
 */
public final class ResumeJobTask implements Runnable {
    // mode: 0 = 60000, anything else = -1
    public final int mode;
    public final ResumeJob job;

    public ResumeJobTask(ResumeJob job, int mode) {
        this.mode = mode;
        this.job = job;
    }

    @Override
    public final void run() {
        long delay;
        switch (this.mode) {
            case 0:
                delay = 60000L; break;
            default:
                delay = -1; break;
        }
        // Any mode other than 0, negatives included, passes -1.
        ResumeJob.resumeOrWatch(this.job, delay);
    }
}
