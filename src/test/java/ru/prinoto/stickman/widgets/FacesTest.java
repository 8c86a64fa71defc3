/*
 * Walks the face tool end to end: it adds a stickman to an empty scene, opens the face dialog and
 * picks the albums method. It answers the gallery request with a blue PNG served from a registered
 * content URI, runs the crop screen and hands its result back to the editor. Then it checks that
 * the head is drawn blue and that the face id and colour survive save and reload.
 */
package ru.prinoto.stickman.widgets;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalivka.animatioo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import ru.prinoto.stickman.MainActivity2;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.crop.VectorCropActivity2;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnpackService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** Waits, out of the build, for the item editor's screens that IntentConnections names ([J]). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacesTest {

    @Test
    public void faceCutFromAPictureIsDrawnOnTheHeadAndKeptThroughSaveAndLoad() throws Exception {
        Robolectric.buildIntentService(UnpackService.class, new Intent()).create().handleIntent();
        SceneManager.getInstance().loadEmptyScene();
        MainActivity2 editor = Robolectric.buildActivity(MainActivity2.class).setup().get();
        Scene scene = SceneManager.getInstance().getCurrentScene();
        // The item is placed at (150, 200) in the current frame.
        Unit man = scene.instantiateItem(Manifest.getInstance().findItemByFullName("animatioo.basic:stickman"),
                new UPoint(150, 200), scene.currentFrame());
        man.select();
        editor.findViewById(R.id.main_btn_face).performClick();
        // Lets the dialog the button posts reach the screen before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.face_method_albums).performClick();

        // the gallery's answer: a blue picture
        Bitmap blue = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        blue.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picture = Uri.parse("content://media/external/images/media/1");
        // The supplier makes a new stream on each open, so the picture can be read more than once.
        shadowOf(editor.getContentResolver()).registerInputStreamSupplier(picture,
                () -> new ByteArrayInputStream(png.toByteArray()));
        ShadowActivity shadow = shadowOf(editor);
        // The first activity started for a result is the gallery request, answered with the
        // picture's URI.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, MainActivity2.RESULT_OK,
                new Intent().setData(picture));
        // The editor then starts the crop screen for a result; that same intent is used to build
        // the crop activity and to deliver its result back.
        Intent cut = shadow.getNextStartedActivityForResult().intent;
        VectorCropActivity2 crop = Robolectric.buildActivity(VectorCropActivity2.class, cut).setup().get();
        crop.findViewById(R.id.crop_apply).performClick();
        shadow.receiveResult(cut, MainActivity2.RESULT_OK, shadowOf(crop).getResultIntent());

        // The test takes -1 to mean that no face is set.
        assertNotEquals(-1, man.getFaceId());
        assertEquals(Color.BLUE, headPixel(editor, scene, man));
        SceneManager.doSave("face", editor);
        Scene loaded = SceneManager.getInstance().getSceneFromPath(StickmanApp.getSaveArchiveName("face"));
        Unit loadedMan = loaded.currentFrame().getUnits().get(0);
        assertEquals(man.getFaceId(), loadedMan.getFaceId());
        assertEquals(Color.BLUE, headPixel(editor, loaded, loadedMan));
    }

    /** The middle of the head bone, as the editor draws the scene. */
    private static int headPixel(MainActivity2 editor, Scene scene, Unit man) {
        // Switches the view to the given scene, so the reloaded scene is the one drawn.
        editor.mStickmanView.setScene(scene);
        // The (int) cast applies to the sum, then integer division halves it: e.g. 150.6 and 150.9
        // give 301 / 2 = 150.
        UPoint neck = man.findPointById(1), head = man.findPointById(2);
        return editor.mStickmanView.makeBitmapFromCurrentFrame(1f)
                .getPixel((int) (neck.x + head.x) / 2, (int) (neck.y + head.y) / 2);
    }
}
