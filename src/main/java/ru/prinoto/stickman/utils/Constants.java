/*
 * Holds app-wide feature switches and time units in seconds. Most are literals, but the
 * microphone, sharing, censorship and Firebase channel flags are computed from the device and
 * build type when the interface is first initialized.
 */
package ru.prinoto.stickman.utils;

import android.content.pm.PackageManager;

import com.zalivka.commons.utils.BuildType;

import ru.prinoto.stickman.StickmanApp;

public interface Constants {
    boolean DEBUG = false;

    boolean FREE = false;

    /**
     * No bloody items
     */
    boolean NO_VIOLENCE = false;

    boolean USE_EXPANSION = false;
    boolean USE_FIREBASE_EXPANSION = false;

    long MIN_IN_SEC = 60L;
    long HOUR_IN_SEC = 60L * MIN_IN_SEC;
    /**
     * 24 * 60 * 60, which is 86400 seconds.
     */
    long DAY_IN_SEC = 24L * HOUR_IN_SEC;

    int MAX_ITEMS_UNLOCKED_PER_DAY = 5;

    boolean AUTOSAVE_ON_EXIT = true;

    boolean REWARDED_AD = false;

    boolean USE_CLOUD_BACKUP = true;

    /**
     * Read once at initialization, so StickmanApp.sInstance must already be set when a computed
     * constant is first used.
     */
    boolean USE_VOICE_REC = StickmanApp.sInstance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);

    boolean USE_FEATURE_SHARE = BuildType.isGplayFree() || BuildType.isGPlayPaid();

    boolean USE_FEATURE_RECORD_VOICE = true;

    boolean CENSORSHIP = !BuildType.isAmazon();

    boolean USE_FIREBASE_CHANNELS = !BuildType.isAmazon();
}
