/*
 * Either shares a GIF file at once or plays it with playback controls and a share button,
 * depending on the intent extras. onCreate finishes straight away when the path extra is missing
 * or empty. When the share-only flag is set, it hands the file to share and closes without
 * inflating any layout. Otherwise it decodes the GIF into a drawable, ties the drawable to a media
 * controller that appears on tap, and offers sharing again from a button. share builds the
 * FileProvider URI and shows an error toast when the intent cannot be started.
 */
package ru.prinoto.stickman.share.gif;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.MediaController;
import android.widget.Toast;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.BuildType;
import com.zalivka.commons.utils.EnvUtils;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageButton;

import ru.prinoto.stickman.BaseRoboActivity;

public class GifPlayerActivity2 extends BaseRoboActivity {
    public static final String EXTRA_PATH = "gif_path";
    public static final String EXTRA_SHARE_ONLY = "share_only";

    /**
     * Read once in onCreate from EXTRA_SHARE_ONLY, defaulting to false when the extra is absent.
     */
    private boolean mShareOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mShareOnly = getIntent().getBooleanExtra(EXTRA_SHARE_ONLY, false);
        String path = getIntent().getStringExtra(EXTRA_PATH);
        if (TextUtils.isEmpty(path)) {
            finish();
            return;
        }

        if (mShareOnly) {
            share(new File(path));
            finish();
        } else {
            setContentView(R.layout.gif_player2);
            GifImageButton iv = findViewById(R.id.gif_viewer2);
            GifDrawable gif1 = null;
            // Any failure to decode the file closes the activity, because there is nothing to
            // play.
            try {
                gif1 = new GifDrawable(path);
            } catch (Exception e) {
                e.printStackTrace();
                finish();
                return;
            }
            iv.setImageDrawable(gif1);

            MediaController mediaController = new MediaController(this);
            // The drawable is read back from the button, so the controller drives the GifDrawable
            // instance that the button displays.
            mediaController.setMediaPlayer((GifDrawable)iv.getDrawable());
            mediaController.setAnchorView(iv);
            iv.setOnClickListener((v) -> mediaController.show());

            findViewById(R.id.gif_share).setOnClickListener((v) -> share(new File(path)));
        }

    }

    private void share(File f) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        // The paid Google Play build uses its own provider authority, and all other builds use the
        // plain one.
        Uri shareFor = FileProvider.getUriForFile(this,
                BuildType.isGPlayPaid() ? "com.zalivka.animatioo.paid.fileprovider" :
                "com.zalivka.animatioo.fileprovider", f);
        share.putExtra(Intent.EXTRA_STREAM, shareFor);
        share.setType("image/gif");
        // A false result means the intent could not be started, and the user then sees a generic
        // error toast.
        if (!EnvUtils.startActivitySafely(this, share)) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }
}
