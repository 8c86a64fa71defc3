/*
 * Robolectric tests that drive the frame editor and the camera screen with synthetic touches and
 * clicks, then read each frame's camera move back from the shared scene. Before each test an empty
 * scene is loaded, and mScene holds that scene, which the activities also edit through the
 * SceneManager singleton. The helpers run the main looper so that posted work and dialog fragments
 * settle before views are looked up. The range dialogs are reached through dialog(), which expects
 * a fragment tagged "range" to be showing.
 */
package ru.prinoto.stickman.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;

import com.appyvet.materialrangebar.RangeBar;
import com.zalivka.animatioo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.prinoto.stickman.MainActivity2;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.background.PictureMove;
import ru.prinoto.stickman.units.Scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraRangesTest {

    /**
     * The SceneManager's current scene, the same object the activities under test change; frame
     * indices into it are 0-based.
     */
    private Scene mScene;

    @Before
    public void emptyScene() {
        // Loading afresh gives every test the one frame of an empty scene to build on, so
        // addFrames(4) makes five frames, indices 0 to 4.
        SceneManager.getInstance().loadEmptyScene();
        mScene = SceneManager.getInstance().getCurrentScene();
    }

    @Test
    public void resetsTheCameraOfFramesTwoToFourChosenInTheRangeDialog() {
        addFrames(4);
        MainActivity2 editor = Robolectric.buildActivity(MainActivity2.class).setup().get();
        idle();
        // the strip's double tap: all five frames become the editor's selected range
        View strip = editor.findViewById(R.id.main_frames_bar);
        // Two down/up pairs at one point, 100 ms apart and each 50 ms long, form the strip's
        // double tap.
        for (long t : new long[]{0, 100}) {
            strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        // The pickers take 1-based frame numbers, so 1 to 5 covers all five frames.
        View numbers = dialog(editor);
        ((NumberPicker) numbers.findViewById(R.id.numberPicker1)).setValue(1);
        ((NumberPicker) numbers.findViewById(R.id.numberPicker2)).setValue(5);
        numbers.findViewById(R.id.ok).performClick();

        // the camera screen moves the camera of the selected frames: the scene follows the finger
        editor.findViewById(R.id.main_btn_camera).performClick();
        // The camera screen is built from the very intent the editor started, so it sees the
        // selected range; the same request is handed back to the editor at the end.
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        CameraAnimatorActivity camera = Robolectric.buildActivity(CameraAnimatorActivity.class, request).setup().get();
        idle();
        // A drag of 30 px right and 10 px down must leave a negative offset on both axes with the
        // scale still 1 (within 1e-4).
        drag(camera, 30, 10);
        // Cloned so the snapshot stays as it is if frame 0's move object is changed later.
        PictureMove moved = mScene.getFrameByIndex(0).mCameraMove.clone();
        assertTrue(moved.mX < 0 && moved.mY < 0);
        assertEquals(1, moved.mScale, 1e-4);

        camera.findViewById(R.id.camera_reset).performLongClick();
        View pins = dialog(camera);
        ((RangeBar) pins.findViewById(R.id.range_bar2)).setRangePinsByValue(2, 4);
        pins.findViewById(R.id.range_ok).performClick();
        for (int i = 0; i < 5; i++) {
            assertEquals(i >= 1 && i <= 3 ? new PictureMove() : moved, mScene.getFrameByIndex(i).mCameraMove);
        }

        // Apply must close the camera screen with RESULT_OK before the editor receives that
        // result.
        camera.findViewById(R.id.apply).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertTrue(camera.isFinishing());
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, null);
    }

    @Test
    public void tweensTheCameraBetweenTwoMovesAndRemembersTheRange() {
        addFrames(4);
        // Started without an intent, so no range comes from the editor.
        CameraAnimatorActivity camera = Robolectric.buildActivity(CameraAnimatorActivity.class).setup().get();
        idle();
        // a is read from frame 1 and b from frame 4, so three back presses must land on index 1
        // and three forward presses on index 4.
        click(camera, R.id.btn_back, 3);
        drag(camera, 30, 0);
        click(camera, R.id.btn_fwd, 3);
        drag(camera, -60, 90);
        PictureMove a = mScene.getFrameByIndex(1).mCameraMove.clone(), b = mScene.getFrameByIndex(4).mCameraMove;

        camera.findViewById(R.id.camera_batch).performClick();
        View pins = dialog(camera);
        ((RangeBar) pins.findViewById(R.id.range_bar2)).setRangePinsByValue(2, 5);
        pins.findViewById(R.id.range_ok).performClick();
        idle();
        // Frame 0 lies outside the range and keeps its default move.
        assertEquals(new PictureMove(), mScene.getFrameByIndex(0).mCameraMove);
        assertEquals(a, mScene.getFrameByIndex(1).mCameraMove);
        for (int i = 2; i <= 3; i++) {
            PictureMove m = mScene.getFrameByIndex(i).mCameraMove;
            assertEquals(a.mX + (b.mX - a.mX) * (i - 1) / 3, m.mX, 1e-3);
            assertEquals(a.mY + (b.mY - a.mY) * (i - 1) / 3, m.mY, 1e-3);
        }

        camera.findViewById(R.id.camera_batch).performClick();
        // Reopening the dialog must restore the last range: 0-based pin indices 1 and 4 are the
        // values 2 and 5 chosen above.
        RangeBar bar = dialog(camera).findViewById(R.id.range_bar2);
        assertEquals(1, bar.getLeftIndex());
        assertEquals(4, bar.getRightIndex());
    }

    @Test
    public void pagesTheFramesStripOfALongScene() {
        // 59 added frames plus the empty scene's one make 60 frames.
        addFrames(59);
        mScene.setFrame(0);
        CameraAnimatorActivity camera = Robolectric.buildActivity(CameraAnimatorActivity.class).setup().get();
        idle();
        View next = camera.findViewById(R.id.btn_fwd), prev = camera.findViewById(R.id.btn_back);
        next.performLongClick();
        int page = mScene.getCurrentIndex();
        // A long press jumps one page forward; the page size is read here instead of assumed, and
        // must be between 1 and 29.
        assertTrue(page > 0 && page < 30);
        next.performLongClick();
        assertEquals(2 * page, mScene.getCurrentIndex());
        prev.performLongClick();
        assertEquals(page, mScene.getCurrentIndex());
        // From one page in, the first backward jump reaches 0 and the second must stay clamped at
        // 0.
        prev.performLongClick();
        prev.performLongClick();
        assertEquals(0, mScene.getCurrentIndex());
    }

    private void addFrames(int n) {
        for (int i = 0; i < n; i++) {
            mScene.addFrame();
        }
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, including dialog fragment
        // transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View dialog(FragmentActivity activity) {
        idle();
        // A fragment tagged "range" must already be shown; if none is, f is null and getView()
        // throws NullPointerException.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("range");
        return f.getView();
    }

    private static void click(Activity activity, int id, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(id).performClick();
        }
    }

    /** Drags a finger over the camera view by (dx, dy) pixels. */
    private static void drag(Activity camera, float dx, float dy) {
        View v = camera.findViewById(R.id.bg_animator);
        // Down at (100, 100), a single move straight to the target and up there, so the whole
        // displacement arrives in one move event.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }
}
