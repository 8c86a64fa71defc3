package ru.prinoto.stickman.widgets.rangeops;

/**
 * Used to notify that frame range has been changed
 */
public interface IRangeCallback {

    /**
     * Fired when selection has been made
     */
    public void onRangeSelected(int start, int end);

}
