/*
 * Drives the editor activity under Robolectric to check speech bubbles and hand-painted
 * backgrounds. The setup unpacks content with UnpackService, loads an empty scene, builds
 * MainActivity2, drains the main looper and only then caches the current scene. Each test clicks
 * toolbar buttons, fills in or picks from the dialogs they open, and feeds touch events to the
 * FingerPaint screen. It then checks the result in a bitmap rendered from the current frame, in
 * the saved archive or in the reloaded scene. The helpers all work on mEditor, and backgroundList
 * reopens the dialog on every call.
 */
package ru.prinoto.stickman.widgets;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.ZipUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import ru.prinoto.stickman.MainActivity2;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;
import ru.prinoto.stickman.editor2.fingerpaint.ShapesView;
import ru.prinoto.stickman.editor2.tools.BezierTool;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SpeechBubble;
import ru.prinoto.stickman.units.UnpackService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecorToolsTest {

    private MainActivity2 mEditor;
    /**
     * The scene current right after setup; the tests read units from it, so they rely on the
     * editor editing this same object.
     */
    private Scene mScene;

    @Before
    public void openEditorOnEmptyScene() {
        // handleIntent runs the service's work right away on this thread, so the unpacked content
        // exists before the scene and the editor are built.
        Robolectric.buildIntentService(UnpackService.class, new Intent()).create().handleIntent();
        SceneManager.getInstance().loadEmptyScene();
        mEditor = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // Runs whatever the activity's setup posted to the main looper, so the scene read next is
        // the one the editor finished setting up.
        shadowOf(Looper.getMainLooper()).idle();
        mScene = SceneManager.getInstance().getCurrentScene();
    }

    @Test
    public void bubbleIsDrawnWithItsTextAndKeepsItThroughSaveAndLoad() throws Exception {
        // With nothing selected, this button opens a text dialog; answer fills it and confirms,
        // adding a bubble.
        mEditor.findViewById(R.id.main_btn_bubble).performClick();
        answer("Hello there");
        // The bubble is at index 0 because the scene started empty.
        SpeechBubble bubble = (SpeechBubble) mScene.currentFrame().getUnits().get(0);
        assertEquals("Hello there", bubble.getText());
        // the nine-patch is stretched over the bubble: its dark border shows under the base point's corner
        Bitmap shot = mEditor.mStickmanView.makeBitmapFromCurrentFrame(1f);
        // Corner [0] of the bounding box, moved one pixel inward, should land on the nine-patch
        // border.
        ru.prinoto.stickman.units.UPoint corner = bubble.getBoundingBox()[0];
        assertEquals(0xff303030, shot.getPixel((int) corner.x + 1, (int) corner.y + 1));

        // With the bubble selected, the same button edits its text instead of adding a bubble; the
        // size check after loading proves only one unit exists.
        bubble.select();
        mEditor.findViewById(R.id.main_btn_bubble).performClick();
        answer("Bye");
        // A colour with a small alpha shows that the whole ARGB int, alpha included, survives save
        // and load.
        bubble.setColor(0x0800ff00);
        SceneManager.doSave("bubble", mEditor);
        Scene loaded = SceneManager.getInstance().getSceneFromPath(StickmanApp.getSaveArchiveName("bubble"));
        assertEquals(1, loaded.currentFrame().getUnits().size());
        assertEquals("Bye", ((SpeechBubble) loaded.currentFrame().getUnits().get(0)).getText());
        assertEquals(0x0800ff00, ((SpeechBubble) loaded.currentFrame().getUnits().get(0)).getColor());
    }

    @Test
    public void backgroundPaintedWithTwoShapesIsListedEditableAndDrawnBehindTheScene() throws Exception {
        // Row 0 is the "draw new" entry (checked below), so clicking it starts the painter.
        FingerPaint paint = startFromBackgroundDialog(0);
        ShapesView canvas = paint.findViewById(R.id.fingerpaint_view);
        paint.findViewById(R.id.fingerpaint_rect).performClick();
        stroke(canvas, 10, 10, 150, 120);
        paint.findViewById(R.id.fingerpaint_oval).performClick();
        stroke(canvas, 200, 200, 260, 260);
        assertEquals(2, canvas.mShapes.size());
        paint.findViewById(R.id.fingerpaint_save).performClick();
        assertTrue(paint.isFinishing());

        // Expects the custom background folder to hold no zip before this test, so the one found
        // is the new drawing.
        String[] zips = new File(StickmanApp.CUSTOM_BG_DIR).list();
        assertEquals(1, zips.length);
        assertTrue(ZipUtils.hasFile(new File(StickmanApp.CUSTOM_BG_DIR, zips[0]).getPath(), "bg.svg"));
        // The id is "usermade:" plus the zip name without ".zip", e.g. "abc.zip" gives
        // "usermade:abc".
        String bg = "usermade:" + zips[0].replace(".zip", "");
        assertTrue(SceneManager.getAllBackgrounds().contains(bg));

        ListView list = backgroundList();
        assertEquals(mEditor.getString(R.string.bg_draw_new), label(list, 0));
        assertEquals(Scene.extractOwnName(bg), label(list, rowOf(list, bg)));
        int row = rowOf(list, bg);
        list.performItemClick(null, row, row);
        assertEquals(bg, mScene.currentFrame().getBg());
        Bitmap shot = mEditor.mStickmanView.makeBitmapFromCurrentFrame(1f);
        // (80, 60) lies inside the rectangle drawn from (10,10) to (150,120) in view coordinates;
        // canvasToPage maps it to page coordinates, read here as pixels of the frame rendered at
        // scale 1.
        float[] inRect = canvasToPage(canvas, 80, 60);
        assertEquals(BezierTool.DEFAULT_FILL_COLOR, shot.getPixel((int) inRect[0], (int) inRect[1]));

        // a long press opens it again in the painter, with both shapes read back from bg.svg
        list = backgroundList();
        // Calls the long-click listener directly with the row's position; no row view is needed,
        // so null is passed.
        list.getOnItemLongClickListener().onItemLongClick(list, null, rowOf(list, bg), 0);
        Intent edit = shadowOf(mEditor).getNextStartedActivity();
        FingerPaint again = Robolectric.buildActivity(FingerPaint.class, edit).setup().get();
        assertEquals(2, ((ShapesView) again.findViewById(R.id.fingerpaint_view)).mShapes.size());
    }

    @Test
    public void handDrawnStrokeKeepsItsEndPointWhenSmoothed() {
        FingerPaint paint = startFromBackgroundDialog(0);
        ShapesView canvas = paint.findViewById(R.id.fingerpaint_view);
        paint.findViewById(R.id.fingerpaint_hand).performClick();
        float[][] xy = {{10, 10}, {60, 40}, {110, 10}, {160, 40}, {210, 10}};
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xy[0][0], xy[0][1], 0));
        for (int i = 1; i < xy.length; i++) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE, xy[i][0], xy[i][1], 0));
        }
        // Copied before ACTION_UP so the comparison is with the end point as drawn, before release
        // smooths the stroke.
        BezierPoint drawnEnd = new BezierPoint(canvas.mShapes.get(0).getLastPoint());
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 210, 10, 0));

        BezierPoint end = canvas.mShapes.get(0).getLastPoint();
        assertEquals(drawnEnd.x, end.x, 0.01f);
        assertEquals(drawnEnd.y, end.y, 0.01f);
    }

    private void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private FingerPaint startFromBackgroundDialog(int row) {
        ListView list = backgroundList();
        list.performItemClick(null, row, row);
        // The started intent is used to build the painter, as the system would start it.
        Intent intent = shadowOf(mEditor).getNextStartedActivity();
        return Robolectric.buildActivity(FingerPaint.class, intent).setup().get();
    }

    /** The background dialog's list with every row laid out, as a device lays out what it shows. */
    private ListView backgroundList() {
        mEditor.findViewById(R.id.main_btn_bg).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Exact 480 by 5000 leaves room for every row, so each row gets a child view and child
        // index equals row index; the assertion below checks this, and label depends on it.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 5000);
        assertEquals(list.getCount(), list.getChildCount());
        return list;
    }

    private static String label(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.bg_row_name)).getText().toString();
    }

    private static int rowOf(ListView list, String bg) {
        for (int i = 0; i < list.getCount(); i++) {
            // Compares the adapter's item objects with equals; an unlisted id fails the test with
            // its name.
            if (bg.equals(list.getItemAtPosition(i))) {
                return i;
            }
        }
        throw new AssertionError(bg + " is not listed");
    }

    /**
     * Down at the start, one move to the midpoint, one to the end, then up, at times 0, 10, 20 and
     * 30.
     */
    private static void stroke(View v, float x0, float y0, float x1, float y1) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** A point of the painter's view on its page. */
    private static float[] canvasToPage(ShapesView v, float x, float y) {
        // The page is scaled to fit and centred: s is the smaller ratio. E.g. a 400x300 view and a
        // 200x100 page give s = min(2, 3) = 2 with margins 0 and 50, so (80, 60) maps to (40, 5).
        float s = Math.min(v.getWidth() / (float) v.mPageW, v.getHeight() / (float) v.mPageH);
        return new float[]{(x - (v.getWidth() - v.mPageW * s) / 2) / s, (y - (v.getHeight() - v.mPageH * s) / 2) / s};
    }
}
