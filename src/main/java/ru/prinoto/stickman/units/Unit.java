/*
 * Models an editable figure as points joined by edges, all held in a UnitState, and keeps it
 * linked to other figures through attachment points. A figure whose base point is attached to
 * another figure's master point is a slave, so figures form trees. Moving, scaling, flipping,
 * rotating and deleting spread from a master down to all of its slaves. A bounding box built from
 * the edges' bitmap corners and the joints drives the UI handlers and hit tests. After the state
 * is replaced, updateInternalState must run before master points, slaves or the box mean anything,
 * because slave lookup walks the cached master points.
 */
package ru.prinoto.stickman.units;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.google.inject.internal.Preconditions;
import com.zalivka.commons.utils.MatrixUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.units.handlers.ui.MoveHandler;
import ru.prinoto.stickman.units.handlers.ui.RotateHandler;
import ru.prinoto.stickman.units.handlers.ui.ScaleHandler;
import ru.prinoto.stickman.utils.MathUtils;

/**
 * Units compare by arrange value, so sorting a list of units orders them by ascending arrange.
 */
public class Unit implements Comparable<Unit> {
	
	/**
	 * Basic entity during editing. A unit is a set of linked bones (edges). 
	 * {@link UPoint} is a kinematic point of a unit.
	 * {@link UEdge} - a bone, connecting two points. 
	 *
	 */

	
	public static final int ATTACH_RADIUS = 25;

	/**
	 * Set on the first call to getBasePoint to the first point whose isBase is true, and not
	 * cleared by any method here.
	 */
	public UPoint mBasePoint;
	/**
	 * Two corners: index 0 holds the minimum x and y, index 1 the maximum. It stays null until
	 * calculateBoundingBox runs.
	 */
	public UPoint[] mBoundingBox;
	/**
	 * Filled only by cacheMasterPoints during updateInternalState. While it is null,
	 * getImmediateSlaves finds no slaves, so every slave walk sees none.
	 */
	public List<UPoint> mMasterPoints;
	
	/**
	 * Holds points, edges, scale, flip, alpha, face id and assets state. Replacing it, as copy
	 * does, requires updateInternalState afterwards.
	 */
	public UnitState mState = new UnitState();
	
	public boolean mExposeMPoints = false;
	public boolean mExposeSPoint = false;
	
	/**
	 * Selection flag read by isSelected.
	 */
	protected boolean mIsActive = false;

	/**
	 * When true, dragging a non-base point goes through Fabrik.solve; otherwise it is a plain
	 * rotation around the parent.
	 */
	public boolean mUseKinematics = false;

	private MoveHandler mMoveHandler;
	private RotateHandler mRotateHandler;
	private ScaleHandler mScaleHandler;
	
	private Frame mHost;
	
	protected UnitsFactory.TYPE mType;  
	
	private String mName;
	
	private int mMaxXOffset = 0; // used to expand rect width to avoid bitmaps
	private int mMaxYOffset = 0; // clipping

    public boolean isFlipped() {
        return mState.mFlipped;
    }

    public void setFlipped(boolean flipped) {
        mState.mFlipped = flipped;
    }

    public void setArrange(int arrange) {
		mState.mArrange = arrange;
	}
	
	public int getArrange() {
		return mState.mArrange;
	}

    public int getAssetsState() {
        return mState.mAssetsState;
    }

    public void setAssetsState(int assetsState) {
        mState.mAssetsState = assetsState;
    }

	public float getAlpha() {
		return mState.mAlpha;
	}
	
	/**
	 * With annexed set, the same alpha goes to every unit in the slave subtree. Each call passes
	 * false, because getAllSlaves already returns the whole subtree and recursion would repeat
	 * work.
	 */
	public void setAlpha(float alpha, boolean annexed) {
		mState.mAlpha = alpha;
		if (annexed) {
			for (Unit u : getAllSlaves()) {
				u.setAlpha(alpha, false);
			}
		}
	}
	
	public Unit(Frame host) {
		mHost = host;
		mType = UnitsFactory.TYPE.UNIT;
	}

	public Frame getOwnFrame() {
		return mHost;
	}

	public void setOwnFrame(Frame f) {
		mHost = f;
	}

	public Scene getScene() {
		return mHost.getScene();
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
	    mName = name;
	}

	public String getShortName() {
		return Scene.extractOwnName(mName);
	}
	
	/**
	 * Parses the text after the last '#', so "arm#3" gives 3 and a name without '#' gives 0. A
	 * non-numeric suffix makes Integer.parseInt throw NumberFormatException.
	 */
	public int getNumber() {
		int num = 0;
		if (mName.contains("#")) {
			String[] parts = mName.split("#");
			num = Integer.parseInt(parts[parts.length - 1]);
		}
		return num;
	}

	public Face getFace() {
		return getScene().faces().findFaceById(getFaceId());
	}

	public int getFaceId() {
		return mState.mFaceId;
	}
	
	public void setFaceId(int id) {
		mState.mFaceId = id;
	}
	
	public boolean isSelected() {
		return mIsActive;
	}

	public int isFaceable() {
		return Manifest.getInstance().isUnitFaceable(getName());
	}

	public float getScale() {
		return mState.mScale;
	}
	
	/**
	 * Each slave is scaled about its own base point and then snapped back onto its master point
	 * with adjustSlavePosition, because the master's scaling moved that point.
	 */
	public void scaleBy(float byScale, boolean withAnnexed) {
        mState.scaleBy(getBasePoint().x, getBasePoint().y, byScale);
		if (withAnnexed) {
			for (Unit unit : getAllSlaves()) {
				unit.scaleBy(byScale, false);
				unit.adjustSlavePosition();
			}
		}
	}

	/**
	 * Rebuilt from scratch on each call, so master points removed from the state drop out of the
	 * cache.
	 */
	private void cacheMasterPoints() {
		mMasterPoints = new LinkedList<>();
		for (UPoint p : getPoints()) {
			// 1 marks a point that slaves can be attached to
			if (p.mAttachable == UPoint.ATTACHABLE_MASTER) {
				mMasterPoints.add(p);
			}
		}
	}
	
	public void select() {
		// The frame is asked to unselect its units before this one is marked active.
		mHost.unselectAll();
		mIsActive = true;
	}
	
	public void unselect() {
		mIsActive = false;
	}
	
	public void exposeMasterPoints(boolean expose) {
		mExposeMPoints = expose;
	}
	
	public void exposeSlavePoint(boolean expose) {
		mExposeSPoint = expose;
	}
	
	/**
	 * Toggles the flip flag, re-sorts edges with the layer comparator and recomputes the box,
	 * since getAssetsBoundingPoints mirrors bitmap rectangles according to that flag.
	 */
	private void flipBitmaps() {
		setFlipped(!isFlipped());
		Unit.sortByLayer(mState);	
		calculateBoundingBox();
	}
	
	public void flip() {
		// Slaves are mirrored around this unit's base point, not their own, so the whole attached
		// structure mirrors as one shape around a single vertical line.
		flipBones(getBasePoint());
		flipBitmaps();
		
		// annexed units
		for (Unit unit: getAllSlaves()) {
			unit.flipBones(getBasePoint());
			unit.flipBitmaps();
		}
		
		// The final sort and updateBoundingBox also move any handlers to the new box.
		Unit.sortByLayer(mState);
		updateBoundingBox();
	}

	/**
	 * Mirrors x around flipBase.x: with a base at x=100, a point at 130 moves to 70. A
	 * non-enslaved unit's own base point is skipped, because it is the pivot. An enslaved unit's
	 * base is mirrored with the rest, since it must follow its master's point.
	 */
	private void flipBones(UPoint flipBase) {
		float x = flipBase.x;
		for (UPoint p : getPoints()) {
			if (p.isBase() && !p.getHostUnit().isEnslaved()) {
				continue;
			}
			p.x = x - p.x + x;
		}
	}

	public AbstractMeta getMeta() {
		return mState.mMeta;
	}

    public void setMetadata(String metadata) {
    }

	/**
	 * copy creates its object through this method, so the copy has whatever type instance returns.
	 */
	public Unit instance(Frame frame) {
		return new Unit(frame);
	}
	
	// make copy of unit, exclude slaves
	public Unit copy() {
		// The copy points to the same host frame but is not added to it here.
		Unit unit = instance(mHost);
		unit.setName(getName());

		unit.mUseKinematics = mUseKinematics;
		// deep copy state
		unit.mState = copyState(unit, true);
		unit.updateInternalState();
        
		return unit;
	}
	
	/**
	 * With a null ownUnit, the copied state keeps whatever owner UnitState.copy gave it.
	 */
	public UnitState copyState(@Nullable Unit ownUnit, boolean full) {
        UnitState newState = mState.copy(full);
		if (ownUnit != null) {
            newState.setOwnUnit(ownUnit);
        }
        return newState;
    }
	
	/**
	 * Removes this unit from its frame, clears both ends of its own attachment, then deletes every
	 * unit in its slave subtree.
	 */
	public void deleteItself() {
        mHost.deleteUnit(this);

		if (isEnslaved()) {
			getMasterPoint().setAttached(null);
			getBasePoint().setAttached(null);
		}
		
		for (Unit unit: getAllSlaves()) {
		    unit.deleteItself();
		}
	}
		
	private static void sortByProximity(UnitState state) {
		Collections.sort(state.mEdges, new UEdge.ProximityComparator());
	}
	
	private static void sortByLayer(UnitState state) {
		Collections.sort(state.mEdges, new UEdge.LayerComparator());
	}
	
	public List<UPoint> getPoints() {
		return mState.mPoints;
	}

	public List<UEdge> getEdges() {
		return mState.mEdges;
	}
	
	public void addPoint(UPoint p) {
		p.setOwnUnit(this);
		mState.insertPoint(p);
	}

	/**
	 * Returns null when no point is a base point, and most methods here dereference the result
	 * without a check.
	 */
	public UPoint getBasePoint() {
		if (mBasePoint != null) {
			return mBasePoint;
		}
		else {
			for (UPoint p : getPoints()) {
				if (p.isBase()) {
					mBasePoint = p;
					return mBasePoint;
				}
			}
			
		}
		return null;
	}
	
	/**
	 * The parent edge is the one ending where the child starts. Edges that start at the base point
	 * have no parent.
	 */
	public UEdge findParentEdge(UEdge child) {
		if (child.mStart.isBase()) {
			return null;
		}
		
		for (UEdge cand : getEdges()) {
			if (cand.mEnd == child.mStart) {
				return cand;
			}
		}
		
		return null;
	}
	
	public List<UEdge> findEdgesOfPoint(UPoint p) {
		List<UEdge> result = new LinkedList<UEdge>();
		for (UEdge e : getEdges()) {
			if (e.mStart == p || e.mEnd == p) {
				result.add(e);
			}
		}
		
		return result;
	}

	/**
	 * Matches an edge in either direction, so (2,5) and (5,2) find the same edge.
	 */
	public UEdge findEdgeByPointsId(int start, int end) {
		UPoint startP = mState.findPointById(start);
		UPoint endP = mState.findPointById(end);

		for (UEdge e : getEdges()) {
			if ((e.mStart == startP && e.mEnd == endP) || (e.mStart == endP && e.mEnd == startP)) {
				return e;
			}
		}
		
		return null;
	}

	/**
	 * Must run whenever mState is replaced.
	 */
	public void updateInternalState() {
		// - parent
		// - parentEdge
		// - edges
		
		// Points of appropriate unit are always the same objects - references to them can be kept
		// But edges are constantly recreated - cannot keep references
		
		// Points have to know their parents and edges
		// Edges are keeping points in their references - this is what constitutes "state"
		mState.setParentsAndDescendants();
		mState.linkEdges();
		readMetadataFromState();
		
		// Sorting happens after linkEdges because edges are recreated while the point objects stay
		// the same.
		sortByLayer(mState);
        // The box is calculated before cacheMasterPoints. On a fresh unit whose master points are
        // still null, slaves therefore add nothing to this box.
        calculateBoundingBox();

		cacheMasterPoints();
	}

	public boolean isPointInside(UPoint p) {
		return isPointInside(p.x, p.y);
	}

	/**
	 * The inequalities are strict, so a point lying exactly on the box edge counts as outside.
	 */
	public boolean isPointInside(float x, float y) {
		UPoint[] rect = getBoundingBox();
		return  (x > rect[0].x && x < rect[1].x && y > rect[0].y && y < rect[1].y);
	}

	public UPoint findPointById(int pid) {
		return mState.findPointById(pid);
	}
	
	public List<UPoint> getMasterPoints() {
		return mMasterPoints;
	}

	/**
	 * Shifts the state by the offset that puts the base point at (x,y): a base at (10,10) moved to
	 * (15,30) shifts everything by (5,20). moveTo2 applies the same offset but passes false to
	 * shiftBy.
	 */
	public void moveTo(float x, float y) {
		mState.shiftBy(x - getBasePoint().x, y - getBasePoint().y, true);
	}
	
	public void moveTo2(float x, float y) {
		mState.shiftBy(x - getBasePoint().x, y - getBasePoint().y, false);
	}

	public void onStartMove() {
	}
	
	/**
	 * Only a straying unit, one whose slave-type base is free, tries to attach. The frame supplies
	 * the master point closest to the base point, and canAttachTo vets it.
	 */
	public boolean attemptAttach() {
		if (!isStraying()) {
			return false;
		}
		UPoint candidate = getOwnFrame().findCloseMasterPoint(getBasePoint());
		if (canAttachTo(candidate)) {
			doAttachTo(candidate);
			return true;
		}
		else {
			return false;
		}
	}

    /**
     * Checks whether the point belongs to any unit in this unit's connected tree, root included.
     * Attaching to such a point would create a cycle.
     */
    public boolean doesBelongToStructure(UPoint point) {
        for (Unit unit: getAllConnected()) {
            if (point.getHostUnit() == unit) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * Links the base point and candidate both ways, snaps the base onto the candidate, and
	 * refreshes the boxes of both units, since the master's box now includes this slave.
	 */
	public void doAttachTo(UPoint candidate) {
		UPoint sPoint = getBasePoint();		

		sPoint.setAttached(candidate);
		candidate.setAttached(sPoint);
		moveTo(candidate.x, candidate.y);
		getMaster().updateBoundingBox();
		updateBoundingBox();
	}
	
	public boolean canAttachTo(UPoint candidate) {
		return candidate != null && candidate.isVacant() && !doesBelongToStructure(candidate);
	}

	/**
	 * Restores the master point's fixed flag from the manifest, then nudges the unit diagonally by
	 * ATTACH_RADIUS, so a base at (100,100) ends at (125,125), clear of the point.
	 */
	public void detach() {
		if (!isEnslaved()) {
			return;
		}
		
		UPoint sPoint = getBasePoint();
		UPoint mPoint = sPoint.getAttached();
		
		sPoint.setAttached(null);
		mPoint.setAttached(null);
		
		// restore fixed status according to manifest
		boolean fixed = Manifest.getInstance().originalPointFixed(mPoint.getHostUnit().getName(), mPoint.id);
		mPoint.setFixed(fixed);	
		
		moveTo(sPoint.x + ATTACH_RADIUS, sPoint.y + ATTACH_RADIUS);
		
		mPoint.getHostUnit().updateBoundingBox();
		updateBoundingBox();
	}

	/**
	 * Detach a slave from any point
	 * @param masterPoint
	 */
	public void detachSlaveFromPoint(UPoint masterPoint) {
		if (masterPoint == null) {
			return;
		}

		// there is a master point and it is attached
		boolean attached = masterPoint.hasSlave() && masterPoint.getHostUnit() == this;

		// unit attached to this point must be slave unit
		if (!attached) {
			return;
		}

		UPoint sPoint = masterPoint.getSlave().getBasePoint();

		sPoint.setAttached(null);
		masterPoint.setAttached(null);

		Unit slave = sPoint.getHostUnit();

		// move the detached slave a bit away from the master point
		slave.moveTo(sPoint.x + ATTACH_RADIUS, sPoint.y + ATTACH_RADIUS);
	}

	/**
	 * Dragging the base point moves the whole unit only when it is not enslaved, because an
	 * enslaved base must stay on its master point. Points marked as a kinematic stop fall back to
	 * the plain rotation.
	 */
	public void move(UPoint p, float newX, float newY) {

		// Check useKyn flag, determine whether to use simpleMove or kyn Move
		if (p.isBase()) {
			if (!isEnslaved()) {
				moveUnit(newX, newY);
			}
		} else {
			if (mUseKinematics && !p.mKinematicStop) {
				kinematicMove(p, newX, newY);
			} else {
				simpleMove(p, newX, newY);
			}
		}
	}

	/**
	 * Fabrik.solve repositions the chain. Slaves are then re-snapped, because their master points
	 * may have moved.
	 */
	private void kinematicMove(UPoint p, float newX, float newY) {
		Preconditions.checkState(!p.isBase());
		Fabrik.solve(p, newX, newY);

		for (Unit slave : getAllSlaves()) {
			slave.adjustSlavePosition();
		}
	}

	/**
	 * Rotates the dragged point and all its descendants around the parent by the angle between the
	 * old and new directions, so bone lengths stay the same.
	 */
	private void simpleMove(UPoint p, float newX, float newY) {
		Preconditions.checkState(!p.isBase());

		// The test uses OR: with the parent at x=50, a target at x=50.5 is ignored however far
		// away its y is.
		if (Math.abs(p.getParent().x - newX) < 1 || Math.abs(p.getParent().y - newY) < 1) {
			return; // avoid degenerate case when angle between parent and
					// moved point
					// is going to be 0 or straight line. Probably, to avoid
					// scale to 0, too.
		}

		double angle0 = Math.toDegrees(MathUtils.getAngle(p.getParent().x, p.getParent().y, newX, newY));
		double angle1 = Math.toDegrees(MathUtils.getAngle(p.getParent().x, p.getParent().y, p.x, p.y));
		float angle = (float) (angle0 - angle1);

		// The matrix from MatrixUtils is reset, and setRotate then replaces its contents with a
		// pure rotation around the parent.
		Matrix m = MatrixUtils.matrix();
		m.reset();

		m.setRotate(angle, p.getParent().x, p.getParent().y);

		// apply to target point
		p.map(m);
		if (p.hasSlave()) {
			// Slaves attached to rotated points get the same matrix through their state.
			p.getSlave().mState.applyMatrix(m, true);
		}

		// apply to all descendants
		for (UPoint descendant : p.mDescendants) {
			descendant.map(m);
			if (descendant.hasSlave()) {
				descendant.getSlave().mState.applyMatrix(m, true);
			}
		}
	}
	
	/**
	 * Translates every point by the base point's offset, and moves each slave's base by that same
	 * offset so attachments stay aligned.
	 */
	private void moveUnit(float newX, float newY) {
		float x = newX - getBasePoint().x;
		float y = newY - getBasePoint().y;
		
		for (UPoint p: getPoints()) {
			p.x += x;
			p.y += y;
			
			if (p.hasSlave()) {
				UPoint sPoint = p.getSlave().getBasePoint();
				p.getSlave().moveTo(sPoint.x + x, sPoint.y + y);
			}
			
		}
	}

	/**
	 * Matrix.mapPoints works on a float array, so the coordinates go through a two-element array
	 * and back.
	 */
	private static void applyMatrix(UPoint p, Matrix m) {
		float[] pArr = new float[] { p.x, p.y };
		
		m.mapPoints(pArr);
		p.x = pArr[0];
		p.y = pArr[1];
	}

	/**
	 * Acts on the given unit, not on this one. For a point with a slave, the call resolves to this
	 * overload again, so the slave's points are transformed recursively.
	 */
	public void applyMatrix(Unit unit, Matrix m) {
		for (UPoint p : unit.getPoints()) {
			applyMatrix(p, m);
			if (p.hasSlave()) {
				applyMatrix(p.getSlave(), m);
			}
		}
	}

	public UPoint[] getBoundingBox() {
		if (mBoundingBox == null) {
			calculateBoundingBox();
		}
		return mBoundingBox;
	}

	/**
	 * Centre of the unexpanded rough box over the joints of this unit and its slaves, ignoring
	 * bitmaps.
	 */
	public UPoint getPointsCenter() {
		UPoint[] box = getRoughBoundingBox(false);
		float x = (box[1].x + box[0].x) / 2;
		float y = (box[1].y + box[0].y) / 2;
		return new UPoint (x,y);
	}

	/**
	 * Uses joints only. With expand set, each side grows by hypot of the largest offsets plus 15:
	 * offsets 30 and 40 give 50+15=65. At least one point must exist, or the bounds stay null.
	 */
	public UPoint[] getRoughBoundingBox(boolean expand) {
		// assume that the enclosing rect is max offset of assets
		List<UPoint> list = new LinkedList<>();
		int maxXOffset = mMaxXOffset;
		int maxYOffset = mMaxYOffset;
		list.addAll(mState.mPoints);
		for (Unit u : getAllSlaves()) {
			list.addAll(u.mState.mPoints);
			if (Math.abs(u.mMaxXOffset) > maxXOffset) {
				maxXOffset = Math.abs(u.mMaxXOffset);
			}
			if (Math.abs(u.mMaxYOffset) > maxYOffset) {
				maxYOffset = Math.abs(u.mMaxYOffset);
			}
		}

		UPoint boundX1 = null;
		UPoint boundX2 = null;
		UPoint boundY1 = null;
		UPoint boundY2 = null;

		for (UPoint p : list) {
			if (boundX1 == null || p.x < boundX1.x) {
				boundX1 = new UPoint (p);
			}
			if (boundX2 == null || p.x > boundX2.x) {
				boundX2 = new UPoint (p);
			}
			if (boundY1 == null || p.y < boundY1.y) {
				boundY1 = new UPoint (p);
			}
			if (boundY2 == null || p.y > boundY2.y) {
				boundY2 = new UPoint (p);
			}
		}

		int expansion = 0;
		if (expand) {
			expansion = (int) Math.hypot(maxXOffset, maxYOffset) + 15; // increase outline a bit
		}
		
		return new UPoint[] {new UPoint (boundX1.x - expansion, boundY1.y - expansion),
				new UPoint (boundX2.x + expansion, boundY2.y + expansion)};
	}

	/**
	 * For each edge, looks up its bitmap asset and maps the bitmap's four corners the same way the
	 * bitmap is placed: scale, translate to the edge start plus the scaled offset, then rotate by
	 * the edge angle around the start. Edges without an asset add no corners.
	 */
	private List<UPoint> getAssetsBoundingPoints() {
		List<UPoint> list = new LinkedList<>();
		Matrix m = new Matrix();
		UnitAssets.EdgeKey ek = new UnitAssets.EdgeKey();
		for (UEdge e : mState.mEdges) {
			
			// A head edge on a unit with a face is looked up by face id alone, after reset clears
			// the other key fields. The key object is reused across edges, so each branch must set
			// every field it needs.
			if ("head".equals(e.mEnd.mSemanticName) && mState.mFaceId != -1) { // deal with head
				ek.reset();
				ek.faceId = mState.mFaceId;
			}
			else {
				ek.unitName = SceneHelper.removeNumber(getName());
				ek.start = e.mStart.getId();
				ek.end = e.mEnd.getId();
				ek.faceId = -1;
			}

			UnitAssets.EdgeAsset ea = getScene().getDrawable(ek, mState.mAssetsState);
			if (ea == null) {
				continue;
			}

			float x_offset = mState.mScale * ea.x_offset;
			float y_offset = mState.mScale * ea.y_offset;

			float angle = e.getAngle();

			// if flipped, shift over X axis
			if (isFlipped() && !ea.nativeFlipped) {
				m.setScale(mState.mScale, -mState.mScale);
                m.postTranslate(e.mStart.x + x_offset, e.mStart.y - y_offset);
			}
			else {
				m.setScale(mState.mScale, mState.mScale);
                m.postTranslate(e.mStart.x + x_offset, e.mStart.y + y_offset);
			}
			
			m.postRotate(angle, e.mStart.x, e.mStart.y);

			float height = ea.bitmap.getHeight();
			float width = ea.bitmap.getWidth();
			
			float[] pts = new float[8];

			pts[0] = 0;
			pts[1] = 0;
			pts[2] = width;
			pts[3] = 0;
			pts[4] = width;
			pts[5] = height;
			pts[6] = 0;
			pts[7] = height;

			m.mapPoints(pts);

			for (int i = 0; i < pts.length; i+=2) {
				list.add(new UPoint (pts[i], pts[i + 1]));
			}
		}
		return list;
	}

	/**
	 * Combines this unit's bitmap corners and joints with the slaves' bitmap corners. Slave joints
	 * are not included here.
	 */
	public void calculateBoundingBox() {
		List<UPoint> list = getAssetsBoundingPoints();
		list.addAll(mState.mPoints);
		
		for (Unit u : getAllSlaves()) {
			list.addAll(u.getAssetsBoundingPoints());
		}
		
		// most outward points, their positions, to make a bounding rect
		UPoint boundX1 = null;
		UPoint boundX2 = null;
		UPoint boundY1 = null;
		UPoint boundY2 = null;
		
		for (UPoint p : list) {
			// Copies are stored, so widening the box below never moves the unit's real points.
			if (boundX1 == null || p.x < boundX1.x) {
				boundX1 = new UPoint (p);
			}
			if (boundX2 == null || p.x > boundX2.x) {
				boundX2 = new UPoint (p);
			}
			if (boundY1 == null || p.y < boundY1.y) {
				boundY1 = new UPoint (p);
			}
			if (boundY2 == null || p.y > boundY2.y) {
				boundY2 = new UPoint (p);
			}
		}

		// widen a box narrower than 60 by 30 on each side
		if (boundX2.x - boundX1.x < 60) {
			boundX2.x += 30;
			boundX1.x -= 30;
		}
		if (boundY2.y - boundY1.y < 60) {
			boundY2.y += 30;
			boundY1.y -= 30;
		}
		
		mBoundingBox = new UPoint[] {new UPoint (boundX1.x, boundY1.y),
									new UPoint (boundX2.x, boundY2.y)};
	}

	public boolean hasHandlers() {
		return mMoveHandler != null && mScaleHandler != null && mRotateHandler != null;
	}

	public RotateHandler getRotateHandler() {
		return mRotateHandler;
	}

	public MoveHandler getMoveHandler() {
		return mMoveHandler;
	}

	public ScaleHandler getScaleHandler() {
		return mScaleHandler;
	}

	/**
	 * Handlers are created lazily, and updateBoundingBox refreshes only those that exist.
	 */
	public void ensureHandlers() {
		if (mMoveHandler == null) {
			mMoveHandler = new MoveHandler(this);
		}
		if (mScaleHandler == null) {
			mScaleHandler = new ScaleHandler(this);
		}
		if (mRotateHandler == null) {
			mRotateHandler = new RotateHandler(this);
		}
	}

	public void removeHandlers() {
		mRotateHandler = null;
		mScaleHandler = null;
		mMoveHandler = null;
	}
	
	/**
	 * Calculates bounding box and moves all handlers accordingly
	 */
	public void updateBoundingBox() {
		calculateBoundingBox();
		if (mMoveHandler != null) {
			mMoveHandler.updateBoundingBox();
		}
		if (mScaleHandler != null) {
			mScaleHandler.updateBoundingBox();
		}
		if (mRotateHandler != null) {
			mRotateHandler.updateBoundingBox();
		}
	}
	
	/**
	 * Each slave's box and handlers are refreshed too, because a move of the master carried them
	 * along.
	 */
	public void onFinishMove() {
		updateBoundingBox();
		for (Unit u : getAllSlaves()) {
			u.updateBoundingBox();
		}
	}

	public void readMetadataFromState() {
	}

	public UnitsFactory.TYPE getType() {
		return mType;
	}

	public Unit getControlled() {
		return this;
	}

	@Override
	public int compareTo(Unit other) {
		return getArrange() - other.getArrange();
	}

	public boolean isHandler() {
		return false;
	}
	
	/**
	 * Direct slaves only: the units attached to this unit's cached master points.
	 */
	private List<Unit> getImmediateSlaves() {
		List<Unit> list = new LinkedList<>();
		
		if (mMasterPoints != null) {
			for (UPoint p : mMasterPoints) {
				if (p.hasSlave()) {
					list.add(p.getSlave());
				}
			}
		}

		return list;
	}
	
	public List<Unit> getAllSlaves() {
		LinkedList<Unit> list = new LinkedList<>();
		accumulateSlaves(list);
		return list;
	}
	
	/**
	 * Returns the whole tree containing this unit: all slaves of its root master, with the root
	 * added last.
	 */
	public List<Unit> getAllConnected() {
        List<Unit> list;
        if (isEnslaved()) {
            Unit root;
            list = (root = getRootMaster()).getAllSlaves();
            list.add(root);
        }
        else {
            list = getAllSlaves();
            list.add(this);
        }
		return list;
	}
	
	/**
	 * A depth-first walk that adds each slave before that slave's own slaves. It ends only if the
	 * attachments form no cycle, which canAttachTo guards against.
	 */
	private void accumulateSlaves(List<Unit> list) {		
		for (Unit slave : getImmediateSlaves()) {
			list.add(slave);
			slave.accumulateSlaves(list);
		}
	}

	/**
	 * Snaps the base point back onto the master point it is attached to. A unit that is not
	 * enslaved is left alone.
	 */
	public void adjustSlavePosition() {
		if (isEnslaved()) {
			UPoint mPoint = getBasePoint().getAttached();
			moveTo(mPoint.x, mPoint.y);
		}
	}

	
	// mAttachable: 1 - master point, 2 - slave (base) point
	public boolean isEnslaved() {
		return getBasePoint().mAttachable == UPoint.ATTACHABLE_SLAVE 
					&&
			   getBasePoint().getAttached() != null;
	}

	public UPoint getMasterPoint() {
		return getBasePoint().getAttached();
	}
	
	public Unit getMaster() {
		return getMasterPoint() == null ? null : getMasterPoint().getHostUnit();
	}
	
	/**
	 * Follows master links upward until it reaches a unit that is not enslaved.
	 */
	public Unit getRootMaster() {
	    if (!isEnslaved()) {
	        return this;
        }
        else {
            Unit master = getMaster();
            while (master.isEnslaved()) {
                master = master.getMaster();
            }
            return master;
        }
    }
	
	/**
	 * Straying means the base is slave-type but not attached to anything, which is the only case
	 * attemptAttach acts on.
	 */
	public boolean isStraying() {
		return getBasePoint().mAttachable == UPoint.ATTACHABLE_SLAVE
				&&
			   getBasePoint().getAttached() == null;
	}
	
	public boolean isMaster() {
		return getBasePoint().mAttachable == UPoint.ATTACHABLE_MASTER
				&&
			   getBasePoint().getAttached() != null;
	}

	public UPoint getCenter() {
		UPoint[] rect = getBoundingBox();
		float x = (rect[1].x + rect[0].x) / 2;
		float y = (rect[1].y + rect[0].y) / 2;

		return new UPoint(x,y);
	}

	/**
	 * Rotates the list of states and reads the same index back. With states [0,1,2], current 1 and
	 * direction true, rotate(1) gives [2,0,1], so the result is 0. With direction false, it gives
	 * 2. When loop is set, landing on the minimum while true, or on the maximum while false, flips
	 * the direction, so repeated calls bounce between the ends. A current value that is not in the
	 * list is replaced by the first entry, so the list must not be empty.
	 */
	Pair<Integer, Boolean> nextState(Pair<Integer,Boolean> assetsState, boolean loop) {
		// state
		LinkedList<Integer> states = new LinkedList<>();
		states.addAll(getScene().mUnitsAssets.getStates(getName()));
		Integer curStateIx = assetsState.first;
			
		curStateIx = states.contains(curStateIx) ? curStateIx : states.getFirst();
		int index = states.indexOf(curStateIx);
		
		// - rotate
		Collections.rotate(states, assetsState.second ? 1 : -1); 
		curStateIx = states.get(index);
		// The chosen state is also written into the unit's own state, not just returned.
		mState.mAssetsState = curStateIx;
		boolean direction = assetsState.second;
		
		if (loop) {
			if (assetsState.second == true && mState.mAssetsState == Collections.min(states)) {
				direction = false;
			}
			else if (assetsState.second == false && mState.mAssetsState == Collections.max(states)) {
				direction = true;
			}
		}
		
		return new Pair<Integer,Boolean>(curStateIx,direction);
	}
	
	public void sortByLayer() {
		sortByLayer(mState);
	}
	
	public void sortByProximity() {
		sortByProximity(mState);
	}

	/**
	 * RectF.intersect changes unitRect, which is a temporary copy, so the stored box is left as it
	 * was.
	 */
	public boolean isOutOfSight(RectF canvasRect) {
		UPoint[] rect = getBoundingBox();
		RectF unitRect = new RectF(rect[0].x, rect[0].y, rect[1].x, rect[1].y);
	
		return !unitRect.intersect(canvasRect);
	}

}
