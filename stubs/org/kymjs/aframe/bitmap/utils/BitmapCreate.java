// Stand-in for the org.kymjs.aframe bitmap framework (not served by any registry): scaled decoding.
package org.kymjs.aframe.bitmap.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapCreate {

    /** Decodes the file, sampled down by powers of two while it stays at least w x h; null if unreadable. */
    public static Bitmap bitmapFromFile(String path, int w, int h) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        if (w > 0 && h > 0) {
            while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) {
                sample *= 2;
            }
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }
}
