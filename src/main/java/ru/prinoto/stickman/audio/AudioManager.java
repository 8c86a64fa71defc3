/*
 * Keeps one shared instance that holds every MediaPlayer it has started; startAtTime stops and
 * releases them all, then starts a player for the voice and one for the music, each only when its
 * file exists.
 */
package ru.prinoto.stickman.audio;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Plays a scene's voice and music along with the movie.
 */
public class AudioManager {

    private static final String TAG = "AudioManager";
    private static final AudioManager sInstance = new AudioManager();

    /**
     * Holds only players that started; stopAll releases each one and empties the list.
     */
    private final List<MediaPlayer> mPlayers = new LinkedList<>();

    public static AudioManager getInstance() {
        return sInstance;
    }

    public boolean hasVoiceRecorded(AudioData audio) {
        return exists(audio.mVoicePath);
    }

    public boolean hasMusicSelected(AudioData audio) {
        return exists(audio.mMusicPath);
    }

    /**
     * Starts both tracks at startMs into them; with loopMusic the music repeats until stopped.
     */
    public synchronized void startAtTime(AudioData audio, long startMs, boolean loopMusic) {
        // Stopping first means a new start never plays over the previous tracks.
        stopAll();
        play(audio.mVoicePath, startMs, false);
        play(audio.mMusicPath, startMs, loopMusic);
    }

    public synchronized void stopAll() {
        for (MediaPlayer player : mPlayers) {
            player.stop();
            player.release();
        }
        mPlayers.clear();
    }

    private void play(String path, long startMs, boolean loop) {
        if (!exists(path)) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            player.setLooping(loop);
            // Both tracks seek to the same offset, so they keep step with a movie started at that
            // time.
            player.seekTo((int) startMs);
            player.start();
            mPlayers.add(player);
        } catch (Exception e) {
            Log.e(TAG, "cannot play " + path, e);
            // A player that failed is released here and never added to the list.
            player.release();
        }
    }

    private static boolean exists(String path) {
        // A null path counts as no file.
        return path != null && new File(path).exists();
    }
}
