/*
 * Processes finished export files in the background as a foreground service. Each start command is
 * queued to a single worker HandlerThread, handled in order, and followed by stopSelf with that
 * start id. For each intent the worker reads the file path and the share_data bundle, media-scans
 * the file, and then either posts a notification that opens the file locally or builds ShareData
 * and uploads it with YoutubeUploader, deleting the local file afterwards. A Handler created in
 * onCreate is passed to the uploader.
 */
package ru.prinoto.stickman.share;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.BuildType;
import com.zalivka.commons.utils.EnvUtils;

import java.io.File;
import java.util.Random;

import ru.prinoto.stickman.StickmanApp;

public class ShareService extends Service {
    public static final String TAG = "ShareService";

    /**
     * Keys inside the share_data bundle; SHARE_DESTINATION and EXTRA_DESTINATION hold the same
     * string, so both address the same entry.
     */
    public static final String SHARE_TITLE = "com.zalivka.rigid.share.yt.title";
    public static final String SHARE_DESTINATION = "com.zalivka.rigid.share.yt.destination";
    public static final String SHARE_DESCRIPTION = "com.zalivka.rigid.share.yt.description";
    public static final String SHARE_PRIVACY = "com.zalivka.rigid.share.yt.privacy";
    public static final String SHARE_YT_AUTH_TOKEN = "com.zalivka.rigid.share.yt.token";

    public static final String EXTRA_FILE_PATH = "com.zalivka.rigid.share.yt.filepath";
    public static final String EXTRA_DESTINATION = "com.zalivka.rigid.share.yt.destination";
    public static final String EXTRA_FILE_FORMAT = "file_format";

    private Looper mLooper;
    private Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();

        HandlerThread thread = new HandlerThread("YtShareService");
        thread.start();

        // Created on the thread running onCreate, which for a service is the main thread, so the
        // uploader can post back to it.
        final Handler handler = new Handler();
        mLooper = thread.getLooper();
        mHandler = new Handler(mLooper) {
            @Override
            public void handleMessage(Message msg) {
                onHandleIntent((Intent) msg.obj, handler);
                // stopSelf with a start id stops the service only if no later start has arrived,
                // so queued intents still get handled.
                stopSelf(msg.arg1);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the intent is not redelivered if the process is killed
        // mid-export.
        startForeground();
        // Hand the intent over to the worker thread
        Message msg = mHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mHandler.sendMessage(msg);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the worker thread; messages still queued are dropped.
        mLooper.quit();
        stopForeground(true);
    }

    private void onHandleIntent(Intent intent, Handler handler) {
        String path = intent.getStringExtra(EXTRA_FILE_PATH);
        String destination;

        String format = intent.getStringExtra(EXTRA_FILE_FORMAT);
        // A GIF whose file is missing is skipped before the share bundle is read.
        if (".gif".equals(format)
                && !new File(path).exists()) {
            return;
        }

        Bundle shareBundle = intent.getBundleExtra("share_data");
        String destinationExt = shareBundle.getString(SHARE_DESTINATION);
        // A missing or empty destination falls back to SDCARD, which leads to a local
        // notification.
        destination = TextUtils.isEmpty(destinationExt) ? ShareFragment.SDCARD
                : destinationExt;

        Log.d(TAG, "Sharing file " + path);

        try {
            File file = new File(path);
            if (!file.exists()) {
                return;
            }

            // Temporary generated images are cleared only once the output file is known to exist.
            cleanTempImages();
            EnvUtils.mediascan(file.getAbsolutePath());

            if (ShareFragment.SDCARD.equals(destination)) {
                showLocalFileNotification(getString(R.string.video_ready), file);
            } else {
                String token = shareBundle.getString(SHARE_YT_AUTH_TOKEN);
                String title = shareBundle.getString(SHARE_TITLE);
                String desc = shareBundle.getString(SHARE_DESCRIPTION);
                String privacy = shareBundle.getString(SHARE_PRIVACY);

                ShareData data = new ShareData(destination,
                        title, desc, privacy, file, token);

                Log.d(TAG, "Uploading ");
                YoutubeUploader uploader = new YoutubeUploader(handler, data);
                uploader.upload(this);

                // The local file is removed once upload returns; SDCARD exports keep their file.
                file.delete();
            }

        } finally {
            // Runs on every exit from the try, including the return when the file is missing.
            stopForeground(true);
        }

    }

    void showLocalFileNotification(String text, File dest) {
        NotificationManager notManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The player reads the file through the app's FileProvider; paid builds use their own.
        Uri video = FileProvider.getUriForFile(this, BuildType.isGPlayPaid() ?
                "com.zalivka.animatioo.paid.fileprovider" : "com.zalivka.animatioo.fileprovider", dest);
        Intent openVideoPlayer = new Intent(Intent.ACTION_VIEW, video);
        // A GIF export is opened as a picture, not as a video.
        openVideoPlayer.setDataAndType(video, dest.getName().endsWith(StickmanApp.EXT_GIF) ? "image/gif" : "video/mp4");
        openVideoPlayer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (getPackageManager().queryIntentServices(openVideoPlayer, 0) == null) {
            Toast.makeText(this, "No video player", Toast.LENGTH_SHORT).show();
            return;
        }

        // A random request code keeps each notification's PendingIntent distinct, so earlier
        // notifications still open their own file.
        PendingIntent contentIntent = PendingIntent.getActivity(this, (new Random()).nextInt(), openVideoPlayer, PendingIntent.FLAG_IMMUTABLE);

        Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131492864");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ready")
                .setSmallIcon(R.drawable.icon_gray_small)
                .setContentTitle(getString(R.string.appname))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_gray));

        Notification notification = builder.build();

        // A random notification id lets several ready notifications coexist instead of replacing
        // each other.
        notManager.notify((new Random()).nextInt(), notification);
    }

    /**
     * Deletes only the direct entries of the temp directory; if listFiles returns null, nothing is
     * deleted.
     */
    public static void cleanTempImages() {
        File generatePath = new File(StickmanApp.INTERNAL_TEMP_GENERATE);
        File[] list = generatePath.listFiles();
        if (list != null) {
            for (File f : list) {
                f.delete();
            }
        }
    }

    private void startForeground() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ongoing")
                .setSmallIcon(R.drawable.icon_gray_small)
                .setContentTitle(getString(R.string.appname))
                .setContentText(getString(R.string.video_uploading))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_gray));
        Notification notification = builder.build();
        // The same id is used on every start, so repeated starts update one ongoing notification.
        startForeground(3, notification);
    }

    /**
     * Upload description built by onHandleIntent; url is the only mutable field and is not set
     * here.
     */
    static class ShareData {
        public final String destination;
        public final String title;
        public final String desrc;
        public final String privacy;
        public final String ytToken;
        public final File src;
        public String url;

        private ShareData(String destination,
                          String title,
                          String desrc,
                          String privacy,
                          File src,
                          String ytToken) {
            this.destination = destination;
            this.title = title;
            this.desrc = desrc;
            this.privacy = privacy;
            this.src = src;
            this.ytToken = ytToken;
        }
    }
}
