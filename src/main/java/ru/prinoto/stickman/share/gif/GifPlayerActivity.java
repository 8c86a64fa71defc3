/*
 * Shows a GIF file, whose path comes in an intent extra, looping in an image view, and lets the
 * user share that same file. onCreate reads the path into mPath, builds the looping drawable from
 * it and wires the share button. The button's click handler reads the same mPath later. Sharing
 * goes through a FileProvider content URI whose authority is chosen by build type.
 */
package ru.prinoto.stickman.share.gif;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.BuildType;
import com.zalivka.commons.utils.UIUtils;

import java.io.File;
import java.io.IOException;

import ru.prinoto.stickman.BaseRoboActivity;

public class GifPlayerActivity extends BaseRoboActivity {
    public static final String EXTRA_PATH = "gif_path";
    private String mPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UIUtils.basicWindowSetup(this);
        setContentView(R.layout.gif_viewer);

        ImageView iv = findViewById(R.id.gif_viewer);

        try {
            // mPath is assigned before decoding, so if the drawable throws an IOException the path
            // is still there for the share button.
            mPath = getIntent().getStringExtra(EXTRA_PATH);
            File f = new File(mPath);
            GifAnimationDrawable gif1 = new GifAnimationDrawable(f, true);
            iv.setImageDrawable(gif1);
            gif1.setOneShot(false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Button shareBtn = findViewById(R.id.gif_share);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or missing path means there is nothing to share, so the click does
                // nothing.
                if (TextUtils.isEmpty(mPath)) {
                    return;
                } else {
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    // The authority must match the FileProvider declared for the running build:
                    // the paid Google Play build uses the paid authority and every other build
                    // uses the plain one. With a mismatch, getUriForFile throws instead of
                    // returning a URI.
                    share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(GifPlayerActivity.this,
                            BuildType.isGPlayPaid() ? "com.zalivka.animatioo.paid.fileprovider" :
                            "com.zalivka.animatioo.fileprovider", new File(mPath)));
                    share.setType("image/gif");
                    startActivity(share);
                }
            }
        });
    }

}
