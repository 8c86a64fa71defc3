package ru.prinoto.stickman;

import android.os.Bundle;

import ru.prinoto.stickman.units.Scene;

/**
 * A screen that asks for a range of frames of the scene; the frames strip asks it on a double tap.
 */
public interface IRangeDialog {
    void showRangeDialog(Scene scene, Bundle args);
}
