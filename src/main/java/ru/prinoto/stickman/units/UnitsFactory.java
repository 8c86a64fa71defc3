package ru.prinoto.stickman.units;

/**
 * Kinds of units, and the unit made for each kind.
 */
public class UnitsFactory {

    public enum TYPE { UNIT, SPEECH_BUBBLE }

    public static Unit create(TYPE type, Frame frame) {
        return type == TYPE.SPEECH_BUBBLE ? new SpeechBubble(frame) : new Unit(frame);
    }
}
