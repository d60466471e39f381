/*
 * Loads background and art images from the app's assets. Backgrounds are served from a shared
 * in-memory cache keyed by path and width, or else decoded on a two-thread pool. Decoding
 * downsamples to roughly the requested width in RGB_565. A lazily built, process-wide set records
 * which asset paths exist under the listed art and bg folders.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ImageCache {
    public static volatile Set cachedAssets;
    /**
     * Sized to a tenth of the maximum heap, capped at 41943040 bytes (40 MiB).
     */
    public static final BitmapCache memoryCache = new BitmapCache((int) Math.min(Runtime.getRuntime().maxMemory() / 10L, 41943040L), 0);
    public static final ExecutorService executor = Executors.newFixedThreadPool(2);
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void loadBackground(Context context, ImageView imageView, String name, int width) {
        String path = "bg/" + name + ".jpg";
        // Width is part of the key, so the same background requested at two widths is cached
        // twice.
        String cacheKey = path + ":" + width;
        imageView.setTag(cacheKey);
        Bitmap result = (Bitmap) memoryCache.get(cacheKey);
        if (result != null) {
            imageView.setImageBitmap(result);
        } else {
            executor.execute(new ImageLoadTask(context.getApplicationContext(), path, width, cacheKey, imageView));
        }
    }

    public static Bitmap decodeSampledBitmap(Context context, String path, int width) {
        AssetManager assetManager = context.getApplicationContext().getAssets();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The first pass only reads dimensions; the stream is reopened for the real decode
            // because the first one has been consumed.
            try (InputStream inputStream = assetManager.open(path)) {
                BitmapFactory.decodeStream(inputStream, null, options);
            }

            // Halve the image while it stays at least as wide as requested (minimum 64px).
            int inSampleSize = 1;
            // Example: outWidth 2000, width 300 gives 2000/2=1000 and 2000/4=500 passing, then
            // 2000/8=250 failing, so inSampleSize is 4 (about 500px wide).
            while (options.outWidth / (inSampleSize * 2) >= Math.max(64, width)) {
                inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            try (InputStream inputStream = assetManager.open(path)) {
                return BitmapFactory.decodeStream(inputStream, null, options);
            }
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    public static Set listAssets(Context context) {
        Set assets = cachedAssets;
        if (assets != null) {
            return assets;
        }

        // Double-checked locking on the volatile field builds the set once; later calls return it
        // without locking.
        synchronized (ImageCache.class) {
            if (cachedAssets == null) {
                Set found = new HashSet();
                AssetManager assetManager = context.getApplicationContext().getAssets();
                for (String folder : new String[]{"art/cover", "art/hero", "art/shot", "art/world", "art/newsimg", "bg"}) {
                    try {
                        String[] list = assetManager.list(folder);
                        if (list != null) {
                            for (String name : list) {
                                found.add(folder + "/" + name);
                            }
                        }
                    } catch (Exception ignored) { }
                }
                cachedAssets = Collections.unmodifiableSet(found);
            }
            assets = cachedAssets;
        }
        return assets;
    }
}
