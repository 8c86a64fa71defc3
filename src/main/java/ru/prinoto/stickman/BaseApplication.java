package ru.prinoto.stickman;

import android.app.Application;

import roboguice.RoboGuice;

/**
 * Base of the application: sets up the libraries every process shares before the app's own
 * start-up runs.
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // No annotation database is generated at build time: RoboGuice finds the injection points
        // (@InjectView) by reflection.
        RoboGuice.setUseAnnotationDatabases(false);
    }
}
