/*
 * Drives the full-screen preview under Robolectric against the three-frame scene that
 * threeFrameScene builds and makes current before each test. Each test opens FullPreviewOld in one
 * of three ways: directly, from the editor's speed button, or with a saved file's URI. It then
 * waits through waitFor until the generated movie exists and checks its frame count, the
 * end-of-movie overlay, the ad container or the speeds written back to the scene. Frame counts
 * follow from the three key frames: there are two gaps, and each gap holds its interframes plus
 * one frame.
 */
package ru.prinoto.stickman;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.zalivka.animatioo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.Callable;

import ru.prinoto.stickman.editor2.widget2.VariableSpeedFragment;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnpackService;
import ru.prinoto.stickman.utils.AdsUtils;
import ru.prinoto.stickman.widgets.PreviewWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    /**
     * The scene every test previews; the speed test reads its pivot speeds back after the preview
     * writes them.
     */
    private Scene mScene;

    @Before
    public void threeFrameScene() throws Exception {
        // Runs the unpack service synchronously so the basic pack is installed before the manifest
        // lookup below needs its stickman item.
        Robolectric.buildIntentService(UnpackService.class, new Intent()).create().handleIntent();
        mScene = SceneManager.getInstance().createOneFrameScene();
        Unit man = mScene.instantiateItem(Manifest.getInstance().findItemByFullName("animatioo.basic:stickman"),
                new UPoint(120, 200), mScene.currentFrame());
        // Two added frames make three; each added frame is expected to become current and hold the
        // man under the same name, moved to x = 180 and then x = 240.
        for (int i = 1; i < 3; i++) {
            mScene.addFrame();
            mScene.currentFrame().findUnitByExactName(man.getName()).moveTo(120 + 60 * i, 200);
        }
        // FullPreviewOld plays the current scene, as the one-frame case in the last test shows, so
        // this must follow the frame loop.
        SceneManager.getInstance().setCurrentScene(mScene);
    }

    @Test
    public void movieHasTheSpeedSettingsFramesAndPlaysToItsEnd() {
        // The count check below expects index 2 of the interframe table to give 16, so the movie
        // is 2 × (16 + 1) = 34 frames.
        mScene.mInterframesNum = StickmanApp.getSettings().INTERFRAMES_NUMBER[2];
        FullPreviewOld preview = Robolectric.buildActivity(FullPreviewOld.class).setup().get();
        PreviewWidget widget = preview.findViewById(R.id.scene_preview);
        View tap = preview.findViewById(R.id.tap_n_ad);

        waitFor(() -> widget.getScene().isMovie());
        assertEquals(2 * (16 + 1), widget.getScene().getFramesNumber());
        // Playback must reach the last frame and show the tap overlay before the timeline is read.
        waitFor(() -> tap.getVisibility() == View.VISIBLE && widget.getScene().isEnd());
        // At the end the timeline sits on frame index 33 of 34, and integer division gives a
        // progress of 100 × 33 / 34 = 97.
        assertEquals(100 * 33 / 34, ((SeekBar) preview.findViewById(R.id.preview_timeline)).getProgress());

        // Remove-ad starts the purchase screen by class name, so the check compares the class name
        // string.
        preview.findViewById(R.id.preview_remove_ad).performClick();
        assertEquals("checkout.app.PurchaseActivity3",
                shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        // Replay hides the overlay at once, with no looper run needed.
        preview.findViewById(R.id.tap_replay).performClick();
        assertEquals(View.GONE, tap.getVisibility());
        preview.stopPlayback();
    }

    @Test
    public void autoExitPreviewShowsNoBanner() {
        AdsUtils.onInterstitialShown(false); // no interstitial is due, so an ad preview shows its banner
        FullPreviewOld preview = Robolectric.buildActivity(FullPreviewOld.class,
                new Intent().putExtra(FullPreviewOld.EXTRA_AUTOEXIT, true)).setup().get();
        // With auto-exit set, the ad container stays hidden even though a banner is due.
        assertEquals(View.GONE, preview.findViewById(R.id.ad_cont).getVisibility());
        preview.stopPlayback();
    }

    @Test
    public void editorsSpeedButtonOpensVariableSpeedsWhoseApplyIsWrittenToTheScene() {
        MainActivity2 editor = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // The speed button starts FullPreviewOld; its started intent is used so the preview opens
        // exactly as the editor asked.
        editor.findViewById(R.id.main_btn_varspeed).performClick();
        ActivityController<FullPreviewOld> controller = Robolectric.buildActivity(FullPreviewOld.class,
                shadowOf(editor).getNextStartedActivity()).setup();
        PreviewWidget widget = controller.get().findViewById(R.id.scene_preview);
        waitFor(() -> widget.getScene().isMovie());
        // With the default speeds the movie is 2 × (24 + 1) = 50 frames.
        assertEquals(2 * (24 + 1), widget.getScene().getFramesNumber());

        VariableSpeedFragment speeds = (VariableSpeedFragment) controller.get().getFragmentManager()
                .findFragmentById(R.id.var_speed_frame_cont);
        View bars = speeds.getView().findViewById(R.id.var_speed_bars);
        // A touch at a quarter of the width and half the height; the assertions below expect it to
        // set the first pivot's speed to 2 and leave the second at 1.
        bars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                bars.getWidth() / 4f, bars.getHeight() / 2f, 0));
        // Idling runs the posted UI updates so the apply button can appear.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.varspeed_apply).getVisibility());
        controller.get().findViewById(R.id.varspeed_apply).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The apply writes into mScene itself, the object made current in the setup.
        assertEquals(2f, mScene.mPivotPoints[0].mSpeed, 0);
        assertEquals(1f, mScene.mPivotPoints[1].mSpeed, 0);
        // The widget is looked up again after the apply and waited on until the new movie exists.
        PreviewWidget regenerated = controller.get().findViewById(R.id.scene_preview);
        waitFor(() -> regenerated.getScene().isMovie());
        // The doubled first gap gives 2 × 24 + 1 = 49 frames and the second gap gives 24 + 1 = 25,
        // which is 74 in all.
        assertEquals(2 * 24 + 1 + 24 + 1, regenerated.getScene().getFramesNumber());
    }

    @Test
    public void savedSceneOpenedByUriPlaysAndAOneFrameSceneClosesAtOnce() throws Exception {
        // The three-frame scene is saved to a file first, and then a one-frame scene replaces it
        // as current.
        String path = SceneManager.doSave(mScene, "three frames", null);
        SceneManager.getInstance().setCurrentScene(SceneManager.getInstance().createOneFrameScene());
        // A one-frame scene has nothing to play, so the preview finishes during setup.
        assertTrue(Robolectric.buildActivity(FullPreviewOld.class).setup().get().isFinishing());

        FullPreviewOld preview = Robolectric.buildActivity(FullPreviewOld.class,
                new Intent().setData(Uri.fromFile(new File(path)))).setup().get();
        PreviewWidget widget = preview.findViewById(R.id.scene_preview);
        waitFor(() -> widget.getScene().isMovie());
        // Opening the file makes the loaded three-frame scene current again.
        assertEquals(3, SceneManager.getInstance().getCurrentScene().getFramesNumber());
        assertEquals(2 * (24 + 1), widget.getScene().getFramesNumber());
        preview.stopPlayback();
    }

    /** Runs the main looper until the condition holds; the movie and the playback come from other threads. */
    private static void waitFor(Callable<Boolean> condition) {
        try {
            // Polls for up to 20 s: each round idles the main looper, tests the condition and then
            // sleeps 10 ms.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
            }
        } catch (Exception e) {
            // An exception thrown by the condition ends the wait at once as a failure instead of
            // being retried.
            throw new AssertionError(e);
        }
        // Reached only when 20 s pass with the condition still false.
        throw new AssertionError("timed out");
    }
}
