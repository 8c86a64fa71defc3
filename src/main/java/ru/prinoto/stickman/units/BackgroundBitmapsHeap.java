/*
 * Caches background bitmaps by background name and builds any missing bitmap when asked. Entries
 * are weighed by byte count against a 12 MiB limit, and the least recently used are dropped first.
 * A miss for "%" rasterizes a vector icon at the shorter screen side. User-made backgrounds are
 * read from bg.png or bg.jpg in their zip archive, and every other name goes to BackgroundUtils. A
 * failed load returns a 100×100 red stub, which is cached like any other bitmap.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.util.LruCache;

import com.google.inject.internal.Preconditions;
import com.zalivka.commons.utils.SVGUtils;
import com.zalivka.commons.utils.ScrProps;
import com.zalivka.commons.utils.ZipUtils;

import java.io.File;
import java.io.IOException;

import ru.prinoto.stickman.background.BackgroundUtils;

public class BackgroundBitmapsHeap extends LruCache<String, Bitmap> {

    private static final String TAG = "BackgroundBitmapsHeap";
    /**
     * 12 × 1024 × 1024 = 12,582,912 bytes. A 1080×1920 ARGB_8888 bitmap takes 8,294,400 of them,
     * so about one full-screen background fits.
     */
    private static int CACHE_SIZE = 1024 * 1024 * 12;
    private static BackgroundBitmapsHeap sInstance = new BackgroundBitmapsHeap(CACHE_SIZE);
    private static Bitmap sStub = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    static {
        sStub.eraseColor(Color.RED);
    }

    public static synchronized BackgroundBitmapsHeap getInstance() {
        return sInstance;
    }
    
    public BackgroundBitmapsHeap(int maxSize) {
        super(maxSize);
    }
    
    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Returns bytes, so sizes share the unit of maxSize.
        return value.getByteCount();
    }

    @Override
    protected Bitmap create(String key) {
        Log.d(TAG, "creating " + key);

        Bitmap res = null;
        if (key.equals("%")) {
            int sz = Math.min(ScrProps.screenWidth, ScrProps.screenHeight);
            return SVGUtils.rasterSVG(sz, sz, "vector_icon_bw.svg", 0, 1.0f);
        }
        // Embedded and pack backgrounds are read by BackgroundUtils; the rest are user-made.
        if (BackgroundData.getBgType(key) != BackgroundData.BG_TYPE.BG_USER_MADE) {
            res = BackgroundUtils.loadBitmap(key);
            return res != null ? res : sStub;
        }
        try {
            // The writable custom directory is tried first, then the read-only one.
            File bgArc = new File(BackgroundData.makePathToUsermade(Scene.extractOwnName(key)));
            if (!bgArc.exists()) {
                bgArc = new File(BackgroundData.makePathToUsermadeRO(Scene.extractOwnName(key)));
            }
            // A PNG is preferred when the archive holds both; an archive with neither yields the
            // stub.
            if (ZipUtils.hasFile(bgArc.getAbsolutePath(),
                    "bg.png")) {
                res = ZipUtils.getBitmap(
                        bgArc,
                        "bg.png");
            } else if (ZipUtils.hasFile(bgArc.getAbsolutePath(),
                    "bg.jpg")) {
                res = ZipUtils.getBitmap(
                        bgArc,
                        "bg.jpg");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res != null ? res : sStub;
    }
    
    @Override
    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        // LruCache calls this for evictions and also for explicit removals and replacements; it
        // only logs.
        Log.d(TAG, "evicted" + key);
    }
}
