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
 * Writes the intro scene src/main/assets/demos/~intro.ats with the program's own save code. Run
 * by hand: mvn test -Dtest=IntroScene
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntroScene {

    @Test
    public void write() throws Exception {
        Robolectric.buildIntentService(UnpackService.class, new Intent()).create().handleIntent();
        Scene scene = new Scene(StickmanApp.getSettings(), SceneSizes.findById(SceneSizes.LARGE_L));
        scene.addFrame();
        scene.currentFrame().setBg("common:sky");
        Manifest catalogue = Manifest.getInstance();
        Unit man = scene.instantiateItem(catalogue.findItemByFullName("animatioo.basic:stickman"), new UPoint(320, 330), scene.currentFrame());
        scene.instantiateItem(catalogue.findItemByFullName("animatioo.basic:ball"), new UPoint(360, 325), scene.currentFrame()).attemptAttach();
        float[][] poses = {{6, 380, 240}, {4, 250, 240}, {6, 360, 320}};
        for (float[] pose : poses) {
            scene.addFrame();
            man = scene.currentFrame().findUnitByExactName(man.getName());
            man.move(man.findPointById((int) pose[0]), pose[1], pose[2]);
        }
        String path = SceneManager.doSave(scene, "~intro", null);
        Files.copy(new File(path).toPath(), new File("src/main/assets/demos/~intro.ats").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
