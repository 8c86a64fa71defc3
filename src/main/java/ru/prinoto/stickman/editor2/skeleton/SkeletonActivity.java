/*
 * Edits the unit that is shared with UnitDrawingScene, so its changes are exactly what save
 * writes. SkeletonView shifts both drawing and touches so that the origin is the middle of the
 * view. onTouch then acts on the points in the mode chosen by the buttons. Before a change, the
 * unit is written to UndoEditManager, whose callbacks enable or disable the undo button. A bone's
 * picture takes two activity results in a row: an image is picked, then it is cut to the bone's
 * length.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.UIUtils;

import java.io.File;

import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.utils.IntentConnections;

/**
 * The item editor: add points, join them into bones, move them, give a bone a picture cut from
 * a picked image, undo, and save the item (UnitDrawingScene) into the custom items folder. With
 * "bitmaps_only" only the bones' pictures change.
 */
public class SkeletonActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "SkeletonActivity";
    public static final String EXTRA_BITMAPS_ONLY = "bitmaps_only";
    private static final int REQUEST_PICK_IMG = 1, REQUEST_VECTOR_CUT = 2;
    /**
     * Touch radius in view pixels, used both for hitting a point and for hitting a bone.
     */
    private static final float TOUCH_RADIUS = 30;

    enum MODE { POINTS, BONES, MOVE, PICTURE }

    private MODE mMode = MODE.POINTS;
    private final UndoEditManager mUndo = new UndoEditManager();
    private EditUnit mUnit;
    private SkeletonView mView;
    /** The first point of the bone being made, or the point being moved. */
    private EditUnit.Joint mPicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.skeleton);
        // This is the same object as the scene's mUnit, not a copy.
        mUnit = UnitDrawingScene.getInstance().mUnit;
        mView = new SkeletonView(this);
        ((ViewGroup) findViewById(R.id.skeleton_canvas)).addView(mView);
        int[] buttons = {R.id.skeleton_points, R.id.skeleton_bones, R.id.skeleton_move, R.id.skeleton_picture,
                R.id.skeleton_undo, R.id.skeleton_save};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        // In bitmaps-only mode the editor opens in PICTURE mode and hides the buttons that change
        // points and bones.
        if (getIntent().getBooleanExtra(EXTRA_BITMAPS_ONLY, false)) {
            mMode = MODE.PICTURE;
            for (int id : new int[]{R.id.skeleton_points, R.id.skeleton_bones, R.id.skeleton_move}) {
                findViewById(id).setVisibility(View.GONE);
            }
        }
        // Undo starts disabled. onStateAdded enables it after a snapshot, and onClean disables it
        // again.
        findViewById(R.id.skeleton_undo).setEnabled(false);
        mUndo.setCallback(new UndoEditManager.Callback() {
            @Override
            public void onStateAdded() {
                findViewById(R.id.skeleton_undo).setEnabled(true);
            }

            @Override
            public void onClean() {
                findViewById(R.id.skeleton_undo).setEnabled(false);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Any button drops a half-made bone or a point being moved, so a pick never carries over
        // into another mode.
        mPicked = null;
        switch (v.getId()) {
            case R.id.skeleton_points:
                mMode = MODE.POINTS;
                break;
            case R.id.skeleton_bones:
                mMode = MODE.BONES;
                break;
            case R.id.skeleton_move:
                mMode = MODE.MOVE;
                break;
            case R.id.skeleton_picture:
                mMode = MODE.PICTURE;
                break;
            case R.id.skeleton_undo:
                mUndo.undo(mUnit);
                break;
            case R.id.skeleton_save:
                save();
                break;
        }
        mView.invalidate();
    }

    private void save() {
        try {
            File file = UnitDrawingScene.getInstance().save();
            // A null file means getBase found no root or several roots, so nothing was written.
            if (file == null) {
                UIUtils.niceToast(this, R.string.skeleton_not_joined, Toast.LENGTH_SHORT);
                return;
            }
            Manifest.getInstance().updateCustomPack();
            // The landing activity puts this file name into the slot it is editing.
            setResult(RESULT_OK, new Intent().putExtra("file", file.getName()));
            finish();
        } catch (Exception e) {
            Log.e(TAG, "cannot save", e);
            UIUtils.niceToast(this, R.string.error, Toast.LENGTH_SHORT);
        }
    }

    private void onTouch(MotionEvent e, float x, float y) {
        // The hit is computed for every action. It is within TOUCH_RADIUS of a point in the
        // view-centred coordinates.
        EditUnit.Joint hit = mUnit.findPoint(x, y, TOUCH_RADIUS);
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            if (mMode == MODE.MOVE && hit != null) {
                // The snapshot is taken once, at touch down, so a whole drag is a single undo
                // step.
                mUndo.writeUndo(mUnit);
                mPicked = hit;
            }
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            if (mMode == MODE.MOVE && mPicked != null) {
                mPicked.x = x;
                mPicked.y = y;
            }
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            // Only a tap on empty space adds a point. A tap within 30 of an existing point adds
            // nothing.
            if (mMode == MODE.POINTS && hit == null) {
                mUndo.writeUndo(mUnit);
                mUnit.addPoint(x, y);
            } else if (mMode == MODE.BONES && hit != null) {
                // The first tap on a point only remembers it as the bone's start, and the second
                // tap makes the bone.
                if (mPicked == null) {
                    mPicked = hit;
                    return;
                }
                EditUnit.Joint start = mPicked;
                mPicked = null;
                mUndo.writeUndo(mUnit);
                // When join refuses (same point, an end that already has a bone, or a loop), the
                // snapshot just written is undone at once.
                if (!mUnit.join(start, hit)) {
                    mUndo.undo(mUnit);
                }
            } else if (mMode == MODE.PICTURE) {
                // The hit bone stays in mActiveEdge and is drawn highlighted while its picture is
                // chosen.
                mUnit.mActiveEdge = mUnit.findBone(x, y, TOUCH_RADIUS);
                if (mUnit.mActiveEdge != null) {
                    startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_PICK_IMG);
                }
            } else if (mMode == MODE.MOVE) {
                mPicked = null;
            }
        }
    }

    /** A picked image is cut along the bone; the cut becomes the bone's picture. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EditUnit.Joint bone = mUnit.mActiveEdge;
        if (resultCode != RESULT_OK || data == null || bone == null) {
            return;
        }
        if (requestCode == REQUEST_PICK_IMG && data.getData() != null) {
            EditUnit.Joint s = mUnit.findJoint(bone.parent);
            // The picked image goes to the cutter with the bone's length as the target length, and
            // the cut is written into the work dir. s is the bone's start point.
            Intent cut = IntentConnections.vectorCrop(this, data.getData(), MathUtils.getLength(s.x, s.y, bone.x, bone.y),
                    UnitDrawingScene.getWorkDir().getAbsolutePath(), 0, 1f);
            startActivityForResult(cut.putExtra("extra_make_face", true), REQUEST_VECTOR_CUT);
        } else if (requestCode == REQUEST_VECTOR_CUT) {
            Bundle bundle = data.getBundleExtra("edge_bundle");
            mUndo.writeUndo(mUnit);
            // The cut's path becomes the bone's picture file. The pads are negated into the
            // offsets; for example, an xpad of 12 draws the picture 12 left of the bone start
            // before rotation.
            bone.bm = bundle.getString("path");
            bone.xOffset = -bundle.getFloat("xpad");
            bone.yOffset = -bundle.getFloat("ypad");
            mUnit.mActiveEdge = null;
            // Decodes the new file and releases the pictures that no bone names any more.
            mUnit.updateAssets();
            mView.invalidate();
        }
    }

    /** Shows the item with its origin in the middle of the view. */
    private class SkeletonView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SkeletonView(Context context) {
            super(context);
            mPaint.setStrokeWidth(4);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Drawing is moved so that (0, 0) is the centre of the view, matching the shift
            // applied to touches below.
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            mUnit.draw(canvas, mPaint, true);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // For example, in a 1000×800 view a touch at (500, 400) reaches onTouch as (0, 0).
            SkeletonActivity.this.onTouch(e, e.getX() - getWidth() / 2f, e.getY() - getHeight() / 2f);
            invalidate();
            // Returning true keeps the MOVE and UP events of the gesture coming to this view.
            return true;
        }
    }
}
