package com.zalivka.commons.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.caverock.androidsvg.SVG;

import java.io.InputStream;

/**
 * Bitmap helpers.
 */
public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    public static Bitmap sOnePixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    /**
     * The asset picture at the given height, as wide as its proportions ask, drawn at percent
     * of that size on bgColor.
     */
    public static Bitmap rasterizeSvgFromAssets(String assetSvg, int percent, int height, int bgColor) {
        SVG svg = SVGUtils.load(assetSvg);
        float ratio = svg == null ? 1f : svg.getDocumentAspectRatio();
        int width = Math.round(height * (ratio > 0 ? ratio : 1f));
        return SVGUtils.render(svg, width, height, bgColor, percent / 100f);
    }

    /**
     * Decodes a content Uri, subsampled so that it stays near maxW x maxH; null on failure.
     */
    public static Bitmap getReasonableBitmap(Uri uri, int maxW, int maxH, Bitmap.Config config) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            try (InputStream in = StaticContextHolder.mCtx.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, opts);
            }
            opts.inSampleSize = 1;
            while (opts.outWidth / (opts.inSampleSize * 2) >= maxW && opts.outHeight / (opts.inSampleSize * 2) >= maxH) {
                opts.inSampleSize *= 2;
            }
            opts.inJustDecodeBounds = false;
            opts.inPreferredConfig = config != null ? config : Bitmap.Config.ARGB_8888;
            try (InputStream in = StaticContextHolder.mCtx.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, opts);
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot decode " + uri, e);
            return null;
        }
    }
}
