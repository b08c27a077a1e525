/*
 * LRU cache from String keys to Bitmaps whose capacity is counted in bytes, because each entry's
 * size is its bitmap's byte count.
 */
package app.callback;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache<String, Bitmap> {
    @Override
    public final int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount();
    }

    public BitmapCache(int maxBytes) {
        super(maxBytes);
    }
}
