/*
 * Self-rescheduling checks that run on the activity's main handler, with the behaviour chosen by
 * kind. Kind 0 polls every 3 s while any download task is in state 0 or 1, and if lastRedrawTime
 * is over 4 s old it sets the activity as Downloads.mainActivity again and refreshes progress.
 * Kind 1 calls flushInstalls every 45 s while activeSlugs is non-empty. Any other kind polls every
 * 250 ms for up to 20 s after downloadStartedAt: when frames stop it logs a view and window
 * snapshot and forces a layout, recreates the activity if they stay stopped, and logs when drawing
 * resumes. A loop ends when it stops reposting itself.
 */
package unnamed;

import android.os.SystemClock;
import android.view.Choreographer;
import android.view.Surface;
import android.view.View;
import android.view.ViewParent;

import com.syvirix.app.Downloads;
import com.syvirix.app.MainActivity;

import java.lang.reflect.Field;

public final class DownloadWatchdog implements Runnable {

    public final int kind;
    public final MainActivity activity;

    public DownloadWatchdog(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // If the activity is destroyed or out of the foreground, nothing is reposted, so
                // the 3 s loop ends here.
                if (!activity.isDestroyed() && activity.inForeground) {
                    boolean hasActiveDownload = false;
                    // Every task is scanned; all that matters is whether any task is in state 0 or
                    // 1.
                    for (DownloadItem task : Downloads.tasks.values()) {
                        if (task.state == 1 || task.state == 0) {
                            hasActiveDownload = true;
                        }
                    }
                    if (hasActiveDownload) {
                        long now = SystemClock.uptimeMillis();
                        // A lastRedrawTime of 0 or less skips the check, so a stall is only
                        // reported after a redraw has been stamped. Example: stamp 10000 and now
                        // 14500 give 4500 > 4000, which logs "4 s" (integer division) and restamps
                        // to now, so the next report needs another 4 s gap.
                        if (activity.lastRedrawTime > 0 && now - activity.lastRedrawTime > 4000) {
                            Logger.recordTrail("download ticks missing for " + ((now - activity.lastRedrawTime) / 1000) + " s" + " (listener " + (Downloads.mainActivity == activity ? "set" : "lost") + "): relisten + redraw");
                            Downloads.mainActivity = activity;
                            activity.lastRedrawTime = now;
                            activity.refreshProgress();
                        }
                        // Reposted only while a download is active; once none is, the loop stops.
                        activity.mainHandler.postDelayed(this, 3000);
                    }
                }
                break;
            case 1:
                // flushInstalls runs on the first run and then every 45 s, until activeSlugs
                // empties or the activity is destroyed.
                if (!activity.activeSlugs.isEmpty() && !activity.isDestroyed()) {
                    activity.flushInstalls();
                    activity.mainHandler.postDelayed(this, 45000);
                }
                break;
            default:
                if (!activity.isDestroyed() && activity.rootFrame != null) {
                    long now = SystemClock.uptimeMillis();
                    // The break skips the repost, so this loop lasts at most 20 s past
                    // downloadStartedAt.
                    if (now - activity.downloadStartedAt > 20000) {
                        break;
                    }
                    long idleMs = now - activity.lastFrameTime;
                    // cacheExpiresAt marks a stall: 0 means none has been handled yet, otherwise
                    // it holds the time the first nudge was sent.
                    if (activity.inForeground && activity.hasWindowFocus() && idleMs > 1200) {
                        // On the first detection of a stall, record the time, log a snapshot, then
                        // request layout on and invalidate both the root frame and the decor view.
                        if (activity.cacheExpiresAt == 0) {
                            activity.cacheExpiresAt = now;
                            StringBuilder snapshot = new StringBuilder();
                            try {
                                View decor = activity.getWindow().getDecorView();
                                snapshot.append("decor ").append(decor.getWidth()).append('x').append(decor.getHeight())
                                        .append(" vis=").append(decor.getVisibility())
                                        .append(" winvis=").append(decor.getWindowVisibility())
                                        .append(" shown=").append(decor.isShown())
                                        .append(" alpha=").append(decor.getAlpha())
                                        .append(" attached=").append(decor.isAttachedToWindow())
                                        .append(" hw=").append(decor.isHardwareAccelerated())
                                        .append(" focus=").append(activity.hasWindowFocus())
                                        .append(" root ").append(activity.rootFrame.getWidth()).append('x').append(activity.rootFrame.getHeight())
                                        .append(" vis=").append(activity.rootFrame.getVisibility())
                                        .append(" alpha=").append(activity.rootFrame.getAlpha())
                                        .append(" dirty=").append(activity.rootFrame.isDirty())
                                        .append(" layoutReq=").append(activity.rootFrame.isLayoutRequested())
                                        .append(" content=").append(activity.container == null ? -1 : activity.container.getChildCount())
                                        .append(" draws=").append(activity.frameCount);
                                // Fields of the decor view's parent are read by reflection from a
                                // fixed list of names. Each lookup is wrapped on its own, so a
                                // field that is absent only drops that entry; substring(1) drops
                                // the leading 'm' in the log.
                                ViewParent vri = decor.getParent();
                                if (vri != null) {
                                    snapshot.append(" vri{");
                                    for (String name : new String[]{"mStopped", "mAppVisible", "mTraversalScheduled", "mIsDrawing", "mIsInTraversal", "mWillDrawSoon", "mFirst", "mPausedForTransition", "mRemoved", "mHasHadWindowFocus", "mLastWasImTarget"}) {
                                        try {
                                            Field f = vri.getClass().getDeclaredField(name);
                                            f.setAccessible(true);
                                            snapshot.append(name.substring(1)).append('=').append(f.get(vri)).append(' ');
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                    try {
                                        Field f = vri.getClass().getDeclaredField("mSurface");
                                        f.setAccessible(true);
                                        Object s = f.get(vri);
                                        snapshot.append("surface=").append(s instanceof Surface ? ((Surface) s).isValid() : s);
                                    } catch (Throwable ignored) {
                                    }
                                    snapshot.append('}');
                                }
                                Choreographer ch = Choreographer.getInstance();
                                try {
                                    Field f = ch.getClass().getDeclaredField("mFrameScheduled");
                                    f.setAccessible(true);
                                    snapshot.append(" frameScheduled=").append(f.get(ch));
                                } catch (Throwable ignored) {
                                }
                                try {
                                    Field f = ch.getClass().getDeclaredField("mLastFrameTimeNanos");
                                    f.setAccessible(true);
                                    long last = (Long) f.get(ch);
                                    // The Choreographer stamp is in nanoseconds; dividing by
                                    // 1,000,000 converts it to milliseconds before subtracting
                                    // from uptimeMillis.
                                    snapshot.append(" lastFrame=").append((SystemClock.uptimeMillis() - last / 1000000L)).append(" ms ago");
                                } catch (Throwable ignored) {
                                }
                            } catch (Throwable te) {
                                // An error anywhere in the snapshot keeps whatever was built so
                                // far and appends the exception text.
                                snapshot.append(" err ").append(te);
                            }
                            Logger.recordTrail("no draw for " + idleMs + " ms after the download tap: " + snapshot + ": invalidate");
                            try {
                                activity.rootFrame.requestLayout();
                                activity.rootFrame.invalidate();
                                activity.getWindow().getDecorView().requestLayout();
                                activity.getWindow().getDecorView().invalidate();
                            } catch (Exception ignored) {
                            }
                        } else if (now - activity.cacheExpiresAt > 600 && now - activity.lastAnimTime >= 10000) {
                            Logger.recordTrail("still no draw " + idleMs + " ms after the tap (" + activity.frameCount + " draws, nudge " + (now - activity.cacheExpiresAt) + " ms ago): recreate");
                            activity.lastAnimTime = now;
                            activity.recreate();
                            // recreate builds a new activity instance, so this loop is not
                            // reposted.
                            return;
                        }
                    } else if (idleMs <= 1200 && activity.cacheExpiresAt != 0) {
                        Logger.recordTrail("draw came back " + (now - activity.cacheExpiresAt) + " ms after invalidate");
                        activity.cacheExpiresAt = 0;
                    }
                    // Reached on every path but the 20 s cutoff and the recreate, which keeps the
                    // 250 ms poll going.
                    activity.mainHandler.postDelayed(this, 250);
                }
                break;
        }
    }
}
