package ru.prinoto.stickman;

/**
 * The editor. The model posts UpdateEvent whenever the current frame changes under it.
 */
public class MainActivity2 {

    public static class UpdateEvent {}
}
