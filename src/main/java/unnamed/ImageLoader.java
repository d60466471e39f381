/*
 * Loads images into ImageViews using a shared in-memory bitmap cache, a three-thread pool for
 * cache misses, and a main-thread handler. loadImage shows a cache hit at once; on a miss it
 * clears the view and passes the work to ImageLoadTask2. fadeInBitmap animates a new bitmap into a
 * view.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ImageLoader {
    // in-memory cache: a quarter of the max heap, capped at 112MB
    public static final BitmapCache memoryCache;
    // decode/download pool
    public static final ExecutorService executor = Executors.newFixedThreadPool(3);
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static {
        long maxMem = Runtime.getRuntime().maxMemory() / 4;
        // For example, a 256MB max heap gives 64MB, and 512MB gives 128MB, which is cut to 112MB;
        // the capped value also fits in an int.
        int cacheSize = (int) Math.min(maxMem, 112 * 1024 * 1024); // cap at 112MB
        memoryCache = new BitmapCache(cacheSize, 1);
    }
    
    public static void loadImage(Context context, String id, String galleryId, String token, 
                                 final ImageView imageView, int targetWidth) {
        // The width is part of the key, so one image requested at two sizes is cached twice.
        String cacheKey = id + ":" + galleryId + ":" + targetWidth;
        // The key is set as the tag before any async work starts, so the tag names the latest
        // request made for this view.
        imageView.setTag(cacheKey);

        Bitmap cached = (Bitmap) memoryCache.get(cacheKey);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // On a miss the view is cleared so it does not keep showing its previous image while this
        // one loads.
        imageView.setImageDrawable(null);
        Context appCtx = context.getApplicationContext();
        executor.execute(new ImageLoadTask2(appCtx, id, galleryId, targetWidth, cacheKey, imageView, token));
    }

    /** Shows the bitmap with a 220ms fade-in, or a 260ms cross-fade when the current image has the same aspect ratio. */
    public static void fadeInBitmap(ImageView imageView, Bitmap bitmap) {
        Drawable current = imageView.getDrawable();
        // When a transition is already in place, layer 1 is the bitmap shown last, so each new
        // transition has only two layers and transitions are not nested.
        if (current instanceof TransitionDrawable) current = ((TransitionDrawable) current).getDrawable(1);
        int cw = current != null ? current.getIntrinsicWidth() : 0;
        int ch = current != null ? current.getIntrinsicHeight() : 0;
        // For example, a 400x300 drawable (1.333) and an 800x600 bitmap (1.333) cross-fade, while
        // an 800x640 bitmap (1.25) differs by 0.083 and fades in. Zero sizes go to the fade-in,
        // which avoids division by zero.
        if (cw > 0 && ch > 0 && bitmap.getHeight() > 0 && Math.abs((float) cw / ch - (float) bitmap.getWidth() / bitmap.getHeight()) < 0.02f) {
            // same aspect ratio: cross-fade from the current drawable at full opacity
            imageView.animate().cancel();
            imageView.setAlpha(1f);
            Drawable[] layers = {current, new BitmapDrawable(imageView.getResources(), bitmap)};
            TransitionDrawable transition = new TransitionDrawable(layers);
            imageView.setImageDrawable(transition);
            transition.startTransition(260);
            return;
        }
        imageView.setAlpha(0f);
        imageView.setImageBitmap(bitmap);
        imageView.animate().alpha(1f).setDuration(220).start();
    }
}
