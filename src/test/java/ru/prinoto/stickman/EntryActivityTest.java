/*
 * Feeds files into the app the way another app shares them: open puts a file's bytes behind a
 * content URI and lets Launch resolve and start the activity for a VIEW intent. Fixtures are built
 * on the spot in the cache directory: a saved scene through SceneManager.doSave, items copied from
 * the ball, and zip4j packs holding meta.txt, manifest.xml and the ball under items/, encrypted on
 * request. Tests then check the app's folders, the catalogue and the next started activity. The
 * pack-presentation tests run a local HttpServer whose address goes into the default preferences,
 * with a latch that can hold responses back.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.zalivka.animatioo.R;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import ru.prinoto.stickman.editor2.skeleton.UnitDrawingScene;
import ru.prinoto.stickman.experiments.Alarms;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Files opened from outside (EntryActivity's VIEW intent), the item preview, and the pack
 * presentation that the pack notification opens.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    /**
     * Full name of the built-in item that every fixture is made from.
     */
    private static final String BALL = "animatioo.basic:ball";
    private Application mApp;
    /**
     * Cache directory where fixtures are written; every pack call writes meta.txt and manifest.xml
     * to the same two paths there.
     */
    private File mOut;

    @Before
    public void start() {
        mApp = RuntimeEnvironment.getApplication();
        // Runs started services and the main looper until the assets are ready, then about a
        // second more, so Manifest lookups work.
        Launch.settle(() -> StickmanApp.sInstance.assetsAreReady());
        mOut = mApp.getCacheDir();
    }

    /** Opens the file as another app shares it (a content URI); the system picks the activity. */
    public static Activity open(File file) throws Exception {
        // Only the file name is carried into the URI, so the activity sees the shared file's own
        // name.
        Uri uri = Uri.parse("content://files.example/Download/" + file.getName());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        // The same MIME type is sent for every kind of file, so the outcome depends on the file
        // itself.
        return Launch.start(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/zip"));
    }

    private static File ball() {
        // The item's file on disk, used as the source of item copies and of each pack's items/
        // entry.
        return new File(Manifest.getInstance().findItemByFullName(BALL).getFullPath());
    }

    /** A scene with the ball, saved by the editor's save and moved out of the saved folder. */
    private File savedScene(String name, File to) throws Exception {
        Scene scene = SceneManager.getInstance().createOneFrameScene();
        scene.instantiateItem(Manifest.getInstance().findItemByFullName(BALL), new UPoint(50, 50), scene.currentFrame());
        // doSave returns the path it wrote in the saved folder; moving the file out means any copy
        // found there later was made by the activity.
        assertTrue(new File(SceneManager.doSave(scene, name, null)).renameTo(to));
        return to;
    }

    /** A pack as ExternalPack installs it: meta.txt, manifest.xml, items/, and root files. */
    private File pack(String sysName, String password, File... rootFiles) throws Exception {
        ExternalPack.PackMeta meta = new ExternalPack.PackMeta();
        // sysName becomes the prefix of the pack's item names (test.open:ball) and the archive
        // name sysName.atp.
        meta.mSysName = sysName;
        meta.mHumanName = "Test";
        meta.version = 1;
        // Serialized with the app's own Gson, so the field names match what the pack reader
        // expects.
        File metaFile = write(new File(mOut, "meta.txt"), StickmanApp.sGson.toJson(meta));
        File manifest = write(new File(mOut, "manifest.xml"), "<manifest />");
        ZipParameters p = new ZipParameters();
        // One ZipParameters object serves every entry, so a password encrypts meta.txt,
        // manifest.xml, the root files and the item alike.
        if (password != null) {
            p.setEncryptFiles(true);
            p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            p.setPassword(password);
        }
        ZipFile zip = new ZipFile(new File(mOut, sysName + ".atp"));
        zip.addFile(metaFile, p);
        zip.addFile(manifest, p);
        for (File f : rootFiles) {
            zip.addFile(f, p);
        }
        // Set after the root files are added, so only the ball goes under items/.
        p.setRootFolderInZip("items/");
        zip.addFile(ball(), p);
        return zip.getFile();
    }

    private static File write(File f, String text) throws Exception {
        // Closing the writer puts the text on disk before zip4j reads the file.
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }

    @Test
    public void savedSceneIsCopiedUnderItsNameAndPlayed() throws Exception {
        // The shared file is named shared.ats, but the copy must appear as walk.ats, the name the
        // scene was saved with.
        Activity a = open(savedScene("walk", new File(mOut, "shared.ats")));

        File copy = new File(StickmanApp.SAVED_DIR, "walk.ats");
        assertTrue(copy.exists());
        // The scene must be played by FullPreviewOld, given the copy's absolute path as
        // "full_path".
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(FullPreviewOld.class.getName(), next.getComponent().getClassName());
        assertEquals(copy.getAbsolutePath(), next.getStringExtra("full_path"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void itemIsInstalledUnderItsFileNameAndPreviewed() throws Exception {
        File robot = new File(mOut, "robot.ati");
        UnitDrawingScene.copyItem(ball(), robot, true, null); // as the item slots share it
        Activity a = open(robot);

        assertTrue(new File(StickmanApp.getCustomItemsDir(), "robot.ati").exists());
        Intent next = shadowOf(a).getNextStartedActivity();
        // The item's name is "@:" plus its file name without the .ati extension.
        assertEquals("@:robot", next.getStringExtra(ItemPreview.ITEM_EXTRA));
        ItemPreview preview = Robolectric.buildActivity(ItemPreview.class, next).setup().get();
        assertEquals("@:robot", preview.mScene.currentFrame().getUnits().get(0).getName());

        File kite = new File(mOut, "kite.ati");
        UnitDrawingScene.copyItem(ball(), kite, true, null);
        // Given a path instead, ItemPreview must also install the file into the custom items
        // folder and name the unit the same way.
        preview = Robolectric.buildActivity(ItemPreview.class,
                new Intent().putExtra(ItemPreview.ITEM_EXTRA_PATH, kite.getPath())).setup().get();
        assertEquals("@:kite", preview.mScene.currentFrame().getUnits().get(0).getName());
        assertTrue(new File(StickmanApp.getCustomItemsDir(), "kite.ati").exists());
    }

    @Test
    public void packsAreInstalledIntoTheCatalogue() throws Exception {
        Activity a = open(pack("test.open", null));
        // An unencrypted pack is installed straight from the VIEW intent; its items take the
        // pack's sysName as prefix.
        assertNotNull(Manifest.getInstance().findItemByFullName("test.open:ball"));
        assertTrue(a.isFinishing());

        File locked = pack("test.locked", "secret");
        // An encrypted pack goes through processEncryptedPack, called directly with the password
        // it was built with.
        EntryActivity.processEncryptedPack(locked, "secret");
        assertTrue(ExternalPack.getPacks().contains("test.locked"));
        assertNotNull(Manifest.getInstance().findItemByFullName("test.locked:ball"));
    }

    @Test
    public void backgroundsAreSavedUnderTheirOwnNames() throws Exception {
        for (String name : new String[] {"sky", "sea"}) {
            ZipFile zip = new ZipFile(new File(mOut, name + ".atb"));
            // Both archives hold a file named bg.svg, so the names usermade:sky and usermade:sea
            // must come from the archive names.
            zip.addFile(write(new File(mOut, "bg.svg"),
                    "<svg xmlns='http://www.w3.org/2000/svg' width='8' height='8'><rect width='8' height='8'/></svg>"),
                    new ZipParameters());
            open(zip.getFile());
        }
        assertTrue(SceneManager.getAllBackgrounds().contains("usermade:sky"));
        assertTrue(SceneManager.getAllBackgrounds().contains("usermade:sea"));
    }

    @Test
    public void otherFilesAreRefused() throws Exception {
        // A scene extension with no scene inside: it must be refused with a toast, nothing started
        // and nothing copied to the saved folder.
        ZipFile zip = new ZipFile(new File(mOut, "notes.ats"));
        zip.addFile(write(new File(mOut, "notes.txt"), "hello"), new ZipParameters());
        Activity a = open(zip.getFile());

        assertEquals(mApp.getString(R.string.file_not_supported), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
        assertFalse(new File(StickmanApp.SAVED_DIR, "notes.ats").exists());
    }

    /**
     * Serves the example pack, with its demo scene, where the pack presentation fetches it; the
     * pack goes out once the latch is open.
     */
    private HttpServer servePack(CountDownLatch served) throws Exception {
        // The pack example.emo carries the saved scene korgi_emotions.ats as a root file next to
        // meta.txt and manifest.xml.
        byte[] pack = Files.readAllBytes(pack("example.emo", null,
                savedScene("korgi_emotions", new File(mOut, "korgi_emotions.ats"))).toPath());
        // Port 0 takes a free port, read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Only paths ending in example.emo.atp get 200 and the pack; any other request gets
            // 404 with length -1, meaning no body.
            boolean isPack = ex.getRequestURI().getPath().endsWith("example.emo.atp");
            try {
                // Each request waits here until the latch reaches zero; a latch made with count 0
                // lets responses go at once.
                served.await();
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interruption is wrapped in one.
                throw new IOException(e);
            }
            ex.sendResponseHeaders(isPack ? 200 : 404, isPack ? pack.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(isPack ? pack : new byte[0]);
            }
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("pack_base_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        return server;
    }

    @Test
    public void packNotificationDownloadsThePackAndReadyOpensItsDemo() throws Exception {
        HttpServer server = servePack(new CountDownLatch(0));
        try {
            // An empty scene is loaded first, so the ball found below can only come from the
            // pack's demo scene.
            SceneManager.getInstance().loadEmptyScene();
            // The alarm receiver is expected to post the pack notification; its content intent is
            // then started as a tap would start it.
            new Alarms().onReceive(mApp, new Intent());
            Notification n = shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
            Activity a = Launch.start(shadowOf(n.contentIntent).getSavedIntent());

            View ready = a.findViewById(R.id.pack_pres_ready);
            Launch.settle(() -> ready.getVisibility() == View.VISIBLE);
            ready.performClick();

            assertNotNull(Manifest.getInstance().findItemByFullName("example.emo:ball"));
            assertTrue(new File(StickmanApp.SAVED_DIR, "korgi_emotions.ats").exists());
            // The demo scene was saved with the built-in ball, so its unit keeps the
            // animatioo.basic name, not the pack's prefix.
            assertEquals(BALL, SceneManager.getInstance().getCurrentScene().currentFrame().getUnits().get(0).getName());
            Intent editor = shadowOf(a).getNextStartedActivity();
            assertEquals(MainActivity2.class.getName(), editor.getComponent().getClassName());
            assertTrue(editor.getBooleanExtra("demo", false));
            assertTrue(a.isFinishing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void packPresentationLeftWhileDownloadingShowsReadyOnReturn() throws Exception {
        // Count 1 holds the pack back until the activity has been paused and stopped, so the
        // download ends while it is in the background.
        CountDownLatch served = new CountDownLatch(1);
        HttpServer server = servePack(served);
        try {
            ActivityController<EntryActivity> c = Robolectric.buildActivity(EntryActivity.class,
                    new Intent(EntryActivity.ACTION_PACK_PRESENTATION)).setup();
            c.pause().stop();
            served.countDown();
            File download = new File(StickmanApp.INTERNAL_OBB_UTIL, "temp.atp");
            // Waits until the downloaded temp.atp has content, plus Launch's extra second of
            // settling.
            Launch.settle(() -> download.length() > 0);
            // Brought back to the foreground; after the looper runs, the ready view must already
            // be shown.
            c.restart().start().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, c.get().findViewById(R.id.pack_pres_ready).getVisibility());
        } finally {
            server.stop(0);
        }
    }
}
