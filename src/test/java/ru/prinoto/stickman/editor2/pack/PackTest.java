/*
 * Robolectric tests for building item packs from exported item files, opening them and granting
 * reward items. Before each test, start() waits until the app's assets are ready. The create()
 * helper puts two item files and a logo in storage, fills CreatePackActivity's form, and waits for
 * the next alert dialog, which each test then reads or confirms. Results are checked through the
 * Manifest singleton, the scene's unit assets and the files written to storage.
 */
package ru.prinoto.stickman.editor2.pack;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.IOUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import ru.prinoto.stickman.EntryActivity;
import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.Launch;
import ru.prinoto.stickman.NewLandingActivity3;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.internalads.RewardReceiver;
import ru.prinoto.stickman.internalads.Rewards;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Packs made from the exported items in CreatePackActivity, and reward items.
 */
@RunWith(RobolectricTestRunner.class)
public class PackTest {

    /**
     * The test application, used for assets, the cache directory and broadcasts.
     */
    private Application mApp;

    @Before
    public void start() {
        mApp = RuntimeEnvironment.getApplication();
        // Every test needs the app's assets, so it waits through Launch.settle until
        // assetsAreReady reports true.
        Launch.settle(() -> StickmanApp.sInstance.assetsAreReady());
    }

    /** Exports two items as the settings do, fills the creator's form and taps Create (long with a key). */
    private CreatePackActivity create(String name, String key) throws Exception {
        // The two reward item files go into the SD_DIR folder under external storage, from which
        // the creator lists exported items.
        File exported = new File(Environment.getExternalStorageDirectory(), CreatePackActivity.SD_DIR);
        exported.mkdirs();
        for (String item : new String[] {"knight", "scientist"}) {
            IOUtils.copyFromAssets(mApp.getAssets(), "rewards/" + item + ".ati", new File(exported, item + ".ati").getPath());
        }
        File logo = new File(mApp.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            // A blank 40×40 PNG, used only as the pack's logo.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CreatePackActivity a = Robolectric.buildActivity(CreatePackActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.pack_creator_name)).setText(name);
        ((EditText) a.findViewById(R.id.pack_creator_version)).setText("2");
        a.findViewById(R.id.pack_creator_logo).performClick();
        // The logo tap starts a picker, which is answered with the logo's file URI.
        Intent pick = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(pick, CreatePackActivity.RESULT_OK, new Intent().setData(Uri.fromFile(logo)));
        // Stays null on the plain path, where no key dialog is shown.
        AlertDialog asked = null;
        if (key == null) {
            a.findViewById(R.id.pack_creator_apply).performClick();
        } else {
            // A long tap asks for a key: it is typed into the dialog's view and confirmed, then
            // the looper runs the posted work.
            a.findViewById(R.id.pack_creator_apply).performLongClick();
            asked = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(asked).getView()).setText(key);
            asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        // Copied into a final local so the lambda can use it.
        AlertDialog before = asked;
        // Waits until the latest alert dialog is a new one, that is, the creator's result dialog
        // rather than the key dialog, or rather than none.
        Launch.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return a;
    }

    @Test
    public void packOfTwoItemsIsInstalledThroughEntryActivity() throws Exception {
        CreatePackActivity a = create("my.pack", null);
        // Confirming the result dialog must start the install intent and finish the creator.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals("content", install.getData().getScheme());
        assertTrue(a.isFinishing());

        // Launch.start opens the intent, which must reach EntryActivity.
        assertTrue(Launch.start(install) instanceof EntryActivity);
        Scene scene = SceneManager.getInstance().createOneFrameScene();
        // An installed pack's items are found by the full name "<pack>:<item>".
        for (String item : new String[] {"my.pack:knight", "my.pack:scientist"}) {
            Manifest.Item found = Manifest.getInstance().findItemByFullName(item);
            assertEquals(item, scene.instantiateItem(found, new UPoint(50, 50), scene.currentFrame()).getName());
            scene.mUnitsAssets.loadExternalPackAssets(item);
            assertTrue(scene.mUnitsAssets.isItemAssetsLoaded(item));
        }
        // The pack's thumbnail comes from the logo picked in create().
        assertNotNull(ExternalPack.getPackThumb("my.pack"));
    }

    @Test
    public void protectedPackOpensOnlyWithThisDevicesPassword() throws Exception {
        // The key is this device's id, so the pack is tied to it.
        CreatePackActivity a = create("locked.pack", StickmanApp.sAndroidId);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // The result dialog shows the password, which must equal makePassword of the device id.
        String password = ((TextView) shadowOf(shown).getView()).getText().toString();
        assertEquals(PackBuilder.makePassword(StickmanApp.sAndroidId), password);
        File pack = new File(Environment.getExternalStorageDirectory(), "PACK/locked.pack.atp");

        try {
            // A password made from another id must fail with a message naming "Password".
            EntryActivity.processEncryptedPack(pack, PackBuilder.makePassword("aeebac170438147e"));
            fail("opened with another device's password");
        } catch (Exception e) {
            assertTrue(String.valueOf(e.getMessage()).contains("Password"));
        }
        // The failed attempt must add none of the pack's items to the manifest.
        assertNull(Manifest.getInstance().findItemByFullName("locked.pack:knight"));
        EntryActivity.processEncryptedPack(pack, password);
        assertNotNull(Manifest.getInstance().findItemByFullName("locked.pack:knight"));
    }

    @Test
    public void turningTheScreenKeepsOneListOfExportedItems() {
        ActivityController<CreatePackActivity> controller = Robolectric.buildActivity(CreatePackActivity.class).setup();
        // The activity is rebuilt as on rotation; the exported-items container must still hold one
        // child and not two.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        ViewGroup list = controller.get().findViewById(R.id.pack_creator_list_cont);
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void rewardBroadcastInstallsItsItem() {
        Robolectric.buildActivity(NewLandingActivity3.class).setup();
        // The embedded reward changes once its broadcast is handled, as the check after it shows.
        assertEquals("korolkorginii", Rewards.embeddedReward());
        mApp.sendBroadcast(new Intent("zalivka.reward").putExtra("reward", "korolkorginii"));
        ShadowLooper.idleMainLooper();

        // Reward items are found under the "@:" prefix.
        assertNotNull(Manifest.getInstance().findItemByFullName("@:korolkorginii"));
        assertEquals("knight", Rewards.embeddedReward());
        MaterialDialog help = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.reward_unlocked), help.getTitleView().getText().toString());

        // An unknown reward name and a name containing ".." must write no file, not even in the
        // parent of the custom items directory.
        Rewards.doReward("dragon");
        Rewards.doReward("../knight");
        assertFalse(new File(StickmanApp.getCustomItemsDir(), "dragon.ati").exists());
        assertFalse(new File(StickmanApp.getCustomItemsDir().getParentFile(), "knight.ati").exists());
        try {
            // A reward intent with no "reward" extra must throw IllegalArgumentException.
            new RewardReceiver().onReceive(mApp, new Intent("zalivka.reward"));
            fail("an empty reward was taken");
        } catch (IllegalArgumentException expected) {
        }
    }
}
