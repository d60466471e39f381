/*
 * Main-thread follow-up tasks picked by kind: applying a probed self-update size, showing upload
 * progress, and building the PlayActivity WebView. The long field is a probed size, an upload
 * total or a delay depending on the case, and payload is cast to match.
 */
package unnamed;

import android.app.Activity;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syvirix.app.MainActivity;
import com.syvirix.app.PlayActivity;
import com.syvirix.app.R;

import java.util.HashMap;

import org.json.JSONObject;

public final class UiTaskRunnable
implements Runnable {
    public final int kind;
    public final Activity activity;
    public final Object payload;
    public final long delay;

    public UiTaskRunnable(Activity activity, Object payload, long delay, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
        this.delay = delay;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity)this.activity;
                JSONObject update = (JSONObject)this.payload;
                long size = this.delay;
                // Ignore results for an update that is no longer the current one
                if (update != mainActivity.updateInfo) return;
                // Non-positive probe results, including the -1 from TaskRunnable case 8, are all
                // stored as -1.
                mainActivity.selfUpdateSize = size <= 0L ? -1L : size;
                mainActivity.refreshProgress();
                mainActivity.promptUpdate();
                return;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity)this.activity;
                long[] uploaded = (long[])this.payload;
                long total = this.delay;
                // Progress is uploaded[0]*100/total, capped at 100; for example, 512000 of 2048000
                // bytes shows 25%. The total must be non-zero.
                mainActivity.setStatusMessage(mainActivity.getString(R.string.inbox_uploading) + " " + Math.min(100L, uploaded[0] * 100L / total) + "%", -871100);
                return;
            }
        }
        PlayActivity playActivity = (PlayActivity)this.activity;
        HashMap hashMap = (HashMap)this.payload;
        long l = this.delay;
        int n = PlayActivity.DEFAULT_FLAGS;
        // Does nothing if the activity is already going away, since creating the WebView would be
        // pointless.
        if (playActivity.isFinishing() || playActivity.isDestroyed()) return;
        // The extras are stored before the page loads, so the page client can read them.
        playActivity.extras = hashMap;
        WebView.setWebContentsDebuggingEnabled(false);
        playActivity.webView = new WebView(playActivity);
        playActivity.webView.setBackgroundColor(playActivity.getColor(R.color.bg));
        WebSettings webSettings = playActivity.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setCacheMode(2);
        playActivity.webView.setWebViewClient(new PlayWebViewClient(playActivity));
        playActivity.setContentView(playActivity.webView);
        playActivity.hideSystemBars();
        playActivity.webView.loadUrl("https://" + PlayActivity.GAME_HOST + "/index.html");
        // Delay is clamped between 1000 ms and Integer.MAX_VALUE; for example, a requested 300 ms
        // becomes 1000 ms.
        playActivity.mainHandler.postDelayed(new UiTask(playActivity, 7), Math.max(1000L, Math.min(l, 2147483647L)));
    }
}
