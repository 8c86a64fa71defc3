/*
 * Builds the item settings screen from an XML preference resource and attaches click handlers to
 * its entries. Opening from storage hands off to a file picker. The export entry copies each
 * custom item of the user-defined pack into one folder on external storage, then starts the pack
 * creation activity. On Amazon builds the entries under the removable category are stripped, and a
 * nested dialog offers a deliberate crash and a reward thumbnail that opens the reward help.
 */
package ru.prinoto.stickman;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zalivka.commons.R;
import com.zalivka.commons.utils.BuildType;
import com.zalivka.commons.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import ru.prinoto.stickman.editor2.pack.CreatePackActivity;
import ru.prinoto.stickman.internalads.Rewards;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.utils.filepicker.ExFilePickerActivity;

public class ItemSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setBackgroundColor(getResources().getColor(R.color.dark_grey));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every findPreference call below relies on its key existing in this resource; a missing
        // key yields null and the chained call throws.
        addPreferencesFromResource(com.zalivka.animatioo.R.xml.prefs_items);

        Preference debugPref = findPreference("debug_2");
        debugPref.setEnabled(false);
        debugPref.setOnPreferenceClickListener(p -> {
            new DebugFragment().show(getFragmentManager(), "debug");
            return true;
        });
        Preference debugPref1 = findPreference("debug");
        debugPref1.setEnabled(false);
        debugPref1.setOnPreferenceClickListener(p -> {
            return true;
        });

        Preference openFromSD = findPreference("openFromSD");
        openFromSD.setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(getActivity(), ExFilePickerActivity.class);
            intent.putExtra("file_type", "item");
            intent.putExtra("extensions", new String[]{".ati", ".atp", ".obb"});
            startActivity(intent);
            return true;
        });

        // An IOException from any copy stops the export at that point and shows the generic error
        // toast; files copied before it stay in the folder.
        findPreference("prepare_export_items").setOnPreferenceClickListener(preference -> {
            try {
                createPack();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), com.zalivka.animatioo.R.string.error, Toast.LENGTH_SHORT).show();
            }
            return true;
        });

        if (BuildType.isAmazon()) {
            // The cast requires the removable key to name a category; removeAll empties it of
            // entries but leaves the category itself in the screen.
            PreferenceCategory removable = (PreferenceCategory) findPreference("removable");
            removable.removeAll();
        }
    }

    private void createPack() throws IOException {
        // The target folder sits under the external storage root; mkdirs returns false not only
        // for an existing folder but also when creation fails, and both cases reach
        // cleanDirectory.
        File packDir = new File (Environment.getExternalStorageDirectory(),
                "AnimatingTouch/exported_items");
        // an already existing directory is emptied instead
        if (!packDir.mkdirs()) {
            FileUtils.cleanDirectory(packDir);
        }

        int copied = 0;

        // Only items typed CUSTOM are copied and counted, so with five pack items of which three
        // are custom the later toast reads Copied 3 items. Each copy keeps the source file name,
        // so two items whose files share a name map to the same destination.
        for (Manifest.Item item : Manifest.getInstance().getUserDefinedPack()) {
            if (item.mType == Manifest.Item.TYPE.CUSTOM) {
                // The count rises before the copy, so an item whose copy throws is already
                // counted, but the exception then skips the toast that would report it.
                copied++;
                File src = new File(item.getFullPath());
                File dst = new File(packDir, src.getName());
                FileUtils.copyFile(src, dst, true);
                Log.d("create pack", "copied " + src.getAbsolutePath() + " to " + packDir.getAbsolutePath());
            }
        }

        try {
            Intent intent = new Intent(getActivity(), CreatePackActivity.class);
            startActivity(intent);

            // This toast runs only after startActivity succeeds; when no activity handles the
            // intent the install hint is shown in its place.
            Toast.makeText(getActivity(), String.format(Locale.getDefault(), "Copied %d items", copied), Toast.LENGTH_SHORT).show();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "Install the additional app", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does not call super, so the fragment adds nothing to the saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Accepts every change without checking the preference or the value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return true;
    }

    /**
     * Debug dialog: one button throws on click and so crashes the app, the other shows the
     * embedded reward's thumbnail and opens the reward help when tapped.
     */
    public static class DebugFragment extends DialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(com.zalivka.animatioo.R.layout.debug, null);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            view.findViewById(com.zalivka.animatioo.R.id.debug_crash).setOnClickListener((v) -> {
                throw new IllegalStateException("debug");
            });

            String rwId = Rewards.embeddedReward();
            ((ImageButton) view.findViewById(com.zalivka.animatioo.R.id.debug_btn2))
                    .setImageDrawable(Rewards.rewardThumb(rwId));
            view.findViewById(com.zalivka.animatioo.R.id.debug_btn2).setOnClickListener(v -> {
                Rewards.showHelp(getActivity());
            });
        }
    }
}
