package ru.prinoto.stickman.share.gif;

import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The frames of a GIF file as an AnimationDrawable, each shown for the GIF's own delay. All frames
 * are decoded in the constructor.
 */
public class GifAnimationDrawable extends AnimationDrawable {

    /**
     * @param play start the animation; it runs once the drawable is shown
     */
    public GifAnimationDrawable(File file, boolean play) throws IOException {
        StandardGifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(new BitmapPoolAdapter()));
        if (decoder.read(Files.readAllBytes(file.toPath())) != GifDecoder.STATUS_OK) {
            throw new IOException("Not a GIF: " + file);
        }
        for (int i = 0; i < decoder.getFrameCount(); i++) {
            decoder.advance();
            addFrame(new BitmapDrawable(Resources.getSystem(), decoder.getNextFrame()),
                    decoder.getDelay(i));
        }
        if (play) {
            start();
        }
    }
}
