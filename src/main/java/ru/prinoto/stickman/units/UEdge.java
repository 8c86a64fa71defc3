/*
 * A directed link between two skeleton points of a unit, holding both the point objects and their
 * ids so it can be built from ids first and bound to points later with setPoints. Length and angle
 * come from the point coordinates; proximity is the start point's depth below a base point, and
 * weight is looked up from the scene by unit name, ids, assets state and flip. The two comparators
 * sort edges in ascending order of proximity and of weight.
 */
package ru.prinoto.stickman.units;

import java.util.Comparator;

import ru.prinoto.stickman.utils.MathUtils;

public class UEdge {

    private int mStartId = -1;
    private int mEndId = -1;

    public UPoint mStart;
    public UPoint mEnd;
    public String mName = "";

    UEdge() {}

    UEdge(int start, int end) {
        mStartId = start;
        mEndId = end;
    }

    /**
     * Keeps the ids in step with the points; both points must be non-null.
     */
    public void setPoints(UPoint start, UPoint end) {
        mStart = start;
        mEnd = end;
        mStartId = mStart.getId();
        mEndId = mEnd.getId();
    }

    public double getLength() {
        return Math.hypot(mStart.x - mEnd.x, mStart.y - mEnd.y);
    }

    public String toString() {
        return "Edge[" + mName + "], start:" + mStart + ", end:" + mEnd;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Compares by identity, not by coordinates.
     */
    public boolean doesPointBelong(UPoint point) {
        return mStart == point || mEnd == point;
    }

    public boolean isRootEdge() {
        return mStart.isBase();
    }

    public int getProximity() {
        return mStart.getProximity();
    }

    /**
     * The helper's result is taken as radians and converted to degrees, the unit Matrix rotations
     * use.
     */
    public float getAngle() {
        double angle = MathUtils.getAngle(mStart.x, mStart.y, mEnd.x, mEnd.y);
        return (float) Math.toDegrees(angle);
    }

    public int getWeight() {
        Unit u = mEnd.getHostUnit();
        return u.getScene().getEdgeWeight(SceneHelper.removeNumber(u.getName()), mStartId, mEndId, u.getAssetsState(), u.isFlipped());
    }

    static class ProximityComparator implements Comparator<UEdge> {

        @Override
        public int compare(UEdge lhs, UEdge rhs) {
            return lhs.getProximity() - rhs.getProximity();
        }
    }

    static class LayerComparator implements Comparator<UEdge> {

        @Override
        public int compare(UEdge lhs, UEdge rhs) {
            return lhs.getWeight() - rhs.getWeight();
        }
    }

}
