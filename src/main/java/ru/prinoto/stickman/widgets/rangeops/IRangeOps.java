package ru.prinoto.stickman.widgets.rangeops;

/**
 * Frame range picker that reports the chosen range through an IRangeCallback.
 */
public interface IRangeOps {

    public void setCallback(IRangeCallback callback);

    /**
     *
     * @param initStart frame index (0-based)
     * @param initEnd frame index (0-based)
     */
    public void setInitialRange(int initStart, int initEnd, int framesNumber);
}
