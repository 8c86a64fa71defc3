/*
 * Writes two demo scenes into the asset tree using the program's own save code. Both tests go
 * through write(). It unpacks the built-in packs, then builds a large landscape scene on a sky
 * background with a stickman holding a ball and, if speech is given, a bubble. It adds one frame
 * per pose, saves the scene through SceneManager.doSave and copies the archive into
 * src/main/assets/demos, replacing any file already there. A scene has one frame more than its
 * poses: 4 for ~intro and 5 for ~effects.
 */
package ru.prinoto.stickman.units;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;

/**
 * Writes the demo scenes src/main/assets/demos/~intro.ats and ~effects.ats (the what's-new scene)
 * with the program's own save code. Run by hand: mvn test -Dtest=IntroScene
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntroScene {

    @Test
    public void write() throws Exception {
        // Each pose is {point id, x, y}: the figure's point with that id is dragged to (x, y) in a
        // new frame.
        write("~intro", new float[][]{{6, 380, 240}, {4, 250, 240}, {6, 360, 320}}, null);
    }

    @Test
    public void effects() throws Exception {
        write("~effects", new float[][]{{6, 380, 200}, {4, 260, 200}, {6, 380, 200}, {4, 260, 200}}, "Hello!");
    }

    /** The stickman with a ball in his hand, posed in a new frame for each pose; a bubble says the speech. */
    private static void write(String name, float[][] poses, String speech) throws Exception {
        // The catalogue lookups below need the built-in packs installed first.
        Robolectric.buildIntentService(UnpackService.class, new Intent()).create().handleIntent();
        Scene scene = new Scene(StickmanApp.getSettings(), SceneSizes.findById(SceneSizes.LARGE_L));
        scene.addFrame();
        scene.currentFrame().setBg("common:sky");
        Manifest catalogue = Manifest.getInstance();
        Unit man = scene.instantiateItem(catalogue.findItemByFullName("animatioo.basic:stickman"), new UPoint(320, 330), scene.currentFrame());
        // The ball is placed next to the figure and then attached to it.
        scene.instantiateItem(catalogue.findItemByFullName("animatioo.basic:ball"), new UPoint(360, 325), scene.currentFrame()).attemptAttach();
        if (speech != null) {
            SpeechBubble bubble = (SpeechBubble) scene.instantiateItem(catalogue.findItemByFullName("bubble"), new UPoint(160, 120), scene.currentFrame());
            bubble.setText(speech);
            // The box is updated after the text is set, since it depends on the text.
            bubble.updateBoundingBox();
        }
        for (float[] pose : poses) {
            scene.addFrame();
            // Finds the figure again in the new frame by name, and moves that copy.
            man = scene.currentFrame().findUnitByExactName(man.getName());
            man.move(man.findPointById((int) pose[0]), pose[1], pose[2]);
        }
        String path = SceneManager.doSave(scene, name, null);
        // The target path is relative, so the test must run from the project root.
        Files.copy(new File(path).toPath(), new File("src/main/assets/demos/" + name + ".ats").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
