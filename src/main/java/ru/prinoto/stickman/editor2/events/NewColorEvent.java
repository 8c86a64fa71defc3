package ru.prinoto.stickman.editor2.events;

/**
 * Posted by PickerFragment when a colour is picked. action is the one the picker was shown for.
 */
public class NewColorEvent {
    public final String action;
    public final int color;

    public NewColorEvent(String action, int color) {
        this.action = action;
        this.color = color;
    }
}
