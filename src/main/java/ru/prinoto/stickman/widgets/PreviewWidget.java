/*
 * Plays a scene as a preview animation: playVideo starts a java.util.Timer whose background thread
 * runs mPlayTask every FRAME_DELAY ms. Each tick steps the scene one frame, requests a redraw and
 * reports progress to an optional Handler. When the scene reports its end, the timer is cancelled
 * and the Handler gets FINISH_SIG, or REPLAY_SIG if cycling is on, so any restart is left to the
 * Handler's owner. Audio is started separately from a frame's play time through the shared
 * AudioManager, and stopAll halts both.
 */
package ru.prinoto.stickman.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.audio.AudioData;
import ru.prinoto.stickman.audio.AudioManager;
import ru.prinoto.stickman.units.Scene;

public class PreviewWidget extends StickmanView {

    /**
     * Scene index captured when setScene was last called.
     */
    protected int mLastFrame;
    private Timer mTimer;
    private boolean mIsCycled = false;
    /**
     * Redraw every Nth frame: with 1 each frame is redrawn, with 2 only even indices would be.
     */
    public static int UPDATE_PERIOD = 1;
    /**
     * Message codes sent to mHandler: UPD_SIG carries the new frame index in obj, and the other
     * two mark the end of playback.
     */
    public static final int UPD_SIG = 0;
    public static final int FINISH_SIG = 1;
    public static final int REPLAY_SIG = 2;
    protected Handler mHandler;
    public int mOptionalFPS = 0;
    private android.view.View.OnClickListener mOnSimpleClickListener;

    public PreviewWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        mApplyCamera = true;
        mClipMovieArea = true;
        mDrawBound = false;
        if (!isInEditMode()) {
            setPreviewMode(true);
        }
    }

    public PreviewWidget(Context context) {
        super(context);
        mApplyCamera = true;
        mClipMovieArea = true;
        mDrawBound = false;
        if (!isInEditMode()) {
            setPreviewMode(true);
        }
    }

    public void setOnSimpleClickListener(android.view.View.OnClickListener listener) {
        mOnSimpleClickListener = listener;
    }

    /**
     * Fires the simple click listener for each event delivered and returns false. Since a false
     * return on ACTION_DOWN means Android delivers no further events of that gesture, the listener
     * normally runs once per touch.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mOnSimpleClickListener != null) {
            mOnSimpleClickListener.onClick(this);
        }
        return false;
    }

    @Override
    public void setScene(Scene scene) {
        super.setScene(scene);
        mLastFrame = getScene().getCurrentIndex();
    }

    /**
     * Runs on the Timer's thread, not the UI thread, hence postInvalidate and Handler messages
     * instead of direct UI calls.
     */
    private Runnable mPlayTask = new Runnable() {

        @Override
        public void run() {
            long start = System.currentTimeMillis();
            // At the end the task cancels its own timer before signalling, so no further ticks
            // step past the last frame.
            if (getScene().isEnd()) {
                stopVideo();
                if (mHandler != null) {
                    int sig = mIsCycled ? REPLAY_SIG : FINISH_SIG;
                    mHandler.obtainMessage(sig).sendToTarget();
                }
                long elapsed = System.currentTimeMillis() - start;
                int frames = getScene().getFramesNumber() - 1;
                int slept = StickmanApp.getSettings().FRAME_DELAY * frames;
                Log.d("PreviewWidget", String.format(Locale.getDefault(), "elapsed %d, slept %d, overhead %d", elapsed, slept, elapsed - slept));
                return;
            }

            getScene().showNext();

            if (getScene().getCurrentIndex() % UPDATE_PERIOD == 0) {
                postInvalidate();
            }

            if (mHandler != null) {
                Message m = mHandler.obtainMessage(UPD_SIG);
                m.obj = getScene().getCurrentIndex();
                m.sendToTarget();
            }
        }
    };


    /**
     * stopVideo always clears mTimer first, so each call builds a new Timer. The first tick runs
     * with no delay and already advances past fromFrame; later ticks follow FRAME_DELAY ms after
     * the previous one ends.
     */
    public void playVideo(int fromFrame) {
        stopVideo();

        getScene().setFrame(fromFrame);
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    mPlayTask.run();
                }
            }, 0, StickmanApp.getSettings().FRAME_DELAY);
        }
    }

    public void playVideoAudio(int fromFrame) {
        playVideo(fromFrame);
        playAudio(fromFrame);
    }

    /**
     * Takes a percentage: with 40 frames, 50 selects frame (int)(40 * 0.5) = 20.
     */
    public void setProgress(int i) {
        getScene().setFrame((int) ((float) getScene().getFramesNumber() * (i / 100f)));
        invalidate();
    }

    /**
     * Fraction of the scene played, e.g. index 10 of 40 frames gives 0.25.
     */
    public float getProgress() {
        return getScene().getCurrentIndex() / (float) getScene().getFramesNumber();
    }

    public void setCycled(boolean cycled) {
        mIsCycled = cycled;
    }

    public void stopAll() {
        stopVideo();
        stopAudio();
    }

    private void stopVideo() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void stopAudio() {
        AudioManager.getInstance().stopAll();
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * toCurrent is a frame index, converted to milliseconds of play time. Audio already playing is
     * stopped even when the scene is not a movie or has neither voice nor music, in which case
     * nothing new starts.
     */
    public void playAudio(int toCurrent) {
        stopAudio();

        if (!mScene.isMovie()) {
            return;
        }
        long start = mScene.playtimeInMs(toCurrent);

        AudioManager audioManager = AudioManager.getInstance();
        AudioData audio = mScene.mAudioData;
        if (audioManager.hasVoiceRecorded(audio) || audioManager.hasMusicSelected(audio)) {
            audioManager.startAtTime(audio, start, false);
        }
    }
}
