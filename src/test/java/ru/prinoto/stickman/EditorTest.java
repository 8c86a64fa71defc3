package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.zalivka.animatioo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnpackService;
import ru.prinoto.stickman.widgets.StickmanView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    private static final int HAND = 4;
    private MainActivity2 mEditor;
    private Scene mScene;

    @Before
    public void openEditorOnEmptyScene() {
        Robolectric.buildIntentService(UnpackService.class, new Intent()).create().handleIntent();
        SceneManager.getInstance().loadEmptyScene();
        mEditor = Robolectric.buildActivity(MainActivity2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        mScene = SceneManager.getInstance().getCurrentScene();
    }

    @Test
    public void posesAFigureOnTwoFramesAndSavesThem() throws Exception {
        ListView catalogue = mEditor.findViewById(R.id.main_catalogue);
        String man = "    " + Manifest.getInstance().findItemByFullName("animatioo.basic:stickman").mHumanName;
        for (int row = 0; row < catalogue.getCount(); row++) {
            if (man.equals(catalogue.getItemAtPosition(row))) {
                catalogue.performItemClick(null, row, row);
            }
        }
        UPoint hand = drag(-40, -60);
        float[] first = {hand.x, hand.y};
        Bitmap shot = mEditor.mStickmanView.makeBitmapFromCurrentFrame(1f);
        assertNotEquals(0xffffffff, shot.getPixel((int) hand.x, (int) hand.y));

        mEditor.findViewById(R.id.frame_ops_add).performClick();
        hand = drag(50, 30);
        assertNotEquals(first[0], hand.x, 1);

        mEditor.findViewById(R.id.main_btn_save).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("pose");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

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
    public void refusesToDeleteTheOnlyFrameOrPasteWithoutACopy() {
        assertFalse(mEditor.findViewById(R.id.frame_ops_del).isEnabled());
        mEditor.deleteFrame();
        assertEquals(mEditor.getString(R.string.cannot_delete_frame), ShadowToast.getTextOfLatestToast());
        mEditor.pasteFrame();
        assertEquals(mEditor.getString(R.string.nothing_to_paste), ShadowToast.getTextOfLatestToast());
        assertEquals(1, mScene.getFramesNumber());
    }

    /** Drags the hand of the frame's figure by (dx, dy) pixels; returns the hand. */
    private UPoint drag(float dx, float dy) {
        StickmanView view = mEditor.mStickmanView;
        Unit man = mScene.currentFrame().getUnits().get(0);
        UPoint hand = man.findPointById(HAND);
        float[] at = view.mapToView(hand.x, hand.y);
        float[] before = {hand.x, hand.y};
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, at[0] + dx, at[1] + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, at[0] + dx, at[1] + dy, 0));
        assertNotEquals(before[0], hand.x, 1);
        return hand;
    }
}
