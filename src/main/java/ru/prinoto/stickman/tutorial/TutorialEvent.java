package ru.prinoto.stickman.tutorial;

/**
 * Asks the editor to show a tutorial hint; 0 is the one on choosing a range of frames.
 */
public class TutorialEvent {

    public static final int RANGE = 0;

    public final int mId;

    public TutorialEvent(int id) {
        mId = id;
    }
}
