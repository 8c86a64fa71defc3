/*
 * Runs on the IntentService worker thread: loads a scene from the given path, turns it into a
 * movie scene, renders each frame to a bitmap and streams the pixels through a FrameSink into
 * either the jcodec MP4 encoder or the GIF encoder. Both writers share render, which reuses one
 * pixel buffer, so each sink must consume a frame before returning. On any exception the partial
 * file is deleted and an error toast is shown; on success ShareService is started with the file
 * path, its extension and the caller's share_data bundle.
 */
package ru.prinoto.stickman.share;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;
import com.zalivka.animatioo.R;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.MovieGenerator;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.utils.Crash;
import ru.prinoto.stickman.widgets.StickmanView;

/**
 * Makes the movie of a saved scene ("path"), draws its frames and encodes them into "name".mp4
 * (H.264) or, for "format" = "format_gif", "name".gif in the movies folder, then hands the file to
 * ShareService with "share_data". Jobs run one at a time on the service's thread.
 */
public class FramesGeneratorService extends IntentService {
    private static final String TAG = "FramesGeneratorService";

    private static final String FORMAT_VIDEO = "format_video";
    private static final String FORMAT_GIF = "format_gif";

    private interface FrameSink {
        void add(int[] argb) throws IOException;
    }

    public FramesGeneratorService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean gif = FORMAT_GIF.equals(intent.getStringExtra("format"));
        String name = intent.getStringExtra("name");
        // The output path is fixed before the try so the catch can delete a half-written file.
        File out = new File(gif ? StickmanApp.getGifForName(name) : StickmanApp.getVideoForName(name));
        try {
            Scene scene = SceneManager.getInstance().getSceneFromPath(intent.getStringExtra("path"));
            Scene movie = new MovieGenerator(null, true).generate(scene);
            out.getParentFile().mkdirs();
            if (gif) {
                writeGif(movie, out);
            } else {
                writeVideo(movie, out);
            }
        } catch (Exception e) {
            Log.e(TAG, "generating failed", e);
            Crash.report(e);
            out.delete();
            // A toast needs a thread with a looper, so it is posted to the main thread instead of
            // shown from this worker.
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(StickmanApp.sInstance, R.string.error, Toast.LENGTH_SHORT).show());
            return;
        }

        Intent share = new Intent(this, ShareService.class);
        share.putExtra(ShareService.EXTRA_FILE_PATH, out.getAbsolutePath());
        share.putExtra(ShareService.EXTRA_FILE_FORMAT, gif ? StickmanApp.EXT_GIF : StickmanApp.EXT_MP4);
        share.putExtra("share_data", intent.getBundleExtra("share_data"));
        startService(share);
    }

    /** Draws every movie frame as the preview shows it and passes the top-left w x h pixels on. */
    private void render(Scene movie, int w, int h, FrameSink sink) throws IOException {
        StickmanView view = new StickmanView(this);
        view.setPreviewMode(true);
        view.setScene(movie);
        // Sized to w x h, which for video may be a pixel narrower or shorter than the bitmap, so
        // the extra column or row is dropped.
        int[] pixels = new int[w * h];
        for (int i = 0; i < movie.getFramesNumber(); i++) {
            movie.setCurrentIndex(i);
            Bitmap frame = view.makeBitmapFromCurrentFrame(1.0f);
            frame.getPixels(pixels, 0, w, 0, 0, w, h);
            // Recycled at once so only one frame bitmap is alive at a time.
            frame.recycle();
            sink.add(pixels);
        }
    }

    private void writeVideo(Scene movie, File out) throws IOException {
        // 4:2:0 video needs even sides
        int w = movie.mSize.w & ~1;
        int h = movie.mSize.h & ~1;
        SeekableByteChannel channel = NIOUtils.writableChannel(out);
        try {
            SequenceEncoder encoder = SequenceEncoder.createWithFps(channel,
                    Rational.R(StickmanApp.getSettings().FPS, 1));
            Picture picture = Picture.create(w, h, ColorSpace.RGB);
            byte[] rgb = picture.getPlaneData(0);
            render(movie, w, h, pixels -> {
                // jcodec keeps 8-bit samples shifted down by 128
                for (int i = 0, j = 0; i < pixels.length; i++) {
                    int c = pixels[i];
                    // Each ARGB int becomes three bytes in R, G, B order with alpha dropped; a
                    // channel of 255 is stored as 127 and 0 as -128.
                    rgb[j++] = (byte) (((c >> 16) & 0xff) - 128);
                    rgb[j++] = (byte) (((c >> 8) & 0xff) - 128);
                    rgb[j++] = (byte) ((c & 0xff) - 128);
                }
                encoder.encodeNativeFrame(picture);
            });
            // Writes the container's closing data; the file is incomplete without it.
            encoder.finish();
        } finally {
            NIOUtils.closeQuietly(channel);
        }
    }

    private void writeGif(Scene movie, File out) throws IOException {
        int w = movie.mSize.w;
        int h = movie.mSize.h;
        OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
        try {
            GifEncoder encoder = new GifEncoder(os, w, h, 0);
            // players show delays under 2/100 s as 1/10 s
            ImageOptions options = new ImageOptions()
                    .setDelay(Math.max(20, 1000 / StickmanApp.getSettings().FPS), TimeUnit.MILLISECONDS);
            render(movie, w, h, pixels -> encoder.addImage(pixels, w, options));
            encoder.finishEncoding();
        } finally {
            os.close();
        }
    }
}
