/*
 * Shows a one-time "what's new" dialog that loops a preview scene loaded from a saved file and
 * offers a button that opens an HTML tutorial. The static maybeShow decides whether to show it
 * from three inputs: the current version code, the version first installed, and a string set in
 * shared preferences. Once the dialog is shown, maybeShow records its tag as seen. Inside the
 * fragment, onViewCreated loads the scene, paints every frame's background, fits the scene into a
 * PreviewWidget and keeps replaying it through a Handler.
 */
package ru.prinoto.stickman.widgets;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.EnvUtils;
import com.zalivka.commons.utils.PrefUtils;
import com.zalivka.commons.utils.ScrProps;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.help.HtmlTutorial;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;

public class WhatsNewFragment extends DialogFragment {

    private static String TAG = "WhatsNewFragment";

    /**
     * Version codes in which the dialog may appear; on any other version code maybeShow returns
     * without showing it.
     */
    private static int[] IN_VERSIONS = {60, 61};
    /**
     * Entry added to the "whatsnew.tips" set once the dialog is shown, so later calls to maybeShow
     * find it and skip the dialog.
     */
    private static String WHATSNEW_TAG = "effects";

    private PreviewWidget mPw;
    private Button mWatchTutorial;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.whatsnew, null);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        FrameLayout holder = (FrameLayout) view.findViewById(R.id.whatsnew_cont);
        mPw = new PreviewWidget(getActivity());
        holder.addView(mPw);

        Scene whatsNewVideo;
        try {
            // Any exception while loading the scene dismisses the dialog instead of showing an
            // empty preview.
            whatsNewVideo = SceneManager.getInstance().getSceneFromPath(StickmanApp.SAVED_DIR + "/~effects.ats");
        } catch (Exception e) {
            e.printStackTrace();
            dismiss();
            return;
        }

        // Every frame gets the same background colour before playback, replacing the background
        // stored in the saved scene.
        for (Frame f : whatsNewVideo.getFrames()) {
            f.setBg("#206194");
        }

        mPw.setScene(whatsNewVideo);
        mPw.setCycled(true);

        int previewSize = EnvUtils.isTablet() ? 400 : 320;
        previewSize = ScrProps.scale(previewSize);

        // Zoom so that the scene width fills the preview size: with a scaled size of 640 and a
        // scene 320 wide, the multiplier is 2.0.
        mPw.mDefaultMultiplier = previewSize / (float) whatsNewVideo.mSize.w;
        mPw.resetViewport(0, 0);

        mPw.playVideo(0);

        // Each REPLAY_SIG message restarts playback with playVideo(0), which keeps the preview
        // looping; other messages are consumed and ignored.
        mPw.setHandler(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // replay the preview from the start
                if (msg.what == PreviewWidget.REPLAY_SIG) {
                    mPw.playVideo(0);
                }
                return true;
            }
        }));

        view.findViewById(R.id.do_watch_tut_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Russian locales get the Russian tutorial and every other language gets the
                // English one.
                String language = Locale.getDefault().getLanguage().toLowerCase();
                Intent i = new Intent(getContext(), HtmlTutorial.class);
                i.putExtra("tut_extra", "ru".equals(language) ? "multiframed_tutorial_ru" : "multiframed_tutorial_en");
                getContext().startActivity(i);
            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Tablets keep a title bar showing the update string, while phones drop it;
        // requestWindowFeature has to run here, before the dialog's content is set.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (EnvUtils.isTablet()) {
            dialog.setTitle(R.string.update);
        } else {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    /**
     * The checks run in order: skip on the version first installed, skip on versions not in
     * IN_VERSIONS, and skip if already seen. Only when all three pass is the dialog shown and its
     * tag saved.
     */
    public static void maybeShow(FragmentActivity context) {
        if (EnvUtils.getVersionCode() == PrefUtils.getFirstInstalledVersion()) {
            Log.d(TAG, "not showing on the freshly installed version");
            return;
        }
        if (!contains(IN_VERSIONS, EnvUtils.getVersionCode())) {
            Log.d(TAG, "not showing on this version");
            return;
        }

        // The stored set is copied because a set returned by getStringSet must not be modified,
        // and putting a new instance makes the change persist.
        Set<String> seen = new HashSet<>(PrefUtils.getPrefs().getStringSet("whatsnew.tips", new HashSet<>()));
        if (seen.contains(WHATSNEW_TAG)) {
            Log.d(TAG, "has been shown already");
            return;
        }

        WhatsNewFragment wnm = new WhatsNewFragment();
        wnm.show(context.getSupportFragmentManager(), "whatsnew");

        seen.add(WHATSNEW_TAG);
        PrefUtils.getPrefs().edit().putStringSet("whatsnew.tips", seen).apply();
    }

    /**
     * Linear scan over the array; an empty array gives false.
     */
    private static boolean contains(int[] a, int v) {
        for (int a1 : a) {
            if (a1 == v) {
                return true;
            }
        }
        return false;
    }
}
