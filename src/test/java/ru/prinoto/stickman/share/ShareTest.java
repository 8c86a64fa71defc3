/*
 * Drives the editor's share dialog from end to end with native graphics. Setup unpacks the
 * built-in packs and builds a three-frame scene with one stickman that moves 50 units right on
 * each frame. It makes that scene current and then opens MainActivity2 on it. Each export test
 * presses a dialog button and waits for FramesGeneratorService and then ShareService to be
 * started. It runs both by hand through Launch and looks for the notification on the "ready"
 * channel. The exported file is compared with a movie that MovieGenerator builds from the same
 * scene: frame count, timing and, for the GIF, the figure's dark pixels. The YouTube tests cover
 * the account picker and a whole upload to a local server listening on the configured upload URL's
 * port.
 */
package ru.prinoto.stickman.share;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.google.youtube.LocalUploadServer;
import com.zalivka.animatioo.R;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import ru.prinoto.stickman.Launch;
import ru.prinoto.stickman.MainActivity2;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.share.gif.GifAnimationDrawable;
import ru.prinoto.stickman.share.gif.GifPlayerActivity;
import ru.prinoto.stickman.share.gif.GifPlayerActivity2;
import ru.prinoto.stickman.units.MovieGenerator;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneSizes;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnpackService;
import ru.prinoto.stickman.widgets.StickmanView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Export from the editor's share dialog, as a user runs it: a three-frame scene as a GIF, as an
 * MP4, and uploaded to YouTube (the local replacement).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    /**
     * The application's shadow records the services it starts, the permissions it holds and the
     * notifications it posts, and the helpers below read all three.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Set up in openEditorOnThreeFrames and torn down in closeEditor, so each test gets a fresh
     * editor.
     */
    private ActivityController<MainActivity2> mEditor;
    /**
     * The source scene; movie() builds a fresh movie from it to check against each export.
     */
    private Scene mScene;
    /**
     * Kept by export() so that share() can run ShareService with the same intent that names the
     * made file.
     */
    private Intent mShare;

    @Before
    public void openEditorOnThreeFrames() throws Exception {
        // Runs UnpackService on the test thread, so the built-in packs are installed before
        // Manifest.getInstance() is asked for the stickman below.
        Robolectric.buildIntentService(UnpackService.class, new Intent()).create().handleIntent();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // StickmanApp's folders stay those of the sandbox's first test; the phone's storage is theirs
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(StickmanApp.APP_DIR).getParent());
        // Both permissions are granted before the editor opens, ahead of any export or account
        // lookup.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        mScene = new Scene(StickmanApp.getSettings(), SceneSizes.findById(SceneSizes.SMALL_P));
        mScene.addFrame();
        // Set on the source scene, so MovieGenerator sees the same value here, in movie() and in
        // the exports, and the frame counts the tests compare agree.
        mScene.mInterframesNum = 3;
        // The figure starts at (60, 150) in the first frame; later frames find it by its name.
        Unit man = mScene.instantiateItem(ru.prinoto.stickman.units.Manifest.getInstance()
                .findItemByFullName("animatioo.basic:stickman"), new UPoint(60, 150), mScene.currentFrame());
        // Each new frame holds a unit of the same name, which is moved right 50 per frame: x = 60
        // + 50 * 1 = 110, then 160.
        for (int i = 1; i < 3; i++) {
            mScene.addFrame();
            mScene.currentFrame().findUnitByExactName(man.getName()).moveTo(60 + 50 * i, 150);
        }
        // The scene must be current before the editor is built, so that the editor opens on it.
        SceneManager.getInstance().setCurrentScene(mScene);
        // setup() takes the activity through create, start, resume and visible, so the share
        // button exists when press() clicks it.
        mEditor = Robolectric.buildActivity(MainActivity2.class).setup();
    }

    @After
    public void closeEditor() {
        // Destroys the editor so that it is not still running in the next test.
        mEditor.pause().stop().destroy();
    }

    /** Presses a button of the editor's share dialog. */
    private ShareFragment press(int button) {
        // Opens the dialog anew on each call, then idles the main looper so that the fragment is
        // added and findFragmentByTag("share") can return it.
        mEditor.get().findViewById(R.id.main_btn_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShareFragment dialog = (ShareFragment) mEditor.get().getSupportFragmentManager().findFragmentByTag("share");
        dialog.getView().findViewById(button).performClick();
        return dialog;
    }

    /** Presses a button of the share dialog and runs the export to its file. */
    private File export(int button) throws Exception {
        press(button);
        // The dialog has started FramesGeneratorService, which the test runs itself; ShareService
        // must be started after it.
        Launch.runService(started(FramesGeneratorService.class));
        mShare = started(ShareService.class);
        // The file the export wrote; the tests read its bytes after share().
        return new File(mShare.getStringExtra(ShareService.EXTRA_FILE_PATH));
    }

    /** Waits until the app starts the service and returns its intent. */
    private Intent started(Class<?> service) throws Exception {
        // Up to 1000 rounds, each advancing the main looper 10 ms and sleeping 10 ms, so about 10
        // seconds before failing. getNextStartedService consumes each intent, so services of other
        // classes started in the meantime are skipped.
        for (int i = 0; i < 1000; i++) {
            Intent s = shadowOf(mApp).getNextStartedService();
            if (s != null && s.getComponent().getClassName().equals(service.getName())) {
                return s;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        throw new AssertionError(service + " not started");
    }

    /** Runs ShareService on the made file until its result notification is up. */
    private void share() {
        // Launch.settle waits for the "ready" notification; the assert fails the test if it never
        // came.
        Launch.runService(mShare);
        Launch.settle(this::ready);
        assertTrue(ready());
    }

    private boolean ready() {
        return readyNotification() != null;
    }

    private Notification readyNotification() {
        // Returns the first posted notification on the "ready" channel, or null if none is posted
        // yet.
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if ("ready".equals(n.getChannelId())) {
                return n;
            }
        }
        return null;
    }

    private Scene movie() throws Exception {
        // A new movie from mScene, which the tests use to check counts and frames.
        return new MovieGenerator(null, false).generate(mScene);
    }

    @Test
    public void gifHasTheMovieFramesWithTheFigure() throws Exception {
        File gif = export(R.id.post_prod_gif);
        share();
        // Tapping the result notification must open the file as image/gif.
        assertEquals("image/gif", shadowOf(readyNotification().contentIntent).getSavedIntent().getType());

        GifPlayerActivity player = Robolectric.buildActivity(GifPlayerActivity.class,
                new Intent().putExtra(GifPlayerActivity.EXTRA_PATH, gif.getPath())).setup().get();
        // The player shows the exported file as a GifAnimationDrawable, so its frames can be
        // counted and read.
        GifAnimationDrawable frames = (GifAnimationDrawable) ((ImageView) player.findViewById(R.id.gif_viewer)).getDrawable();
        Scene movie = movie();
        int last = movie.getFramesNumber() - 1;
        // One GIF frame per movie frame, and the last frame lasts 20.
        assertEquals(movie.getFramesNumber(), frames.getNumberOfFrames());
        assertEquals(20, frames.getDuration(last));

        StickmanView view = new StickmanView(mApp);
        view.setScene(movie);
        movie.setCurrentIndex(last);
        // The movie's last frame is drawn at scale 1, the reference the GIF's last frame is
        // checked against.
        Bitmap drawn = view.makeBitmapFromCurrentFrame(1f);
        Bitmap shown = ((BitmapDrawable) frames.getFrame(last)).getBitmap();
        int figure = 0, same = 0;
        for (int y = 0; y < drawn.getHeight(); y++) {
            for (int x = 0; x < drawn.getWidth(); x++) {
                // A pixel counts as figure only if it is dark (luminance under 0.5) in the drawn
                // frame. More than 100 are needed, and over 90% of them must be dark in the GIF as
                // well. For example, 400 figure pixels need at least 361 matches, since 400 * 9 /
                // 10 = 360 and the check is strict.
                if (Color.luminance(drawn.getPixel(x, y)) < 0.5f) {
                    figure++;
                    same += Color.luminance(shown.getPixel(x, y)) < 0.5f ? 1 : 0;
                }
            }
        }
        assertTrue(figure > 100);
        assertTrue(same > figure * 9 / 10);

        player.findViewById(R.id.gif_share).performClick();
        // The share button must send a content URI whose bytes are those of the exported file.
        Intent sent = shadowOf(player).getNextStartedActivity();
        assertEquals("image/gif", sent.getType());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        try (InputStream in = mApp.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(gif.toPath()), in.readAllBytes());
        }
        // With EXTRA_SHARE_ONLY, GifPlayerActivity2 sends the share intent during setup and then
        // finishes.
        GifPlayerActivity2 sharer = Robolectric.buildActivity(GifPlayerActivity2.class, new Intent()
                .putExtra(GifPlayerActivity2.EXTRA_PATH, gif.getPath()).putExtra(GifPlayerActivity2.EXTRA_SHARE_ONLY, true)).setup().get();
        Intent send = shadowOf(sharer).getNextStartedActivity();
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertTrue(sharer.isFinishing());
    }

    @Test
    public void videoIsAnMp4OfTheMovie() throws Exception {
        File mp4 = export(R.id.post_prod_video);
        share();

        // jcodec reads the exported MP4's video track.
        MP4Demuxer video = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4));
        int frames = movie().getFramesNumber();
        assertEquals(frames, video.getVideoTrack().getMeta().getTotalFrames());
        // Duration = frames / 60 seconds, i.e. 60 frames a second; 30 frames would give 0.5 s.
        assertEquals(frames / 60.0, video.getVideoTrack().getMeta().getTotalDuration(), 1e-6);

        // tapping the notification opens the video in a player, which may read it
        Intent play = shadowOf(readyNotification().contentIntent).getSavedIntent();
        assertEquals("content", play.getData().getScheme());
        // Without the read grant, the player that the notification opens could not read the
        // content URI.
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = mApp.getContentResolver().openInputStream(play.getData())) {
            assertArrayEquals(Files.readAllBytes(mp4.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void youtubeWithoutAnAccountAsksForOne() throws Exception {
        ShareFragment dialog = press(R.id.post_prod_yt);
        // Waits until the editor has started an activity for a result, without consuming it, then
        // takes it.
        Launch.settle(() -> shadowOf(mEditor.get()).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult picker = shadowOf(mEditor.get()).getNextStartedActivityForResult();
        // The started activity must be the system's chooser for "com.google" accounts, and the
        // share dialog must still be attached while it is open.
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                null, null, null, null).getComponent(), picker.intent.getComponent());
        assertTrue(dialog.isAdded());
    }

    @Test
    public void youtubeUploadReachesTheServerWhole() throws Exception {
        URL address = new URL(mApp.getString(R.string.youtube_upload_url));
        // Listens on the port of the app's upload URL, so the upload reaches this server; a
        // temporary folder holds the bodies it receives.
        LocalUploadServer server = new LocalUploadServer(address.getPort(), Files.createTempDirectory("yt").toFile());
        try {
            // A Google account plus its name stored under "account_name" lets the export run
            // without the picker.
            shadowOf(AccountManager.get(mApp)).addAccount(new Account("me@example.com", "com.google"));
            ShareFragment.prefs().edit().putString("account_name", "me@example.com").apply();
            File mp4 = export(R.id.post_prod_yt);
            byte[] video = Files.readAllBytes(mp4.toPath());
            share();

            // upload(1) gives the first body received. ISO-8859-1 maps each byte to one char, so
            // the video's bytes can be searched for as a substring.
            String body = new String(Files.readAllBytes(server.upload(1).toPath()), "ISO-8859-1");
            assertTrue(body.contains(new String(video, "ISO-8859-1")));
            assertTrue(body.contains("\"title\":\"My cartoon\""));
            // After the upload, the exported file has been deleted.
            assertFalse(mp4.exists());
        } finally {
            // Stops the server even when an assertion fails, which frees its port.
            server.stop();
        }
    }
}
