/*
 * LRU cache from String keys to Bitmaps whose capacity is counted in bytes, because each entry's
 * size is its bitmap's byte count.
 */
package app.callback;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache {
    @Override
    public final int sizeOf(java.lang.Object obj, java.lang.Object obj2) {
        String str = (String) obj;
        return ((Bitmap) obj2).getByteCount();
    }

    public BitmapCache(int i) {
        super(i);
    }
}
