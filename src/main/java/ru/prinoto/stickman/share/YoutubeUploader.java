/*
 * Uploads a video file to YouTube in one blocking multipart POST and reports the outcome. upload
 * builds a counting multipart entity from the ShareData: a JSON metadata part, then the file. It
 * streams the entity with a fixed length and a bearer token, updating a progress notification as
 * bytes go out. A 2xx answer puts the video's short link in mData.url and posts a notification
 * that opens it; any other outcome or exception ends in Crash.report and a toast, except a
 * missing-channel refusal.
 */
package ru.prinoto.stickman.share;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.IOUtils;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import ru.prinoto.stickman.share.events.NoChannelEvent;
import ru.prinoto.stickman.utils.CountingMultipartEntity;
import ru.prinoto.stickman.utils.Crash;

/**
 * Uploads a video to YouTube (Data API, multipart: the video's snippet and status as JSON, then
 * the file) to the address of R.string.youtube_upload_url, with the token from YoutubeProcessor.
 * Progress goes on ShareService's ongoing notification; the result is a notification with the
 * video's link, or a toast posted through the handler.
 */
class YoutubeUploader {
    private static final String TAG = "YoutubeUploader";

    private final Handler mHandler;
    private final ShareService.ShareData mData;

    YoutubeUploader(Handler handler, ShareService.ShareData data) {
        mHandler = handler;
        mData = data;
    }

    /** Blocks until the server has answered; on success data.url is the video's address. */
    void upload(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder progress = new NotificationCompat.Builder(context, "ongoing")
                .setSmallIcon(R.drawable.icon_gray_small)
                .setContentTitle(context.getString(R.string.appname))
                .setContentText(context.getString(R.string.video_uploading))
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        long size = mData.src.length();
        // One-element array so the progress lambda can keep and change the last percent shown;
        // starting at -1 makes the first callback, even at 0%, post the notification.
        int[] percent = {-1};
        CountingMultipartEntity entity = new CountingMultipartEntity(HttpMultipartMode.STRICT, sent -> {
            // Percent of the file's length sent so far, capped at 100 in case the count runs past
            // the file's length; e.g. 250000 of 1000000 bytes gives 25.
            int p = (int) Math.min(100, 100 * sent / size);
            // Only a change of whole percent posts an update, so even a large file causes about a
            // hundred notifications at most.
            if (p != percent[0]) {
                percent[0] = p;
                nm.notify(3, progress.setProgress(100, p, false).build());
            }
        });
        try {
            JSONObject video = new JSONObject()
                    .put("snippet", new JSONObject().put("title", mData.title).put("description", mData.desrc))
                    .put("status", new JSONObject().put("privacyStatus", mData.privacy));
            entity.addPart("video", new StringBody(video.toString(), ContentType.APPLICATION_JSON));
            entity.addPart("file", new FileBody(mData.src, ContentType.create("video/mp4")));

            HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.youtube_upload_url)).openConnection();
            connection.setDoOutput(true);
            // A known length lets HttpURLConnection stream the body instead of buffering the whole
            // video in memory; the entity must report its exact size for this.
            connection.setFixedLengthStreamingMode(entity.getContentLength());
            connection.setRequestProperty("Authorization", "Bearer " + mData.ytToken);
            // The content type carries the multipart boundary the entity writes, so it must come
            // from that same entity.
            connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
            try (OutputStream out = connection.getOutputStream()) {
                entity.writeTo(out);
            }
            int code = connection.getResponseCode();
            // For 4xx and 5xx codes getInputStream throws, so the error stream is read instead;
            // read turns a null stream into an empty answer.
            String answer = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            Log.d(TAG, "upload: " + code + " " + answer);
            if (code / 100 == 2) {
                mData.url = "https://youtu.be/" + new JSONObject(answer).getString("id");
                notify(context, R.string.video_uploaded, Uri.parse(mData.url));
            } else if (answer.contains("youtubeSignupRequired")) {
                EventBus.getDefault().post(new NoChannelEvent());
                notify(context, R.string.youtube_no_channel, ShareFragment.CREATE_CHANNEL_URI);
            } else {
                // Thrown into the catch below, so an unexpected refusal is reported and shown like
                // any other failure.
                throw new IllegalStateException("Upload refused: " + code + " " + answer);
            }
        } catch (Exception e) {
            Crash.report(e);
            mHandler.post(() -> Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show());
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            IOUtils.copy(in, out);
        }
        return out.toString("UTF-8");
    }

    private static void notify(Context context, int text, Uri link) {
        // A random request code keeps the pending intents of separate result notifications apart.
        PendingIntent open = PendingIntent.getActivity(context, new Random().nextInt(),
                new Intent(Intent.ACTION_VIEW, link), PendingIntent.FLAG_IMMUTABLE);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A random id lets each result notification stay beside earlier ones instead of replacing
        // them.
        nm.notify(new Random().nextInt(), new NotificationCompat.Builder(context, "ready")
                .setSmallIcon(R.drawable.icon_gray_small)
                .setContentTitle(context.getString(R.string.appname))
                .setContentText(context.getString(text))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }
}
