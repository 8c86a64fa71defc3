package ru.prinoto.stickman.audio;

/**
 * The sound of a scene: a recorded voice and a chosen music file, both played from the movie's
 * start. A null path means none.
 */
public class AudioData {

    public String mVoicePath;
    public String mMusicPath;

    public AudioData copy() {
        AudioData copy = new AudioData();
        copy.mVoicePath = mVoicePath;
        copy.mMusicPath = mMusicPath;
        return copy;
    }
}
