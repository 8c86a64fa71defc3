/*
 * Drives the editor activity under Robolectric with native graphics by sending real touch events
 * into its drawing view, then checks the scene model held by SceneManager. Before each test the
 * built-in pack is unpacked. open then puts a scene into SceneManager before the activity is
 * built, and mScene is read back once setup has run. hand and drag find point HAND of the first
 * unit in the current frame and move it with a down, move, up sequence placed in view coordinates.
 */
package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zalivka.animatioo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnpackService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    /**
     * Point id given to findPointById on the first unit of a frame; every hand drag and the
     * saved-pose comparison use it.
     */
    private static final int HAND = 4;
    private MainActivity2 mEditor;
    private Scene mScene;

    @Before
    public void installBuiltInPack() {
        // Runs the service's intent handling on the test thread, so the pack's items exist before
        // the Manifest lookup and scene loads below.
        Robolectric.buildIntentService(UnpackService.class, new Intent()).create().handleIntent();
    }

    /**
     * The scene is made current in the SceneManager singleton before the activity is built; null
     * gives an empty scene, a name is turned into a save archive path.
     */
    private void open(String scene, boolean firstLaunch) throws Exception {
        if (scene == null) {
            SceneManager.getInstance().loadEmptyScene();
        } else {
            SceneManager.getInstance().loadFromPath(StickmanApp.getSaveArchiveName(scene));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity2.class)
                .putExtra("first_launch", firstLaunch);
        mEditor = Robolectric.buildActivity(MainActivity2.class, intent).setup().get();
        // Runs the work that setup posted, so views and scene are settled before the test reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        mScene = SceneManager.getInstance().getCurrentScene();
    }

    @Test
    public void posesAFigureOnTwoFramesAndSavesThem() throws Exception {
        open(null, false);
        ListView catalogue = mEditor.findViewById(R.id.main_catalogue);
        // The row text is compared with four spaces in front of the human name, the form the
        // catalogue rows are expected to have.
        String man = "    " + Manifest.getInstance().findItemByFullName("animatioo.basic:stickman").mHumanName;
        for (int row = 0; row < catalogue.getCount(); row++) {
            if (man.equals(catalogue.getItemAtPosition(row))) {
                // The loop does not break, so every matching row is clicked; the stickman is
                // expected to become unit 0 of the empty scene.
                catalogue.performItemClick(null, row, row);
            }
        }
        UPoint hand = hand();
        drag(hand, -40, -60);
        // The first frame's values are copied because hand is pointed at the new frame's point
        // below.
        float[] first = {hand.x, hand.y};
        Bitmap shot = mEditor.mStickmanView.makeBitmapFromCurrentFrame(1f);
        // 0xffffffff is opaque white; the pixel under the moved point in a bitmap made at scale 1
        // must not be background white.
        assertNotEquals(0xffffffff, shot.getPixel((int) hand.x, (int) hand.y));

        mEditor.findViewById(R.id.frame_ops_add).performClick();
        hand = hand();
        drag(hand, 50, 30);
        // With delta 1 this passes only if the second frame's x differs from the first frame's by
        // more than 1.
        assertNotEquals(first[0], hand.x, 1);

        mEditor.findViewById(R.id.main_btn_save).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("pose");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Reads the archive into a separate Scene, so the check goes through the saved file rather
        // than the editor's scene.
        Scene loaded = SceneManager.getInstance().getSceneFromPath(StickmanApp.getSaveArchiveName("pose"));
        assertEquals(2, loaded.getFramesNumber());
        UPoint loadedFirst = loaded.getFrameByIndex(0).getUnits().get(0).findPointById(HAND);
        UPoint loadedSecond = loaded.getFrameByIndex(1).getUnits().get(0).findPointById(HAND);
        assertEquals(first[0], loadedFirst.x, 0.01);
        assertEquals(first[1], loadedFirst.y, 0.01);
        assertEquals(hand.x, loadedSecond.x, 0.01);
        assertEquals(hand.y, loadedSecond.y, 0.01);
    }

    @Test
    public void scaleHandleUndoAndPasteOfTheTappedFigure() throws Exception {
        open("~intro", false);
        Unit man = mScene.currentFrame().getUnits().get(0);
        UPoint center = man.getCenter();
        // dx 0 makes this a tap on the figure's center, which must select that unit.
        drag(center, 0, 0);
        assertEquals(man, mScene.currentFrame().getSelected());
        float scale = man.getScale();
        drag(man.getScaleHandler().getPoints().get(0), 60, 60);
        assertTrue(man.getScale() > scale);

        mEditor.findViewById(R.id.main_btn_undo).performClick();
        // The unit is looked up again by exact name after undo, and the scale is read from that
        // lookup.
        Unit restored = mScene.currentFrame().findUnitByExactName(man.getName());
        assertEquals(scale, restored.getScale(), 0.001);
        mEditor.findViewById(R.id.main_btn_copy).performClick();
        int units = mScene.currentFrame().getUnits().size();
        mEditor.findViewById(R.id.main_btn_paste).performClick();
        // Paste after copy must add exactly one unit to the current frame.
        assertEquals(units + 1, mScene.currentFrame().getUnits().size());
    }

    @Test
    public void firstLaunchTutorialShowsTheFramesAfterSixMoves() throws Exception {
        open("~intro", true);
        assertEquals(View.GONE, mEditor.mControls.getVisibility());
        // Moves alternate 30 and -30 px sideways, all 20 px down; the frames stay GONE before each
        // move and must be VISIBLE only after the sixth.
        for (int i = 0; i < 6; i++) {
            assertEquals(View.GONE, mEditor.mFramesContainer.getVisibility());
            drag(hand(), i % 2 == 0 ? 30 : -30, 20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, mEditor.mFramesContainer.getVisibility());
    }

    @Test
    public void refusesToDeleteTheOnlyFrameOrPasteWithoutACopy() throws Exception {
        open(null, false);
        assertFalse(mEditor.findViewById(R.id.frame_ops_del).isEnabled());
        // Called directly, since the button is disabled; both calls must end in a toast and change
        // nothing.
        mEditor.deleteFrame();
        assertEquals(mEditor.getString(R.string.cannot_delete_frame), ShadowToast.getTextOfLatestToast());
        mEditor.pasteFrame();
        assertEquals(mEditor.getString(R.string.nothing_to_paste), ShadowToast.getTextOfLatestToast());
        assertEquals(1, mScene.getFramesNumber());
    }

    private UPoint hand() {
        return mScene.currentFrame().getUnits().get(0).findPointById(HAND);
    }

    /** A finger put on the point and moved by (dx, dy) pixels, or just a tap. */
    private void drag(UPoint point, float dx, float dy) {
        // mapToView turns scene coordinates into view pixels; dx and dy are then added in view
        // pixels, not scene units.
        float[] at = mEditor.mStickmanView.mapToView(point.x, point.y);
        float[] before = {point.x, point.y};
        View view = mEditor.mStickmanView;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        // Only dx decides whether a move is sent, so (0, dy) with a non-zero dy is still a tap.
        if (dx != 0) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, at[0] + dx, at[1] + dy, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, at[0] + dx, at[1] + dy, 0));
        if (dx != 0) {
            // point is the live model object, so after a real drag its x must have moved by more
            // than 1 from the copy in before.
            assertNotEquals(before[0], point.x, 1);
        }
    }
}
