/*
 * Wraps one background name string and reads its kind from its form: color string, asset, pack or
 * user archive. getBgType does the classification, and every other method branches on it. The
 * static helpers build asset and archive paths, thumbnails and timestamps. Full-size bitmaps come
 * from BackgroundBitmapsHeap through getBm and BgDrawer. Equality and hashing depend only on the
 * string.
 */
package ru.prinoto.stickman.units;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;

import com.zalivka.commons.utils.IOUtils;
import com.zalivka.commons.utils.ScrProps;
import com.zalivka.commons.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.background.BackgroundUtils;
import ru.prinoto.stickman.background.PictureMove;

/**
 * 4 types of backgrounds:
 * embedded in assets (scene:name)
 * from an external pack (pack.id:name)
 * made by users (usermade:name)
 * solid color (color string without ':')
 */
public class BackgroundData {

    public static final String USERMADE_PREFIX = "usermade:";

    public static String WHITE_SOLID = "#ffffff";

    private String mStringBg = WHITE_SOLID;

    public BackgroundData(String bg) {
        mStringBg = bg;
    }

    public static BG_TYPE getBgType(String bgName) {
        // The pack test runs first. "#ffffff" has no colon and is solid, "com.pack:tree" is a
        // pack, "usermade:my" is user-made and "scene:forest" is embedded. "usermade:x.y:z" counts
        // as a pack, because a dot comes before a later colon.
        if (bgName.contains(":")) {
            if (bgName.matches(".+\\..+:.+")) {
                return BG_TYPE.BG_PACK;
            } else if (bgName.startsWith(USERMADE_PREFIX)) {
                return BG_TYPE.BG_USER_MADE;
            } else {
                return BG_TYPE.BG_EMBEDDED;
            }
        } else {
            return BG_TYPE.BG_SOLID;
        }
    }

    public static Bitmap getThumb(String bg, BitmapFactory.Options opts) throws IOException {
        Bitmap res = null;
        switch (getBgType(bg)) {

            case BG_EMBEDDED:
                String sceneName = Scene.extractSceneName(bg);
                String objectName = Scene.extractOwnName(bg);
                InputStream thumbInput = null;
                try {
                    AssetManager am = StickmanApp.sInstance.getAssets();
                    String path;
                    // An empty scene part means the thumbnail is looked up under the "common"
                    // asset folder.
                    if (!TextUtils.isEmpty(sceneName)) {
                        path = makePathToOwn(sceneName, objectName);
                        thumbInput = am.open(path + "/thumb.png");
                    } else {
                        path = makePathToOwn("common", objectName);
                        thumbInput = am.open(path + "/thumb.png");
                    }

                    res = BitmapFactory.decodeStream(thumbInput, null, opts);
                } finally {
                    IOUtils.closeQuietly(thumbInput);
                }
                break;

            case BG_PACK:
                // Pack thumbnails are decoded without the given options.
                res = ZipUtils.getBitmap(pathToExternalPackZip(bg), "thumb.png");
                break;

            case BG_SOLID:
                res = Bitmap.createBitmap(ScrProps.THUMB_SIZE, ScrProps.THUMB_SIZE, Bitmap.Config.ARGB_8888);
                res.eraseColor(Color.parseColor(bg));
                break;

            case BG_USER_MADE:
                // Throws IllegalStateException when neither custom directory holds the archive.
                res = ZipUtils.getBitmap(findArchiveOfUsermade(bg), "thumb.png", opts);
               break;
        }

        // Any null decode falls back to the shared stub, so callers never receive null.
        if (res == null) {
            res = BackgroundUtils.sStubBitmap;
        }

        return res;
    }

    public static long getTimestamp(String bg) {
        // Only user-made backgrounds have a timestamp, taken from their archive's modification
        // time; every other kind returns 0.
        if (getBgType(bg) == BG_TYPE.BG_USER_MADE) {
            File f = findArchiveOfUsermade(bg);
            return f.lastModified();
        }
        return 0;
    }

    public static File findArchiveOfUsermade(String bg){
        // The writable directory wins over the read-only one when both hold the archive.
        File bgArc = new File(StickmanApp.CUSTOM_BG_DIR, Scene.extractOwnName(bg) + ".zip");
        if (bgArc.exists()) {
            return bgArc;
        } else {
            bgArc = new File(StickmanApp.CUSTOM_BG_DIR_RO, Scene.extractOwnName(bg) + ".zip");
            if (bgArc.exists()) {
                return bgArc;
            } else {
                throw new IllegalStateException("No bg archive for " + bg);
            }
        }
    }

    public int getSolid() {
        // Color.parseColor throws IllegalArgumentException for names that are not colors, such as
        // image backgrounds.
        return Color.parseColor(mStringBg);
    }

    public void setSolid(int color) {
        // Example: opaque red 0xFFFF0000 becomes "#ffff0000", which getSolid parses as #AARRGGBB;
        // transparent black is zero-padded to "#00000000".
        mStringBg = String.format("#%08x", color);
    }

    @Deprecated
    public boolean isSolid() {
        return getBgType(mStringBg) == BG_TYPE.BG_SOLID;
    }

    public static boolean isSolid(String bgName) {
        return getBgType(bgName) == BG_TYPE.BG_SOLID;
    }

    public boolean isBm() {
        return !isSolid();
    }

    public Bitmap getBm(Scene scene) {
        BackgroundBitmapsHeap heap = BackgroundBitmapsHeap.getInstance();
        // Misses are built by BackgroundBitmapsHeap.create.
        return heap.get(mStringBg);
    }

    public BG_TYPE getType() {
        return getBgType(mStringBg);
    }

    @Override
    public String toString() {
        return mStringBg;
    }

    public enum BG_TYPE {
        BG_EMBEDDED, BG_SOLID, BG_PACK, BG_USER_MADE
    }

    public static String makePathToOwn(String sn, String own) {
        // Example: ("forest", "tree") gives "bgs/forest/tree".
        return "bgs/" + sn + "/" + own;
    }

    public static String makePathToUsermade(String fn) {
        String oname = Scene.extractOwnName(fn);
        File f = new File(StickmanApp.CUSTOM_BG_DIR, oname + ".zip");
        return f.getAbsolutePath();
    }

    public static String makePathToUsermadeRO(String fn) {
        String oname = Scene.extractOwnName(fn);
        File f = new File(StickmanApp.CUSTOM_BG_DIR_RO, oname + ".zip");
        return f.getAbsolutePath();
    }

    public static String pathToExternalPackZip(String bgName) {

        String own = Scene.extractOwnName(bgName);
        ExternalPack.ASSET paramType = ExternalPack.ASSET.BGS;

        String sceneName = Scene.extractSceneName(bgName);

        // The zip sits in the pack's backgrounds folder and is named after the part after the
        // colon.
        return ExternalPack.getPath(sceneName, paramType) + "/" +
                own + ".zip";
    }

    public static String prepareExternalPackBg(String newBg) throws IOException {
        File zip = new File(pathToExternalPackZip(newBg));
        if (!zip.exists()) {
            // Returns null when the pack zip is missing.
            return null;
        }

        File dir = zip.getParentFile();
        // bg.png is unpacked next to the zip and then renamed to <own>.png, so one fixed temporary
        // name is used for every background in that folder.
        ZipUtils.unpack(zip.toString(), "bg.png", dir.toString());

        String oname = Scene.extractOwnName(newBg);

        zip =  new File(dir, "bg.png");
        File res = new File(dir, oname + ".png");
        zip.renameTo(res);
        return res.getAbsolutePath();
    }

    public static class BgDrawer {

        /**
         * One Paint and one Matrix are shared by all calls and reset at each start, so draw must
         * run on one thread at a time.
         */
        private static Paint sOpPaint = new Paint();
        private static Matrix sOpMatrix = new Matrix();
        /**
         * @param pm : own pictureMove, applied to the background bitmap
         */
        public static void draw(
                String bg, Canvas canvas, PictureMove pm,
                Scene scene, ColorFilter cf,
                PictureMove normalMove) {

            sOpPaint.reset();
            sOpPaint.setColorFilter(cf);

            switch (BackgroundData.getBgType(bg)) {
                case BG_SOLID:
                    sOpPaint.setStyle(Paint.Style.FILL);
                    sOpPaint.setColor(Color.parseColor(bg));
                    // A solid color fills the whole scene rectangle, and pm does not apply to it.
                    canvas.drawRect(0, 0, scene.mSize.w, scene.mSize.h, sOpPaint);
                    break;
                default:
                    sOpMatrix.reset();
                    pm.setMoveToMatrix(sOpMatrix);
                    // The bitmap comes from the cache, so a miss loads it here or gives the red
                    // stub.
                    Bitmap bmp = BackgroundBitmapsHeap.getInstance().get(bg);
                    canvas.drawBitmap(bmp, sOpMatrix, sOpPaint);
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof BackgroundData)) {
            return false;
        }
        // TextUtils.equals treats two null names as equal.
        return TextUtils.equals(((BackgroundData) other).mStringBg, mStringBg);
    }
    
    @Override
    public int hashCode() {
        // A null or empty name hashes to 0, which matches equals.
        return TextUtils.isEmpty(mStringBg) ? 0 : mStringBg.hashCode();
    }

    @Deprecated
    public static boolean isVector(String bg) throws IOException {
        if (getBgType(bg) == BG_TYPE.BG_EMBEDDED) {
            // Only embedded backgrounds from the "common" set count as vector; for user-made ones
            // it depends on whether the archive holds bg.svg.
            return "common".equals(Scene.extractSceneName(bg));
        } else if (getBgType(bg) == BG_TYPE.BG_USER_MADE) {
            return ZipUtils.hasFile(makePathToUsermade(bg), "bg.svg");
        }
        return false;
    }
}
