/*
 * Robolectric tests for the custom item editor: drawing a skeleton, giving a bone a picture,
 * saving it to a slot, then copying, deleting and sharing slot items and placing them in scenes.
 * mLanding is set by openLanding() and read by slot() and the context-menu calls, so openLanding()
 * must run before either. Items are saved as .ati files in the custom items directory, and each
 * test checks the results there, in the Manifest singleton, and in scenes that are drawn or saved
 * and loaded again. slot() lays the slot list out by hand so its view holders exist.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalivka.animatioo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import ru.prinoto.stickman.EntryActivityTest;
import ru.prinoto.stickman.ItemPreview;
import ru.prinoto.stickman.MainActivity2;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.UnitAssets;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.widgets.StickmanView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemEditorTest {

    /**
     * The editor landing activity, set by openLanding(); slot positions are read from its
     * RecyclerView.
     */
    private EditorLandingActivity mLanding;

    @Test
    public void makesAnItemOfThreePointsAndTwoBonesAndPlacesItInAScene() throws Exception {
        openLanding();
        slot(1).performClick();
        // The slot tap starts the skeleton editor for a result; the intent is kept so the result
        // can be handed back to the landing later.
        Intent edit = shadowOf(mLanding).getNextStartedActivityForResult().intent;
        SkeletonActivity sk = Robolectric.buildActivity(SkeletonActivity.class, edit).setup().get();
        // Touches go to the first child of the canvas container.
        View canvas = ((ViewGroup) sk.findViewById(R.id.skeleton_canvas)).getChildAt(0);
        // In points mode, three taps at x = 100 give points 0, 1 and 2 at y = 100, 200 and 300.
        tap(canvas, 100, 100);
        tap(canvas, 100, 200);
        tap(canvas, 100, 300);
        sk.findViewById(R.id.skeleton_bones).performClick();
        // In bones mode, taps pair up: (100,100)→(100,200) joins points 0–1 and
        // (100,200)→(100,300) joins points 1–2, giving two bones.
        tap(canvas, 100, 100);
        tap(canvas, 100, 200);
        tap(canvas, 100, 200);
        tap(canvas, 100, 300);
        sk.findViewById(R.id.skeleton_points).performClick();
        // An extra point at (200, 200) is added and then undone, so the item keeps three points.
        tap(canvas, 200, 200);
        sk.findViewById(R.id.skeleton_undo).performClick();

        sk.findViewById(R.id.skeleton_picture).performClick();
        // (100, 250) lies on the bone between points 1 and 2, so that bone gets the picture; the
        // checks below find one for key 1–2 and none for 0–1.
        tap(canvas, 100, 250);
        ShadowActivity shadow = shadowOf(sk);
        // The first started activity is the picture picker, answered with a content URI.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://pictures/1")));
        shadowOf(Looper.getMainLooper()).idle();
        // The next started activity returns an edge bundle naming a 100×20 PNG written to the work
        // directory, with a ypad of 10.
        File cut = new File(UnitDrawingScene.getWorkDir(), "cut.png");
        try (FileOutputStream out = new FileOutputStream(cut)) {
            Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bundle bundle = new Bundle();
        bundle.putString("path", cut.getPath());
        bundle.putFloat("ypad", 10);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("edge_bundle", bundle));
        shadowOf(Looper.getMainLooper()).idle();
        sk.findViewById(R.id.skeleton_save).performClick();
        assertTrue(sk.isFinishing());
        shadowOf(mLanding).receiveResult(edit, Activity.RESULT_OK, shadow.getResultIntent());
        // The saved item's id is its file name without ".ati", and slot 1 must show it as its
        // label.
        String id = shadow.getResultIntent().getStringExtra("file").replace(".ati", "");
        assertEquals(id, ((TextView) slot(1).findViewById(R.id.saved_label)).getText().toString());

        SceneManager.getInstance().loadEmptyScene();
        MainActivity2 editor = Robolectric.buildActivity(MainActivity2.class).setup().get();
        ListView catalogue = editor.findViewById(R.id.main_catalogue);
        for (int row = 0; row < catalogue.getCount(); row++) {
            // Catalogue rows show item ids indented by four spaces; clicking the matching row
            // places the item in the current frame.
            if (("    " + id).equals(catalogue.getItemAtPosition(row))) {
                catalogue.performItemClick(null, row, row);
            }
        }
        Scene scene = SceneManager.getInstance().getCurrentScene();
        Unit unit = scene.currentFrame().getUnits().get(0);
        // Placed units get a "#<number>" suffix, which is stripped before comparing.
        assertEquals("@:" + id, unit.getName().replaceAll("#\\d+$", ""));
        assertEquals(3, unit.getPoints().size());
        assertEquals(2, unit.getEdges().size());
        UnitAssets.EdgeKey key = new UnitAssets.EdgeKey();
        key.unitName = "@:" + id;
        key.start = 1;
        key.end = 2;
        UnitAssets.EdgeAsset picture = scene.getDrawable(key, UnitAssets.STATE_DEFAULT);
        assertEquals(100, picture.bitmap.getWidth());
        // A ypad of 10 in the edge bundle becomes a y offset of −10.
        assertEquals(-10, picture.y_offset, 0.01);
        key.start = 0;
        key.end = 1;
        assertNull(scene.getDrawable(key, UnitAssets.STATE_DEFAULT));
    }

    @Test
    public void copiesAndDeletesItemsInTheSlots() throws Exception {
        makeItems(1);
        openLanding();
        // The file name of slot 1's item, rebuilt from its label.
        String first = ((TextView) slot(1).findViewById(R.id.saved_label)).getText() + ".ati";
        copyFirstSlotAs("tree");
        assertEquals("tree", ((TextView) slot(2).findViewById(R.id.saved_label)).getText().toString());
        // The only other file in the directory is the copy, whose file name is not the name typed;
        // its human name and stored meta must both be "tree".
        String copy = new File(StickmanApp.CUSTOM_ITEMS_DIR).list((d, n) -> !n.equals(first))[0];
        assertEquals("tree", Manifest.getInstance().findItemByFullName("@:" + copy.replace(".ati", "")).mHumanName);
        assertEquals("tree", CustomUnitIO.loadMeta(new File(StickmanApp.CUSTOM_ITEMS_DIR, copy).getPath()).name);

        // Delete acts on slot 1, the slot long-pressed by copyFirstSlotAs.
        mLanding.onContextItemSelected(new RoboMenuItem(SlotsFragment.ACTION_DELETE));
        assertFalse(new File(StickmanApp.CUSTOM_ITEMS_DIR, first).exists());
        assertTrue(slot(1) instanceof android.widget.Button);
        assertNull(Manifest.getInstance().findItemByFullName("@:" + first.replace(".ati", "")));
        // After the rename the file no longer matches its manifest entry, and delete(name) must
        // still remove it.
        File loose = new File(StickmanApp.CUSTOM_ITEMS_DIR, "loose.ati");
        assertTrue(new File(StickmanApp.CUSTOM_ITEMS_DIR, copy).renameTo(loose));
        ((SlotsFragment) mLanding.getSupportFragmentManager().findFragmentByTag("slots")).delete(loose.getName());
        assertFalse(loose.exists());
    }

    @Test
    public void aFifthSlotIsRefusedWhileUnpaid() throws Exception {
        // Four saved items, after which the add button shows its lock.
        makeItems(4);
        openLanding();
        // the add button shows its lock: its icon has a size to be drawn at
        assertFalse(((Button) slot(0)).getCompoundDrawables()[0].getBounds().isEmpty());
        // Both adding and copying must open the purchase screen instead of creating a fifth item.
        slot(0).performClick();
        assertEquals("checkout.app.PurchaseActivity3", shadowOf(mLanding).getNextStartedActivity().getComponent().getClassName());
        slot(1).performLongClick();
        mLanding.onContextItemSelected(new RoboMenuItem(SlotsFragment.ACTION_COPY));
        assertEquals("checkout.app.PurchaseActivity3", shadowOf(mLanding).getNextStartedActivity().getComponent().getClassName());
        // Five adapter positions: the add button plus the four items; the directory still holds
        // only four files.
        assertEquals(5, ((RecyclerView) ((ViewGroup) mLanding.findViewById(R.id.rv_container)).getChildAt(0)).getAdapter().getItemCount());
        assertEquals(4, new File(StickmanApp.CUSTOM_ITEMS_DIR).list().length);
    }

    @Test
    public void aCopySharedUnderItsNameAndOpenedKeepsItsPictureInThePreviewAndInASavedScene() throws Exception {
        UnitDrawingScene drawing = UnitDrawingScene.getInstance();
        drawing.newItem(new File(StickmanApp.CUSTOM_ITEMS_DIR, "flag.ati"));
        // Two joined points 100 px apart, with a 20×100 red picture set on the top joint before
        // saving.
        EditUnit.Joint top = drawing.mUnit.addPoint(100, 40);
        drawing.mUnit.join(drawing.mUnit.addPoint(100, 140), top);
        Bitmap red = Bitmap.createBitmap(20, 100, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File picture = new File(UnitDrawingScene.getWorkDir(), "red.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        top.bm = picture.getPath();
        drawing.mUnit.updateAssets();
        drawing.save();
        openLanding();
        copyFirstSlotAs("redflag");
        String copy = new File(StickmanApp.CUSTOM_ITEMS_DIR).list((d, n) -> !n.equals("flag.ati"))[0];
        File shared = new File(mLanding.getCacheDir(), copy);
        // Copied into the cache the way the slots' share does it, keeping the item's picture.
        UnitDrawingScene.copyItem(new File(StickmanApp.CUSTOM_ITEMS_DIR, copy), shared, true, null); // as the slots share it

        // Opening the shared file through the entry screen starts ItemPreview.
        Activity entry = EntryActivityTest.open(shared);
        ItemPreview preview = Robolectric.buildActivity(ItemPreview.class, shadowOf(entry).getNextStartedActivity()).setup().get();
        StickmanView view = (StickmanView) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        // The unit's name, with its number removed, must be the name typed for the copy.
        assertEquals("@:redflag", SceneHelper.removeNumber(view.getScene().currentFrame().getUnits().get(0).getName()));
        // More than 1000 pure red pixels show the picture was drawn.
        assertTrue(redPixels(view.makeBitmapFromCurrentFrame(1f)) > 1000);

        Scene scene = SceneManager.getInstance().createOneFrameScene();
        scene.instantiateItem(Manifest.getInstance().findItemByFullName("@:redflag"), new UPoint(200, 200), scene.currentFrame());
        // The scene is saved and loaded back before drawing, so the picture must survive the save.
        SceneManager.doSave(scene, "flags", null);
        Scene loaded = SceneManager.getInstance().getSceneFromPath(StickmanApp.getSaveArchiveName("flags"));
        StickmanView shown = new StickmanView(mLanding);
        shown.setScene(loaded);
        assertTrue(redPixels(shown.makeBitmapFromCurrentFrame(1f)) > 1000);
    }

    /**
     * Counts only pixels exactly equal to opaque Color.RED; blended edge pixels do not count.
     */
    private static int redPixels(Bitmap shot) {
        int n = 0;
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                n += shot.getPixel(x, y) == Color.RED ? 1 : 0;
            }
        }
        return n;
    }

    private void makeItems(int n) throws Exception {
        UnitDrawingScene scene = UnitDrawingScene.getInstance();
        for (int i = 0; i < n; i++) {
            // Item i is saved as item<i>.ati, with one bone from (0,0) to (0,50).
            scene.newItem(new File(StickmanApp.CUSTOM_ITEMS_DIR, "item" + i + ".ati"));
            scene.mUnit.join(scene.mUnit.addPoint(0, 0), scene.mUnit.addPoint(0, 50));
            scene.save();
        }
    }

    /** The slots' Copy on the item in slot 1, named in its dialog. */
    private void copyFirstSlotAs(String name) {
        // The long press selects slot 1 for the context menu; the copy's name is typed into the
        // dialog and confirmed.
        slot(1).performLongClick();
        mLanding.onContextItemSelected(new RoboMenuItem(SlotsFragment.ACTION_COPY));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void openLanding() {
        mLanding = Robolectric.buildActivity(EditorLandingActivity.class).setup().get();
    }

    /** The slot at an adapter position, 0 being the add button. */
    private View slot(int pos) {
        // Runs pending work, then measures and lays out the list at exactly 480×2000 so view
        // holders exist; a position that was not laid out gives null, and itemView then throws
        // NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = (RecyclerView) ((ViewGroup) mLanding.findViewById(R.id.rv_container)).getChildAt(0);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static void tap(View v, float x, float y) {
        // A down and an up at the same time and point.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }
}
