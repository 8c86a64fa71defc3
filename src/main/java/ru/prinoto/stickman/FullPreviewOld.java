/*
 * Plays a full-screen preview of the current scene. onCreate resolves the scene from a content URI
 * (copied to a local file), from a path extra, or from SceneManager, picks one of two overlays and
 * starts asynchronous movie generation. Generation progress and completion arrive on
 * mGenerateHandler, and onMovieReady switches the preview widget to the generated movie scene and
 * starts playback. Playback progress, end and replay signals go to whichever handler the chosen
 * overlay gave the widget. The general overlay adds ads, credits and a tap-to-replay prompt; the
 * variable-speed overlay hosts VariableSpeedFragment, and Apply stores its pivot points and
 * recreates the activity so the movie is regenerated.
 */
package ru.prinoto.stickman;

import ads.AdFragmentInterface;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.MainThread;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.internal.Preconditions;
import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.DevTools;
import com.zalivka.commons.utils.IOUtils;
import com.zalivka.commons.utils.analytics2.Analytics2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import roboguice.inject.InjectView;

import ru.prinoto.stickman.editor2.widget2.VariableSpeedFragment;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.MovieGenerator;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.utils.AdsUtils;
import ru.prinoto.stickman.utils.IntentConnections;
import ru.prinoto.stickman.widgets.PreviewWidget;

public class FullPreviewOld extends BaseRoboActivity implements View.OnClickListener {

    private static final String TAG = "FullPreview";

    /**
     * Set only by setupGeneralOverlay and stays null in variable-speed mode, which is why onStart
     * checks it before refreshing the banner.
     */
    private AdFragmentInterface mAdModule;

    /**
     * These are the intent extras read by onCreate and the overlay setup. readFromUri also writes
     * EXTRA_FULL_PATH, so a content URI goes through the same loading path as a file path.
     */
    public static final String EXTRA_AUTOEXIT = "autoexit";
    public static final String EXTRA_NOADS = "no_ads";
    public static final String EXTRA_CREDITS = "credits";
    public static final String EXTRA_FULL_PATH = "full_path";
    public static final String EXTRA_VARSPEEDS = "varspeeds";
    public static final String EXTRA_START = "start_index";
    public static final String EXTRA_END = "end_index";

    public static final String ACTION_FULL_PATH = "ru.prinoto.stickman.PREVIEW_FULL_PATH";

    protected SceneManager mSceneManager = SceneManager.getInstance();

    @InjectView(R.id.ad_cont)
    private RelativeLayout mBannerCont;

    @InjectView(R.id.tap_replay)
    private TextView mTap;

    @InjectView(R.id.tap_n_ad)
    private LinearLayout mTapNAd;

    @InjectView(R.id.scene_preview)
    protected PreviewWidget mPreviewWidget;

    @InjectView(R.id.preview_timeline)
    private SeekBar mProgress;

    @InjectView(R.id.preview_remove_ad)
    private Button mRemoveAd;

    @InjectView(R.id.var_speed_cont)
    private FrameLayout mVarSpeedCont;

    @InjectView(R.id.varspeed_apply)
    private Button mVSApply;

    @InjectView(R.id.varspeed_replay)
    private Button mVSPlay;

    /**
     * Result of the asynchronous movie generation. It is read in mGenerateHandler once the
     * generator signals it is done, and cancelled in onStop. It stays null if the executor
     * rejected the task.
     */
    private Future<Scene> mMovieFuture;

    private VariableSpeedFragment mVarSpeedFragment;

    private boolean mAutoExit = false;

    private boolean mNoAds = false;

    private boolean mShowCredits;

    private boolean mVarSpeedsMode = false;

    /**
     * True when the general overlay chose to load an interstitial instead of showing the banner.
     * It gates interstitial handling in onBackPressed and onDestroy.
     */
    boolean mTryInterstitial = false;

    /**
     * Playback signals for the general overlay, delivered by PreviewWidget once
     * setupGeneralOverlay hands it this handler.
     */
    private Handler mPlaybackHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                // playback progress
                case PreviewWidget.UPD_SIG:
                    // Scales the widget's progress by 100 and truncates the result, so 0.427
                    // becomes 42 on the seek bar.
                    mProgress.setProgress((int) (100 * mPreviewWidget.getProgress()));
                    break;

                // playback finished
                case PreviewWidget.FINISH_SIG:
                    stopPlayback();

                    // With autoexit the activity closes as soon as playback ends, before any
                    // replay prompt or ad is shown.
                    if (mAutoExit) {
                        finish();
                        return true;
                    }

                    mTapNAd.setVisibility(View.VISIBLE);
                    if (mNoAds) {
                        mRemoveAd.setVisibility(View.GONE);
                    } else {
                        mRemoveAd.setVisibility(View.VISIBLE);
                        // An interstitial is considered only when the banner container is hidden,
                        // which setupGeneralOverlay does when it decides to load an interstitial
                        // instead.
                        boolean wantInterstitial = !mNoAds
                                && mBannerCont.getVisibility() == View.GONE
                                && AdsUtils.shouldLoadInterstitial();
                        if (wantInterstitial && InterstitialCallback.isInterstitialLoaded()) {
                            InterstitialCallback.showInterstitial(FullPreviewOld.this);
                            AdsUtils.onInterstitialShown(true);
                        }
                    }

                    break;

                // start audio
                case PreviewWidget.REPLAY_SIG:
                    mPreviewWidget.playVideoAudio(0);
                    break;
            }
            return true;
        }
    });

    /**
     * Built while the activity is created, so its messages run on the main thread, which
     * onMovieReady requires.
     */
    private Handler mGenerateHandler = new Handler(message -> {
        switch (message.what) {
            // movie generation progress
            case MovieGenerator.SIGNAL_FRAME_COMPLETED:
                int cur = message.arg1;
                int max = message.arg2;
                // Integer percentage of frames done out of the total: 3 of 8 gives 300 / 8 = 37.
                int percent = 100 * cur / max;

                mTap.setText(getString(R.string.preparing) + " " + percent + "%");
                break;

            // movie generation finished
            case MovieGenerator.SIGNAL_GENERATOR_IS_DONE:
                try {
                    // Reached only after the generator reports it is done. get() then returns the
                    // finished movie scene or rethrows the generator's failure wrapped in
                    // ExecutionException. A future cancelled in onStop ends up in the first catch.
                    onMovieReady(mMovieFuture.get());
                } catch (CancellationException | InterruptedException e) {
                    Log.d(TAG, "cancelled: ");
                } catch (ExecutionException e) {
                    Toast.makeText(FullPreviewOld.this, R.string.error, Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "error: ", e);
                    DevTools.sendStacktrace(FullPreviewOld.this, e);
                }
                break;
        }
        return false;
    });

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A content URI is copied to a local file first. readFromUri puts that file's path into
        // EXTRA_FULL_PATH, so the next block loads it like any other path.
        if (getIntent().getData() != null) {
            readFromUri(getIntent().getData());
        }

        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_FULL_PATH)) {
            String path = getIntent().getStringExtra(EXTRA_FULL_PATH);
            Scene scene = null;
            try {
                // A scene loaded from a path replaces the shared current scene. If loading fails,
                // the activity closes before any layout is set.
                scene = mSceneManager.getSceneFromPath(path);
                mSceneManager.setCurrentScene(scene);
            } catch (Exception e) {
                e.printStackTrace();
                finish();
                return;
            }
        }

        // With fewer than two frames there is nothing to play, so the preview closes. When neither
        // extra is given, the scene already current in SceneManager is used.
        if (mSceneManager.getCurrentScene().getFramesNumber() <= 1) {
            finish();
            return;
        }

        // Variable-speed mode never shows ads. The general mode also skips ads when they are
        // hidden globally or when the intent asks for no ads or for auto-exit.
        mVarSpeedsMode = getIntent().getBooleanExtra(EXTRA_VARSPEEDS, false);
        if (mVarSpeedsMode) {
            mNoAds = true;
            setupEffectsOverlay();
        } else {
            mNoAds = AdsUtils.hideAds() || getIntent().getBooleanExtra(EXTRA_NOADS, false)
                    || getIntent().getBooleanExtra(EXTRA_AUTOEXIT, false);
            if (!mNoAds) {
                InterstitialCallback.init(this);
            }
            setupGeneralOverlay();
        }

        // setContentView fills the injected views, so a null seek bar means the overlay setup
        // never set the layout.
        if (mProgress == null) {
            Toast.makeText(this, "Inflating error 158", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging the seek bar pauses playback; in general mode the tap overlay is hidden
                // as well.
                stopPlayback();
                if (!mVarSpeedsMode) mTapNAd.setVisibility(View.GONE);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only drags by the user seek the widget; otherwise the playback handlers' own
                // setProgress calls would feed back into it.
                if (fromUser) {
                    mPreviewWidget.setProgress(progress);
                    if (mVarSpeedsMode) {
                        // Each generated movie frame keeps mOriginFrameIndex, the index of the
                        // scene frame it came from, and the speed editor highlights that index.
                        mVarSpeedFragment.hlFrame(
                                mPreviewWidget.getScene().getFrameByIndex(mPreviewWidget
                                        .getScene().getCurrentIndex()).mOriginFrameIndex);
                    }
                }
            }
        });
        // Hidden until the movie has been generated; onMovieReady and play show it again.
        mProgress.setVisibility(View.GONE);

        if (!mVarSpeedsMode) {
            mTapNAd.setVisibility(View.VISIBLE);
            mTap.setText(R.string.preparing);
        }

        // Generation starts last, once the handlers and views it reports to are ready.
        preparePreviewAsync();
    }

    /**
     * Sets the layout, attaches a retained SquareBanner fragment and gives the preview widget the
     * general playback handler.
     */
    private void setupGeneralOverlay() {
        final Scene scene = mSceneManager.getCurrentScene();

        try {
            setContentView(R.layout.full_preview2mode);
            mAdModule = new SquareBanner();

            Fragment adModuleFragment = (Fragment) mAdModule;
            adModuleFragment.setRetainInstance(true);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.ad_fragment_subst, adModuleFragment).commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }

        mPreviewWidget.setScene(scene);
        mPreviewWidget.updateViewportProps();
        mPreviewWidget.fitSceneIntoScreen();

        mPreviewWidget.setHandler(mPlaybackHandler);

        mVarSpeedCont.setVisibility(View.GONE);
        mTapNAd.setVisibility(View.VISIBLE);

        mShowCredits = getIntent().getBooleanExtra(EXTRA_CREDITS, false);
        // Credits are shown only when the intent requests them and the scene has a non-empty
        // author.
        mShowCredits &= !TextUtils.isEmpty(scene.mMetadata.mAuthor);

        mAutoExit = getIntent().getBooleanExtra(EXTRA_AUTOEXIT, false);
        mTap.setOnClickListener(this);
        mRemoveAd.setOnClickListener(this);
        // The remove-ads button appears only after playback finishes.
        mRemoveAd.setVisibility(View.GONE);

        // Without ads the banner space is hidden. When an interstitial is due, the banner is
        // hidden too and the interstitial is loaded instead; the finish signal checks for it
        // later.
        if (mNoAds) {
            mBannerCont.setVisibility(View.GONE);
        } else if (AdsUtils.shouldLoadInterstitial()) {
            mBannerCont.setVisibility(View.GONE);
            InterstitialCallback.init(this);
            InterstitialCallback.doLoadInterstitial(this);
            mTryInterstitial = true;
        }
    }

    /**
     * Builds the variable-speed layout: no ad fragment, the speed controls visible, and its own
     * handler that keeps the seek bar and the editor's highlighted frame in step with playback.
     */
    private void setupEffectsOverlay() {
        final Scene scene = mSceneManager.getCurrentScene();

        try {
            setContentView(R.layout.full_preview2mode);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }

        mPreviewWidget.setScene(scene);
        mPreviewWidget.updateViewportProps();
        mPreviewWidget.fitSceneIntoScreen();

        mVSPlay.setOnClickListener(this);
        mVSApply.setOnClickListener(this);

        mVarSpeedCont.setVisibility(View.VISIBLE);
        mTapNAd.setVisibility(View.GONE);

        // The mVarSpeedFragment this handler uses is assigned just below.
        mPreviewWidget.setHandler(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == PreviewWidget.UPD_SIG) {
                    mProgress.setProgress((int) (100 * mPreviewWidget.getProgress()));
                    mVarSpeedFragment.hlFrame(frame().mOriginFrameIndex);
                } else if (msg.what == PreviewWidget.FINISH_SIG) {
                    // When playback ends, the speed controls are shown again and stopPlayback
                    // chooses between Apply and Replay.
                    mVarSpeedCont.setVisibility(View.VISIBLE);
                    stopPlayback();
                } else if (msg.what == MovieGenerator.SIGNAL_FRAME_COMPLETED) {
                    int cur = msg.arg1;
                    int max = msg.arg2;
                    int percent = 100 * cur / max;

                    mTap.setText(getString(R.string.preparing) + " " + percent + "%");
                } else if (msg.what == PreviewWidget.REPLAY_SIG) {
                    mPreviewWidget.playVideoAudio(0);
                }

                return true;
            }
        }));

        mVarSpeedFragment = new VariableSpeedFragment();
        // The fragment returns the pivot points it will edit, set up for the scene's frame count,
        // and these are stored back on the scene.
        scene.mPivotPoints = mVarSpeedFragment.setPivotPoints(
                scene.mPivotPoints, scene.getFramesNumber(), false);
        mVarSpeedFragment.mHlFrame = 0;
        getFragmentManager().beginTransaction()
                .add(R.id.var_speed_frame_cont, mVarSpeedFragment)
                .commit();

        // Both buttons stay hidden while the movie is generated; onMovieReady shows Replay.
        mVSApply.setVisibility(View.GONE);
        mVSPlay.setVisibility(View.GONE);
        // Any event from the speed editor counts as a change to the speeds: Replay is hidden and
        // Apply is shown.
        mVarSpeedFragment.mEventHandler = new Handler(message -> {
            mVSPlay.setVisibility(View.GONE);
            mVSApply.setVisibility(View.VISIBLE);
            return true;
        });

    }

    /**
     * The current frame of the scene the widget is playing, which after generation is the movie
     * scene rather than the edited one.
     */
    private Frame frame() {
        return mPreviewWidget.getScene().currentFrame();
    }


    /**
     * Copies the URI's content to a randomly named .ats file in the app's internal utility
     * directory and records that file's path in the intent.
     */
    private void readFromUri(Uri uri) {
        try {

            InputStream inp = getContentResolver().openInputStream(uri);

            File outFile = new File(StickmanApp.INTERNAL_UTIL, new Random().nextInt() + ".ats");
            outFile.delete();
            outFile.createNewFile();
            // Try-with-resources closes both streams even when the copy throws.
            try (InputStream in = inp; FileOutputStream fos = new FileOutputStream(outFile)) {
                IOUtils.copyLarge(in, fos);
            }

            getIntent().putExtra(EXTRA_FULL_PATH, outFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onStart() {
        // A failure in the superclass or ad lifecycle calls closes the activity instead of letting
        // the exception escape; onStop and onDestroy do the same.
        try {
            super.onStart();
            InterstitialCallback.onStart(this);
        } catch (Throwable e) {
            e.printStackTrace();
            finish();
            return;
        }

        if (!mVarSpeedsMode && mAdModule != null && !mNoAds) {
            // Milliseconds since the banner last loaded, converted to whole seconds: 95500 ms
            // gives 95. The banner refreshes only when that exceeds REFRESH_PERIOD. The timestamp
            // is static, so loads from other instances count too.
            long sinceLoaded = System.currentTimeMillis() - SquareBanner.mLastLoaded;
            sinceLoaded /= 1000;
            if (sinceLoaded > SquareBanner.REFRESH_PERIOD) {
                SquareBanner.mLastLoaded = System.currentTimeMillis();
                mAdModule.refresh();
            }
        }
    }

    @Override
    protected void onStop() {
        // Leaving the screen stops playback and cancels generation, interrupting the worker if it
        // is still running.
        stopPlayback();
        if (mMovieFuture != null) {
            mMovieFuture.cancel(true);
        }
        try {
            super.onStop();
            InterstitialCallback.onStop(this);
        } catch (Throwable e) {
            e.printStackTrace();
            finish();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        InterstitialCallback.onPause(this);
        stopPlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        InterstitialCallback.onResume(this);
    }

    @Override
    public void onBackPressed() {
        // The interstitial gets the first chance to handle Back, but only in general mode after
        // one was loaded. If it does not consume the press, normal Back runs.
        if (mVarSpeedsMode || !mTryInterstitial) {
            super.onBackPressed();
        } else if (!InterstitialCallback.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
        } catch (Throwable e) {
            e.printStackTrace();
            finish();
            return;
        }
        if (!mVarSpeedsMode && mTryInterstitial) {
            InterstitialCallback.onDestroy(this);
        }
    }

    /**
     * Saves nothing, so a recreated activity, including one recreated by applyVarSpeed, rebuilds
     * everything from its intent and the shared SceneManager.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }


    private void preparePreviewAsync() {

        // The frame range defaults to the whole scene: with 12 frames it is 0 to 11.
        int start = getIntent().getIntExtra(EXTRA_START, 0);
        int end = getIntent().getIntExtra(EXTRA_END, mSceneManager.getCurrentScene().getFramesNumber() - 1);

        try {
            mMovieFuture = mSceneManager.prepareCurrentMovieAsync(start, end, mGenerateHandler);
        } catch (RejectedExecutionException e) {
            Log.d(TAG, "preparePreviewAsync: task rejected");
        }
    }

    /**
     * Resumes from the current frame unless fromStart is true, shows the seek bar and hides
     * whichever overlay the mode uses.
     */
    public void play(boolean fromStart) {
        mPreviewWidget.playVideoAudio(fromStart ? 0 : mPreviewWidget.getScene().getCurrentIndex());
        mProgress.setVisibility(View.VISIBLE);
        if (mVarSpeedsMode) {
            mVSPlay.setVisibility(View.GONE);
        } else {
            mTapNAd.setVisibility(View.GONE);
            mRemoveAd.setVisibility(View.GONE);
        }
    }

    /**
     * In variable-speed mode, edited speeds offer Apply and unedited ones offer Replay.
     */
    public void stopPlayback() {
        mPreviewWidget.stopAll();
        if (mVarSpeedsMode) {
            if (mVarSpeedFragment.mTampered) {
                mVSApply.setVisibility(View.VISIBLE);
                mVSPlay.setVisibility(View.GONE);
            } else {
                mVSApply.setVisibility(View.GONE);
                mVSPlay.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tap_replay:
                // onMovieReady sets this tag, so taps during generation do nothing.
                if (mTap.getTag() != null) play(true);
                break;
            case R.id.preview_remove_ad:
                Analytics2.event("purchase_lead_noad");
                startActivity(IntentConnections.purchase(this));
                break;
            case R.id.varspeed_apply:
                applyVarSpeed();
                break;
            case R.id.varspeed_replay:
                // Restarts from the beginning if playback had reached the end; otherwise resumes.
                play(mPreviewWidget.getScene().isEnd());
                break;
        }
    }

    /**
     * Writes the edited pivot points onto the shared current scene and recreates the activity.
     * onCreate then runs again with the same intent and regenerates the movie with the new speeds.
     */
    private void applyVarSpeed() {
        mSceneManager.getCurrentScene().mPivotPoints = mVarSpeedFragment.mPivotPoints;
        recreate();
    }

    @MainThread
    private void onMovieReady(Scene movie) {
        Preconditions.checkNotNull(movie.isMovie());

        // From here on the widget plays the generated movie scene, and the viewport is refitted
        // for it.
        mPreviewWidget.setScene(movie);
        mProgress.setVisibility(View.VISIBLE);

        mPreviewWidget.updateViewportProps();
        mPreviewWidget.fitSceneIntoScreen();

        // Tapping the preview resumes playback from the current frame.
        mPreviewWidget.setOnSimpleClickListener(view -> play(false));

        if (mVarSpeedsMode) {
            mVarSpeedCont.setVisibility(View.VISIBLE);
            mVarSpeedFragment.setPreparingStatus(false);
            mVSPlay.setVisibility(View.VISIBLE);
            mVSApply.setVisibility(View.GONE);
        } else {
            // Marks the tap prompt as active so that onClick starts replay.
            mTap.setTag(true);

            if (mShowCredits) {
                // the author name comes from the scene file, so it is escaped before going into HTML
                String info = String.format(
                        "<big>%1$s - %2$s</big><br>%3$s",
                        getString(R.string.author),
                        TextUtils.htmlEncode(mSceneManager.getCurrentScene().mMetadata.mAuthor),
                        getString(R.string.tap_to_replay));
                mTap.setText(Html.fromHtml(info));
            } else {
                mTap.setText(R.string.tap_to_replay);
            }

            // General mode starts playing at once; variable-speed mode waits for Replay.
            play(true);
        }
    }


}
