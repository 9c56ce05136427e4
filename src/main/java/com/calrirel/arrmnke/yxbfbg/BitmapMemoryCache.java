/*
 * An LRU cache whose capacity counts bytes rather than entries, because sizeOf charges each bitmap
 * its byte count.
 */
package com.calrirel.arrmnke.yxbfbg;

import android.graphics.Bitmap;
import android.util.LruCache;

/** Holds the state bitmaps by uid, up to maxBytes; what it drops is read back from ImageStore. */
class BitmapMemoryCache extends LruCache<String, Bitmap> {
    BitmapMemoryCache(EraserActivity activity, int maxBytes) {
        super(maxBytes);
    }

    @Override
    protected int sizeOf(String uid, Bitmap bitmap) {
        // Example: a 100 x 100 ARGB_8888 bitmap takes 40000 of maxBytes.
        return bitmap.getByteCount();
    }
}
