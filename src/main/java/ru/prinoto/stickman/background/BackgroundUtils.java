package ru.prinoto.stickman.background;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import java.io.InputStream;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Scene;

/**
 * Pictures of backgrounds that are not made by the user.
 */
public class BackgroundUtils {

    private static final String TAG = "BackgroundUtils";

    /** Shown where a background's picture cannot be had. */
    public static Bitmap sStubBitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
    static {
        sStubBitmap.eraseColor(Color.LTGRAY);
    }

    /**
     * The full picture of an embedded background (bgs/<scene>/<name>/bg.png in the app assets) or
     * of a pack background (bg.png of its zip), or null.
     */
    public static Bitmap loadBitmap(String bg) {
        try {
            if (BackgroundData.getBgType(bg) == BackgroundData.BG_TYPE.BG_PACK) {
                String path = BackgroundData.prepareExternalPackBg(bg);
                return path == null ? null : BitmapFactory.decodeFile(path);
            }
            String dir = BackgroundData.makePathToOwn(Scene.extractSceneName(bg), Scene.extractOwnName(bg));
            try (InputStream is = StickmanApp.sInstance.getAssets().open(dir + "/bg.png")) {
                return BitmapFactory.decodeStream(is);
            }
        } catch (Exception e) {
            Log.e(TAG, "no picture for " + bg, e);
            return null;
        }
    }
}
