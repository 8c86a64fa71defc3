/*
 * Holds the units of one animation frame along with its background name and the background and
 * camera move parameters, and gives each unit a unique name so that points can refer to each other
 * by unit name and point id. Copies made by clone and readUndoStateFrom rebuild the units with
 * copy(), then restore slave/master links and the selected unit by looking names up in the new
 * frame, so units must be added before links and selection are restored. The frame also finds
 * points, edges and units, cycles through units, orders layers by arrange value, and reaches
 * neighbouring frames through its owning scene.
 */
package ru.prinoto.stickman.units;

import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.google.inject.internal.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ru.prinoto.stickman.background.PictureMove;

public class Frame implements Cloneable {

    /**
     * Kept in arrange order by sortUsingArrange. getUnits hands out this list itself, so changes a
     * caller makes to it change the frame.
     */
    private ArrayList<Unit> mUnits = new ArrayList<Unit>();

    /** Background move parameters */
    public PictureMove mBgMove = new PictureMove();
    
    /** Camera move parameters */
    public PictureMove mCameraMove = new PictureMove();
    
    /** Frame number */
    private int mId; 
    
    /** Background name */
    public String mBgName = BackgroundData.WHITE_SOLID; 
    
    /** Scene owns this frame */
    public Scene mScene;

    public transient float mSpeedMod = 1;

    /** When scene becomes a movie, this field holds the index of frame in relation to "parent" scene */
    public transient int mOriginFrameIndex = -1;

    /**
     * The origin index starts equal to the id, so a frame created for a source scene refers to its
     * own position. The frame starts with no units.
     */
    public Frame(Scene scene, int id) {
        mId = id;
        mScene = scene;
        mOriginFrameIndex = mId;
    }

    /**
     * Replace current state of frame with that of another frame.
     * @param frameCopy - frame to copy data from
     */
    void readUndoStateFrom(Frame frameCopy) {
        // copy units
        mUnits.clear();
        // Units are copied rather than shared, so later edits to this frame leave the undo
        // snapshot unchanged. addUnit renames a copy only if its name is already taken.
        for (Unit c_unit : frameCopy.getUnits()) {
            Unit unit = c_unit.copy();
            addUnit(unit);
        }
        // Slave links are restored from each slave point's stored unit name and point id, so this
        // must run after all copies are in the list.
        instantiateAttachments();

        // Selection is matched by unit name, so it can only be copied once this frame's units
        // exist.
        frameCopy.copySelection(this);

        // Bounding boxes are refreshed last, once units and attachments are in place.
        for (Unit u : getUnits()) {
            u.updateBoundingBox();
        }
    }

    @Override
    public Frame clone() {
        // don't forget to correctly manage new fields in clone methods
        return clone(getScene());
    }

    /**
     * Keeps the same id, so the clone's origin index also equals that id. The units must be added
     * before copyState, because copyState finds its targets by name in the clone.
     */
    public Frame clone(Scene newScene) {
        Frame clone = new Frame(newScene, getId());

        // now clone units
        for (Unit unit : getUnits()) {
            clone.addUnit(unit.copy());
        }

        clone.mBgMove = mBgMove.clone();
        clone.mCameraMove = mCameraMove.clone();
        clone.mBgName = mBgName;

        copyState(clone);

        return clone;
    }

    /**
     * Copies selection and attachments to the given frame; used in clone()
     */
    protected void copyState(Frame target) {
        // units
        copySelection(target);
        copyAttachments(target);
    }

    /**
     * Only the first selected unit in list order is carried over, and only if the target has a
     * unit with exactly that name. That unit's handlers are then set up.
     */
    private void copySelection(Frame target) {
        Unit selected = getSelected();
        if (selected != null) {
            Unit targetSelected = target.selectUnitByName(selected.getName());
            if (targetSelected != null) {
                targetSelected.ensureHandlers();
            }
        }
    }

    /**
     * Every slave point that refers to a master is attached to that master point.
     */
    public void instantiateAttachments() {
        // A slave whose master unit or point is not found stays unattached without any error. The
        // attachment is made through the slave's host unit, not the point itself.
        for (Unit unit : getUnits()) {
            for (UPoint p : unit.getPoints()) {
                if (p.mAttachable == UPoint.ATTACHABLE_SLAVE && p.mAttachedId != -1) { // this slave has master
                    UPoint master = findPoint(p.mAttachedUnitName, p.mAttachedId); // find master
                    if (master != null) {
                        p.getHostUnit().doAttachTo(master);
                    }
                }
            }
        }
    }

    /**
     * For each master point that has a slave here, looks up the target point by the slave's host
     * unit name and this master's mAttachedId. A point that is not found is skipped. A point whose
     * own mAttachedId is -1 has its link cleared. Otherwise the target's master and slave points
     * are linked in both directions.
     */
    private void copyAttachments(Frame target) {
        for (Unit unit : getUnits()) {
            for (UPoint p : unit.getPoints()) {
                if (p.hasSlave()) { // this master has slave, bind it in the clone
                    UPoint targetAttachedPoint = target.findPoint(p.getAttached().getHostUnit().getName(), p.mAttachedId);
                    if (targetAttachedPoint == null) {
                        continue;
                    }
                    if (targetAttachedPoint.mAttachedId == -1) {
                        targetAttachedPoint.setAttached(null);
                        continue;
                    }
                    // use clone's counterparts to bind
                    UPoint cMyPoint = target.findPoint(unit.getName(), p.id);
                    cMyPoint.setAttached(targetAttachedPoint); // master
                    targetAttachedPoint.setAttached(cMyPoint); // slave
                    
                    // Throws IllegalStateException if the source partner of a master point is not
                    // a slave point.
                    Preconditions.checkState(p.getAttached().mAttachable == UPoint.ATTACHABLE_SLAVE);
                }
            }
        }
    }
    
    public Scene getScene() {
        return mScene;
    }
    
    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    /**
     * This method ensures that all units have a unique name,
     * which is important for "refer-to-me" elements like slaves
     */
    public String addUnit(Unit unit) {
        // the core method
        boolean hasNamesake = findUnitByExactName(unit.getName()) != null;
        if (hasNamesake) {
            unit.setName(generateUnitNameWithNumber(unit));
        }
        mUnits.add(unit);
        unit.setOwnFrame(this);
        return unit.getName();
    }

    public List<Unit> getUnits() {
        return mUnits;
    }
    
    /**
     * Clears selection on every point of every unit first, so at most one point stays selected.
     * Passing null clears them all.
     */
    public void selectPoint(UPoint point) {
        for (Unit unit : getUnits()) {
            for (UPoint p : unit.getPoints()) {
                p.setSelected(false);
            }
        }
        if (point != null) {
            point.setSelected(true);
        }
    }
    
   /**
    * @param point - vacant from different unit, that needs to be snapped
    * @return vacant master point of another unit, that is close to the given point
    */
    public UPoint findCloseMasterPoint(UPoint point) {
        // Returns the first match in unit order, not the closest. Points of the given point's own
        // unit are skipped. A master must be vacant and strictly closer than ATTACH_RADIUS.
        for (Unit unit : getUnits()) {
            if (point.getHostUnit() == unit) continue;
            List<UPoint> mPoints = unit.getMasterPoints();
            if (mPoints == null) {
                continue;
            }
            for (UPoint master : mPoints) {
                if (master.isVacant() && master.distance(point) < Unit.ATTACH_RADIUS) {
                    return master;
                }
            }
        }
        return null;
    }
    
    /**
     * Find the nearest (excluding the fixed) point to (x,y)
     */
    public UPoint findNearestPoint(float x, float y) {
        // Linear scan by Euclidean distance. On a tie the earlier point is kept. Returns null when
        // every point is fixed or there are no units.
        UPoint result = null;
        for (Unit unit : getUnits()) {
            for (UPoint point : unit.getPoints()) {
                if (!point.isFixed()) {
                    if (result == null) {
                        result = point;
                    } else {
                        if (Math.hypot(point.x - x, point.y - y) < Math.hypot(result.x - x, result.y - y)) {
                            result = point;
                        }
                    }
                }
            }
        }
        Preconditions.checkState(result == null || !result.isFixed());
        return result;
    }

    public UPoint findNearestPoint(UPoint point) {
        if (point == null) return null;
        return findNearestPoint(point.x, point.y);
    }
    
    /**
     * Find the unit that contains point p
     */
    public Unit findUnitContainingPoint(UPoint p, Unit prefer, boolean nameCheck) {
        Unit result = null;

        // Returns the last unit in list order that contains p, unless prefer contains it, in which
        // case prefer wins. For example, with units A, B, C and p inside A and C: prefer null
        // gives C, prefer A gives A. With nameCheck set, enslaved units are never returned.
        for (Unit unit : getUnits()) {
            // when selecting edges we don't want enslaved units to be selected, they are mouseless riders
            if (nameCheck && unit.isEnslaved()) continue;

            if (unit.isPointInside(p)) {
                 if (prefer == unit) {
                     result = unit;
                     break;
                 }
                 result = unit;
            }
        }

        return result;
    }
    
    public Unit findUnitByExactName(String name) {
        if (name == null) return null;
        for (Unit unit : getUnits()) {
            if (name.equals(unit.getName())) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Matches units by the name with its number stripped, then picks the one whose number equals
     * the given number.
     */
    public Unit findUnitByNumber(String name, int number) {
        List<Unit> possible = findInstancesOfUnitByName(name);
        for (Unit u : possible) {
            if (u.getNumber() == number) {
                return u;
            }
        }
        return null;
    }

    /**
     * name must not be null. The result holds both the unit named exactly name and its numbered
     * variants, in list order.
     */
    public List<Unit> findInstancesOfUnitByName(String name) {
        // any number is acceptable
        List<Unit> result = new LinkedList<>();
        for (Unit unit : getUnits()) {
            String numberlessName = SceneHelper.removeNumber(unit.getName());
            if (name.equals(numberlessName)) {
                result.add(unit);
            }
        }
        return result;
    }
    
    /**
     * Returns the first edge, in unit order, that contains both points.
     */
    public UEdge findEdgeByPoints(UPoint p1, UPoint p2) {
        for (Unit unit : getUnits()) {
            for (UEdge edge : unit.getEdges()) {
                if (edge.doesPointBelong(p1) && edge.doesPointBelong(p2)) {
                    return edge;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when no unit has that exact name. Otherwise the unit's own id lookup decides
     * the result.
     */
    public UPoint findPoint(String unitName, int pId) {
        Unit unit = findUnitByExactName(unitName);
        if (unit == null) return null;
        return unit.findPointById(pId);
    }
    
    /**
     * Adds the unit and adds the given point to each of its points
     */
    public void addUnit(Unit unit, UPoint attachWith) {
        addUnit(unit);
        for (UPoint p : unit.getPoints()) {
            p.add(attachWith);
        }
    }

    public void deleteUnit(Unit c) {
        mUnits.remove(c);
    }

    public void unselectAll() {
        for (Unit unit : getUnits()) {
            unit.unselect();
        }
    }

    /**
     * Returns the first selected unit in list order, or null if none is selected.
     */
    public Unit getSelected() {
        for (Unit c : getUnits()) {
            if (c.isSelected()) {
                return c;
            }
        }
        return null;
    }

    private Unit selectUnitByName(String name) {
        Unit unit = findUnitByExactName(name);
        if (unit != null) {
            unit.select();
        }
        return unit;
    }
    
    /**
     * Only inactive units change their master points. The active unit is left as it is.
     */
    public void exposeMPoints(boolean isActive) {
        for (Unit unit : getUnits()) {
            if (!unit.mIsActive) {
                unit.exposeMasterPoints(isActive);
            }
        }
    }
    
    /**
     * Every unit other than the active one is told to hide its slave point, and so are all units
     * when isActive is false.
     */
    public void exposeSPoint(boolean isActive) {
        for (Unit unit : getUnits()) {
            if (isActive && unit.mIsActive) { // only the active unit shows its slave point
                unit.exposeSlavePoint(true);
            } else {
                unit.exposeSlavePoint(false);
            }
        }
    }

    /**
     * Wraps around. With 3 units and the current one at index 2, (2+1)%3 gives index 0. A unit not
     * in the list gives indexOf -1, so index 0 is returned.
     */
    public Unit getNextUnit(Unit currentUnit) {
        if (mUnits.isEmpty()) return null;
        if (mUnits.size() == 1 || currentUnit == null) return mUnits.get(0);
        int index = mUnits.indexOf(currentUnit);
        return mUnits.get((index + 1) % mUnits.size());
    }

    /**
     * Index 0 is moved to size so that the step back wraps to the last unit. With 3 units, 0
     * becomes 3, which gives index 2.
     */
    public Unit getPrevUnit(Unit currentUnit) {
        if (mUnits.isEmpty()) return null;
        if (mUnits.size() == 1 || currentUnit == null) return mUnits.get(0);
        int index = mUnits.indexOf(currentUnit);
        if (index == 0) {
            index = mUnits.size();
        }
        return mUnits.get((index - 1) % mUnits.size());
    }
    
    /**
     * An empty frame returns Integer.MIN_VALUE here and Integer.MAX_VALUE from getBottomArrange.
     */
    public int getTopArrange() {
        // indexes of layers need not to be consecutive
        int result = Integer.MIN_VALUE;
        for (Unit u : getUnits()) {
            if (u.getArrange() > result) result = u.getArrange();
        }
        return result;
    }

    protected int getBottomArrange() {
        int result = Integer.MAX_VALUE;
        for (Unit u : getUnits()) {
            if (u.getArrange() < result) result = u.getArrange();
        }
        return result;
    }

    private Unit findUnitByArrange(int index) {
        for (Unit u : mUnits) {
            if (u.getArrange() == index) {
                return u;
            }
        }
        return null;
    }

    /**
     * A unit can move up only while some unit has a higher arrange value, and down only while some
     * unit has a lower one.
     */
    public boolean canRearrange(Unit unit, boolean up) {
        if (up) {
            return unit.getArrange() < getTopArrange();
        } else {
            return unit.getArrange() > getBottomArrange();
        }
    }

    /**
     * Swaps arrange values with the unit that holds the next value up or down. If no unit holds
     * that value, the unit simply moves into the gap. For example, with values 0, 2, 5, moving the
     * unit at 2 up gives it 3. The list is then sorted again so that its order follows the new
     * values.
     */
    public void rearrange(Unit unit, boolean up) {
        if (!canRearrange(unit, up)) {
            return;
        }

        int arr = unit.getArrange();
        int arr2swap = arr + (up ? 1 : -1);

        Unit swappee = findUnitByArrange(arr2swap);
        if (swappee != null) {
            swappee.setArrange(arr);
        }
        unit.setArrange(arr2swap);

        sortUsingArrange();
    }


    public void sortUsingArrange() {
        // Orders the units by Unit's natural ordering.
        Collections.sort(mUnits);
    }
    
    public void updateUnits() {
        // update units state, such as absolute points coordinates
        for (Unit unit : getUnits()) {
            unit.updateInternalState();
        }
    }
    
    public void updateBoundingBoxes() {
        for (Unit unit : mUnits) {
            unit.updateBoundingBox();
        }
    }

    /**
     * Strips any number from the name. If the bare name is taken, counts up from 1 to the first
     * "#n" not in use. For example, "leg#3" with "leg" and "leg#1" present gives 2. If the bare
     * name is free, the result is 0, which means no suffix.
     */
    private int getNumberForInsertingItem(String origName) {
        boolean hasNamesake;
        String numberlessName = SceneHelper.removeNumber(origName);
        hasNamesake = findUnitByExactName(numberlessName) != null;
        int number = 0;
        if (hasNamesake) {
            // number the unit starting from #1
            boolean icreased = true;
            int cnt = 1;
            while (icreased) {
                hasNamesake = findUnitByExactName(numberlessName + "#" + cnt) != null;
                if (hasNamesake) {
                    cnt++;
                    continue;
                }
                icreased = false;
            }
            number = cnt;
        }
        return number;
    }

    public String generateUnitNameWithNumber(Unit unit) {
        int number = getNumberForInsertingItem(unit.getName());

        String numberlessName = SceneHelper.removeNumber(unit.getName());
        // A result of 0 produces the bare name, so a unit named "leg#1", when no "leg" exists, is
        // stored as "leg".
        return numberlessName + (number == 0 ? "" : "#" + number);
    }

    /** Returns true if at least one unit has alpha below 1 */
    public boolean hasTransparency() {
        for (Unit unit : mUnits) {
            if (unit.getAlpha() < 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Union of the bounding boxes of all units
     */
    public RectF joinedBB() {
        // RectF.union replaces an empty rectangle with the first non-empty box and ignores boxes
        // of zero width or height. A frame with no units returns an all-zero rect.
        RectF rect = new RectF();

        for (Unit u : getUnits()) {
            UPoint[] bb = u.getBoundingBox();
            rect.union(bb[0].x, bb[0].y, bb[1].x, bb[1].y);
        }

        return rect;
    }

    public String getBg() {
        return mBgName;
    }
    
    public void setBg(String bgName) {
        // A null or empty name falls back to the white solid background and logs an error.
        if (TextUtils.isEmpty(bgName)) {
            bgName = BackgroundData.WHITE_SOLID;
            Log.e("Stickman error", "null background passed");
        }
        if (BackgroundData.isSolid(bgName)) {
            /**
             * If new background is solid, reset all background-related parameters (like move)
             */
            mBgMove.reset();
        }
        mBgName = bgName;
    }

    public void sortByLayer() {
        for (Unit unit : getUnits()) {
            unit.sortByLayer();
        }
    }

    /**
     * Locks the scene on the root master of the named unit's structure and returns that root's
     * name. An unknown name clears the lock and returns null.
     */
    public String lockOnUnit(String unitName) {
        String rootName = null;
        Unit unit = findUnitByExactName(unitName);
        if (unit != null) {
            Unit root = unit.getRootMaster();
            rootName = root.getName();
            mScene.lockedUnit().lockOn(rootName);
        } else {
            mScene.lockedUnit().clear();
        }
        return rootName;
    }

    public static boolean sameStructure(Unit unitA, Unit unitB) {
        // True only when both units are non-null and share the very same root master instance.
        return unitA != null && unitB != null && unitA.getRootMaster() == unitB.getRootMaster();
    }

    /**
     * Relies on the scene's index of this frame. What happens at either end of the scene is up to
     * the scene's getFrameByIndex.
     */
    public Frame previous() {
        int index = mScene.getIndexOf(this);
        return mScene.getFrameByIndex(index - 1);
    }

    public Frame next() {
        int index = mScene.getIndexOf(this);
        return mScene.getFrameByIndex(index + 1);
    }

    /**
     * Contains the root master and all of its slaves, so every member of a structure yields the
     * same set.
     */
    public Set<Unit> structureOf(Unit u) {
        Set<Unit> result = new HashSet<>();
        result.add(u.getRootMaster());
        result.addAll(u.getRootMaster().getAllSlaves());
        return result;
    }
}
