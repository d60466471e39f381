package unnamed;

import android.app.Service;

import com.syvirix.app.Downloads;
import com.syvirix.app.ResumeJob;

public final class ServiceStopRunnable implements Runnable {
   public final DownloadItem download;
   public final Service service;
   public final boolean resume;
   public final long resumeTime;

   public ServiceStopRunnable(DownloadItem download, Service service, boolean resume, long resumeTime) {
      this.download = download;
      this.service = service;
      this.resume = resume;
      this.resumeTime = resumeTime;
   }

   @Override
   public final void run() {
      // The paused state, cleared message and zero speed are published and saved before any resume
      // is scheduled for resumeTime.
      download.state = 2;
      download.autoResume = true;
      download.message = null;
      download.speed = 0L;
      Downloads.notifyChanged(download);
      Downloads.saveTasks(service);
      if (resume) {
         ResumeJob.scheduleResume(service, resumeTime);
      }

   }
}
