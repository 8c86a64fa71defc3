package ru.prinoto.stickman.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.inject.internal.Preconditions;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.crop.VectorCropActivity2;
import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;
import ru.prinoto.stickman.editor2.skeleton.EditorLandingActivity;
import ru.prinoto.stickman.editor2.skeleton.SkeletonActivity;
import ru.prinoto.stickman.editor2.skeleton.UnitDrawingScene;

/**
 * Information exchange with Vector Editor.
 * All string keys related to intents should be kept here.
 */
public class IntentConnections {

    /**
     * Get vector crop intent
     * @param context       calling context
     * @param src           background drawable uri
     * @param aspectRatio   aspect ratio
     * @param initialSrc    initial source path
     * @param jpgQ          JPEG quality
     * @param zoom          specific zoom ratio
     * @return intent
     */
    public static Intent vectorCrop(Context context, @NonNull Uri src, float aspectRatio, String initialSrc, int jpgQ, float zoom) {
        return VectorCropActivity2.launchIntent(context, src, aspectRatio, initialSrc, jpgQ, zoom);
    }

    public static Intent drawVectorBackground(Context context) {
        Intent intent = new Intent("edit_bg");
        intent.setClassName(context.getPackageName(), FingerPaint.class.getName());
        intent.putExtra("draw_bg", true);
        intent.putExtra("temp_dir", StickmanApp.CUSTOM_BG_DIR);
        return intent;
    }

    public static Intent editVectorBackground(Context context, String uuid, String vectorFileName) {
        Intent intent = drawVectorBackground(context);
        intent.putExtra("edit_bg_path", vectorFileName);
        intent.putExtra("edit_bg_name", uuid);
        return intent;
    }

    /**
     * Loads the item at path into the item editor's scene; null when it cannot be loaded.
     */
    @Nullable
    public static Intent itemsEditor(Context context, String name, String path) {
        Preconditions.checkArgument(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(path));

        Intent intent = new Intent();
        intent.setAction("load");
        intent.putExtra("load_path", path);

        try {
            UnitDrawingScene.getInstance().processLoad(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        intent = new Intent();
        intent.setClassName(context.getPackageName(), SkeletonActivity.class.getName());
        intent.putExtra("bitmaps_only", true);

        return intent;
    }

    public static Intent itemsEditor(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), EditorLandingActivity.class.getName());
        return intent;
    }

    public static Intent purchase(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), "checkout.app.PurchaseActivity3");
        return intent;
    }

    public static Intent checkExpansion(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), "ru.prinoto.stickman.expansion.ExpansionCheckingActivity");
        return intent;
    }

}
