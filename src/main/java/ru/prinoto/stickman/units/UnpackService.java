/*
 * Unpacks content on the IntentService worker thread. An intent without a version extra (0)
 * unpacks the embedded packs and demos, unlocks all content on Amazon builds, reloads the manifest
 * and broadcasts "stickman.assets"; a nonzero version unpacks the expansion file at EXTRA_PATH and
 * then broadcasts ACTION_OBB_UNPACKING_READY. A marker file named <version>.obbv in PACKS_DIR
 * records a finished expansion unpack, and isExpansionFileUnpacked checks for it.
 * postOBBUnpackingTask builds and starts such an intent.
 */
package ru.prinoto.stickman.units;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.amplitude.api.Amplitude;
import com.expansion.downloader.Helpers;
import com.expansion.downloader.impl.DownloadNotification;
import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.BuildType;
import com.zalivka.commons.utils.EnvUtils;
import com.zalivka.commons.utils.FileUtils;
import com.zalivka.commons.utils.UIUtils;
import com.zalivka.commons.utils.ZipUtils;

import java.io.File;
import java.io.IOException;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.utils.DbUtils;

public class UnpackService extends IntentService {

    public static final String ACTION_OBB_CHECKING_READY = "UnpackService.action_obb_checking_ready";
    public static final String ACTION_OBB_UNPACKING_READY = "UnpackService.action_unpacking_ready";
    public static final String EXTRA_EXP_VERSION = "extra_version";
    public static final String EXTRA_PATH = "extra_path";

    public UnpackService() {
        super("UnpackService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        if (EnvUtils.isMoreThanOreo()) {
            // When EnvUtils.isMoreThanOreo is true, the service runs in the foreground and shows
            // the "preparing" notification while it works.
            startForeground();
        }

        // A missing extra yields 0, which selects the embedded-assets branch.
        int obbVersion = intent.getIntExtra(EXTRA_EXP_VERSION, 0);

        if (obbVersion == 0) {
            unpackAssets();
            if (EnvUtils.isMoreThanOreo()) {
                stopForeground(true);
            }
        } else {
            unpackOBB(obbVersion, intent.getStringExtra(EXTRA_PATH));
            // Sent whatever the outcome, since unpackOBB catches its own errors and returns
            // normally.
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent(ACTION_OBB_UNPACKING_READY));
        }
    }

    private void unpackAssets() {
        try {
            // An IOException from either step only shows an error toast; the unlock, manifest
            // reload and broadcast still run.
            ExternalPack.unpackAllEmbedded();
            StickmanApp.copyDemosIfNeeded();
        } catch (IOException e) {
            e.printStackTrace();
            UIUtils.niceToast(getString(R.string.error));
        }
        if (BuildType.isAmazon()) {
            DbUtils.unlock(StickmanApp.sInstance, "all");
        }
        Manifest.getInstance().postLoad();
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("stickman.assets"));
    }

    private void unpackOBB(int version, String path) {
        // A version of -1 or an empty path only logs an error.
        if (version != -1 && !TextUtils.isEmpty(path)) {

            try {

                Log.i("_OBB", "unpacking version " + version);
                File dir = new File(StickmanApp.INTERNAL_OBB_UTIL);
                // The scratch directory is emptied first so that leftovers from an earlier run are
                // not unpacked as categories; each top-level entry is then handed to
                // ExternalPack.unpackExternal.
                FileUtils.cleanDirectory(dir);
                ZipUtils.unpackAll(path, StickmanApp.INTERNAL_OBB_UTIL);
                File[] categories = dir.listFiles();
                if (categories != null) {
                    for (File f : categories) {
                        ExternalPack.unpackExternal(f, null);
                    }
                }
                // The marker is written only after every category has unpacked; an exception
                // earlier skips it, so isExpansionFileUnpacked stays false for that version.
                new File(StickmanApp.PACKS_DIR, version + ".obbv").createNewFile();
                FileUtils.cleanDirectory(dir);

                Manifest.getInstance().postLoad();
                Amplitude.getInstance().logEvent("expansion_unpacked_OBB");
            } catch (Exception e) {
                e.printStackTrace();
                UIUtils.niceToast("Cannot unpack assets. Check SD card");
            }

            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The download notification is cancelled whether unpacking succeeded or failed.
            mNotificationManager.cancel(DownloadNotification.NOTIFICATION_ID);
        } else {
            Log.e("UnpackService", "OBB ERROR");
        }
    }

    public static boolean isOBBFileUpToDate() {
        int last = Helpers.checkOBBMapping(StickmanApp.sInstance);
        // A mapping result of 0 makes this false without checking for a marker.
        return last != 0 && isExpansionFileUnpacked(last);
    }

    public static boolean isExpansionFileUnpacked(int version) {
        return new File(StickmanApp.PACKS_DIR, version + ".obbv").exists();
    }

    public static void postOBBUnpackingTask(Context ctx, int version, String obbPath) {
        Intent intent = new Intent(ctx, UnpackService.class);
        intent.putExtra(UnpackService.EXTRA_EXP_VERSION, version);
        intent.putExtra(UnpackService.EXTRA_PATH, obbPath);
        ctx.startService(intent);
    }

    private void startForeground() {
        Notification notification = new NotificationCompat.Builder(this, "ongoing")
                .setSmallIcon(R.drawable.icon_gray_small)
                .setContentTitle(getString(R.string.appname))
                .setContentText(getString(R.string.preparing))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_gray)).build();
        // The notification is posted with id 1 for the foreground service.
        startForeground(1, notification);
    }
}
