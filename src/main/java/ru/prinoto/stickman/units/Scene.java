/*
 * Holds an animation as an ordered list of frames plus a pointer to the current frame, and every
 * navigation, insert and delete works from that frame's position in the list. Inserting or
 * removing a frame also resizes the pivot points through updateSpeedPoints, and most of these
 * paths collapse the selected range back onto the current frame. Units are built from manifest
 * items frame by frame, and their drawing assets live in one UnitAssets instance that the face set
 * shares. load() has to parse, link attachments, pick the first frame, load assets and only then
 * compute bounding boxes. Static helpers split full unit names written as "scene:unit".
 */
package ru.prinoto.stickman.units;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.inject.internal.Preconditions;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.audio.AudioData;
import ru.prinoto.stickman.editor2.widget2.VariableSpeedFragment;
import ru.prinoto.stickman.interpolator.ConstantLengthInterpolator;

public class Scene {

	private static final String TAG = "scene";

	/**
	 * Frame order is playback order; the current frame is held as an object, so its index is
	 * recomputed with indexOf on every query.
	 */
	List<Frame> mFrames = new ArrayList<Frame>();

	public SceneMetadata mMetadata = new SceneMetadata();
	public SceneSize mSize;

	private Frame mCurrentFrame;
	public String mLastSavedName;
	public final StickmanApp.AppSettings mSettings;

	public AudioData mAudioData = new AudioData();
	public VariableSpeedFragment.PivotPoint[] mPivotPoints;
	public HashMap<String, FBFAnimation> mUnitAnimations = new HashMap<>();

	private UndoManager mUndoManager = new UndoManager(this);

	/**
	 * Starts empty, so getSpeedMod returns 1.0 for every index until the array is filled.
	 */
	float mSpeedMods[] = new float[0];

	boolean mIsMovie = false;
	public UnitAssets mUnitsAssets = new UnitAssets();
	/**
	 * Declared after mUnitsAssets, so that field is already set when it is passed here.
	 */
	FaceSet mFaces = new FaceSet(mUnitsAssets);

	Scene mSource;

	private transient SelectedRange mSelectedRange = new SelectedRange(this);
	private transient SelectedUnit mSelectedUnit = new SelectedUnit();
	public int mInterframesNum;

	/**
	 * Inclusive frame range that confine keeps inside [0, last index]; a range whose start equals
	 * its end counts as empty and stands for the current frame alone.
	 */
	public static class SelectedRange {

		public static final int DEFAULT_PAD = 10;
		public int start;
		public int end;
		private Scene scene;

		private SelectedRange(Scene scene) {
			this.scene = scene;
		}

		/**
		 * Collapses the range onto the current frame, which makes it empty.
		 */
		public void clear() {
			set(scene.getCurrentIndex(), scene.getCurrentIndex());
		}

		public void set(int start, int end) {
			int[] pair = confine(start, end);
			this.start = pair[0];
			this.end = pair[1];
		}

		public boolean isEmpty() {
			return end == start;
		}

		/**
		 * Returns the clamped pair without storing it; with 10 frames, pad(7, 10) gives [7, 9].
		 */
		public int[] pad(int pivot, int len) {
			return confine(pivot, pivot + len);
		}

		public boolean contains(int i) {
			return i >= start && i <= end;
		}

		/**
		 * Goes through frames(), so for an empty range only the current frame matches, even if
		 * start points elsewhere.
		 */
		public boolean contains(Frame f) {
			return frames().contains(f);
		}

		/**
		 * The list from getFramesRange is a subList view backed by the frame list, so it should
		 * not be kept across frame inserts or removals.
		 */
		public List<Frame> frames() {
			if (isEmpty()) {
				return Collections.singletonList(scene.currentFrame());
			}
			return scene.getFramesRange(start, end);
		}

		private int max() {
			return scene.getFramesNumber() - 1;
		}

		/**
		 * Clamps both ends to [0, max()] and lifts end up to start; with 10 frames, confine(-3,
		 * 20) gives [0, 9] and confine(7, 2) gives [7, 7].
		 */
		private int[] confine(int start, int end) {
			if (start < 0) start = 0;
			if (start > max()) start = max();
			if (end > max()) end = max();
			if (end < 0) end = 0;
			if (end < start) end = start;
			return new int[]{ start, end };
		}
	}

	/**
	 * Name of the unit the editor is locked on.
	 */
	public static class SelectedUnit {

		@Nullable
		private String lockedOn;

		/**
		 * Null and the empty string both count as no lock.
		 */
		public boolean has() {
			return !TextUtils.isEmpty(lockedOn);
		}

		/**
		 * False when nothing is locked; name must be non-null because equals is called on it.
		 */
		public boolean isLockedOn(String name) {
			return name.equals(lockedOn);
		}

		public void lockOn(String name) {
			this.lockedOn = name;
		}

		@Nullable
		public String getName() {
			return lockedOn;
		}

		public void clear() {
			lockedOn = null;
		}

		@Override
		public String toString() {
			// Returns null when nothing is locked.
			return getName();
		}

	}

	/**
	 * Creates a scene with the default size.
	 *
	 * @param settings
	 */
	public Scene(StickmanApp.AppSettings settings) {
		this(settings, SceneSizes.getDefault());
	}

	public Scene(StickmanApp.AppSettings settings, SceneSize size) {
		mSettings = settings;
		mSize = size;
		// The interframe count starts from the second entry of the settings' INTERFRAMES_NUMBER
		// array.
		mInterframesNum = mSettings.INTERFRAMES_NUMBER[1];
	}

	public Frame currentFrame() {
		return mCurrentFrame;
	}

	public void setCurrentFrame(Frame f) {
		mCurrentFrame = f;
	}

	/**
	 * Null on the first frame, and also when the current frame is not in the list.
	 */
	public Frame getPreviousFrame() {
		int i = mFrames.indexOf(currentFrame());
		if (i > 0) return mFrames.get(i - 1);
		return null;
	}

	/**
	 * An index past the end is clamped to the last frame; a negative index makes getFrameByIndex
	 * return null, which then becomes the current frame.
	 */
	public void setCurrentIndex(int i) {
		if (i >= getFramesNumber()) {
			i = getFramesNumber() - 1;
		}

		setCurrentFrame(getFrameByIndex(i));
	}

	/**
	 * Returns the live list rather than a copy, so edits made through it skip the speed-point
	 * update and the range reset.
	 */
	public List<Frame> getFrames() {
		return mFrames;
	}

	public UndoManager getUndoManager() {
		return mUndoManager;
	}

	public boolean isMovie() {
		return mIsMovie;
	}

	public void resetBackgroundMoves() {
		for (Frame f : mFrames) {
			f.mBgMove.reset();
		}
	}

	public SelectedRange selectedRange() {
		return mSelectedRange;
	}

	public SelectedUnit lockedUnit() {
		return mSelectedUnit;
	}

	public UnitAssets.EdgeAsset getDrawable(UnitAssets.EdgeKey key, int state) {
		return mUnitsAssets.getDrawable(key, state);
	}

	public int getEdgeWeight(String unitName, int start, int end, int state, boolean flipped) {
		return mUnitsAssets.getEdgeWeight(unitName, start, end, state, flipped);
	}

	/**
	 * Inserts a prepared frame right after the current one, and showNext then makes it current;
	 * with no current frame indexOf gives -1, so the frame goes to position 0 and is still
	 * selected.
	 */
	public void addFrame(Frame f) {
		int i = mFrames.indexOf(currentFrame());

		f.mScene = this;
		// The id is always reassigned, so whatever id the frame carried is replaced by the highest
		// id plus one.
		f.setId(generateFrameId());
		f.updateUnits();

		mFrames.add(i + 1, f);

		updateSpeedPoints();
		showNext();

		// Assets load, without edges, only for units the manifest knows; a failure is printed and
		// the frame stays in the list.
		try {
			// be ready to draw
			Set<String> unitNames = new HashSet<>();
			for (Unit u : f.getUnits()) {
				Manifest.Item manifestItem = Manifest.getInstance().findItemByFullName(u.getName());
				if (manifestItem != null) {
					unitNames.add(manifestItem.makeFullName());
				}
			}
			loadResources(unitNames, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false at mMaxFrames and changes nothing. Otherwise an empty scene gets a new frame,
	 * the last frame gets a clone after it, and a middle frame gets one frame interpolated between
	 * it and the next; then the range collapses and the new frame becomes current.
	 */
	public boolean addFrame() {

		if (getFramesNumber() >= mSettings.mMaxFrames) {
			return false;
		}
		int i = mFrames.indexOf(currentFrame());

		// scene is empty
		if (mFrames.isEmpty()) {
			mFrames.add(new Frame(this, 0));
		} else if (isEnd()) {
			// we're on the last frame, append a clone of the current one
			Frame newFrame = currentFrame().clone();
			newFrame.setId(generateFrameId());
			mFrames.add(i + 1, newFrame);
		} else {

			Frame nextFrame = mFrames.get(getCurrentIndex() + 1);
			// Interpolation runs with unit edges in proximity order, and layer order is restored
			// right after it.
			sortEdgesByProximity();
			List<Frame> list = new ConstantLengthInterpolator().interpolate(currentFrame(), nextFrame, 1, this);
			sortEdgesByLayer();

			// we need to add only 1 frame
			Frame inter = list.get(0);

			inter.setId(generateFrameId());

			// copy state of the current frame
			currentFrame().copyState(inter);
			// The interpolated frame first takes over the current frame's state, and only then are
			// its units refreshed.
			inter.updateUnits();

			mFrames.add(i + 1, inter);
		}

		updateSpeedPoints();

		selectedRange().clear();
		showNext();
		return true;
	}

	/**
	 * Adds the frame only while under mMaxFrames, but the pivot points and the range are updated
	 * either way; the current frame does not change.
	 */
	public void insertFrame(Frame f, int i) {
		if (getFramesNumber() < mSettings.mMaxFrames) {
			mFrames.add(i, f);
		}
		updateSpeedPoints();

		selectedRange().clear();
	}

	public boolean removeCurrentFrame() {

		// The last remaining frame is never removed.
		if (getFramesNumber() == 1) {
			return false;
		}

		// The index is taken before current moves to a neighbour (the next frame when deleting
		// frame 0, otherwise the previous one), so current never points at the removed frame; the
		// undo record gets the frame with its old index.
		int i = mFrames.indexOf(currentFrame());
		if (i == 0) {
			showNext();
		} else {
			showPrevious();
		}
		getUndoManager().addUndoDeleteFrame(mFrames.get(i), i);
		mFrames.remove(i);

		updateSpeedPoints();
		selectedRange().clear();
		return true;
	}

	private void updateSpeedPoints() {
		// Resizes the pivot points to the new frame count after every insert or removal.
		mPivotPoints = VariableSpeedFragment.changeLength(mPivotPoints, getFramesNumber());
	}

	public boolean showNext() {
		// With no current frame indexOf gives -1, so this selects frame 0 whenever any frame
		// exists.
		int i = mFrames.indexOf(currentFrame());
		if (i < mFrames.size() - 1) {
			setCurrentFrame(mFrames.get(i + 1));
			return true;
		} else {
			return false;
		}
	}

	public boolean showPrevious() {
		int i = mFrames.indexOf(currentFrame());
		if (i > 0) {
			setCurrentFrame(mFrames.get(i - 1));
			return true;
		} else {
			return false;
		}
	}

	public void ffToStart() {
		setCurrentFrame(mFrames.get(0));
	}

	public void ffToEnd() {
		setCurrentFrame(mFrames.get(mFrames.size() - 1));
	}

	public boolean isStart() {
		return mFrames.indexOf(currentFrame()) == 0;
	}

	public boolean isEnd() {
		// With no frames both sides equal -1 and this returns true, which is why addFrame tests
		// for emptiness first.
		return mFrames.indexOf(currentFrame()) == mFrames.size() - 1;
	}

	public int getFramesNumber() {
		return mFrames.size();
	}

	public int getCurrentIndex() {
		return mFrames.indexOf(currentFrame());
	}

	public int getIndexOf(Frame f) {
		return mFrames.indexOf(f);
	}

	public Frame getFrameByIndex(int i) {
		if (i < 0 || i >= mFrames.size()) {
			return null;
		}
		return mFrames.get(i);
	}

	/**
	 * Clamps through the selected range's confine and returns a subList view that includes 'to':
	 * from 2 to 4 yields frames 2, 3 and 4.
	 */
	public List<Frame> getFramesRange(int from, int to) {
		int minMax[] = selectedRange().confine(from, to);
		return mFrames.subList(minMax[0], minMax[1] + 1);
	}

	public void setFrame(int i) {
		if (i < 0 || i >= mFrames.size()) {
			return;
		}
		setCurrentFrame(mFrames.get(i));
	}

	void sortEdgesByProximity() {
		for (Frame frame : getFrames()) {
			for (Unit unit : frame.getUnits()) {
				unit.sortByProximity();
			}
		}
	}

	public void sortEdgesByLayer() {
		for (Frame frame : getFrames()) {
			frame.sortByLayer();
		}
	}

	/**
	 * One more than the highest id present, or 1 when there are no frames or no positive ids; ids
	 * {1, 4, 2} give 5.
	 */
	private int generateFrameId() {
		int maxId = 0;
		for (Frame f : mFrames) {
			if (f.getId() > maxId) {
				maxId = f.getId();
			}
		}
		return maxId+1;
	}

	public void writeUndo() {
		getUndoManager().addUndoFrame(currentFrame());
	}

	/**
	 * Custom and external items are built through SceneHelper and other types from the app's
	 * bundled assets. The new unit sits one arrange level above the frame's top, is scaled by the
	 * item's scale, and the frame is then re-sorted by arrange.
	 */
	public Unit instantiateItem(Manifest.Item item, UPoint coord, Frame toFrame) throws Exception {
		Unit ret;

		boolean custom = item.mType == Manifest.Item.TYPE.CUSTOM;
		boolean external = item.mType == Manifest.Item.TYPE.EXTERNAL;
		if (custom || external) {
			ret = loadCustomUnit(item, toFrame);
		} else {
			ret = loadNativeUnit(item, toFrame, item.mType == Manifest.Item.TYPE.COMMON);
		}

		toFrame.addUnit(ret, coord);
		ret.setArrange(toFrame.getTopArrange() + 1);
		ret.scaleBy(item.mScale, true);
		ret.updateBoundingBox();
		toFrame.sortUsingArrange();

		return ret;
	}

	/**
	 * Each frame gets its own instance, and the one returned is the instance on the current frame,
	 * or null when the current frame is not in the list. An exception stops the loop with the
	 * earlier frames already changed.
	 */
	public Unit instantiateItemOnFrames(Manifest.Item item, UPoint coord, List<Frame> frames) throws Exception {
		Unit ret = null;
		for (Frame f: frames) {
			Unit added = instantiateItem(item, coord, f);
			if (f == currentFrame()) {
				ret = added;
			}
		}
		return ret;
	}

	private Unit loadNativeUnit(Manifest.Item item, Frame toFrame, boolean common) throws Exception {
		Unit ret;
		// Reads model.xml under the item's full path in the app assets; try-with-resources closes
		// the stream even when parsing throws.
		try (InputStream modelInputStream = StickmanApp.sInstance.getAssets().open(item.getFullPath()+"/model.xml")) {
			ret = SceneHelper.parseItemModel(modelInputStream, toFrame);
		}
		// The name is kept before numbering because the asset checks below look it up by that
		// name.
		String sourceName = ret.getName();
		String generatedName = toFrame.generateUnitNameWithNumber(ret);
		ret.setName(generatedName);

		if (!generatedName.contains("#")) {
			// don't reload assets on the same unit if the unit has no number in its name (not copies)
			if (!mUnitsAssets.isItemAssetsLoaded(sourceName)) {
				if (common) {
					mUnitsAssets.loadCommonItemAssets(sourceName);
				} else {
					mUnitsAssets.loadOwnItemAssets(sourceName);
				}
			}
		}

		ret.updateInternalState();
		return ret;
	}

	private Unit loadCustomUnit(Manifest.Item item, Frame toFrame) throws Exception {
		Unit ret = SceneHelper.instantiateItem(toFrame, item);
		ret.setName(toFrame.generateUnitNameWithNumber(ret));
		ret.updateInternalState();
		return ret;
	}

	/**
	 * Serializes the whole scene to a string first, then writes it with the platform default
	 * charset; out is flushed but not closed, so the caller still owns it.
	 */
	public void writeSceneToXml(OutputStream out) throws Exception {
		StringWriter sceneWriter = SceneHelper.serialize(this);

		OutputStreamWriter writer = new OutputStreamWriter(out);
		writer.write(sceneWriter.toString());
		writer.flush();
	}

	public void load(InputStream is) throws Exception {
		Set<String> unitNames = loadModel(is);
		loadResources(unitNames, true);
		for (Frame frame : mFrames) {
			frame.updateBoundingBoxes();
		}
	}

	private Set<String> loadModel(InputStream is) throws Exception {
		Set<String> unitNames = SceneHelper.parseSceneModel(this, is);
		instantiateLinks();
		// Throws if the parsed scene has no frames.
		setCurrentFrame(mFrames.get(0));

		return unitNames;
	}

	/**
	 * In each frame, units refresh their internal state before the frame's attachments are
	 * created.
	 */
	private void instantiateLinks() {
		for (Frame frame : mFrames) {

			for (Unit unit : frame.getUnits()) {
				unit.updateInternalState();
			}

			frame.instantiateAttachments();
		}
	}

	private void loadResources(Set<String> unitNames, boolean wantEdges) throws Exception {
		UnitAssets.loadAssets(mUnitsAssets, unitNames, wantEdges);
	}

	//////////////
	// helpers

	public static String extractOwnName(String name) {
		// For "pack:hero" this returns "hero"; with more colons only the second part is kept, and
		// a name without a colon comes back whole.
		if (name.contains(":")) {
			String splitted[] = name.split(":");
			return splitted[1];
		}
		return name;
	}

	public static String extractSceneName(String name) {
		// Returns the part before the first colon, or "" for names without one, so common units
		// map to "".
		if (name.contains(":")) {
			String splitted[] = name.split(":");
			return splitted[0];
		}
		return "";
	}

	public static boolean isItemCommon(String itemName) {
		return !itemName.contains(":");
	}

	public static boolean isItemCustom(String itemName) {
		// Custom item names start with "@:".
		return itemName.startsWith("@:");
	}

	public static boolean isItemFromExternalPack(String fullName) {
		// Needs a dot before a colon, with text around both: "a.b:c" matches and "scene:hero" does
		// not.
		return fullName.matches(".+\\..+:.+");
	}

	public static boolean isSceneExternal(String fullName) {
		return fullName.contains(".");
	}

	public void resetAssetsForUnit(String unitName) {

		// Only the unit on the current frame is touched: its face id is set to -1, and no assets
		// are reloaded here.
		UnitState unitState = currentFrame().findUnitByExactName(unitName).mState;
		unitState.mFaceId = -1;
	}

	public void reloadAssetsForUnit(String unitName) {
		// Load failures are printed and swallowed.
		try {
			mUnitsAssets.loadCustomItemAssets(unitName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isItemUsed(String name) {
		for (Frame f : mFrames) {
			if (!f.findInstancesOfUnitByName(name).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public Set<String> getInvolvedPacks() {
		Set<String> ret = new HashSet<>();
		for (Frame frame : getFrames()) {
			for (Unit unit : frame.getUnits()) {
				// Common units add "" to the set, because their names have no colon.
				ret.add(extractSceneName(unit.getName()));
			}
		}
		return ret;
	}

	public long playtimeInMs() {
		return playtimeInMs(getFramesNumber()-1);
	}

	public long playtimeInMs(int lastFrame) {
		// Both checks throw IllegalArgumentException: the scene must be a movie, and lastFrame
		// must not pass the last index. The time is lastFrame times 16 ms, so frame 9 gives 144.
		Preconditions.checkArgument(isMovie());
		Preconditions.checkArgument(lastFrame <= getFramesNumber() - 1);

		return (long)(lastFrame * 16f);
	}

	public boolean isEmpty() {
		// True only for exactly one frame with no units; a scene with no frames is not reported as
		// empty.
		return getFramesNumber() == 1 && getFrameByIndex(0).getUnits().isEmpty();
	}

	public synchronized float getSpeedMod(int index) {
		// An index beyond the array gives the neutral 1.0.
		if (index >= mSpeedMods.length) return 1.0f;
		return mSpeedMods[index];
	}

	public FaceSet faces() {
		return mFaces;
	}

	public void applyOnActiveFrames(String name, IUnitOp op) {
		// Walks the selected frames (only the current one for an empty range) and applies op to
		// the unit with exactly this name, skipping frames that lack it.
		for(Frame f : selectedRange().frames()) {
			Unit unit = f.findUnitByExactName(name);
			if (unit != null) {
				op.apply(unit);
			}
		}
	}

}
