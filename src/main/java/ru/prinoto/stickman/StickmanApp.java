/*
 * Application object that builds process-wide static state and starts the app's background work.
 * onCreate first runs initStaticThings in every process. That step stores the instance, resolves
 * and creates storage directories, and loads AppSettings from default shared preferences. Only the
 * main process then copies paths into AppStatic, wires the Stuff callbacks, registers the assets
 * receiver, starts UnpackService, and sets up billing, analytics and notification channels. The
 * static path helpers and getSettings depend on fields set in that first step. The assets-ready
 * flag turns true once, when a local ACTION_ASSETS broadcast arrives without an error.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.Analytics;
import com.zalivka.commons.utils.BuildType;
import com.zalivka.commons.utils.CountryPolicy;
import com.zalivka.commons.utils.EnvUtils;
import com.zalivka.commons.utils.FileUtils;
import com.zalivka.commons.utils.IOUtils;
import com.zalivka.commons.utils.PrefUtils;
import com.zalivka.commons.utils.ScrProps;
import com.zalivka.commons.utils.StaticContextHolder;
import com.zalivka.commons.utils.Stuff;
import com.zalivka.commons.utils.analytics2.Analytics2;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.PlayStoreListener;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.PurchaseVerifier;
import org.solovyev.android.checkout.RequestListener;

import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.experiments.Alarms;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.UnpackService;
import ru.prinoto.stickman.utils.Crash;
import ru.prinoto.stickman.utils.DbUtils;
import ru.prinoto.stickman.utils.UpdatesData;
import ru.prinoto.stickman.widgets.Tutorials;

public class StickmanApp extends BaseApplication {

    private static final String TAG = "StickmanApp";
    /**
     * Set at the very start of initStaticThings; copyDemosIfNeeded and TipsList's preferences read
     * it, so they work only after onCreate has begun.
     */
    public static StickmanApp sInstance;
    public static final String APP_DIR = Environment.getExternalStorageDirectory() + "/AnimatingTouch";


    /**
     * DEFAULT_MOVIES_DIR is declared further down, but as a compile-time constant it is inlined
     * here, so the path ends in "/Movies" rather than "/null".
     */
    public static final String EXTERNAL_MOVIES_DIR = Environment.getExternalStorageDirectory() + "/" + StickmanApp.DEFAULT_MOVIES_DIR;
    public static final String EXTERNAL_UTIL = APP_DIR + "/util";

    public static final String FIRST_LAUNCH_FILE = APP_DIR + "/.fl";

    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";


    /**
     * Action of the local broadcast that mAssetsReceiver listens for to learn whether assets are
     * ready.
     */
    public static final String ACTION_ASSETS = "stickman.assets";

    public static final String DEFAULT_MOVIES_DIR = "Movies";

    public static String TUTORIAL_DIR;
    /**
     * Absolute paths of app-private directories; all are null until initDirs fills them from
     * getDir during onCreate.
     */
    public static String CUSTOM_ITEMS_DIR,
            CUSTOM_ITEMS_DIR_RO,
            SAVED_DIR,
            NETWORK_OPS_DIR,
            INTERNAL_UTIL,
            TEMPLATES_DIR,
            INTERNAL_OBB_UTIL,
            INTERNAL_MOVIES,
            INTERNAL_TEMP_GENERATE,
            PACKS_DIR;

    public static String CUSTOM_BG_DIR,
            CUSTOM_BG_DIR_RO;

    public static String MARKERS,
            MUSIC,
            INTERNAL_AUDIO_DIR;

    /**
     * Turns true once, on an ACTION_ASSETS broadcast without an error extra, and nothing here sets
     * it back to false.
     */
    private boolean mAssetsReady = false;

    public static final String EXT_SAVED = ".ats";
    public static final String EXT_PACK = ".atp";
    public static final String EXT_ITEM = ".ati";
    public static final String EXT_BACKUP = ".backup";
    public static final String EXT_BG = ".zip";
    public static final String EXT_OBB = ".obb";
    public static final String EXT_MP4 = ".mp4";
    public static final String EXT_GIF = ".gif";
    public static final String EXT_BG_SHARE = ".atb";
    public static final String EXT_ZIP = ".zip";

    /**
     * The only settings instance, created in initStaticThings and refreshed in place by
     * updateSettings.
     */
    private static AppSettings sSettings;

    private static Typeface sRobotoTypeface;
    private static Typeface sRobotoBoldTypeface;

    /**
     * Values of the onion_options_values array; updateSettings uses index 1 as the default onion
     * mode, so the array needs at least two entries.
     */
    public static String[] ONION_MODES;

    /**
     * Billing client whose purchase verifier is built from the same public key the configuration
     * returns, so both use one value.
     */
    @Nonnull
    private final Billing mBilling = new Billing(this, new Billing.DefaultConfiguration() {
        @Nonnull
        @Override
        public String getPublicKey() {
            return BASE64_PUBLIC_KEY;
        }

        @Nonnull
        @Override
        public PurchaseVerifier getPurchaseVerifier() {
            return Billing.newPurchaseVerifier(getPublicKey());
        }
    });

    /**
     * Casts the activity's application; this only works while this class is the app's application
     * class, otherwise it throws ClassCastException.
     */
    public static StickmanApp get(Activity context) {
        return (StickmanApp) context.getApplication();
    }

    @Nonnull
    public Billing getBilling() {
        return mBilling;
    }

    /**
     * Display and editing options; the constructor fills fixed speed tables, and updateSettings
     * then overwrites the preference-backed fields.
     */
    public static class AppSettings {

        /**
         * Instance field initializers run before this body even though they appear below it, so
         * both seven-slot arrays already exist when filled here.
         */
        AppSettings(Context ctx) {
            mCtx = ctx;
            // Index i of INTERFRAMES_NUMBER pairs with mSpeedNames[i]: index 1, normal, gets 24,
            // and index 6, slow motion, gets 36 * 3 = 108.
            INTERFRAMES_NUMBER[0] = 36;
            INTERFRAMES_NUMBER[1] = 24;
            INTERFRAMES_NUMBER[2] = 16;
            INTERFRAMES_NUMBER[3] = 9;
            INTERFRAMES_NUMBER[4] = 3;
            INTERFRAMES_NUMBER[5] = 1;
            INTERFRAMES_NUMBER[6] = 36 * 3;
            mSpeedNames[0] = mCtx.getString(R.string.slow);
            mSpeedNames[1] = mCtx.getString(R.string.normal);
            mSpeedNames[2] = mCtx.getString(R.string.fast);
            mSpeedNames[3] = mCtx.getString(R.string.very_fast);
            mSpeedNames[4] = mCtx.getString(R.string.extra_fast);
            mSpeedNames[5] = mCtx.getString(R.string.frame_by_frame);
            mSpeedNames[6] = mCtx.getString(R.string.slow_motion);
        }

        private Context mCtx;

        public final int[] INTERFRAMES_NUMBER = new int[7];

        public String[] mSpeedNames = new String[7];

        public final int FPS = 60;

        /** Playback period of one movie frame in ms; Scene.playtimeInMs counts 16 ms a frame. */
        public final int FRAME_DELAY = 1000 / FPS;

        public boolean mUseDoubleClick = true;

        public static int DEFAULT_SKELETON_COLOR = Color.parseColor("#ff7100");

        public static int DEFAULT_EDITOR_BG_COLOR = Color.LTGRAY;

        public int mSkeletonColor = DEFAULT_SKELETON_COLOR;

        public boolean mShowBg = true;

        public boolean mShowGrid = false;

        public boolean mVibrate = true;

        public boolean mShowCamera = true;

        public boolean mBb = false;

        public boolean mUnlimitedFrames = false;

        /**
         * Frame cap: 100 by default, Integer.MAX_VALUE when unlimited frames are on, as set by
         * setUnlimitedFrames.
         */
        public int mMaxFrames = 100;

        public Boolean mDev = false;

        public boolean mNotifications = true;

        public boolean mKidsMode = false;

        /**
         * The field starts false, but updateSettings reads fullScreen and experimental with a
         * default of true, so a fresh install ends up with both true.
         */
        public boolean mFullScreen = false;

        public boolean mExperimentalFeatures;

        public boolean mAllowCrashReporting = false;

        public String mOnion;

        /**
         * Only mMaxFrames changes here; the caller sets mUnlimitedFrames itself, as updateSettings
         * does just before calling this.
         */
        public void setUnlimitedFrames(boolean unlimited) {
            mMaxFrames = unlimited ? Integer.MAX_VALUE : 100;
        }


    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the process check, so every process of the app, service processes included,
        // gets paths and settings.
        initStaticThings();

        Manifest.getInstance();

        // Everything below runs only in the process whose name equals the package name.
        if (!isMainProcess())
            return;

        // The process-wide ON_STOP fires when the app as a whole goes to the background, and the
        // scene cache's onExit runs then.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleObserver() {

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            public void stop() {
                Log.e(TAG, "autosaving!");
                SceneManager.getInstance().mSceneCache.onExit();
            }
        });

        PrefUtils.recordFirstInstalledVersion();
        Analytics.initTracker();
        Analytics2.init(this, getString(R.string.amplitude));

        // ANDROID_ID can come back null; UNKNOWN_ANDROID_ID keeps sAndroidId non-null from here
        // on.
        sAndroidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (sAndroidId == null)
            sAndroidId = UNKNOWN_ANDROID_ID;

        // Mirrors paths into AppStatic; this has to follow initStaticThings, since these fields
        // are null until initDirs runs.
        AppStatic.APP_DIR = APP_DIR;
        AppStatic.INTERNAL_UTIL_DIR = INTERNAL_UTIL;
        AppStatic.EXTERNAL_UTIL_DIR = EXTERNAL_UTIL;
        AppStatic.TEMPLATES_DIR = TEMPLATES_DIR;
        AppStatic.CUSTOM_ITEMS_DIR = CUSTOM_ITEMS_DIR;
        AppStatic.CUSTOM_ITEMS_DIR_RO = CUSTOM_ITEMS_DIR_RO;

        // Stuff's static callbacks route library queries to app classes: pack unlock state from
        // DbUtils, item use in the current scene, custom pack refresh and the tutorials dialog.
        Stuff.sPurchasesInterface = new Stuff.IPurchases() {
            @Override
            public boolean isUnlocked(String pack) {
                return DbUtils.isUnlocked(StickmanApp.this, pack);
            }
        };

        Stuff.sSceneInterface = new Stuff.ISceneConnection() {
            @Override
            public boolean isItemInUse(String item) {
                return SceneManager.getInstance().getCurrentScene().isItemUsed(item);
            }

            @Override
            public void updateCustomItems() {
                Manifest.getInstance().updateCustomPack();
            }
        };

        Stuff.sWidgetsInterface = new Stuff.IWidgets() {
            @Override
            public void showTutorials(Activity act) {
                Tutorials.showDialog(act);
            }
        };

        // Registered before UnpackService is started, so the receiver already exists when the
        // ready broadcast can first be sent.
        LocalBroadcastManager.getInstance(this).registerReceiver(mAssetsReceiver,
                new IntentFilter(ACTION_ASSETS));

        final Intent unpackService = new Intent(this, UnpackService.class);
        // From Android O on, startForegroundService is used, and the started service then has to
        // call startForeground promptly.
        if (EnvUtils.isMoreThanOreo()) {
            startForegroundService(unpackService);
        } else {
            startService(unpackService);
        }

        UpdatesData.recordUpdate();

        // The country lookup is asynchronous; the pack notification alarm is scheduled only for
        // the Google Play free build in tier-1 countries, and a failed lookup schedules nothing.
        CountryPolicy.getCountryAsync(new CountryPolicy.ICountry() {
            @Override
            public void onCountryDetermined(String code) {
                if (BuildType.isGplayFree() && CountryPolicy.isTier1())
                    Alarms.schedulePackNotificationIfNeeded(StickmanApp.this);
            }

            @Override
            public void onCountryFailed() {
            }
        });

        mBilling.addPlayStoreListener(new PlayStoreListener() {
            @Override
            public void onPurchasesChanged() {
                Toast.makeText(StickmanApp.this, "purch changed", Toast.LENGTH_LONG).show();
            }
        });

        // Notification channels exist only from Android O on, so they are created only there.
        if (EnvUtils.isMoreThanOreo()) {
            createNotificationChannels();
        }
    }

    /**
     * Empties the read-only custom item and background directories; any exception is printed and
     * swallowed.
     */
    private void doDirsCleanup() {
        try {
            FileUtils.cleanDirectory(CUSTOM_ITEMS_DIR_RO);
            FileUtils.cleanDirectory(CUSTOM_BG_DIR_RO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up this pid among the running app processes and compares that process's name with the
     * package name; returns false if the pid is not listed.
     */
    private boolean isMainProcess() {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                Log.e("Process name", processInfo.processName);
                return getPackageName().equals(processInfo.processName);
            }
        }
        return false;
    }


    public static String sAndroidId;
    public static final String UNKNOWN_ANDROID_ID = "<unknown>";

    /**
     * Reloads every preference-backed field of sSettings; sSettings and ONION_MODES must already
     * be set, which initStaticThings does before calling it.
     */
    public void updateSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        sSettings.mShowBg = prefs.getBoolean("showbgPref", true);
        sSettings.mShowGrid = prefs.getBoolean("showGridPref", false);
        sSettings.mUseDoubleClick = prefs.getBoolean("doubleclickPref", true);
        // The color is kept as a decimal string; the default is #ff7100 with full alpha,
        // 0xFFFF7100, stored as "-36608", which parseInt reads back as the same int.
        sSettings.mSkeletonColor = Integer.parseInt(prefs.getString("skeletonPref", AppSettings.DEFAULT_SKELETON_COLOR + ""));
        sSettings.mVibrate = prefs.getBoolean("vibroPref", true);
        sSettings.mShowCamera = prefs.getBoolean("showCamera", true);
        sSettings.mBb = prefs.getBoolean("bbPref", false);
        sSettings.mUnlimitedFrames = prefs.getBoolean("unlimitedFramesPref", false);
        // Turns the flag into mMaxFrames: true gives Integer.MAX_VALUE, false gives 100.
        sSettings.setUnlimitedFrames(sSettings.mUnlimitedFrames);
        sSettings.mDev = prefs.getBoolean("dev", false);
        // The stored key is noNotif, the opposite meaning, so its value is inverted.
        sSettings.mNotifications = !prefs.getBoolean("noNotif", false);
        sSettings.mKidsMode = prefs.getBoolean("kidsMode", false);
        sSettings.mFullScreen = prefs.getBoolean("fullScreen", true);
        sSettings.mExperimentalFeatures = prefs.getBoolean("experimental", true);

        // On first run, stores ONION_MODES[1] synchronously so the key exists; the read below then
        // returns the stored choice.
        if (!prefs.contains("onion")) {
            prefs.edit().putString("onion", ONION_MODES[1]).commit();
        }
        sSettings.mOnion = prefs.getString("onion", ONION_MODES[1]);
    }

    /**
     * True until any value is stored under crashReporting, whatever that value is.
     */
    public boolean shouldAskCrashReporting() {
        return !PreferenceManager.getDefaultSharedPreferences(this).contains("crashReporting");
    }

    /**
     * Writing the key makes shouldAskCrashReporting return false afterwards; crash reporting
     * itself starts only when yes is true.
     */
    public void setCrashReporting(boolean yes) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("crashReporting", true).apply();
        if (yes) {
            Crash.initCrashReporting(sInstance);
        }
    }

    /**
     * Firebase collection is enabled only when yes is true; false leaves collection as it already
     * was.
     */
    public void setAnalytics(boolean yes) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("analyticsReporting", true).apply();
        if (yes) {
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
        }
    }

    /**
     * Order matters here. sInstance comes first because the next line reads through it.
     * ONION_MODES and the directories are set before updateSettings, and AppSettings is built
     * before updateSettings fills it.
     */
    private void initStaticThings() {
        sInstance = this;
        ONION_MODES = sInstance.getResources().getStringArray(R.array.onion_options_values);
        StaticContextHolder.mCtx = sInstance;
        BuildType.init(getString(R.string.FLAVOR));
        ScrProps.initialize(this);
        initDirs();
        sSettings = new AppSettings(this);
        updateSettings();
        // vibrate() reads this field, so it only works once onCreate has run.
        sVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
    }

    public static AppSettings getSettings() {
        return sSettings;
    }

    /**
     * Removes every ".ats" in the name, then appends one: "walk" and "walk.ats" both give
     * SAVED_DIR + "/walk.ats".
     */
    public static String getSaveArchiveName(String filename) {
        String withoutArchExt = filename.replace(".ats", "") ;
        return SAVED_DIR + "/" + withoutArchExt + EXT_SAVED;
    }

    /**
     * Always points at external Movies storage, with no mounted-state check as in getGifForName.
     */
    public static String getVideoForName(String saveName) {
        return EXTERNAL_MOVIES_DIR + "/" + saveName + EXT_MP4;
    }

    public static String getGifForName(String saveName) {
        // Falls back to the private movies directory when external storage is not mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return INTERNAL_MOVIES + "/" + saveName + EXT_GIF ;
        } else {
            return EXTERNAL_MOVIES_DIR + "/" + saveName + EXT_GIF;
        }
    }

    public static Gson sGson = new Gson();
    private static Set<String> sFontLangs = new HashSet<>();

    /**
     * getDir creates each private directory if missing. The loop below additionally creates
     * APP_DIR, EXTERNAL_UTIL and EXTERNAL_MOVIES_DIR on external storage, which getDir does not
     * cover.
     */
    private void initDirs() {
        CUSTOM_ITEMS_DIR = getDir("customs", MODE_PRIVATE).getAbsolutePath();
        CUSTOM_ITEMS_DIR_RO = getDir("customs_ro", MODE_PRIVATE).getAbsolutePath();
        SAVED_DIR = getDir("saved", MODE_PRIVATE).getAbsolutePath();
        NETWORK_OPS_DIR = getDir("net_ops", MODE_PRIVATE).getAbsolutePath();
        INTERNAL_AUDIO_DIR = getDir("audio", MODE_PRIVATE).getAbsolutePath();
        PACKS_DIR = getDir("packs", MODE_PRIVATE).getAbsolutePath();
        MARKERS = getDir("markers", MODE_PRIVATE).getAbsolutePath();
        MUSIC = getDir("music", MODE_PRIVATE).getAbsolutePath();
        CUSTOM_BG_DIR = getDir("bgs", MODE_PRIVATE).getAbsolutePath();
        CUSTOM_BG_DIR_RO = getDir("bgs_ro", MODE_PRIVATE).getAbsolutePath();
        TEMPLATES_DIR = getDir("templates", MODE_PRIVATE).getAbsolutePath();
        INTERNAL_UTIL = getDir("util", MODE_PRIVATE).getAbsolutePath();
        INTERNAL_OBB_UTIL = getDir("obb_util", MODE_PRIVATE).getAbsolutePath();
        INTERNAL_TEMP_GENERATE = getDir("temp_generate", MODE_PRIVATE).getAbsolutePath();
        INTERNAL_MOVIES = getDir("movies", MODE_PRIVATE).getAbsolutePath();
        TUTORIAL_DIR = getDir("tutorials", MODE_PRIVATE).getAbsolutePath();

        String[] allDirs = {APP_DIR, EXTERNAL_UTIL, SAVED_DIR, EXTERNAL_MOVIES_DIR, CUSTOM_ITEMS_DIR,
                CUSTOM_ITEMS_DIR_RO, INTERNAL_AUDIO_DIR, PACKS_DIR, MARKERS, MUSIC, CUSTOM_BG_DIR, CUSTOM_BG_DIR_RO, TEMPLATES_DIR, INTERNAL_UTIL, INTERNAL_TEMP_GENERATE, TUTORIAL_DIR};
        for (String dirName : allDirs) {
            File dir = new File(dirName);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
    }

    /**
     * Copies every file in the demos asset folder into SAVED_DIR once. The .demos50 marker is
     * created only after all copies succeed, so an IOException midway leaves no marker, and the
     * next call copies everything again.
     */
    public static void copyDemosIfNeeded() throws IOException {
        File marker = new File(SAVED_DIR, ".demos50");
        if (marker.exists()) {
            return;
        }

        List<String> appDemos = new LinkedList<>();
        AssetManager assets = sInstance.getAssets();


        String[] demoFiles = assets.list("demos");
        for (String file : demoFiles) {
            if (!appDemos.contains(file)) {
                IOUtils.copyFromAssets(assets, "demos/" + file, SAVED_DIR + "/" + file);
                Log.d(TAG, "Copied demo " + file);
            }
        }

        marker.createNewFile();
    }

    private static Vibrator sVibrator;

    /**
     * sVibrator is set in initStaticThings, so this throws NullPointerException if called before
     * onCreate.
     */
    public static void vibrate(long ms) {
        sVibrator.vibrate(ms);
    }

    /**
     * Wraps the path string in a new File; nothing checks that the directory exists.
     */
    public static File getCustomItemsDir() {
        return new File(CUSTOM_ITEMS_DIR);
    }

    public static File getCustomROItemsDir() {
        return new File(CUSTOM_ITEMS_DIR_RO);
    }

    /**
     * False until the assets broadcast arrives; it stays false in non-main processes, where the
     * receiver is never registered.
     */
    public boolean assetsAreReady() {
        return mAssetsReady;
    }

    /**
     * An ACTION_ASSETS intent with a missing or empty error extra marks assets ready; one carrying
     * an error leaves the flag unchanged.
     */
    private BroadcastReceiver mAssetsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("error");
            if (TextUtils.isEmpty(error)) {
                mAssetsReady = true;
            }
        }
    };

    /**
     * Creates two channels: ongoing at minimum importance and ready at high importance.
     * Re-creating a channel with an existing id on later starts keeps the importance the user
     * chose.
     */
    private void createNotificationChannels() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);

        // Create the NotificationChannel
        CharSequence name = "ongoing";
        String description = "Ongoing notification";
        int importance = NotificationManager.IMPORTANCE_MIN;
        NotificationChannel ongoingChannel = new NotificationChannel("ongoing", name, importance);
        ongoingChannel.setDescription(description);
        notificationManager.createNotificationChannel(ongoingChannel);

        name = "ready";
        description = "Video is ready";
        importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel readyChannel = new NotificationChannel("ready", name, importance);
        readyChannel.setDescription(description);
        notificationManager.createNotificationChannel(readyChannel);
    }

    /**
     * Sets the JVM default locale and pushes it into the base context's resources configuration.
     */
    private void setLang(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

}
