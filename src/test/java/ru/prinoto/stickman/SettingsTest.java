/*
 * Drives the Settings screen under Robolectric by tapping preference rows the way a user would,
 * then checks the stored settings. open starts Settings with the sub_items flag and returns the
 * PreferenceFragment in the content view. tap finds a preference's row in that fragment's list,
 * clicks it and runs the main looper so dialogs and started activities appear. pick clicks a file
 * picker entry by name. Several changes are checked twice: once directly, and again after
 * updateSettings reloads them.
 */
package ru.prinoto.stickman;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.support.v4.app.DialogFragment;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.zalivka.animatioo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.utils.DbUtils;
import ru.prinoto.stickman.utils.filepicker.ExFilePickerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings as a user meets them: the Settings activity, its preference rows tapped, the colour
 * picker and the file picker they open.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Builds Settings and runs it through setup. The tests pass true to reach openFromSD and
     * prepare_export_items and false for the other preferences.
     */
    private static PreferenceFragment open(boolean items) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Settings.class).putExtra("sub_items", items);
        Settings a = Robolectric.buildActivity(Settings.class, intent).setup().get();
        // The preference fragment is expected in android.R.id.content; the cast fails if another
        // fragment sits there.
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row in the list. */
    private static void tap(PreferenceFragment f, String key) {
        ListView list = f.getView().findViewById(android.R.id.list);
        // The root adapter holds the same Preference objects the fragment finds by key, so an
        // identity test picks the right row.
        ListAdapter rows = f.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == f.findPreference(key)) {
                // The row view is built fresh from the adapter instead of taken from the list's
                // children, and the click reaches the preference's click handling as a tap would.
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                // Runs whatever the click posted, such as a dialog or a started activity, before
                // the test looks for it.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A key missing from the screen that open showed fails the test.
        fail("no row " + key);
    }

    /** Taps the named entry of the file picker. */
    private static void pick(AbsListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The picker adapter's items are Files, matched by file name only.
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
                // No row view is passed, and the id is taken to equal the position.
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("not listed: " + name);
    }

    @Test
    public void unlimitedFramesLiftsTheFramesLimit() {
        PreferenceFragment f = open(false);
        // The frames limit is 100 before the switch is tapped.
        assertEquals(100, StickmanApp.getSettings().mMaxFrames);
        tap(f, "unlimitedFramesPref");
        assertEquals(Integer.MAX_VALUE, StickmanApp.getSettings().mMaxFrames);
        // the next start reads the same value back
        StickmanApp.sInstance.updateSettings();
        assertEquals(Integer.MAX_VALUE, StickmanApp.getSettings().mMaxFrames);
    }

    @Test
    public void skeletonColourComesFromThePicker() {
        PreferenceFragment f = open(false);
        tap(f, "skeletonPref");
        // The colour picker is a support DialogFragment tagged "settings.skeleton", found through
        // the support fragment manager.
        DialogFragment picker = (DialogFragment) ((Settings) f.getActivity()).getSupportFragmentManager()
                .findFragmentByTag("settings.skeleton");
        ColorPicker wheel = picker.getView().findViewById(R.id.picker_wheel);
        // The wheel's old centre shows the colour stored so far, here the default.
        assertEquals(StickmanApp.AppSettings.DEFAULT_SKELETON_COLOR, wheel.getOldCenterColor());
        wheel.setColor(Color.BLUE);
        picker.getView().findViewById(R.id.picker_ok).performClick();
        ShadowLooper.idleMainLooper();
        // The setting is compared with what the wheel reports rather than with Color.BLUE, so it
        // takes whatever colour the wheel settled on.
        assertEquals(wheel.getColor(), StickmanApp.getSettings().mSkeletonColor);
        StickmanApp.sInstance.updateSettings();
        assertEquals(wheel.getColor(), StickmanApp.getSettings().mSkeletonColor);
    }

    @Test
    public void filePickerInstallsAnItemPickedFromAFolderAndExportCopiesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Builds a folder whose name has a space, holding a text file the picker must hide and one
        // item copied out of the basic pack as walker.ati.
        File folder = new File(Environment.getExternalStorageDirectory(), "my items");
        folder.mkdirs();
        new File(folder, "notes.txt").createNewFile();
        // The pack asset is a zip; only its stickman item is copied, and transferTo streams just
        // the current entry.
        try (ZipInputStream pack = new ZipInputStream(app.getAssets().open("packs/animatioo.basic.atp"))) {
            for (ZipEntry e; (e = pack.getNextEntry()) != null; ) {
                if (e.getName().equals("items/stickman.ati")) {
                    try (FileOutputStream out = new FileOutputStream(new File(folder, "walker.ati"))) {
                        pack.transferTo(out);
                    }
                }
            }
        }

        PreferenceFragment f = open(true);
        tap(f, "openFromSD");
        // The openFromSD tap starts the picker, and its started intent is used to build it.
        Intent intent = shadowOf(f.getActivity()).getNextStartedActivity();
        ExFilePickerActivity picker = Robolectric.buildActivity(ExFilePickerActivity.class, intent).setup().get();
        // storage access is asked for first; the listing comes with the grant
        assertEquals(permission.WRITE_EXTERNAL_STORAGE, shadowOf(picker).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(permission.WRITE_EXTERNAL_STORAGE);
        // Granting the permission does not call the picker back, so the result is delivered to it
        // directly.
        picker.onRequestPermissionsResult(shadowOf(picker).getLastRequestedPermission().requestCode,
                new String[]{permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        AbsListView list = picker.findViewById(R.id.gridview);
        // Opening the folder replaces the listing with the folder's contents.
        pick(list, "my items");
        assertEquals(1, list.getAdapter().getCount()); // notes.txt is not listed
        // The custom item is not registered before it is picked.
        assertNull(Manifest.getInstance().findItemByFullName("@:walker"));
        pick(list, "walker.ati");
        // Picking the item file copies it into the custom items folder and registers it as
        // "@:walker", while the picker stays open.
        assertTrue(new File(StickmanApp.CUSTOM_ITEMS_DIR, "walker.ati").exists());
        assertNotNull(Manifest.getInstance().findItemByFullName("@:walker"));
        assertFalse(picker.isFinishing());

        // export: the custom items are copied out, then the pack screen opens
        PreferenceFragment items = open(true);
        // The export copies walker.ati to the exported_items folder on external storage and then
        // starts CreatePackActivity, which is checked by class name.
        tap(items, "prepare_export_items");
        assertTrue(new File(Environment.getExternalStorageDirectory(), "AnimatingTouch/exported_items/walker.ati").exists());
        assertEquals("ru.prinoto.stickman.editor2.pack.CreatePackActivity",
                shadowOf(items.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void revokeMenuOffersBothAccounts() {
        PreferenceFragment f = open(false);
        tap(f, "revoke_token");
        // The revoke tap opens an AlertDialog whose list adapter holds MenuItems.
        ListAdapter menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        assertEquals(2, menu.getCount());
        // The two entries appear in this order, titled by revoke_youtube and then revoke_gdrive.
        assertEquals(f.getString(R.string.revoke_youtube), ((MenuItem) menu.getItem(0)).getTitle());
        assertEquals(f.getString(R.string.revoke_gdrive), ((MenuItem) menu.getItem(1)).getTitle());
    }

    @Test
    public void wrongGiftCodeUnlocksNothing() {
        // a phone has an ANDROID_ID; Robolectric's device has none until one is set
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef");
        PreferenceFragment f = open(false);
        tap(f, "gift_code");
        // The gift code dialog is a fragment tagged "gift_code" in the same fragment manager as
        // the preferences.
        View gift = f.getFragmentManager().findFragmentByTag("gift_code").getView();
        ((EditText) gift.findViewById(R.id.gift_input)).setText("0000");
        // An unknown code is answered with a toast and leaves the app locked.
        gift.findViewById(R.id.gift_ok).performClick();
        assertEquals("WRONG CODE", ShadowToast.getTextOfLatestToast());
        assertFalse(DbUtils.isUnlocked());
    }
}
