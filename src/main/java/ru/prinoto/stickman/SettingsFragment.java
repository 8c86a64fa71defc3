/*
 * Preference screen that writes each changed setting into the shared app settings object and logs
 * an analytics event for it. Some entries open other screens, the colour picker, the gift-code
 * dialog, a backup dialog, or a context menu for revoking sharing tokens. The skeleton colour
 * comes back as a NewColorEvent, received only between onStart and onStop while the fragment is
 * registered on EventBus. Backup first needs the external-storage permission. If that is missing
 * it is requested, and the result comes back through EasyPermissions to onPermissionsGranted,
 * which opens the backup dialog.
 */
package ru.prinoto.stickman;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalivka.commons.R;
import com.zalivka.commons.utils.Analytics;
import com.zalivka.commons.utils.BuildType;
import com.zalivka.commons.utils.EnvUtils;
import com.zalivka.commons.utils.PrefUtils;
import com.zalivka.commons.utils.analytics2.Analytics2;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

import ru.prinoto.stickman.backup.BackupUI;
import ru.prinoto.stickman.editor2.events.NewColorEvent;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.share.YoutubeProcessor;
import ru.prinoto.stickman.utils.DbUtils;
import ru.prinoto.stickman.utils.GiftCodeFragment;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, EasyPermissions.PermissionCallbacks {

    /**
     * Item ids for the revoke context menu; both are matched in onCreateContextMenu's listener.
     */
    private static final int REVOKE_YT = 0, REVOKE_GD = 1;

    private static final String COLOR_PICKER_ACTION = "settings.skeleton";

    private String[] mStoragePermission = new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" };
    /**
     * Request code that routes the storage grant back to the backup dialog in
     * onPermissionsGranted.
     */
    private static final int REQUEST_STORAGE = 2;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setBackgroundColor(getResources().getColor(R.color.dark_grey));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The XML must define every key looked up below; each lookup is cast and dereferenced
        // without a null check.
        addPreferencesFromResource(com.zalivka.animatioo.R.xml.prefs);

        ListPreference pref = (ListPreference)findPreference("onion");
        pref.setOnPreferenceChangeListener(this);

        CheckBoxPreference cbPref = (CheckBoxPreference)findPreference("doubleclickPref");
        cbPref.setOnPreferenceChangeListener(this);

        cbPref = (CheckBoxPreference)findPreference("showbgPref");
        cbPref.setOnPreferenceChangeListener(this);

        cbPref = (CheckBoxPreference)findPreference("showGridPref");
        cbPref.setOnPreferenceChangeListener(this);

        cbPref = (CheckBoxPreference)findPreference("showCamera");
        cbPref.setOnPreferenceChangeListener(this);

        cbPref = (CheckBoxPreference)findPreference("vibroPref");
        cbPref.setOnPreferenceChangeListener(this);
        // Devices without a vibrator get the option forced off and greyed out.
        if (!EnvUtils.hasVibrator()){
            cbPref.setChecked(false);
            cbPref.setEnabled(false);
        }

        cbPref = (CheckBoxPreference)findPreference("unlimitedFramesPref");
        cbPref.setOnPreferenceChangeListener(this);

        cbPref = (CheckBoxPreference)findPreference("fullScreen");
        cbPref.setOnPreferenceChangeListener(this);
        // Full screen is forced off and disabled below API 19 (KITKAT).
        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)){
            cbPref.setChecked(false);
            cbPref.setEnabled(false);
        }

        Preference clickPref = findPreference("skeletonPref");
        // Returning false leaves default click handling in place. The picked colour does not
        // arrive here; it comes back later as a NewColorEvent tagged with COLOR_PICKER_ACTION.
        clickPref.setOnPreferenceClickListener(preference -> {
            PickerFragment.showPicker(((FragmentActivity)getActivity()).getSupportFragmentManager(),
                COLOR_PICKER_ACTION,
                StickmanApp.getSettings().mSkeletonColor,
                false);
            return false;
        });

        clickPref = findPreference("about");
        clickPref.setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(getActivity(), About.class);
            startActivity(intent);
            return true;
        });

        clickPref = findPreference("privacy_policy");
        clickPref.setOnPreferenceClickListener(preference -> {
            Intent policy = new Intent(Intent.ACTION_VIEW);
            policy.setData(Uri.parse("https://privacy.example/policy"));
            EnvUtils.startActivitySafely(getActivity(), policy);
            return true;
        });

        clickPref = findPreference("gift_code");
        clickPref.setOnPreferenceClickListener(preference -> {
            new GiftCodeFragment().show(getFragmentManager(), "gift_code");
            return true;
        });

        clickPref = findPreference("settings_items");
        clickPref.setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(getActivity(), Settings.class);
            intent.putExtra("sub_items", true);
            startActivity(intent);
            return true;
        });

        clickPref = findPreference("cloud_backup");
        // Opens the backup dialog at once only if storage permission is already held; otherwise
        // the dialog opens later from onPermissionsGranted.
        clickPref.setOnPreferenceClickListener(preference -> {
            if (requirePermission(mStoragePermission, REQUEST_STORAGE)) {
                backupWhatToDo();
            }
            return true;
        });

        clickPref = findPreference("revoke_token");
        // The root view is registered for a context menu and the menu is opened on it straight
        // away, which calls onCreateContextMenu below.
        clickPref.setOnPreferenceClickListener(preference -> {
            final View v = getView();
            registerForContextMenu(v);
            getActivity().openContextMenu(v);
            return true;
        });

        // For that build type, everything inside both removable categories is taken out of the
        // screen.
        if (BuildType.isAmazon()){
            PreferenceCategory category = (PreferenceCategory)findPreference("removable1");
            category.removeAll();

            category = (PreferenceCategory)findPreference("removable2");
            category.removeAll();
        }
    }


    /**
     * Overridden with an empty body, so the superclass does not save state here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, REVOKE_YT, 0, com.zalivka.animatioo.R.string.revoke_youtube);
        menu.add(0, REVOKE_GD, 0, com.zalivka.animatioo.R.string.revoke_gdrive);

        // One listener handles both items, telling them apart by the ids given to menu.add; it
        // returns true so the click counts as handled.
        MenuItem.OnMenuItemClickListener listener = (item) -> {
            switch (item.getItemId()) {
            case REVOKE_YT:
                YoutubeProcessor.revokeYTToken(getActivity());
                break;
            case REVOKE_GD:
                BackupUI.revokeAccess(getActivity());
                break;
            default:
                break;
            }
            return true;
        };

        for (int i=0; i < menu.size(); i++){
            MenuItem item = menu.getItem(i);
            item.setOnMenuItemClickListener(listener);
        }
    }

	private void backupWhatToDo() {
        // Read once before the dialog is shown; both button handlers capture this value.
        boolean isLocked = !DbUtils.isUnlocked(getActivity(), "");

        final MaterialDialog what = new MaterialDialog.Builder(getActivity())
            .customView(com.zalivka.animatioo.R.layout.backup_what, false)
            .canceledOnTouchOutside(false)
            .backgroundColor(getResources().getColor(R.color.medium_grey))
            .titleColor(Color.WHITE)
            .contentColor(Color.WHITE)
                .show();

        what.getCustomView().findViewById(com.zalivka.animatioo.R.id.backup_what_create).setOnClickListener(v -> {
            BackupUI.launchCreateBackup(getActivity(), isLocked);
            Analytics2.event("backup_method_create");
            what.dismiss();
        });
        what.getCustomView().findViewById(com.zalivka.animatioo.R.id.backup_what_restore).setOnClickListener(v -> {
            // A null intent means there is nothing to start, but the dialog is still dismissed.
            Intent i = BackupUI.restoreBackup(isLocked, true);
            if (i != null) {
                startActivity(i);
                Analytics2.event("backup_method_restore");
            }
            what.dismiss();
        });
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if ("doubleclickPref".equals(preference.getKey())){
            StickmanApp.getSettings().mUseDoubleClick = ((boolean)newValue);
        } else if ("showbgPref".equals(preference.getKey())){
            StickmanApp.getSettings().mShowBg = ((boolean)newValue);
        } else if ("showGridPref".equals(preference.getKey())){
            StickmanApp.getSettings().mShowGrid = ((boolean)newValue);
        } else if ("showCamera".equals(preference.getKey())){
            StickmanApp.getSettings().mShowCamera = ((boolean)newValue);
        } else if ("skeletonPref".equals(preference.getKey())){
            // The value is a decimal string such as "-16777216", the same form onMessageEvent
            // writes.
            StickmanApp.getSettings().mSkeletonColor = Integer.parseInt(newValue.toString());
        } else if ("vibroPref".equals(preference.getKey())){
            StickmanApp.getSettings().mVibrate = ((boolean)newValue);
        } else if ("bbPref".equals(preference.getKey())){
            StickmanApp.getSettings().mBb = ((boolean)newValue);
        } else if ("unlimitedFramesPref".equals(preference.getKey())){
            StickmanApp.getSettings().setUnlimitedFrames((boolean) newValue);
        } else if ("fullScreen".equals(preference.getKey())){
            StickmanApp.getSettings().mFullScreen = ((boolean)newValue);
        } else if ("onion".equals(preference.getKey())){
            StickmanApp.getSettings().mOnion = ((String)newValue);
        }

        Analytics.event("settings", "clicked", preference.getKey());
        return true;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NewColorEvent event) {
        int color = event.color;
        if (color == 0){
            return;
        }

        PrefUtils.writeString("skeletonPref", "" + color);
        StickmanApp.sInstance.updateSettings();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * True only if the permissions are already held. Otherwise a request is started and false is
     * returned, so the caller must wait for the callbacks below.
     */
    private boolean requirePermission(String[] perms, int requestId){
        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            return true;
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_ask), requestId, perms);
            return false;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode){
            case REQUEST_STORAGE:
                // Rechecks the whole permission set, because the callback may report only some of
                // the requested ones.
                if (EasyPermissions.hasPermissions(getActivity(), mStoragePermission)) {
                    backupWhatToDo();
                }
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Lists each denied permission on its own line in a short toast.
        StringBuilder b;
        b = new StringBuilder("Permission denied: ");
        for (String perm: perms){
            b.append(perm);
            b.append("\n");
        }

        Toast.makeText(getActivity(), b, Toast.LENGTH_SHORT).show();
    }
}
