package ru.prinoto.stickman.units;

/**
 * Subclasses must implement copy. Reading from a string does nothing by default, and toString is
 * empty.
 */
public abstract class AbstractMeta {


    /**
     * copy of this meta
     */
    abstract AbstractMeta copy();

    // does nothing by default
    void readFromString(String strRepr) {
    }

    @Override
    public String toString() {
        return "";
    }
}
