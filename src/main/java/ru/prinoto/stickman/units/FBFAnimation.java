/*
 * Holds a unit's frame-by-frame animation settings, which are the period, an optional frame range
 * and a loop flag. They are stored as JSON through the app's shared Gson. @Keep stops shrinking
 * from renaming the fields that Gson reads by reflection.
 */
package ru.prinoto.stickman.units;

import android.support.annotation.Keep;

import ru.prinoto.stickman.StickmanApp;

@Keep
public class FBFAnimation {
    public static final int MIN_PERIOD = 3;
    public static final int MAX_PERIOD = 53;

    public int period;
    /**
     * -1 in both bounds means no range limit; see inRange.
     */
    public int startFrame =-1;
    public int endFrame = -1;
    public String unitname;
    public boolean loop;

    public FBFAnimation(
            String unitname, int period,
            int startFrame, int endFrame,
            boolean loop) {
        this.unitname = unitname;
        this.period = period;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.loop = loop;
    }

    public FBFAnimation(FBFAnimation r) {
        set(r);
    }

    public void set(FBFAnimation r) {
        this.unitname = r.unitname;
        this.period = r.period;
        this.startFrame = r.startFrame;
        this.endFrame = r.endFrame;
        this.loop = r.loop;
    }

    @Override
    public String toString() {
        return StickmanApp.sGson.toJson(this);
    }

    public void fromString(String parse) {
        // The parsed values are copied into this instance, so existing references see the change.
        FBFAnimation other = StickmanApp.sGson.fromJson(parse, FBFAnimation.class);
        set(other);
    }

    public boolean inRange(int index) {
        // Both bounds at -1 accept every index; otherwise the range is inclusive. With 2 and 5,
        // index 5 is in and 6 is out.
        if (startFrame == -1 && endFrame == -1) {
            return true;
        } else if (startFrame <= index && endFrame >= index) {
            return true;
        } else {
            return false;
        }
    }
}
