/*
 * Loads one image into an ImageView off the main thread, trying a bundled asset first and then a
 * file cached in the app's art cache folder. The cached file is downloaded again when it is
 * missing or older than three days. Each decoded bitmap goes into ImageLoader's shared memory
 * cache under cacheKey and is posted to the main thread through ImageFadeTask. The asset's byte
 * length is kept, so a download with exactly that length is not decoded and shown a second time.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

public final class ImageLoadTask2 implements Runnable {

    public final Context context;
    public final String imageKind;
    public final String imageName;
    public final int reqWidth;
    public final String cacheKey;
    public final ImageView target;
    public final String accessToken;

    public ImageLoadTask2(Context context, String kind, String name, int width, String cacheKey, ImageView view, String token) {
        this.context = context;
        this.imageKind = kind;
        this.imageName = name;
        this.reqWidth = width;
        this.cacheKey = cacheKey;
        this.target = view;
        this.accessToken = token;
    }

    @Override
    public final void run() {
        Handler mainHandler = ImageLoader.mainHandler;
        LruCache<String, Bitmap> memoryCache = ImageLoader.memoryCache;
        Context ctx = this.context;
        File cacheDir = new File(ctx.getCacheDir(), "art");
        // Runs on every load; when the folder already exists this changes nothing.
        cacheDir.mkdirs();
        String kind = this.imageKind;
        String name = this.imageName;
        // Kind and name form the file name: kind "cover" with name "abc" gives cover-abc.jpg.
        File cacheFile = new File(cacheDir, kind + "-" + name + ".jpg");
        boolean localExists = cacheFile.exists();
        String assetPath = null;
        // A bundled asset is looked up only while no cached file exists yet.
        if (!localExists) {
            // Only names made of lowercase letters, digits and hyphens are turned into an asset
            // path; any other name skips the asset step.
            if (kind != null && name != null && name.matches("[a-z0-9-]+")) {
                if (kind.startsWith("shot")) {
                    // The part of the kind after its first four letters becomes a suffix: kind
                    // "shot2" with name "abc" gives art/shot/abc-2.jpg.
                    assetPath = "art/shot/" + name + "-" + kind.substring(4) + ".jpg";
                } else {
                    switch (kind) {
                        case "uphero":
                        case "hero":
                            assetPath = "art/hero/" + name + ".jpg";
                            break;
                        case "upcover":
                        case "cover":
                            assetPath = "art/cover/" + name + ".jpg";
                            break;
                        case "world":
                            assetPath = "art/world/" + name + ".jpg";
                            break;
                        case "newsimg":
                            assetPath = "art/newsimg/" + name + ".jpg";
                            break;
                        // Other kinds, such as avatar, have no bundled asset and rely on the file
                        // cache or the download.
                        default:
                            break;
                    }
                }
            }
        }
        int targetWidth = this.reqWidth;
        String cacheKey = this.cacheKey;
        ImageView imageView = this.target;
        // Stays -1 unless an asset was decoded and its length could be read; if reading the length
        // throws, it stays -1 even though the asset bitmap is still shown.
        long packedSize = -1;

        if (assetPath != null && ImageCache.listAssets(ctx).contains(assetPath)) {
            Bitmap decoded = ImageCache.decodeSampledBitmap(ctx, assetPath, targetWidth);
            if (decoded != null) {
                try {
                    long length;
                    try (AssetFileDescriptor descriptor = ctx.getApplicationContext().getAssets().openFd(assetPath)) {
                        length = descriptor.getLength();
                    }
                    packedSize = length;
                } catch (Exception e) {}
                memoryCache.put(cacheKey, decoded);
                mainHandler.post(new ImageFadeTask(cacheKey, imageView, decoded, 1));
            }
        }

        // A downloaded file counts as fresh for three days
        if (cacheFile.exists() && System.currentTimeMillis() - cacheFile.lastModified() <= 259200000L) {
            // A fresh file with an asset already shown ends the load; a fresh file with no asset
            // shown falls through to be decoded below.
            if (packedSize >= 0L) {
                return;
            }
        } else {
            // Reached when there is no cached file or it is older than three days.
            String urlPath;
            if (kind.startsWith("shot")) {
                urlPath = "/api/app/shot/" + name + "/" + kind.substring(4);
            } else if ("avatar".equals(kind)) {
                urlPath = "/api/app/avatar/" + name + ".jpg";
            } else {
                urlPath = "/api/app/" + kind + "/" + name;
            }

            byte[] data = DeviceAttestation.postBytes(urlPath, this.accessToken);
            if (data != null && data.length > 0) {
                // The bytes go to a temporary file that is then renamed over the cache file, so
                // readers don't see a half-written cache file; if the write fails the temp file is
                // deleted and the rename has nothing to move.
                File tmpFile = new File(cacheDir, cacheFile.getName() + ".tmp");
                try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                    fos.write(data);
                } catch (Exception e) {
                    tmpFile.delete();
                }
                tmpFile.renameTo(cacheFile);
                // The image from the assets is already shown and matches in size
                if (packedSize == (long) data.length) {
                    return;
                }
            } else if (packedSize >= 0L) {
                return;
            }
        }

        if (cacheFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions into options.outWidth, without allocating
            // pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(cacheFile.getPath(), options);
            int sampleSize = 1;
            // Picks the largest power-of-two sample that keeps the width at least targetWidth. A
            // 2000 px image with target 400 gets sampleSize 4, giving 500 px. An unknown (zero)
            // width keeps the full size.
            while (targetWidth > 0 && options.outWidth / (sampleSize * 2) >= targetWidth) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            Bitmap finalBitmap = BitmapFactory.decodeFile(cacheFile.getPath(), options);
            if (finalBitmap == null) {
                // A file that cannot be decoded is deleted, so a later load downloads it again.
                cacheFile.delete();
                return;
            }
            memoryCache.put(cacheKey, finalBitmap);
            mainHandler.post(new ImageFadeTask(cacheKey, imageView, finalBitmap, 2));
        }
    }
}
