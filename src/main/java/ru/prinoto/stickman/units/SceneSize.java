package ru.prinoto.stickman.units;

/**
 * Width and height of a scene in scene pixels, with the id and label SceneSizes lists it under.
 */
public class SceneSize {

    public final int id;
    public final int w;
    public final int h;
    public final String name;

    public SceneSize(int id, int w, int h, String name) {
        this.id = id;
        this.w = w;
        this.h = h;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
