package unnamed;

import android.app.job.JobParameters;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvirix.app.Downloads;
import com.syvirix.app.GamesActivity;
import com.syvirix.app.MainActivity;
import com.syvirix.app.PlayActivity;
import com.syvirix.app.R;
import com.syvirix.app.ResumeJob;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Dispatches on type to one of eleven behaviors, 0 through 9 plus a default, and casts target and
 * payload to whatever that behavior expects. Most cases run once on the main thread: handling an
 * auth result, auto-submitting a code, restoring a view, showing an image, cancelling a download,
 * refreshing progress and updating a status screen. Cases 4 and 5 do network work. Case 3 is a
 * long-running main-thread watchdog that returns only when interrupted. The default case finishes
 * a resume job and posts its follow-up.
 */
public final class TaskRunnable2 implements Runnable {
   public final int type;
   public final Object target;
   public final Object payload;

   public TaskRunnable2(Object target, Object payload, int type) {
      this.type = type;
      this.target = target;
      this.payload = payload;
   }

   @Override
   public final void run() {
      switch(this.type) {
         case 0: {
            AuthScreens screens = (AuthScreens)this.target;
            ApiResult result = (ApiResult)this.payload;
            MainActivity activity = screens.activity;
            // The result is dropped if the activity is finishing. Otherwise success requires a
            // verified flag, a 401 with an auth error signs out, and any other error shows either
            // the limit message or a generic failure.
            if (!activity.isFinishing()) {
               if (result.isSuccess() && result.body.optBoolean("verified")) {
                  activity.onVerified();
               } else if (result.statusCode == 401 && "auth".equals(result.getError())) {
                  activity.signOut(true);
               } else {
                  activity.showMessageDialog(activity.getString("limit".equals(result.getError()) ? R.string.err_limit : R.string.google_failed));
               }
            }
            return;
         }
         case 1: {
            EditText input = (EditText)this.target;
            View button = (Button)this.payload;
            // Clicks only when exactly six characters are entered and the button is enabled.
            if (input.getText().length() == 6 && button.isEnabled()) {
               button.performClick();
            }
            return;
         }
         case 2: {
            SwipePagerLayout pager = (SwipePagerLayout)this.target;
            View view = (View)this.payload;
            // The view is made fully opaque again before the pager re-lays out its children.
            view.setAlpha(1.0F);
            pager.layoutChildren();
            return;
         }
         case 3: {
            // Main-thread watchdog: measures heartbeat delays and writes a report when the main thread stays blocked
            Handler handler = (Handler)this.target;
            Context context = (Context)this.payload;
            // Starts the heartbeat at the current time so the first check does not count as
            // blocked.
            AtomicLong lastBeat = new AtomicLong(SystemClock.uptimeMillis());
            boolean reported = false;
            while (true) {
               long before = SystemClock.uptimeMillis();
               // Each pass posts a UiTask carrying lastBeat to the main handler and then sleeps
               // 250ms.
               handler.post(new UiTask(lastBeat, 0));
               try {
                  Thread.sleep(250L);
               } catch (InterruptedException e) {
                  return;
               }
               long now = SystemClock.uptimeMillis();
               long beat = lastBeat.get();
               if (Logger.instance != null && Logger.enabled) {
                  // If lastBeat has reached at least before, the main thread ran the heartbeat and
                  // late is 0. Otherwise, with before=1000, beat=900 and now=1260, late is 360ms.
                  long late = beat >= before ? 0L : now - beat;
                  long elapsed = now - before;
                  Logger.checkCount += 1L;
                  // Only checks late by at least 250ms count toward the late statistics and stack
                  // sampling.
                  if (late >= 250L) {
                     Logger.lateCount += 1L;
                     Logger.lateTotalMs += elapsed;
                     if (late > Logger.worstLateMs) {
                        Logger.worstLateMs = late;
                     }
                     StackTraceElement[] stackTrace = Looper.getMainLooper().getThread().getStackTrace();
                     StringBuilder where = new StringBuilder();
                     // Builds a short location from at most the top four main-thread frames joined
                     // by " < ". A top frame inside MessageQueue is recorded as idle instead.
                     for (int depth = 0; depth < stackTrace.length && depth < 4; depth++) {
                        String frame = stackTrace[depth].getClassName() + "." + stackTrace[depth].getMethodName();
                        if (frame.startsWith("android.os.MessageQueue") && depth == 0) {
                           where.append("idle (waiting for messages)");
                           break;
                        }
                        where.append(depth == 0 ? "" : " < ");
                        where.append(frame);
                        where.append(stackTrace[depth].getLineNumber() > 0
                              ? ":" + stackTrace[depth].getLineNumber() : "");
                     }
                     HashMap stacks = Logger.whereMap;
                     // Access to the shared location map is synchronized because this thread
                     // updates it while other code may read it.
                     synchronized (stacks) {
                        stacks.merge(where.toString(), 1, new IntSumFunction());
                     }
                     long logTime = SystemClock.uptimeMillis();
                     // Trail entries are written only for stalls of 700ms or more, and at most
                     // once every 2000ms.
                     if (late >= 700L && logTime - Logger.lastLateLog >= 2000L) {
                        Logger.lastLateLog = logTime;
                        Logger.recordTrail("main late " + late + " ms: " + where);
                     }
                  }
               }
               long blocked = now - beat;
               // A pass that took over 2000ms means this thread itself was held up, for example
               // while the device slept. The heartbeat is reset to now so that gap is not blamed
               // on the main thread.
               if (now - before > 2000L) {
                  lastBeat.set(now);
               } else if (blocked >= 4000L && Logger.enabled) {
                  if (reported) {
                     continue;
                  }
                  try {
                     // The report holds the main thread's full stack, the logger trail, and up to
                     // 12 frames for each other thread that has a non-empty stack.
                     StringBuilder report = new StringBuilder("main thread blocked ");
                     report.append(blocked);
                     report.append(" ms\n");
                     Thread mainThread = Looper.getMainLooper().getThread();
                     for (StackTraceElement element : mainThread.getStackTrace()) {
                        report.append("  at ");
                        report.append(element);
                        report.append('\n');
                     }
                     report.append("\n-- trail --\n");
                     report.append(Logger.trailText());
                     report.append("\n-- other threads --\n");
                     for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                        if (entry.getKey() != mainThread && entry.getValue().length != 0) {
                           report.append(entry.getKey().getName());
                           report.append(" (");
                           report.append(entry.getKey().getState());
                           report.append(")\n");
                           for (int i = 0; i < Math.min(12, entry.getValue().length); i++) {
                              report.append("  at ");
                              report.append(entry.getValue()[i]);
                              report.append('\n');
                           }
                        }
                     }
                     Logger.saveCrashReport(context, "anr", Instant.now().toString(), report.toString());
                     Logger.sendReportAsync(context);
                  } catch (Throwable ignored) {
                  }
                  reported = true;
                  continue;
               }
               reported = false;
            }
         }
         case 4: {
            GamesActivity activity = (GamesActivity)this.target;
            String token = (String)this.payload;
            // Runs on a background thread. The library is cached in prefs and the follow-up posted
            // only when the request succeeds and returns a games array.
            ApiResult result = DeviceAttestation.requestApi("GET", "/api/app/library", null, token);
            boolean ok = result.isSuccess();
            JSONObject body = result.body;
            if (ok && body.optJSONArray("games") != null) {
               activity.prefs.edit().putString("lib_cache", body.optJSONArray("games").toString()).apply();
               activity.mainHandler.post(new GamesExitTask(activity, 1));
            }
            return;
         }
         case 5: {
            MainActivity activity = (MainActivity)this.target;
            LinearLayout layout = (LinearLayout)this.payload;
            String token = activity.getToken();
            // Kind 1 makes the fetcher request orders, and the rendering is posted back to the
            // main thread by the fetcher.
            activity.executor.execute(new InboxOrdersFetcher(activity, token, layout, 1));
            return;
         }
         case 6: {
            ImageView imageView = (ImageView)this.target;
            Bitmap bitmap = (Bitmap)this.payload;
            // The bitmap is applied only if the view is still attached to a window, so a late load
            // does not touch a removed view.
            if (imageView.isAttachedToWindow()) {
               imageView.setImageBitmap(bitmap);
            }
            return;
         }
         case 7: {
            MainActivity activity = (MainActivity)this.target;
            DownloadItem item = (DownloadItem)this.payload;
            Downloads.sendCommand(activity, "cancel", item.id);
            return;
         }
         case 8: {
            MainActivity activity = (MainActivity)this.target;
            Runnable next = (Runnable)this.payload;
            activity.refreshProgress();
            // The optional follow-up runs only after the progress refresh.
            if (next != null) {
               next.run();
            }
            return;
         }
         case 9: {
            PlayActivity activity = (PlayActivity)this.target;
            String text = (String)this.payload;
            activity.statusView.setText(text);
            activity.backButton.setVisibility(View.VISIBLE);
            return;
         }
         // Every path clears inJobFallback and calls jobFinished without reschedule before posting a
         // follow-up; if logging itself throws, the same cleanup runs and that error propagates.
         default: {
            ResumeJob job = (ResumeJob)this.target;
            JobParameters params = (JobParameters)this.payload;
            long next;
            try {
               next = job.resumeDownloads();
            } catch (Throwable error) {
               try {
                  Logger.recordTrail("resume job: " + error);
               } catch (Throwable logError) {
                  ResumeJob.inJobFallback = false;
                  job.jobFinished(params, false);
                  job.mainHandler.post(new ResumeJobTask(job, 1));
                  throw logError;
               }
               ResumeJob.inJobFallback = false;
               job.jobFinished(params, false);
               job.mainHandler.post(new ResumeJobTask(job, 0));
               return;
            }
            ResumeJob.inJobFallback = false;
            job.jobFinished(params, false);
            // On success the next value from resumeDownloads is passed through
            // SignatureFailRunnable kind 1 to ResumeJob.resumeOrWatch on the main thread.
            job.mainHandler.post(new SignatureFailRunnable(job, next, 1));
            return;
         }
      }
   }
}
