/*
 * Produces the in-between frames for a pair of keyframes. For each step it rebuilds every unit
 * found by name in both keyframes. Each edge turns from its frame0 angle toward its frame1 angle
 * while keeping its frame0 length, and the base point, scale and alpha are blended. The new frame
 * then gets its attachments, a slave-first unit order, slave units snapped to their masters, the
 * arrange order, and tweened background and camera moves. The result is interpolationSteps new
 * frames followed by a clone of frame1, all tagged with frame0's index and the scene's speed mod
 * for it.
 */
package ru.prinoto.stickman.interpolator;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.inject.internal.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.prinoto.stickman.background.PictureMove;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UEdge;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitState;
import ru.prinoto.stickman.utils.MathUtils;

/**
 * Interpolator that keeps constant distances between points
 */
public class ConstantLengthInterpolator implements IInterpolator {

    @Override
    public List<Frame> interpolate(Frame frame0, Frame frame1, int interpolationSteps, Scene scene) {

        List<Frame> intermediate = new ArrayList<Frame>();

        // The index comes from frame0's own scene, while the speed mod is read from the scene
        // passed in at that index.
        int originFrameIndex = frame0.getScene().getIndexOf(frame0);

        float speedMod = scene.getSpeedMod(originFrameIndex); // same mod for all frames


        // create intermediate frames from two given
        for (int j=1; j<interpolationSteps+1; j++) {
            Frame f = new Frame(scene, -1);
            f.mSpeedMod = speedMod;
            f.mOriginFrameIndex = originFrameIndex;

            // for each unit in frame0 we search unit with same name in frame1
            for (Unit u : frame0.getUnits()) {
                Unit v = frame1.findUnitByExactName(u.getName());
                // Units missing from frame1 are left out of every in-between frame; units that
                // exist only in frame1 first appear in the cloned last frame.
                if (v != null) {

                    Unit unit = u.instance(f);

                    UnitState inbetweenState = inbetweenState(u, v, j, interpolationSteps);
                    // The new state is bound to the new unit and installed before
                    // updateInternalState runs.
                    inbetweenState.setOwnUnit(unit);
                    unit.mState = inbetweenState;
                    unit.setName(u.getName());
                    unit.updateInternalState();
                    f.addUnit(unit);
                }
            }

            // Attachments are instantiated only after every matched unit has been added, ahead of
            // the sort and the slave adjustment.
            f.instantiateAttachments();

            // Reordering units by depth of enslavement
            Collections.sort(f.getUnits(), new SlaveryComparator());

            // move attached units to their masters' points
            adjustSlavesPositions(frame0, frame1, f);

            // apply arrange
            f.sortUsingArrange();

            f.setBg(frame0.getBg());

            // in-between background and camera moves
            PictureMove bgInbetweenMove = inbetweenBackground(frame0, frame1, j, interpolationSteps);
            f.mBgMove.set(bgInbetweenMove);
            PictureMove inbetweenMove = inbetweenCamera(frame0, frame1, j, interpolationSteps);
            f.mCameraMove.set(inbetweenMove);

            intermediate.add(f);
        }

        // also add last frame
        Frame last = frame1.clone(scene);
        // The clone of frame1 gets the same speed mod and origin index as the in-between frames.
        last.mSpeedMod = speedMod;
        last.mOriginFrameIndex = originFrameIndex;
        intermediate.add(last);

        // j runs from 1 to interpolationSteps, so the list holds that many frames plus the last
        // one.
        Preconditions.checkState(intermediate.size() == interpolationSteps + 1);
        return intermediate;
    }

    /**
     * Builds unit u's state at step j of steps. Positions and angles use differences from element
     * 0 of the easing arrays, so only how far each curve has moved since its start matters.
     */
    private UnitState inbetweenState(@NonNull Unit u, @NonNull Unit v, int j, int steps) {
        float[] x = Easing.make(Easing.NO, u.getBasePoint().x, v.getBasePoint().x, steps);
        float[] y = Easing.make(Easing.NO, u.getBasePoint().y, v.getBasePoint().y, steps);

        UnitState state = u.copyState(null, false);

        float[] scale = Easing.make(Easing.NO, u.getScale(), v.getScale(), steps);
        float[] alpha = Easing.make(Easing.NO, u.getAlpha(), v.getAlpha(), steps);

        boolean dFlipped = u.isFlipped() != v.isFlipped();
        // When the flip flags differ, no edge is turned: the copy of u made with the flag set is
        // used, and only scale and alpha are blended below.
        if (dFlipped) {
            state = u.copyState(null, true);
        } else {

            for (UEdge ue : u.getEdges()) {

                UEdge ve = v.findEdgeByPointsId(ue.mStart.getId(), ue.mEnd.getId());

                double ua = MathUtils.getAngle(ue.mStart.x, ue.mStart.y, ue.mEnd.x, ue.mEnd.y);
                double va = MathUtils.getAngle(ve.mStart.x, ve.mStart.y, ve.mEnd.x, ve.mEnd.y);

                // Both angles are brought into [0, 2π), so their difference lies in (-2π, 2π).
                ua = normalizeAngle(ua);
                va = normalizeAngle(va);

                float d = (float) (ua - va);

                int sign = 1;

                // Picks the shorter way round. For ua = 350° and va = 10°, d = 340°, so sign = -1
                // and d = 20°, and angle = va - 20° = -10°, the source direction; as d shrinks the
                // edge passes through 0° to 10°. When d < -π only d is wrapped and sign stays 1.
                if (d >= Math.PI) {
                    sign = -1;
                    d = (float)(2*Math.PI - d);
                } else if (d < -Math.PI) {
                    d = (float) (2*Math.PI + d);
                }

                // rotate only dependent point
                float[] dangle = Easing.make(Easing.NO, 0, d, steps);

                // d becomes the rotation still left at step j; with the linear easing it drops by
                // d/(steps+1) per step.
                d -= dangle[j] - dangle[0];

                // The length always comes from the source edge, which keeps edge lengths constant
                // across the tween.
                double l = ue.getLength();

                // get point of destination
                double angle = va + sign*d;
                float y2 = (float) (l * Math.sin(angle));
                float x2 = (float) (l * Math.cos(angle));

                // a base start point is copied from the source unit,
                // any other parent is taken from the already calculated state
                boolean endPointNew = ue.mStart.isBase();
                UPoint dependent = ue.mEnd.copy();
                UPoint parent;
                // A non-base start point is read from the state being built. Its moved position is
                // used if an earlier edge in getEdges already placed it; otherwise the position
                // copied from u is found.
                if (endPointNew) {
                    parent = ue.mStart.copy();
                } else {
                    parent = state.findPointById(ue.mStart.getId()).copy();
                }

                // calculate absolute dependent point position
                dependent.x = parent.x;
                dependent.y = parent.y;
                dependent.x += x2;
                dependent.y += y2;

                // Only edges starting at the base point get the base translation; other points
                // inherit it through their already moved parent.
                if (ue.mStart.isBase()) {
                    // move edge
                    parent.x += x[j] - x[0];
                    parent.y += y[j] - y[0];
                    dependent.x += x[j] - x[0];
                    dependent.y += y[j] - y[0];

                    state.insertPoint(parent);
                }

                dependent.mParentId = parent.getId();
                state.insertPoint(dependent);
            }
        }

        // alpha and scale
        state.scaleAt(state.getBase().x, state.getBase().y, scale[j]);
        state.mAlpha = alpha[j];

        // Parent and edge links are rebuilt once all points have been inserted.
        state.setParentsAndDescendants();
        state.linkEdges();

        return state;
    }


    /**
     * To slave units, find appropriate coordinates.
     * */
    private void adjustSlavesPositions(Frame frame0, Frame frame1, Frame target) {
        // Units are visited in the slave-first order set by the sort.
        for (Unit unit : target.getUnits()) {
            UPoint basePoint = unit.getBasePoint();
            // Only units whose base point is a slave with a set attachment are touched. The frame0
            // and frame1 lookups rely on every unit in target having a same-named unit in both
            // keyframes.
            if (basePoint.mAttachable == UPoint.ATTACHABLE_SLAVE && basePoint.mAttachedId != -1) {
                boolean found = true;
                UPoint point0 = frame0.findUnitByExactName(unit.getName()).mState.findPointById(basePoint.getId());
                UPoint point1 = frame1.findUnitByExactName(unit.getName()).mState.findPointById(basePoint.getId());

                // The attachment is kept only when both keyframes attach the base point to the
                // same point id on a unit of the same name.
                if (point0.mAttachedId != -1 &&
                        point1.mAttachedId != -1 &&
                        point0.mAttachedId == point1.mAttachedId &&
                        point0.mAttachedUnitName.equals(point1.mAttachedUnitName)) {
                    found = true; // fine
                } else {
                    found = false;
                }

                // The master point is looked up in the target frame, so the slave follows its
                // interpolated position; if no such point is found, the unit keeps its own
                // position.
                if (found) {
                    UPoint master = target.findPoint(basePoint.mAttachedUnitName, basePoint.mAttachedId);
                    if (master != null) {
                        unit.moveTo2(master.x, master.y);
                    }
                } else {
                    // An attachment that differs between the keyframes is dropped for this frame.
                    basePoint.setAttached(null);
                }
            }
        }
    }

    private PictureMove inbetweenBackground(Frame f0, Frame f1, int j, int interpolationSteps) {
        // The background is tweened only when both frames use the same background name; otherwise
        // every step keeps frame0's move.
        if (TextUtils.equals(f0.mBgName, f1.mBgName)) {
            List<PictureMove> tween = PictureMove.tween(f0.mBgMove, f1.mBgMove, interpolationSteps);
            return tween.get(j);
        }
        return f0.mBgMove;
    }

    private PictureMove inbetweenCamera(Frame f0, Frame f1, int j, int interpolationSteps) {
        PictureMove move0 = f0.mCameraMove;
        // Equal camera moves are returned as they are, without building a tween list.
        if (move0.equals(f1.mCameraMove)) {
            return move0;
        }
        List<PictureMove> tween = PictureMove.tween(f0.mCameraMove, f1.mCameraMove, interpolationSteps);
        return tween.get(j);
    }


    ////////// HELPERS /////////////

    private double normalizeAngle(double a) {
        // Wraps by one turn only: -π/2 becomes 3π/2, while inputs more than a turn out of range
        // stay outside [0, 2π).
        if (a < 0) {
            return 2*Math.PI + a;
        }
        if (a >= 2*Math.PI) {
            return a - 2*Math.PI;
        }
        return a;
    }



    ////////// COMPARATORS /////////////

    /**
     * Orders units by the depth of their enslavement, deepest slaves first.
     */
    private static class SlaveryComparator implements Comparator<Unit> {

        @Override
        public int compare(Unit lhs, Unit rhs) {
            // The reversed operands give descending depth, so the deepest slaves sort first.
            return calcSlaveProximity(rhs) - calcSlaveProximity(lhs);
        }

        /**
         * Depth is the length of the master chain, so a unit whose master is not enslaved gets 1.
         * The recursion assumes the chain has no cycle.
         */
        int calcSlaveProximity(Unit u) {
            if (!u.isEnslaved()) {
                return 0;
            } else {
                return 1 + calcSlaveProximity(u.getMaster());
            }
        }

    }


}
