/*
 * Holds one pose of a unit: its points, the edges derived from them, and the scale, alpha, flip,
 * face, asset-state and arrange values. Points name their parent by id; after points are inserted,
 * setParentsAndDescendants must run before linkEdges, because linkEdges reads each non-base
 * point's resolved parent. Transforms move the points in place, and when cascade is set they also
 * move the state of any slave unit attached to a point.
 */
package ru.prinoto.stickman.units;

import android.graphics.Matrix;
import android.support.annotation.Nullable;

import com.google.inject.internal.Preconditions;
import com.zalivka.commons.utils.MatrixUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UnitState {

    public List<UPoint> mPoints = new ArrayList<>();
    List<UEdge> mEdges = new LinkedList<>();
    public float mScale = 1;
    public float mAlpha = 1;
    public int mAssetsState = UnitAssets.STATE_DEFAULT;
    public boolean mFlipped = false;
    public int mFaceId = -1;
    protected int mArrange = 0;
    protected AbstractMeta mMeta;

    /**
     * copy(false) copies only the scalar settings and meta, leaving no points or edges; copy(true)
     * also copies every point and rebuilds parents, descendants and edges on the copies.
     */
    UnitState copy(boolean full) {
        UnitState us = new UnitState();
        us.mFlipped = mFlipped;
        us.mScale = mScale;
        us.mAlpha = mAlpha;
        us.mFaceId  = mFaceId;
        us.mAssetsState = mAssetsState;
        us.mArrange = mArrange;
        if (mMeta != null) {
            us.mMeta = mMeta.copy();
        }

        if (full) {
            for (UPoint p : mPoints) {
                us.insertPoint(p.copy());
            }
            us.setParentsAndDescendants();
            us.linkEdges();
        }

        return us;
    }

    public void setOwnUnit(@Nullable Unit unit) {
        for (UPoint p : mPoints) {
            p.setOwnUnit(unit);
        }
    }

    /**
     * Moves each point along its line from the centre by factor and multiplies mScale; for example
     * centre (0,0), point (10,4) and factor 2 give (20,8).
     */
    public void scaleBy(float scaleCenterX, float scaleCenterY, float factor) {
        for (UPoint p : mPoints) {
            float dx = scaleCenterX - p.x;
            float dy = scaleCenterY - p.y;
            p.x = scaleCenterX - dx * factor;
            p.y = scaleCenterY - dy * factor;
        }
        mScale *= factor;
   }

    /**
     * First undoes the current scale with factor 1/mScale, then applies the absolute scale; with
     * mScale 2 and scale 3, points net out at 3/2 of their size and mScale ends at 3. A zero
     * mScale makes 1/mScale infinite.
     */
    public void scaleAt(float scaleCenterX, float scaleCenterY, float scale) {
        scaleBy(scaleCenterX, scaleCenterY, 1 / mScale);
        mScale = scale;
        for (UPoint p : mPoints) {
            float dx = (scaleCenterX - p.x) * mScale;
            float dy = (scaleCenterY - p.y) * mScale;
            p.x = scaleCenterX - dx;
            p.y = scaleCenterY - dy;
        }
    }

    public void rotate(float degrees, float px, float py) {
        Matrix mx = MatrixUtils.matrix();
        mx.reset();
        mx.setRotate(degrees, px, py);
        // Rotation always cascades to slaves; shiftBy leaves that choice to the caller.
        applyMatrix(mx, true);
    }

    public void shiftBy(float dx, float dy, boolean cascade) {

        Matrix mx = MatrixUtils.matrix();
        mx.reset();
        mx.setTranslate(dx, dy);
        applyMatrix(mx, cascade);
    }

    void applyMatrix(Matrix m, boolean cascade) {
        for (UPoint p : mPoints) {
            p.map(m);
            if (cascade && p.hasSlave()) {
                // Recurses with the same matrix, so nested slaves move rigidly with this unit.
                p.getSlave().mState.applyMatrix(m, cascade);
            }
        }
    }

    public void insertPoint(UPoint p) {
        mPoints.add(p);
    }

    public void linkEdges() {
        // One edge per non-base point, running from its parent to the point; the parents must
        // already be set.
        mEdges = new LinkedList<>();
        for (UPoint p : mPoints) {
            if (!p.isBase()) {
                UEdge edge = new UEdge();
                edge.setPoints(p.getParent(), p);
                mEdges.add(edge);
            }
        }
    }

    public void setParentsAndDescendants() {
        // set parents
        for (UPoint p : mPoints) {
            if (p.isBase()) {
                continue;
            }
            // The parent is null when no point has that id; an id of -1 fails the check in
            // findPointById.
            p.setParent(findPointById(p.mParentId));
        }

        // set descendants
        for (UPoint parent : mPoints) {
            // Descendant lists are rebuilt from scratch on each call by testing every pair of
            // points.
            parent.mDescendants.clear();
            for (UPoint p : mPoints) {
                if (p.isDescendantOf(parent)) {
                    parent.mDescendants.add(p);
                }
            }
        }
    }

    public UPoint findPointById(int id) {
        // checkState throws IllegalStateException for the id -1.
        Preconditions.checkState(id != -1);
        for (UPoint p : mPoints) {
            if (p.getId() == id) {
                return p;
            }
        }
        return null;
    }

    public UPoint findPointBySemanticName(String semanticName) {
        for (UPoint p : mPoints) {
            if (semanticName.equals(p.mSemanticName)) {
                return p;
            }
        }
        return null;
    }

    public UPoint getBase() {
        for (UPoint p : mPoints) {
            if (p.isBase()) {
                return p;
            }
        }
        // Callers can rely on a base point existing; without one, this throws.
        throw new IllegalStateException("No base point");
    }
}
