package ru.prinoto.stickman.editor2.skeleton;

/**
 * What a custom item tells about itself. An empty name means "use the file name"; a pack "@" or
 * empty means the item belongs to no pack.
 */
public class UnitMeta {
    public String name = "";
    public String pack = "@";
    public String author = "";
}
