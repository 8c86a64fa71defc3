/*
 * Tests the landing screen Landing4 and the screens it leads to, inside the real application.
 * Every activity is opened through open(), which records its controller so that closeScreens
 * destroys it after the test. launch() returns once the splash is gone. nextStarted() uses
 * Launch.settle to wait for the next started activity and consumes it, so each call sees a new
 * start. The tests cover the first launch, the privacy question on later launches, the make tab's
 * buttons and the saved-scenes list. They also cover the watch tab's channels, read from a JSON
 * file named by the "firebase.db" property, and the what's-new screen shown after an update from
 * version 60.
 */
package ru.prinoto.stickman.ui.landing;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalivka.animatioo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import ru.prinoto.stickman.Launch;
import ru.prinoto.stickman.MainActivity2;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SpeechBubble;
import ru.prinoto.stickman.widgets.PreviewWidget;
import ru.prinoto.stickman.widgets.WatchFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start screens as a user meets them: the real application, its services run as the system
 * runs them (Launch.settle).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandingTest {

    /**
     * Filled in opening order; closeScreens walks it to tear each screen down.
     */
    private final List<ActivityController<?>> mOpened = new ArrayList<>();

    /**
     * Closes the screens a test opened, so that none of them hears the next test's broadcasts and
     * events through the libraries' process-wide singletons.
     */
    @After
    public void closeScreens() {
        for (ActivityController<?> c : mOpened) {
            c.pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> cls) {
        // setup() brings the activity to resumed and visible before it is recorded.
        ActivityController<T> c = Robolectric.buildActivity(cls).setup();
        mOpened.add(c);
        return c.get();
    }

    private Landing4 launch() {
        Landing4 a = open(Landing4.class);
        // The first-launch test calls open() directly instead, because it must see the loading
        // view before the splash goes.
        Launch.settle(() -> Launch.isSplashGone(a));
        return a;
    }

    private static Intent nextStarted(Activity a) {
        // Peeks first, so that the wait itself does not consume the intent; the get then consumes
        // it, so a second call waits for a newer start.
        Launch.settle(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static Fragment shown(FragmentActivity a) {
        // The fragment now in the landing container, or null if none is shown.
        return a.getSupportFragmentManager().findFragmentById(R.id.landing4_container);
    }

    @Test
    public void firstLaunchWaitsForTheAssetsThenShowsMakeAndOpensTheIntro() {
        Landing4 a = open(Landing4.class);
        // With no launch recorded, the screen first shows the loading view while the assets
        // unpack.
        assertEquals(View.VISIBLE, a.findViewById(R.id.landing4_loading).getVisibility());

        // Waiting for the editor to start also waits out the unpacking, so the checks below see
        // its results.
        Intent editor = nextStarted(a);
        assertTrue(StickmanApp.sInstance.assetsAreReady());
        assertTrue(Launch.isSplashGone(a));
        assertTrue(shown(a) instanceof MakeFragment);
        // After the wait, the intro demo is in the saved folder and the basic pack is unpacked.
        assertTrue(new File(StickmanApp.SAVED_DIR, "~intro.ats").exists());
        assertTrue(new File(StickmanApp.PACKS_DIR, "animatioo.basic").isDirectory());
        assertEquals(MainActivity2.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getBooleanExtra("first_launch", false));
        assertFalse(SceneManager.getInstance().getCurrentScene().isEmpty());
        // No dialog on a first launch; the privacy question only comes on later ones.
        assertNull(ShadowDialog.getLatestDialog());
        // the Play free build in a tier-1 country schedules the pack presentation
        assertNotNull(shadowOf(StickmanApp.sInstance.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void laterLaunchesAskAboutPrivacyOnce() {
        // Any stored PREF_FIRST_LAUNCH makes this a later launch, so the privacy dialog shows and
        // no activity is started while it is up.
        PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance).edit()
                .putLong(Landing4.PREF_FIRST_LAUNCH, 1).commit();
        Landing4 a = launch();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Confirming the dialog stores the answer, so the question is not asked again.
        privacy.findViewById(com.afollestad.materialdialogs.R.id.md_buttonDefaultPositive).performClick();
        assertFalse(StickmanApp.sInstance.shouldAskCrashReporting());

        // Clears the latest dialog, so a null after the second launch shows that no new dialog was
        // opened.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void makeTabStartsACartoonTheItemEditorAndSettings() {
        Landing4 a = launch();
        // Consumes the first launch's editor start, so the clicks below are matched to their own
        // activities.
        nextStarted(a);
        TextView version = a.findViewById(R.id.landing4_version);
        // The version label ends with a space after the parenthesis.
        assertEquals("Animatioo (1.0) ", version.getText().toString());

        a.findViewById(R.id.landing4_cartoon).performClick();
        Intent editor = nextStarted(a);
        assertEquals(MainActivity2.class.getName(), editor.getComponent().getClassName());
        // The cartoon button opens the editor without the first-launch flag, on an empty current
        // scene.
        assertFalse(editor.getBooleanExtra("first_launch", true));
        assertTrue(SceneManager.getInstance().getCurrentScene().isEmpty());

        a.findViewById(R.id.landing4_items).performClick();
        assertEquals("ru.prinoto.stickman.editor2.skeleton.EditorLandingActivity", nextStarted(a).getComponent().getClassName());
        a.findViewById(R.id.landing4_sandwich).performClick();
        assertEquals("ru.prinoto.stickman.Settings", nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void savedListsTheProgramsScenesNewestFirstOpensAndDeletes() throws Exception {
        // The names are saved out of time order, so the list's order must come from the file
        // times: newest (…300_000), middle (…100_000), older (…000_000).
        String[] names = {"older", "newest", "middle"};
        long[] times = {1_000_000_000_000L, 1_000_000_300_000L, 1_000_000_100_000L};
        for (int i = 0; i < names.length; i++) {
            save(names[i], times[i]);
        }
        Landing4 a = launch();
        nextStarted(a);

        a.findViewById(R.id.landing_load).performClick();
        // Waits for all three rows and for the first row's thumbnail to be loaded.
        Launch.settle(() -> list(a) != null && list(a).getChildCount() == 3
                && thumb(list(a).getChildAt(0)).getDrawable() != null);
        assertEquals(List.of("newest", "middle", "older"), labels(a));
        assertNotNull(thumb(list(a).getChildAt(2)).getDrawable());

        // The last row is "older"; its long-press menu's item 1 deletes the scene, which removes
        // its archive and its row.
        list(a).getChildAt(2).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(menu).performItemClick(1);
        Launch.settle(() -> list(a).getChildCount() == 2);
        assertFalse(new File(StickmanApp.getSaveArchiveName("older")).exists());
        assertEquals(List.of("newest", "middle"), labels(a));

        // Row 1 is now "middle"; a click loads it as the current scene and opens the editor.
        list(a).getChildAt(1).performClick();
        assertEquals(MainActivity2.class.getName(), nextStarted(a).getComponent().getClassName());
        assertEquals("middle", SceneManager.getInstance().getCurrentScene().mMetadata.mName);
    }

    @Test
    public void savedRowsKeepTheAutosaveLookAndMenuToTheAutosave() throws Exception {
        // Times order the list as "aaa_autosaved", then "walk"; the autosave starts in row 0.
        save("aaa_autosaved", 1_000_000_100_000L);
        save("walk", 1_000_000_000_000L);
        Landing4 a = launch();
        nextStarted(a);
        a.findViewById(R.id.landing_load).performClick();
        Launch.settle(() -> list(a) != null && list(a).getChildCount() == 2);

        // "run" is newest, so the order becomes run, aaa_autosaved, walk.
        save("run", 1_000_000_200_000L); // the rows move down one: the autosave's row now shows "run"
        // ACTION_SAVED makes the saved list reload.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(SavedFragment.ACTION_SAVED));
        Launch.settle(() -> list(a).getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            View row = list(a).getChildAt(i);
            boolean autosave = row.findViewById(R.id.saved_scene_autosaved).getVisibility() == View.VISIBLE;
            // Only row 1, the autosave, shows the badge and a background. Row 0, which used to
            // show the autosave, must show neither.
            assertEquals(i == 1, autosave);
            assertEquals(autosave, row.getBackground() != null);
        }
        ShadowDialog.reset();
        // A long press on the autosave opens no menu.
        list(a).getChildAt(1).performLongClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void watchTabShowsTheChannelListAndOpensLinks() throws Exception {
        // Two channels are written to a temporary JSON file, which the "firebase.db" property
        // points at. The property is cleared once the list is loaded, so it does not reach later
        // tests.
        File db = File.createTempFile("channels", ".json");
        try (FileWriter w = new FileWriter(db)) {
            w.write("{\"channels\":[{\"name\":\"Dino\",\"description\":\"d\",\"url\":\"https://channels.example/dino\"},"
                    + "{\"name\":\"Stick\",\"description\":\"s\",\"url\":\"https://channels.example/stick\"}]}");
        }
        System.setProperty("firebase.db", db.getPath());
        Landing4 a = launch();
        nextStarted(a);
        a.findViewById(R.id.landing_watch).performClick();
        Launch.settle(() -> channels(a) != null && channels(a).getChildCount() == 2);
        System.clearProperty("firebase.db");

        View second = channels(a).getChildAt(1);
        assertEquals("Stick", ((TextView) second.findViewById(R.id.channel_name)).getText().toString());
        second.performClick();
        // A channel row opens its url, and the VK button opens WatchFragment.VK_GROUP.
        assertEquals("https://channels.example/stick", nextStarted(a).getDataString());
        a.findViewById(R.id.do_watch_vk).performClick();
        assertEquals(WatchFragment.VK_GROUP, nextStarted(a).getDataString());

        // Back from the watch tab returns to the make tab once the main looper has run.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(a) instanceof MakeFragment);
    }

    @Test
    public void afterAnUpdateFromVersion60TheEditorShowsWhatsNewPlayingTheEffectsScene() {
        // A first installed version of 60 makes the editor show what's new. The effects demo must
        // reach the saved folder before the editor opens.
        PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance).edit()
                .putInt("commons.first_installed_version", 60).commit();
        Launch.settle(() -> new File(StickmanApp.SAVED_DIR, "~effects.ats").exists());
        MainActivity2 editor = open(MainActivity2.class);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment whatsNew = editor.getSupportFragmentManager().findFragmentByTag("whatsnew");
        PreviewWidget preview = (PreviewWidget) ((ViewGroup) whatsNew.getView().findViewById(R.id.whatsnew_cont)).getChildAt(0);
        // The effects demo that IntroScene writes has 5 frames: the first frame plus one per pose,
        // 1 + 4, with a "Hello!" bubble.
        assertEquals(5, preview.getScene().getFramesNumber());
        assertEquals("Hello!", ((SpeechBubble) preview.getScene().currentFrame().findUnitByExactName("bubble")).getText());
        // A current index above 0 shows that the preview is playing.
        Launch.settle(() -> preview.getScene().getCurrentIndex() > 0);
        assertTrue(whatsNew.isVisible());
        assertTrue(preview.getScene().getCurrentIndex() > 0);
    }

    private static void save(String name, long time) throws Exception {
        Scene scene = SceneManager.getInstance().createOneFrameScene();
        // Sets the archive's modification time, which the saved list sorts by.
        new File(SceneManager.doSave(scene, name, StickmanApp.sInstance)).setLastModified(time);
    }

    private static RecyclerView list(Activity a) {
        ViewGroup container = a.findViewById(R.id.rv_container);
        // The list is the container's first child; both are null until the saved tab is shown.
        return container == null ? null : (RecyclerView) container.getChildAt(0);
    }

    private static RecyclerView channels(Activity a) {
        ViewGroup items = a.findViewById(R.id.channels_cont_items);
        // Null until the watch tab has built its list.
        return items == null ? null : (RecyclerView) items.getChildAt(0);
    }

    private static ImageView thumb(View item) {
        return item.findViewById(R.id.save_thumb);
    }

    private static List<String> labels(Activity a) {
        List<String> res = new ArrayList<>();
        // Labels of the rows in display order, top to bottom.
        for (int i = 0; i < list(a).getChildCount(); i++) {
            res.add(((TextView) list(a).getChildAt(i).findViewById(R.id.saved_label)).getText().toString());
        }
        return res;
    }
}
