/*
 * A joint in a unit's skeleton: coordinates plus a parent link forming a tree that ends at a base
 * point, with fixed and selected flags, rotation limits for kinematics, and a link to a point of
 * another unit for attachment. getProximity and isDescendantOf walk parent links until they reach
 * a base point, so every non-base point needs a parent chain that ends at one. Attachment pairs a
 * master point with a slave point; attaching fixes the slave side and detaching unfixes both.
 * copy() carries parent and attachment only as ids, not references.
 */
package ru.prinoto.stickman.units;

import android.graphics.Matrix;
import android.graphics.PointF;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.utils.MathUtils;

public class UPoint {

    // tree structure
    public float x;
    public float y;
    public boolean mFixed = false;
    /**
     * Parent id, -1 for none; the mParent reference is set separately.
     */
    public int mParentId = -1;
    protected List<UPoint> mDescendants = new LinkedList<UPoint>();

    private boolean mIsBase = false;
    private boolean mSelected = false;
    private Unit mHostUnit;
    private UPoint mParent;
    public String mSemanticName;
    public boolean mKinematicStop;
    /**
     * Absolute orientation; rotation() turns it into an angle relative to the parent.
     */
    public float orientation;
    // kinematics
    private float mMinRotation;
    private float mMaxRotation;
    private boolean mConstrained;

    /**
     * Tolerance for the rotation limit checks below.
     */
    public static final float ROTATION_PRECISION = 0.0001f;

    /**
     * Values of mAttachable: a master point accepts an attached point, a slave point gets fixed
     * when attached.
     */
    public static final int NON_ATTACHABLE = 0;
    public static final int ATTACHABLE_MASTER = 1;
    public static final int ATTACHABLE_SLAVE = 2;

    /* This a link to other root point from another
    * attachable unit*/
    private UPoint mAttached = null;
    public int mAttachable = NON_ATTACHABLE;
    /**
     * Id and unit name of the attached point; -1 and null when nothing is attached.
     */
    public int mAttachedId = -1;
    public String mAttachedUnitName;

    protected int id = -1;

    public UPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Copies only the coordinates and the parent reference; id, flags and limits keep their
     * defaults.
     */
    public UPoint(UPoint point) {
        x = point.x;
        y = point.y;
        setParent(point.getParent());
    }

    /**
     * Copies id, parent id, flags, limits and attachment ids, but not the parent or attached
     * references, host unit, orientation, selection or descendants, so those must be relinked from
     * the ids.
     */
    public UPoint copy() {
        UPoint res = new UPoint(x, y);
        res.mParentId = mParentId;
        res.setId(id);
        res.setBase(isBase());
        res.setConstrained(mConstrained);
        res.setMinRotation(mMinRotation);
        res.setMaxRotation(mMaxRotation);
        res.mKinematicStop = mKinematicStop;
        res.mFixed = mFixed;
        res.mSemanticName = mSemanticName;
        res.mAttachable = mAttachable;
        res.mAttachedId = mAttachedId;
        res.mAttachedUnitName = mAttachedUnitName;
        return res;
    }

    public void copyCoordFrom(UPoint point) {
        x = point.x;
        y = point.y;
    }

    public String toString() {
        return "UPoint{" +
                (getHostUnit() == null ? "free" : getHostUnit().getName() + "&" + getId()) +
                ", x=" + x +
                ", y=" + y +
                ", mFixed=" + mFixed +
                ", mIsBase=" + mIsBase +
                ", orientation=" + orientation +
                '}';
    }

    public void setParent(UPoint point) {
        mParent = point;
    }

    public UPoint getParent() {
        return mParent;
    }

    public void setFixed(boolean fixed) {
        mFixed = fixed;
    }

    public int isAttachable() {
        return mAttachable;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setBase(boolean base) {
        mIsBase = base;
    }

    public boolean isBase() {
        return mIsBase;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setOwnUnit(Unit unit) {
        mHostUnit = unit;
    }

    public Unit getHostUnit() {
        return mHostUnit;
    }

    /**
     * Counts parent steps up to the base point: a base returns 0, and in a chain base, hip, knee
     * the knee returns 2.
     */
    public int getProximity() {
        int proximity = 0;
        UPoint current = this;
        while (!current.isBase()) {
            current = current.getParent();
            ++proximity;
        }
        return proximity;
    }

    /**
     * A point is not its own descendant, and a base point has no ancestors, so both cases give
     * false.
     */
    public boolean isDescendantOf(UPoint potentialParent) {
        if (potentialParent == this) {
            return false;
        }
        UPoint currentParent = this;
        while (!currentParent.isBase()) {
            currentParent = currentParent.getParent();
            if (currentParent == potentialParent) {
                return true;
            }
        }
        return false;
    }

    public float getDistanceFromParent() {
        if (isBase()) {
            return 0;
        }
        float xDist = getParent().x - x;
        float yDist = getParent().y - y;
        return (float)Math.sqrt(xDist * xDist + yDist * yDist);
    }

    public void add(UPoint point) {
        x += point.x;
        y += point.y;
    }

    public void minus(UPoint a) {
        x -= a.x;
        y -= a.y;
    }

    public boolean isFixed() {
        return mFixed;
    }

    public void reset() {
        x = 0;
        y = 0;
    }

    /**
     * Only master points can have a slave; slave and non-attachable points return false from both
     * checks.
     */
    public boolean hasSlave() {
        return mAttachable == ATTACHABLE_MASTER && mAttached != null;
    }

    public boolean isVacant() {
        return mAttachable == ATTACHABLE_MASTER && mAttached == null;
    }

    /**
     * Requires an attached point, as after hasSlave() returned true.
     */
    public Unit getSlave() {
        return mAttached.getHostUnit();
    }

    /**
     * Detaching clears the stored id and name and unfixes both this point and the old partner.
     * Attaching needs the partner's host unit set and fixes this point only when it is a slave;
     * the partner itself is left unchanged.
     */
    public void setAttached(UPoint point) {
        if (point == null) {
            mAttachedId = -1;
            mAttachedUnitName = null;
            setFixed(false);
            if (mAttached != null) {
                mAttached.setFixed(false);
                mAttached = null;
            }
        }
        else {
            mAttached = point;
            mAttachedId = mAttached.getId();
            mAttachedUnitName = mAttached.getHostUnit().getName();
            if (mAttachable == ATTACHABLE_SLAVE) {
                setFixed(true);
            }
        }
    }

    public UPoint getAttached() {
        return mAttached;
    }

    public float distance(UPoint u) {
        return MathUtils.getLength(x, y, u.x, u.y);
    }

    public float distance(PointF pf) {
        return MathUtils.getLength(x, y, pf.x, pf.y);
    }

    public PointF coordinates() {
        return new PointF(x, y);
    }

    /**
     * Transforms the point in place by the matrix.
     */
    public void map(Matrix m) {
        float[] pnts = new float[]{x, y};
        m.mapPoints(pnts);
        x = pnts[0];
        y = pnts[1];
    }

    /**
     * Two units count as connected when their getRootMaster() results are the same object.
     */
    public boolean connectedTo(Unit u) {
        if (u == null || getHostUnit() == null) return false;
        return getHostUnit().getRootMaster() == u.getRootMaster();
    }

    /**
     * Orientation relative to the parent, after normalizing it against the parent's orientation; a
     * base point has rotation 0.
     */
    public float rotation() {
        if (isBase()) return 0;
        return MathUtils.normalizeAngle(orientation, getParent().orientation) - getParent().orientation;
    }

    public float getMinRotation() {
        return mMinRotation;
    }

    public void setMinRotation(float minRotation) {
        mMinRotation = minRotation;
    }

    public float getMaxRotation() {
        return mMaxRotation;
    }

    public void setMaxRotation(float maxRotation) {
        mMaxRotation = maxRotation;
    }

    public boolean isConstrained() {
        return mConstrained;
    }

    public void setConstrained(boolean constrained) {
        mConstrained = constrained;
    }

    /**
     * Unconstrained points pass all four checks. The Met checks accept rotations within the limits
     * widened by ROTATION_PRECISION, the Hit checks only rotations within that distance of a
     * limit; with min -30, a rotation of -30.00005 both meets and hits it.
     */
    public boolean minConstraintMet() {
        return !isConstrained() || rotation() - getMinRotation() >= -ROTATION_PRECISION;
    }

    public boolean maxConstraintMet() {
        return !isConstrained() || rotation() - getMaxRotation() <= ROTATION_PRECISION;
    }

    public boolean minConstraintHit() {
        return !isConstrained() || Math.abs(rotation() - getMinRotation()) < ROTATION_PRECISION;
    }

    public boolean maxConstraintHit() {
        return !isConstrained() || Math.abs(rotation() - getMaxRotation()) < ROTATION_PRECISION;
    }

}
