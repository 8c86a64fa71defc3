package ru.prinoto.stickman;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Settings screen: the main preferences, or the items' preferences when started with extra
 * "sub_items". Both are platform PreferenceFragments; the colour picker they open is a support
 * DialogFragment, hence the support FragmentActivity.
 */
public class Settings extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, getIntent().getBooleanExtra("sub_items", false)
                            ? new ItemSettingsFragment() : new SettingsFragment())
                    .commit();
        }
    }
}
