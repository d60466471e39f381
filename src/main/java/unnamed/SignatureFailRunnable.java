/*
 * Runs one of two follow-ups picked by kind. Kind 0 reports a failed developer-status check for
 * the slug in value, with time and a fixed signing-error message. Any other kind resumes or
 * watches the ResumeJob held in value, passing time along.
 */
package unnamed;

import com.syvirix.app.MainActivity;
import com.syvirix.app.ResumeJob;

public final class SignatureFailRunnable implements Runnable {
   public final int kind;
   public final Object value;
   public final long time;

   public SignatureFailRunnable(Object value, long time, int kind) {
      this.kind = kind;
      this.value = value;
      this.time = time;
   }

   @Override
   public final void run() {
      int kind = this.kind;
      long time = this.time;
      Object value = this.value;
      switch(kind) {
         case 0:
            String slug = (String)value;
            boolean devMode = MainActivity.devModeEnabled;
            ReportingService.reportDevStatus(slug, time, "failed", ReportingService.jsonOf("error", "the installed copy is not signed with the published certificate"));
            return;
         default:
            // Here value must be a ResumeJob and time is the next value returned by its
            // resumeDownloads.
            ResumeJob.resumeOrWatch((ResumeJob)value, time);
      }

   }
}
