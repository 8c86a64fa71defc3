package ru.prinoto.stickman.editor2.skeleton;

/**
 * The editors' geometry helpers are the app's (getLength, getAngle...).
 */
public class MathUtils extends ru.prinoto.stickman.utils.MathUtils {
}
