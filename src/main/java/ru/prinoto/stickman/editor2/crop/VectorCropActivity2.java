/*
 * Decodes the picture from the intent's data, lays an editable oval over it in a ShapesView, and
 * on apply renders the part inside the curve into a new bitmap written to a file. cut reads the
 * backdrop and the curve that onCreate sets up; cancel finishes with no result set.
 */
package ru.prinoto.stickman.editor2.crop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.zalivka.commons.utils.BitmapUtils;
import com.zalivka.commons.utils.UIUtils;
import com.zalivka.fingerpaint.R;

import java.io.File;
import java.io.FileOutputStream;

import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.editor2.commands.UndoRedoManager;
import ru.prinoto.stickman.editor2.fingerpaint.ShapesView;
import ru.prinoto.stickman.editor2.tools.BezierTool;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

/**
 * Cuts a part of a picture along a curve: an oval the user reshapes by its points and segments
 * and moves. The cut goes into the initial-source folder; the result's "edge_bundle" holds its
 * "path" and the pads "xpad", "ypad".
 * With "extra_make_face" the cut becomes a face for a head bone: turned so that the picture's up
 * runs along the bone, scaled so that its height is the bone's length (aspect / zoom), and padded
 * to sit centred on the bone from its start.
 */
public class VectorCropActivity2 extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "VectorCropActivity2";
    public static final String EXTRA_MAKE_FACE = "extra_make_face";
    private static final String EXTRA_ASPECT = "aspect", EXTRA_DIR = "initial_src", EXTRA_JPG_Q = "jpg_q",
            EXTRA_ZOOM = "zoom";
    /**
     * getReasonableBitmap halves only while both sides stay at or above this, so the decoded
     * picture can still be larger.
     */
    private static final int MAX_SIZE = 1024;

    private ShapesView mView;
    private BezierCurve mCut;

    public static Intent launchIntent(Context context, Uri src, float aspectRatio, String initialSrc, int jpgQ, float zoom) {
        return new Intent(context, VectorCropActivity2.class).setData(src)
                .putExtra(EXTRA_ASPECT, aspectRatio).putExtra(EXTRA_DIR, initialSrc)
                .putExtra(EXTRA_JPG_Q, jpgQ).putExtra(EXTRA_ZOOM, zoom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop);
        Bitmap picture = BitmapUtils.getReasonableBitmap(getIntent().getData(), MAX_SIZE, MAX_SIZE, null);
        if (picture == null) {
            UIUtils.niceToast(this, R.string.cannot_open_file, Toast.LENGTH_SHORT);
            finish();
            return;
        }
        mView = findViewById(R.id.crop_view);
        mView.mBackdrop = picture;
        mView.mPageW = picture.getWidth();
        mView.mPageH = picture.getHeight();
        // The oval's size comes from 60% of the shorter side: for a 1000 x 800 picture d is 480
        // and the second argument, (800 − 480) / 2, is 160.
        float d = Math.min(picture.getWidth(), picture.getHeight()) * 0.6f;
        mCut = BezierCurve.makeOval(picture.getWidth() / 2f, (picture.getHeight() - d) / 2, d);
        // Colour 0 is fully transparent in ARGB, so the oval does not hide the picture it
        // outlines.
        mCut.setFillColor(0, false);
        mView.mShapes.add(mCut);
        // The tool edits the view's own list, in EDIT mode with the oval already selected, so its
        // points can be dragged at once.
        BezierTool tool = new BezierTool(mView.mShapes, new UndoRedoManager());
        tool.mMode = BezierTool.MODE.EDIT;
        tool.select(mCut);
        mView.mTool = tool;
        findViewById(R.id.crop_apply).setOnClickListener(this);
        findViewById(R.id.crop_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.crop_apply) {
            try {
                setResult(RESULT_OK, new Intent().putExtra("edge_bundle", cut()));
            } catch (Exception e) {
                Log.e(TAG, "cannot cut", e);
                UIUtils.niceToast(this, R.string.error, Toast.LENGTH_SHORT);
                // On failure the screen stays open with no result, so the user can reshape the cut
                // and try again.
                return;
            }
        }
        finish();
    }

    private Bundle cut() throws Exception {
        Bitmap picture = mView.mBackdrop;
        mCut.updatePath(true);
        RectF box = new RectF();
        mCut.getPath().computeBounds(box, true);
        // intersect also clips box to the picture, so the sizes and pads below come from the
        // overlapping part only; a curve wholly outside, or thinner than a pixel, is refused.
        if (!box.intersect(0, 0, picture.getWidth(), picture.getHeight()) || box.width() < 1 || box.height() < 1) {
            throw new IllegalStateException("the cut is off the picture");
        }
        boolean face = getIntent().getBooleanExtra(EXTRA_MAKE_FACE, false);
        Matrix m = new Matrix();
        m.setTranslate(-box.left, -box.top);
        int w = (int) box.width(), h = (int) box.height();
        float xpad = box.left, ypad = box.top;
        if (face) {
            // Example: a 200 x 300 box with aspect 150 and zoom 1 gives s = 0.5; scaling makes it
            // 100 x 150, the 90° turn maps (x, y) to (−y, x) so x spans −150..0, and the shift by
            // 150 brings it to 0..150. The output is 150 wide, 100 high, with ypad 50. Without an
            // aspect extra, s is 1 / zoom.
            float s = getIntent().getFloatExtra(EXTRA_ASPECT, box.height())
                    / getIntent().getFloatExtra(EXTRA_ZOOM, 1f) / box.height();
            m.postScale(s, s);
            m.postRotate(90);
            m.postTranslate(box.height() * s, 0);
            w = Math.max(1, Math.round(box.height() * s));
            h = Math.max(1, Math.round(box.width() * s));
            xpad = 0;
            ypad = h / 2f;
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.concat(m);
        // The clip is set after concat, so the path is given in picture coordinates like the
        // bitmap drawn at 0, 0; pixels outside the curve stay transparent in the new bitmap.
        canvas.clipPath(mCut.getPath());
        canvas.drawBitmap(picture, 0, 0, null);

        int q = getIntent().getIntExtra(EXTRA_JPG_Q, 0);
        File file = new File(getIntent().getStringExtra(EXTRA_DIR), "cut_" + System.currentTimeMillis() + (q > 0 ? ".jpg" : ".png"));
        try (FileOutputStream os = new FileOutputStream(file)) {
            out.compress(q > 0 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, q > 0 ? q : 100, os);
        }
        Bundle bundle = new Bundle();
        bundle.putString("path", file.getAbsolutePath());
        bundle.putFloat("xpad", xpad);
        bundle.putFloat("ypad", ypad);
        return bundle;
    }
}
