/*
 * Tests the scene model: a scene saved and loaded back, bone lengths kept while points are dragged
 * and in-between frames are made, and movie generation. They also cover a broken expansion file
 * and catalogue lookups of built-in, external and custom items. Each test starts with the built-in
 * packs unpacked and the catalogue cached in mCatalogue. Scenes come from SceneManager, items from
 * the catalogue, and units from Scene.instantiateItem on the current frame.
 */
package ru.prinoto.stickman.units;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneModelTest {

    /**
     * The built-in stickman; the tests also look up suffixed forms such as MAN + "#2".
     */
    private static final String MAN = "animatioo.basic:stickman";
    private Manifest mCatalogue;

    @Before
    public void installBuiltInPacks() {
        Robolectric.buildIntentService(UnpackService.class, new Intent()).create().handleIntent();
        // The catalogue is read after unpacking, so the built-in items are in it.
        mCatalogue = Manifest.getInstance();
    }

    @Test
    public void sceneWithTwoPosedFiguresOnThreeFramesLoadsBackEqual() throws Exception {
        Scene scene = SceneManager.getInstance().createOneFrameScene();
        Unit a = scene.instantiateItem(mCatalogue.findItemByFullName(MAN), new UPoint(120, 200), scene.currentFrame());
        Unit b = scene.instantiateItem(mCatalogue.findItemByFullName(MAN), new UPoint(300, 200), scene.currentFrame());
        Unit ball = scene.instantiateItem(mCatalogue.findItemByFullName("animatioo.basic:ball"), new UPoint(85, 190), scene.currentFrame());
        assertTrue(ball.attemptAttach());
        // A 30-wide face, registered with the scene and given to b. Its drawable is checked after
        // loading.
        Face face = Face.makeFace(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888), scene, -2, -3);
        scene.faces().registerFace(face);
        b.setFaceId(face.mId);
        b.flip();
        scene.currentFrame().setBg("common:sky");
        for (int i = 1; i < 3; i++) {
            scene.addFrame();
            Frame f = scene.currentFrame();
            UPoint hand = f.findUnitByExactName(a.getName()).findPointById(4);
            // Point 4 of a moves by (-15i, -30i): (-15, -30) on frame 1 and (-30, -60) on frame 2.
            f.findUnitByExactName(a.getName()).move(hand, hand.x - 15 * i, hand.y - 30 * i);
            f.findUnitByExactName(b.getName()).scaleBy(1.2f, true);
            f.findUnitByExactName(b.getName()).setAlpha(0.5f, true);
            f.mCameraMove.mX = 10 * i;
        }
        // The pivot speed and the per-unit animation must survive the round trip too.
        scene.mPivotPoints[1].mSpeed = 0.5f;
        scene.mUnitAnimations.put(b.getName(), new FBFAnimation(b.getName(), 3, 0, 2, true));

        // The name has a space; the loaded metadata holds "two_figures".
        String path = SceneManager.doSave(scene, "two figures", null);
        Scene loaded = SceneManager.getInstance().getSceneFromPath(path);

        // The serialized forms must match, so any state that is not saved fails here.
        assertEquals(SceneHelper.serialize(scene).toString(), SceneHelper.serialize(loaded).toString());
        Frame last = loaded.getFrameByIndex(2);
        Unit loadedBall = last.findUnitByExactName(ball.getName());
        assertTrue(loadedBall.isEnslaved());
        // The loaded ball is still attached and follows point 4 of a on the last frame.
        assertEquals(last.findUnitByExactName(a.getName()).findPointById(4).x, loadedBall.getBasePoint().x, 0);
        assertEquals(68, loaded.getDrawable(key(MAN, 0, 1), 0).bitmap.getWidth());
        UnitAssets.EdgeKey faceKey = new UnitAssets.EdgeKey();
        faceKey.faceId = face.mId;
        assertEquals(30, loaded.getDrawable(faceKey, 0).bitmap.getWidth());
        assertEquals("two_figures", loaded.mMetadata.mName);
    }

    @Test
    public void inBetweenFramesKeepBoneLengths() throws Exception {
        Scene scene = SceneManager.getInstance().createOneFrameScene();
        Unit man = scene.instantiateItem(mCatalogue.findItemByFullName(MAN), new UPoint(200, 200), scene.currentFrame());
        // Distances from the parent for point ids 0–10, before any move.
        float[] lengths = lengths(man);
        scene.addFrame();
        Unit moved = scene.currentFrame().findUnitByExactName(MAN);
        UPoint neck = new UPoint(moved.findPointById(1));
        moved.move(moved.findPointById(4), 150, 120);
        // Dragging point 4 leaves point 1 where it was and brings point 4 to within half a unit of
        // x = 150.
        assertEquals(neck.x, moved.findPointById(1).x, 0);
        assertEquals(150, moved.findPointById(4).x, 0.5);
        moved.move(moved.findPointById(8), 240, 260);
        moved.move(moved.findPointById(2), 230, 170);
        UPoint foot = moved.findPointById(10);
        foot.setConstrained(true);
        foot.setMaxRotation(0.3f);
        moved.move(foot, 150, 215);
        // The foot is dragged after its rotation is limited to 0.3; it must end within both
        // limits.
        assertTrue(foot.minConstraintMet() && foot.maxConstraintMet());
        // Moving the whole figure shifts it without changing any bone.
        moved.moveTo(260, 180);
        assertArrayEquals(lengths, lengths(moved), 0.01f);

        scene.setFrame(0);
        // Back on frame 0, addFrame inserts a frame between the two, whose base x is midway: (200
        // + 260) / 2 = 230.
        assertTrue(scene.addFrame());
        assertEquals(3, scene.getFramesNumber());
        Unit inBetween = scene.getFrameByIndex(1).findUnitByExactName(MAN);
        assertEquals(230, inBetween.getBasePoint().x, 0.01);
        assertArrayEquals(lengths, lengths(inBetween), 0.01f);
        // Every frame of the generated movie keeps the same bone lengths.
        for (Frame f : new MovieGenerator(null, false).generate(scene).getFrames()) {
            assertArrayEquals(lengths, lengths(f.findUnitByExactName(MAN)), 0.01f);
        }
    }

    @Test
    public void movieGenerationFindsFadingFramesEndsItsThreadsAndLeavesTheSourceInLayerOrderWhenStopped() throws Exception {
        Scene scene = SceneManager.getInstance().createOneFrameScene();
        scene.instantiateItem(mCatalogue.findItemByFullName(MAN), new UPoint(200, 200), scene.currentFrame());
        scene.addFrame();
        scene.currentFrame().getUnits().get(0).setAlpha(0.5f, true);
        // The thread count before generating; the loop below waits up to 5 s for the count to fall
        // back to it.
        int threads = Thread.activeCount();
        Scene movie = new MovieGenerator(null, true).generate(scene);
        // The source's frame 0 stays opaque, while the movie's frame 0 is marked as having
        // transparency.
        assertFalse(scene.getFrameByIndex(0).hasTransparency());
        assertTrue(movie.getFrameByIndex(0).hasTransparency());
        // The edge order before an interrupted run, which the source must keep afterwards.
        List<UEdge> layered = new ArrayList<>(scene.getFrameByIndex(0).getUnits().get(0).getEdges());
        for (long end = System.currentTimeMillis() + 5000; Thread.activeCount() > threads
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
        }
        assertTrue(Thread.activeCount() <= threads);

        // The preview stops generating by interrupting it when the user leaves.
        Thread.currentThread().interrupt();
        try {
            // With the thread already interrupted, generate must throw InterruptedException.
            new MovieGenerator(null, true).generate(scene);
            fail();
        } catch (InterruptedException expected) {
        }
        assertEquals(layered, scene.getFrameByIndex(0).getUnits().get(0).getEdges());
    }

    @Test
    public void expansionFileThatCannotBeUnpackedIsReportedOnTheScreenAndAnswersReady() throws Exception {
        // The name carries version 42, matching EXTRA_EXP_VERSION; the content is not a zip
        // archive.
        File obb = new File(StickmanApp.INTERNAL_UTIL, "main.42.com.zalivka.animatioo.obb");
        Files.write(obb.toPath(), "not a zip".getBytes());
        List<Intent> ready = new ArrayList<>();
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ready.add(intent);
            }
        }, new IntentFilter(UnpackService.ACTION_OBB_UNPACKING_READY));
        Intent task = new Intent().putExtra(UnpackService.EXTRA_EXP_VERSION, 42).putExtra(UnpackService.EXTRA_PATH, obb.getPath());
        UnpackService service = Robolectric.buildIntentService(UnpackService.class, task).create().get();
        // the service works on its own thread, which has no looper
        Thread worker = new Thread(() -> service.onHandleIntent(task));
        worker.start();
        worker.join();
        // Runs the main looper so that the toast and the broadcast posted to it are delivered.
        ShadowLooper.idleMainLooper();
        assertEquals("Cannot unpack assets. Check SD card", ShadowToast.getTextOfLatestToast());
        // Even on failure, the ready broadcast is sent exactly once and version 42 is not marked
        // as unpacked.
        assertEquals(1, ready.size());
        assertFalse(UnpackService.isExpansionFileUnpacked(42));
    }

    @Test
    public void catalogueFindsBuiltInPackAndCustomItemsByFullName() throws Exception {
        Manifest.Item builtIn = mCatalogue.findItemByFullName(MAN + "#2");
        assertEquals(Manifest.Item.TYPE.EXTERNAL, builtIn.mType);
        assertEquals("Stick figure", builtIn.mHumanName);
        // The stickman is faceable at level 2, and its bone 1–2 is 40 long.
        assertEquals(2, mCatalogue.isUnitFaceable(MAN + "#2"));
        assertEquals(40, mCatalogue.originalLength(MAN + "#1", 1, 2), 0.01);

        File ati = new File(builtIn.getFullPath());
        File atp = new File(StickmanApp.INTERNAL_UTIL, "fun.atp");
        // A pack archive with meta.txt naming "fun.pack" and one item: the stickman renamed
        // "fun.pack:guy".
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(atp))) {
            zip.putNextEntry(new ZipEntry("meta.txt"));
            zip.write("{\"mSysName\":\"fun.pack\",\"version\":1}".getBytes());
            zip.putNextEntry(new ZipEntry("items/guy.ati"));
            zip.write(renamed(ati, "fun.pack:guy"));
        }
        ExternalPack.unpackExternal(atp, null);
        // Reloads the catalogue after the pack is unpacked.
        mCatalogue.postLoad();
        assertEquals(Manifest.Item.TYPE.EXTERNAL, mCatalogue.findItemByFullName("fun.pack:guy#1").mType);

        Files.write(new File(StickmanApp.getCustomItemsDir(), "hero.ati").toPath(), renamed(ati, "@:hero"));
        // A custom item file is not found until updateCustomPack scans the folder.
        assertNull(mCatalogue.findItemByFullName("@:hero"));
        mCatalogue.updateCustomPack();
        Manifest.Item custom = mCatalogue.findItemByFullName("@:hero#3");
        assertEquals(custom, mCatalogue.getUserDefinedPack().iterator().next());
        Set<String> shown = new HashSet<>();
        for (Manifest.Item item : mCatalogue.getItems()) {
            shown.add(item.makeFullName());
        }
        // getItems gives one entry per item full name, without "#" suffixes; the set holds all
        // five, including the bubble.
        assertEquals(new HashSet<>(Arrays.asList("bubble", MAN, "animatioo.basic:ball", "fun.pack:guy", "@:hero")), shown);
        assertEquals(2, mCatalogue.isUnitFaceable("@:hero"));

        Scene scene = SceneManager.getInstance().createOneFrameScene();
        for (Manifest.Item item : new Manifest.Item[] {custom, mCatalogue.findItemByFullName("fun.pack:guy")}) {
            scene.instantiateItem(item, new UPoint(50, 50), scene.currentFrame());
            Unit second = scene.instantiateItem(item, new UPoint(150, 50), scene.currentFrame());
            // The second instance of an item is named fullName + "#1", and its bone 3–4 drawable
            // resolves.
            assertEquals(item.makeFullName() + "#1", second.getName());
            assertNotNull(scene.getDrawable(key(item.makeFullName(), 3, 4), 0));
        }
    }

    private static UnitAssets.EdgeKey key(String unit, int start, int end) {
        UnitAssets.EdgeKey k = new UnitAssets.EdgeKey();
        k.unitName = unit;
        k.start = start;
        k.end = end;
        return k;
    }

    private static float[] lengths(Unit u) {
        // Point ids 0–10 of the figure, each read with the distance to its parent.
        float[] res = new float[11];
        for (int id = 0; id < res.length; id++) {
            res[id] = u.findPointById(id).getDistanceFromParent();
        }
        return res;
    }

    /** An item archive whose unit is renamed to fullName, as its maker would write it. */
    private static byte[] renamed(File ati, String fullName) throws Exception {
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        try (ZipFile in = new ZipFile(ati); ZipOutputStream out = new ZipOutputStream(res)) {
            for (ZipEntry e : Collections.list(in.entries())) {
                out.putNextEntry(new ZipEntry(e.getName()));
                byte[] data = in.getInputStream(e).readAllBytes();
                // Only .xml entries have the stickman's name replaced; all other entries are
                // copied byte for byte.
                out.write(e.getName().endsWith(".xml") ? new String(data).replace(MAN, fullName).getBytes() : data);
            }
        }
        return res.toByteArray();
    }
}
