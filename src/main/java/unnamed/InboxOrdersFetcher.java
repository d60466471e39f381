/*
 * Fetches inbox (kind 0) or orders (any other kind) from the API on the calling background thread,
 * using the given token. It then posts a ScreenRenderTask with the matching kind to the activity's
 * main handler, so the response is rendered into the layout on the main thread.
 */
package unnamed;

import android.widget.LinearLayout;

import com.syvirix.app.MainActivity;

public final class InboxOrdersFetcher implements Runnable {
   public final int kind;
   public final MainActivity activity;
   public final String token;
   public final LinearLayout layout;

   public InboxOrdersFetcher(MainActivity activity, String token, LinearLayout layout, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.token = token;
      this.layout = layout;
   }

   @Override
   public final void run() {
      switch(kind) {
         case 0: {
            ApiResult response = DeviceAttestation.requestApi("GET", "/api/app/inbox", null, token);
            activity.mainHandler.post(new ScreenRenderTask(activity, layout, response, 0));
            break;
         }
         default: {
            ApiResult response = DeviceAttestation.requestApi("GET", "/api/app/orders", null, token);
            activity.mainHandler.post(new ScreenRenderTask(activity, layout, response, 1));
         }
      }

   }
}
