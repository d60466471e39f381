/*
 * An LruCache whose entries cost their bitmap's byte count rather than one unit each, so maxSize
 * acts as a byte budget for all cached bitmaps.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache {
    public final int kind;

    public BitmapCache(int maxSize, int kind) {
        super(maxSize);
        this.kind = kind;
    }

    /** Entries are measured by their bitmap's byte count. */
    @Override
    public final int sizeOf(Object key, Object value) {
        // Both branches measure the same way, so kind does not change sizing; keys must be Strings
        // and values Bitmaps or the casts throw.
        switch (kind) {
            case 0: {
                String name = (String) key;
                return ((Bitmap) value).getByteCount();
            }
            default: {
                String name = (String) key;
                return ((Bitmap) value).getByteCount();
            }
        }
    }
}
