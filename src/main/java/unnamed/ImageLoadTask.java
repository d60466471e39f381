package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/** Icon decode off the UI thread, then a second hop to the main thread to fade in. */
public final class ImageLoadTask implements Runnable {
    /**
     * Meant to run off the UI thread. The fade is posted with mode 0.
     */
    public ImageLoadTask(Context context, String item, int width,
                         String cacheKey, ImageView target) {
        this.context = context;
        this.item = item;
        this.width = width;
        this.cacheKey = cacheKey;
        this.target = target;
    }

    public final Context context;

    public final int width;

    @Override public final void run() {
        // Names absent from the asset listing are skipped without decoding.
        if (item != null && ImageCache.listAssets(context).contains(item)) {
            Bitmap bitmap = ImageCache.decodeSampledBitmap(context, item, width);
            // A missing icon leaves the placeholder in place.
            if (bitmap != null) {
                // The bitmap is cached even if the fade later finds the view rebound to another
                // key.
                ImageCache.memoryCache.put(cacheKey, bitmap);
                ImageCache.mainHandler.post(new ImageFadeTask(cacheKey, target, bitmap, 0));
            }
        }
    }

    public final String cacheKey;

    public final String item;

    public final ImageView target;
}
