package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.syvirix.app.MainActivity;

/**
 * Downloads an inbox image off the UI thread, downsamples it to the view size so a
 * full-resolution photo doesn't land in memory as its decoded bitmap, and hands the
 * result to the UI.
 */
public final class InboxImageLoader implements Runnable {
    public final MainActivity activity;

    public final long inboxFileId;

    public final String token;

    public final int targetWidth;

    public final ImageView imageView;

    public InboxImageLoader(MainActivity activity, long inboxFileId, String token, int targetWidth, ImageView imageView) {
        this.activity = activity;
        this.inboxFileId = inboxFileId;
        this.token = token;
        this.targetWidth = targetWidth;
        this.imageView = imageView;
    }

    @Override
    public void run() {
        // Runs off the UI thread. A null response leaves the view untouched.
        byte[] data = DeviceAttestation.postBytes("/api/app/inbox/file/" + inboxFileId, token);
        if (data == null) return;
        BitmapFactory.Options probe = new BitmapFactory.Options();
        probe.inJustDecodeBounds = true;
        // A bounds-only decode reads the dimensions without allocating pixels.
        BitmapFactory.decodeByteArray(data, 0, data.length, probe);
        // The sample doubles while half the width still reaches the target. For example, 4000 px
        // wide with a target of 900 gives 2, then 4, then stops because 500 is below 900, so the
        // bitmap decodes 1000 wide.
        int sample = 1;
        while (probe.outWidth / (sample * 2) >= targetWidth) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // A failed decode posts nothing. The bitmap goes to the main thread because views are only
        // touched there.
        if (bitmap != null) activity.mainHandler.post(new TaskRunnable2(imageView, bitmap, 6));
    }
}
