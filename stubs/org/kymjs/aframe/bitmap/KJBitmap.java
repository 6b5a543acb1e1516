// Stand-in for the org.kymjs.aframe bitmap framework (not served by any registry): HTTP image loader with memory and disk cache.
package org.kymjs.aframe.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import org.apache.commons.io.FileUtils;
import org.kymjs.aframe.bitmap.utils.BitmapCreate;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KJBitmap {

    private static final String TAG = "KJBitmap";

    private static final LruCache<String, Bitmap> MEMORY =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "KJBitmap");
        t.setDaemon(true);
        return t;
    });
    /** The url each view is waiting for; a recycled view only takes its latest url. Main thread only. */
    private static final Map<ImageView, String> PENDING = new WeakHashMap<ImageView, String>();

    public static class Config {
        /** Shown while an image loads; none when null. */
        public Bitmap loadingBitmap;
    }

    public Config config = new Config();

    private final Context context;

    public KJBitmap(Context context) {
        this.context = context;
    }

    /** Shows the image at url in view, scaled to about width x height. Call on the main thread. */
    public void display(final ImageView view, final String url, final int width, final int height) {
        if (url == null || url.length() == 0) {
            PENDING.remove(view);
            return;
        }
        final String key = url + "@" + width + "x" + height;
        PENDING.put(view, key);
        Bitmap cached = MEMORY.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        if (config.loadingBitmap != null) {
            view.setImageBitmap(config.loadingBitmap);
        }
        final File dir = new File(context.getExternalCacheDir(), "img");
        final Handler main = new Handler(Looper.getMainLooper());
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(dir, url, width, height);
                if (bitmap == null) {
                    return;
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        MEMORY.put(key, bitmap);
                        if (key.equals(PENDING.get(view))) {
                            PENDING.remove(view);
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /** Reads the disk cache file, downloading it first when missing. */
    private static Bitmap load(File dir, String url, int width, int height) {
        try {
            File file = new File(dir, md5(url));
            if (!file.exists()) {
                dir.mkdirs();
                File tmp = File.createTempFile("download", ".tmp", dir);
                try {
                    FileUtils.copyURLToFile(new URL(url), tmp);
                } catch (IOException e) {
                    tmp.delete();
                    throw e;
                }
                tmp.renameTo(file);
            }
            Bitmap bitmap = BitmapCreate.bitmapFromFile(file.getPath(), width, height);
            if (bitmap == null) {
                file.delete();
            }
            return bitmap;
        } catch (Exception e) {
            Log.w(TAG, "load failed: " + url, e);
            return null;
        }
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, d));
    }
}
