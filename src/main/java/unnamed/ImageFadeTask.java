package unnamed;

import android.graphics.Bitmap;
import android.widget.ImageView;

/** Final UI callback for image loading. */
public final class ImageFadeTask implements Runnable {
    /**
     * Mode 0 fades the bitmap in over 260 ms. Any other mode delegates to
     * ImageLoader.fadeInBitmap. Both apply only while the view's tag still equals tag.
     */
    public final int mode;
    public final ImageView imageView;
    public final String tag;
    public final Bitmap bitmap;

    public ImageFadeTask(String tag, ImageView imageView, Bitmap bitmap, int mode) {
        this.mode = mode;
        this.tag = tag;
        this.imageView = imageView;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        if (mode != 0) {
            // A recycled view must not receive a bitmap from its old source.
            if (tag.equals(imageView.getTag())) {
                ImageLoader.fadeInBitmap(imageView, bitmap);
            }
            return;
        }

        // A recycled cell must not receive a bitmap from its old source.
        if (tag.equals(imageView.getTag())) {
            // Alpha is zeroed before the bitmap is set, so the new image never shows at full
            // opacity before the animation starts.
            imageView.setAlpha(0f);
            imageView.setImageBitmap(bitmap);
            imageView.animate().alpha(1f).setDuration(260L).start();
        }
    }
}
