package ru.prinoto.stickman.editor2.pack;

/**
 * The pack's meta.txt, written as JSON with the field names ExternalPack.PackMeta reads.
 */
public class PackMeta {
    public String mSysName;
    public String mHumanName;
    public int version;
    public String mAuthor;
}
