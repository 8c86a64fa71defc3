package com.zalivka.commons.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Log;

import com.caverock.androidsvg.SVG;

/**
 * Rasterises SVG pictures from the app's assets.
 */
public class SVGUtils {
    private static final String TAG = "SVGUtils";

    static SVG load(String assetSvg) {
        try {
            return SVG.getFromAsset(StaticContextHolder.mCtx.getAssets(), assetSvg);
        } catch (Exception e) {
            Log.e(TAG, "cannot read " + assetSvg, e);
            return null;
        }
    }

    /** A w x h bitmap on bgColor with the picture fitted in, then scaled about the centre. */
    public static Bitmap rasterSVG(int w, int h, String assetSvg, int bgColor, float scale) {
        return render(load(assetSvg), w, h, bgColor, scale);
    }

    static Bitmap render(SVG svg, int w, int h, int bgColor, float scale) {
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(bgColor);
        if (svg != null) {
            canvas.scale(scale, scale, w / 2f, h / 2f);
            svg.renderToCanvas(canvas, new RectF(0, 0, w, h));
        }
        return bmp;
    }
}
