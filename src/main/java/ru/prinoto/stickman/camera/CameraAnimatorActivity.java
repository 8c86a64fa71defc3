/*
 * Edits the camera movement stored in each frame of the scene that is current when the screen is
 * created. A drag in the camera view is copied into every frame of the selected range. The seek
 * bar and the forward and back buttons change frames and resync the camera view to the new frame's
 * move. A range dialog either tweens camera moves between two frames or resets them over a range.
 * After the first layout, a one-time listener hands the scene view's scale and offsets to the
 * camera view. Apply ends the screen with RESULT_OK.
 */
package ru.prinoto.stickman.camera;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.Analytics;

import java.util.List;

import roboguice.inject.InjectView;

import ru.prinoto.stickman.BaseRoboActivity;
import ru.prinoto.stickman.IRangeDialog;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.background.PictureMove;
import ru.prinoto.stickman.background.PictureMoverView;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.SeekFramesBar;
import ru.prinoto.stickman.widgets.StickmanView;
import ru.prinoto.stickman.widgets.rangeops.VisualRangeOpsFragment;

public class CameraAnimatorActivity extends BaseRoboActivity implements View.OnClickListener, IRangeDialog {

    private SharedPreferences mPrefs;

    @InjectView(R.id.scene_view)
    public StickmanView mStickmanView;

    @InjectView(R.id.bg_animator)
    private CameraMovingView mCameraView;

    @InjectView(R.id.frame_seekbar)
    private SeekFramesBar mSeekBar;

    @InjectView(R.id.btn_fwd)
    private ImageButton mNextFrame;

    @InjectView(R.id.btn_back)
    private ImageButton mPrevFrame;

    @InjectView(R.id.close_bg_sidebar)
    private ImageButton mCloseSidebar;

    @InjectView(R.id.camera_batch)
    private Button mBatch;

    @InjectView(R.id.camera_reset)
    private Button mReset;

    /**
     * Both fields are set when the activity object is built, so the screen edits the scene current
     * at that moment and does not follow later changes in SceneManager.
     */
    private SceneManager mSceneManager = SceneManager.getInstance();
    private Scene mCurrentScene = mSceneManager.getCurrentScene();
    private GlobalLayoutListener mListener;

    public CameraAnimatorActivity() {
        mStartAnimOrientation = 1;
        mFinishAnimOrientation = 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.camera_animator);

        // Each progress event writes the same move into every frame of the selected range, then
        // redraws the scene.
        mCameraView.setOnTransformListener(new PictureMoverView.OnTransformListener(){

            @Override
            public void onProgress(PictureMove pm) {
                List<Frame> frames = mCurrentScene.selectedRange().frames();
                for (Frame f : frames) {
                    f.mCameraMove.set(pm);
                }
                mStickmanView.invalidate();
            }

        });

        mStickmanView.setPreviewMode(true);
        mStickmanView.setScene(mCurrentScene);

        mSeekBar.setScene(mCurrentScene);
        mSeekBar.updateFrames();
        // Only a user seek moves the scene and reports the old and new index to the scene view.
        // The camera view is resynced from the current frame's move on every callback.
        mSeekBar.setOnSeekListener((seekBar, progress, fromUser) -> {
            if (fromUser) {
                int curFrame = mCurrentScene.getCurrentIndex();
                mCurrentScene.setFrame(progress);
                mStickmanView.onFrameChanged(curFrame, progress);
            }
            PictureMove pm = frame().mCameraMove;


            mCameraView.updateMatrix(pm);
            mCameraView.invalidate();

            updateWidgets();
        });

        // Long presses on the arrows page through the seek bar instead of stepping one frame.
        mNextFrame.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                mSeekBar.nextPage();
                return true;
            }
        });

        mPrevFrame.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                mSeekBar.prevPage();
                return true;
            }
        });


        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


        /*
         * Handling click events
         */
        mNextFrame.setOnClickListener(this);
        mPrevFrame.setOnClickListener(this);
        mCloseSidebar.setOnClickListener(this);

        mReset.setOnClickListener(this);
        mBatch.setOnClickListener(this);
        findViewById(R.id.apply).setOnClickListener(this);

        // A long press resets over a chosen range through the dialog, whereas a plain click resets
        // the selected range at once.
        mReset.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Bundle b = new Bundle();
                b.putString("what", "reset");
                showRangeDialog(mCurrentScene, b);
                return true;
            }
        });

        updateWidgets();

        // mListener must be assigned before scheduleUpdateControls registers it.
        mListener = new GlobalLayoutListener();
        scheduleUpdateControls();

        Analytics.screenView("camera");
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * The view sizes are known only after layout, so this runs then. It removes itself first so
     * later layouts do not run it again. It gives the camera view the scene view's scale and
     * constant offsets, so the two views share one scale and offset.
     */
    private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            View view = findViewById(android.R.id.content);
            ViewTreeObserver observer = view.getViewTreeObserver();
            observer.removeGlobalOnLayoutListener(this);

            mStickmanView.updateViewportProps(CameraAnimatorActivity.this.mStickmanView.getWidth(),
                    CameraAnimatorActivity.this.mStickmanView.getHeight(), 0.5f);

            mStickmanView.mNoBackground = false;
            mStickmanView.mApplyCamera = true;
            mStickmanView.mDrawBound = true;
            mStickmanView.mDrawBoundFrame = true;
            mStickmanView.mBoldBoundFrame = true;
            mCameraView.mScene = mCurrentScene;

            mCameraView.mDefaultMultiplier = mStickmanView.sceneScale();
            mCameraView.mConstantXOffset = mStickmanView.mConstantXOffset;
            mCameraView.mConstantYOffset = mStickmanView.mConstantYOffset;

        }
    }

    private void scheduleUpdateControls() {
        View view = findViewById(android.R.id.content);
        ViewTreeObserver observer = view.getViewTreeObserver();
        // Adding a listener to an observer that is no longer alive throws IllegalStateException,
        // hence the check.
        if(observer.isAlive()) {
            observer.addOnGlobalLayoutListener(mListener);
        }
    }

    private Frame frame() {
        return mCurrentScene.currentFrame();
    }

    private void updateWidgets() {
        mStickmanView.invalidate();
        mCameraView.invalidate();

        mSeekBar.invalidate();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.btn_fwd:
            // On the last frame, forward appends a frame instead of stepping. The index read after
            // addFrame is treated as the new frame, with the one before it as the old frame.
            if (!mCurrentScene.isEnd()) {
                int curFrame = mCurrentScene.getCurrentIndex();
                mCurrentScene.showNext();
                mStickmanView.onFrameChanged(curFrame, mCurrentScene.getCurrentIndex());
            } else {
                if (mCurrentScene.addFrame()) {
                    mSeekBar.updateFrames();
                    int curFrame = mCurrentScene.getCurrentIndex();
                    mStickmanView.onFrameChanged(curFrame - 1, curFrame);
                }
            }
            break;

        case R.id.btn_back:
            int curFrame = mCurrentScene.getCurrentIndex();
            // showPrevious returns false on the first frame, and then no frame change is reported.
            if (mCurrentScene.showPrevious()) {
                mStickmanView.onFrameChanged(curFrame, mCurrentScene.getCurrentIndex());
            }
            break;

        case R.id.camera_batch:
            Bundle b = new Bundle();
            b.putString("what", "tween");
            showRangeDialog(mCurrentScene, b);
            break;

        case R.id.camera_reset:
            List<Frame> frames = mCurrentScene.selectedRange().frames();
            for (Frame f : frames) {
                f.mCameraMove.reset();
            }
            updateWidgets();
            break;

        case R.id.apply:
            setResult(RESULT_OK);
            finish();
            break;
        default:
            break;
        }

        // The seek bar is refreshed after every click, including ones the switch ignores.
        mSeekBar.refresh();
        mSeekBar.invalidate();
    }

    @Override
    public void showRangeDialog(Scene scene, Bundle args) {
        // An open dialog tagged "range" blocks a second one from stacking on top.
        if (getSupportFragmentManager().findFragmentByTag("range") != null) {
            return;
        }

        // With fewer than two frames there is no range to act on, so no dialog opens.
        if (mCurrentScene.getFramesNumber() < 2) {
            return;
        }

        final VisualRangeOpsFragment fragment = new VisualRangeOpsFragment();
        // The suggested range runs ten frames ahead, so from frame 5 it is 5 to 15; the frame
        // count is passed along with it.
        fragment.setInitialRange(mCurrentScene.getCurrentIndex(), mCurrentScene.getCurrentIndex() + 10, scene.getFramesNumber());

        if ("tween".equals(args.getString("what"))) {
            fragment.setup(mCurrentScene, getString(R.string.range_tween_camera), "camera_tween");
            fragment.setCallback((start, end) -> {
                // With start 4 and end 8, frames is 4 and tween is asked for 3. Entry 0 is skipped
                // so frame 4 keeps its move, and each later entry k goes to frame 4+k. Adjacent or
                // equal ends give fewer than 2, leaving nothing between them to fill.
                int frames = end - start;
                if (frames < 2) {
                    fragment.dismiss();
                    return;
                }
                PictureMove sm = mCurrentScene.getFrameByIndex(start).mCameraMove;
                PictureMove em = mCurrentScene.getFrameByIndex(end).mCameraMove;
                List<PictureMove> moves = PictureMove.tween(sm, em, frames - 1);
                for (int frameNo = 1; frameNo < moves.size(); frameNo++) {
                    mCurrentScene.getFrameByIndex(start + frameNo).mCameraMove.set(moves.get(frameNo));
                }
                updateWidgets();
                fragment.dismiss();
            });
        } else {
            fragment.setup(mCurrentScene, getString(R.string.range_reset_camera), "camera_reset");
            fragment.setCallback((start, end) -> {
                // Both ends are included, so a range of 3 to 6 resets four frames.
                for (int i = start; i <= end; i++) {
                    mCurrentScene.getFrameByIndex(i).mCameraMove.reset();
                }
                updateWidgets();
                fragment.dismiss();
            });
        }

        fragment.show(getSupportFragmentManager(), "range");
    }
}
