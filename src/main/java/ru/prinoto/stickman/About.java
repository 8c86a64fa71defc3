/*
 * Shows the about layout, then sets its version line to the about_version string formatted with
 * the version name from EnvUtils; the layout must be set before the view lookup.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.EnvUtils;

/**
 * About screen: the app's name and version.
 */
public class About extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, EnvUtils.getVersionName()));
    }
}
