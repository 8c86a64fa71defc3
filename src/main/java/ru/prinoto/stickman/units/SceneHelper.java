/*
 * Reads and writes scenes and items in the formats described below. serialize turns a Scene into
 * model.xml text through writeUnit and attrs, and read parses it back with one pull-parser loop
 * shared by whole scenes and single items. performSave zips the model, metadata, thumbnails, face
 * pictures and audio into a temporary file that replaces the archive only once complete;
 * performLoadingFromPath reverses this. instantiateItem loads an item archive into a frame,
 * renaming the unit to the item's full name.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;
import android.util.Xml;

import com.zalivka.commons.utils.IOUtils;
import com.zalivka.commons.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.background.PictureMove;
import ru.prinoto.stickman.editor2.skeleton.UnitDrawingScene;
import ru.prinoto.stickman.editor2.widget2.VariableSpeedFragment;

/**
 * The scene and item file formats.
 * <p>
 * model.xml: {@code <scene w h interframes>} holding {@code <pivots>} (JSON), {@code <anim unit>}
 * (FBFAnimation JSON), {@code <face id x y>} and {@code <frame id bg bgmove camera>} elements; a
 * frame holds {@code <unit type name kinematics scale alpha state flipped face arrange meta>}
 * elements, each with its {@code <point>}s. An item's model.xml holds one such unit, named by the
 * item's full name.
 * <p>
 * A saved scene (.ats) is a zip of model.xml, metadata.txt, the thumbnails thumb.png (small) and
 * icon.png (big), faces/&lt;id&gt;.png and the audio files voice and music.
 */
public class SceneHelper {

    public static final String ENTRY_MODEL = "model.xml";
    public static final String ENTRY_METADATA = "metadata.txt";
    public static final String ENTRY_THUMB = "thumb.png";
    public static final String ENTRY_ICON = "icon.png";
    private static final String ENTRY_VOICE = "voice";
    private static final String ENTRY_MUSIC = "music";

    /** "stickman:man#3" gives "stickman:man". */
    public static String removeNumber(String name) {
        // Only a # followed by digits at the very end is removed, so "man#" and "a#1b" stay as
        // they are.
        return name.replaceAll("#\\d+$", "");
    }

    public static StringWriter serialize(Scene scene) throws Exception {
        StringWriter out = new StringWriter();
        XmlSerializer x = Xml.newSerializer();
        x.setOutput(out);
        x.startDocument("UTF-8", null);
        x.startTag(null, "scene");
        // Attributes must be written right after startTag, before the pivots child, or the
        // serializer rejects them.
        attrs(x, "w", scene.mSize.w, "h", scene.mSize.h, "interframes", scene.mInterframesNum);
        x.startTag(null, "pivots").text(StickmanApp.sGson.toJson(scene.mPivotPoints)).endTag(null, "pivots");
        for (Map.Entry<String, FBFAnimation> a : scene.mUnitAnimations.entrySet()) {
            x.startTag(null, "anim").attribute(null, "unit", a.getKey());
            // The animation's toString text becomes the element text, which read parses back with
            // Gson.
            x.text(a.getValue().toString()).endTag(null, "anim");
        }
        // Only ids and offsets go into the XML; performSave stores the face bitmaps as separate
        // archive entries.
        for (Face f : scene.faces().mFaces) {
            x.startTag(null, "face");
            attrs(x, "id", f.mId, "x", f.x_offset, "y", f.y_offset);
            x.endTag(null, "face");
        }
        for (Frame frame : scene.getFrames()) {
            x.startTag(null, "frame");
            // Background and camera moves are stored as Gson JSON inside attributes.
            attrs(x, "id", frame.getId(), "bg", frame.mBgName, "bgmove", StickmanApp.sGson.toJson(frame.mBgMove),
                    "camera", StickmanApp.sGson.toJson(frame.mCameraMove));
            for (Unit u : frame.getUnits()) {
                writeUnit(x, u);
            }
            x.endTag(null, "frame");
        }
        x.endTag(null, "scene");
        x.endDocument();
        return out;
    }

    private static void writeUnit(XmlSerializer x, Unit u) throws IOException {
        UnitState s = u.mState;
        x.startTag(null, "unit");
        // A null meta is passed as null so attrs drops the attribute, and read then skips
        // setMetadata.
        attrs(x, "type", u.getType(), "name", u.getName(), "kinematics", u.mUseKinematics, "scale", s.mScale,
                "alpha", s.mAlpha, "state", s.mAssetsState, "flipped", s.mFlipped, "face", s.mFaceId,
                "arrange", s.mArrange, "meta", u.getMeta() == null ? null : u.getMeta().toString());
        for (UPoint p : u.getPoints()) {
            x.startTag(null, "point");
            // Booleans are written by String.valueOf as "true" or "false", which is what bool
            // parses back.
            attrs(x, "id", p.getId(), "x", p.x, "y", p.y, "parent", p.mParentId, "base", p.isBase(),
                    "fixed", p.mFixed, "semantic", p.mSemanticName, "kstop", p.mKinematicStop,
                    "attachable", p.mAttachable, "attachedId", p.mAttachedId, "attachedUnit", p.mAttachedUnitName,
                    "constrained", p.isConstrained(), "min", p.getMinRotation(), "max", p.getMaxRotation());
            x.endTag(null, "point");
        }
        x.endTag(null, "unit");
    }

    /** Name-value pairs; null values are left out. */
    private static void attrs(XmlSerializer x, Object... pairs) throws IOException {
        // Arguments must alternate name and value with an even count; an odd count reads past the
        // array's end.
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                x.attribute(null, (String) pairs[i], String.valueOf(pairs[i + 1]));
            }
        }
    }

    /**
     * Fills the scene from its model.xml and returns the numberless full names of its units.
     * Faces get their bitmaps from the archive (performLoadingFromPath).
     */
    public static Set<String> parseSceneModel(Scene scene, InputStream model) throws Exception {
        Set<String> names = new HashSet<>();
        read(model, scene, null, names);
        return names;
    }

    /**
     * The unit of an item's model.xml, named by the item's full name, not yet added to the frame.
     */
    public static Unit parseItemModel(InputStream model, Frame toFrame) throws Exception {
        return read(model, null, toFrame, null);
    }

    /**
     * One loop serves both formats. scene is null for an item model, which must therefore hold
     * only unit and point elements, since the scene-level cases need a scene. Each point goes to
     * the most recent unit and each unit to the most recent frame, so a point before any unit
     * fails. The last unit read is returned.
     */
    private static Unit read(InputStream in, Scene scene, Frame frame, Set<String> names) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setInput(in, null);
        Unit unit = null;
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e != XmlPullParser.START_TAG) {
                continue;
            }
            switch (p.getName()) {
                case "scene":
                    // The size is looked up from the stored width and height; missing ones are
                    // passed as 0.
                    scene.mSize = SceneSizes.findSize(num(p, "w", 0), num(p, "h", 0));
                    // A missing interframes attribute keeps the scene's current value.
                    scene.mInterframesNum = num(p, "interframes", scene.mInterframesNum);
                    break;
                case "pivots":
                    scene.mPivotPoints = StickmanApp.sGson.fromJson(p.nextText(), VariableSpeedFragment.PivotPoint[].class);
                    break;
                case "anim":
                    scene.mUnitAnimations.put(str(p, "unit"), StickmanApp.sGson.fromJson(p.nextText(), FBFAnimation.class));
                    break;
                case "face":
                    Face face = new Face();
                    face.mId = num(p, "id", 0);
                    face.x_offset = real(p, "x", 0);
                    face.y_offset = real(p, "y", 0);
                    // Faces go straight into the list, not through registerFace, since their
                    // bitmaps are not loaded yet; performLoadingFromPath adds them to the assets
                    // later.
                    scene.faces().mFaces.add(face);
                    break;
                case "frame":
                    frame = new Frame(scene, num(p, "id", 0));
                    frame.mBgName = str(p, "bg");
                    frame.mBgMove = StickmanApp.sGson.fromJson(str(p, "bgmove"), PictureMove.class);
                    frame.mCameraMove = StickmanApp.sGson.fromJson(str(p, "camera"), PictureMove.class);
                    scene.mFrames.add(frame);
                    break;
                case "unit":
                    // A missing type means UNIT; an unknown one makes valueOf throw
                    // IllegalArgumentException.
                    unit = UnitsFactory.create(UnitsFactory.TYPE.valueOf(str(p, "type", "UNIT")), frame);
                    unit.setName(str(p, "name"));
                    unit.mUseKinematics = bool(p, "kinematics");
                    UnitState s = unit.mState;
                    s.mScale = real(p, "scale", 1);
                    s.mAlpha = real(p, "alpha", 1);
                    s.mAssetsState = num(p, "state", UnitAssets.STATE_DEFAULT);
                    s.mFlipped = bool(p, "flipped");
                    s.mFaceId = num(p, "face", -1);
                    s.mArrange = num(p, "arrange", 0);
                    if (str(p, "meta") != null) {
                        unit.setMetadata(str(p, "meta"));
                    }
                    // Only a scene parse attaches the unit to its frame and records its numberless
                    // name; item units are left for the caller to add.
                    if (scene != null) {
                        frame.addUnit(unit);
                        names.add(removeNumber(unit.getName()));
                    }
                    break;
                case "point":
                    UPoint pt = new UPoint(real(p, "x", 0), real(p, "y", 0));
                    pt.setId(num(p, "id", -1));
                    pt.mParentId = num(p, "parent", -1);
                    pt.setBase(bool(p, "base"));
                    pt.mFixed = bool(p, "fixed");
                    pt.mSemanticName = str(p, "semantic");
                    pt.mKinematicStop = bool(p, "kstop");
                    pt.mAttachable = num(p, "attachable", UPoint.NON_ATTACHABLE);
                    pt.mAttachedId = num(p, "attachedId", -1);
                    pt.mAttachedUnitName = str(p, "attachedUnit");
                    pt.setConstrained(bool(p, "constrained"));
                    pt.setMinRotation(real(p, "min", 0));
                    pt.setMaxRotation(real(p, "max", 0));
                    unit.addPoint(pt);
                    break;
            }
        }
        return unit;
    }

    private static String str(XmlPullParser p, String name) {
        return p.getAttributeValue("", name);
    }

    private static String str(XmlPullParser p, String name, String def) {
        String v = str(p, name);
        return v == null ? def : v;
    }

    private static int num(XmlPullParser p, String name, int def) {
        // A missing attribute yields the default, while a present but malformed one throws
        // NumberFormatException.
        return Integer.parseInt(str(p, name, String.valueOf(def)));
    }

    private static float real(XmlPullParser p, String name, float def) {
        return Float.parseFloat(str(p, name, String.valueOf(def)));
    }

    private static boolean bool(XmlPullParser p, String name) {
        // A missing attribute or any value other than "true" (case ignored) reads as false.
        return Boolean.parseBoolean(str(p, name));
    }

    /**
     * A custom or pack item from its .ati: the unit, named by the item's full name, with the
     * archive's assets loaded into the scene. An archive that names its item otherwise (one saved
     * under its human name) is first rewritten to the full name, under which scenes find its pictures.
     */
    public static Unit instantiateItem(Frame toFrame, Manifest.Item item) throws Exception {
        String path = item.getFullPath();
        Unit unit = parseItemModel(new ByteArrayInputStream(
                ZipUtils.fetchFileAsByteArray(path, ENTRY_MODEL).toByteArray()), toFrame);
        // Quoting the names limits the replacement to exact quoted occurrences in the XML, e.g.
        // "My hat" becomes "@:hat" but a longer name containing it is left alone.
        String from = "\"" + unit.getName() + "\"", to = "\"" + item.makeFullName() + "\"";
        if (!from.equals(to)) {
            File renamed = new File(path + ".part");
            // The archive is copied to a .part file with its model text rewritten, then moved over
            // the original.
            UnitDrawingScene.copyItem(new File(path), renamed, xml -> xml.replace(from, to), null);
            renamed.renameTo(new File(path));
        }
        unit.setName(item.makeFullName());
        // This comes after the rewrite, so the assets are read from the renamed archive.
        toFrame.getScene().mUnitsAssets.loadItemFromArchive(path);
        return unit;
    }

    /**
     * Writes SAVED_DIR/&lt;name&gt;.ats and returns its path. An autosave keeps the scene's own
     * name in its metadata and leaves the scene's last saved name alone.
     */
    public static String performSave(String name, Bitmap smallThumb, Bitmap bigThumb, Scene scene, boolean autosave)
            throws Exception {
        String path = StickmanApp.getSaveArchiveName(name);
        // Metadata is refreshed from the scene before it is written into the archive.
        scene.mMetadata.update(scene);
        if (!autosave) {
            scene.mMetadata.mName = name;
        }
        // Writing goes to a .part file first, so a failure midway leaves any earlier archive at
        // path untouched.
        File temp = new File(path + ".part");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(temp))) {
            zip.putNextEntry(new ZipEntry(ENTRY_MODEL));
            // Each putNextEntry closes the previous entry, so the entries follow one another in
            // one stream.
            scene.writeSceneToXml(zip);
            zip.putNextEntry(new ZipEntry(ENTRY_METADATA));
            // getBytes uses the platform default charset, UTF-8 on Android.
            zip.write(scene.mMetadata.toString().getBytes());
            putBitmap(zip, ENTRY_THUMB, smallThumb);
            putBitmap(zip, ENTRY_ICON, bigThumb);
            for (Face f : scene.faces().mFaces) {
                putBitmap(zip, faceEntry(f), f.mBitmap);
            }
            // Audio is stored only when its path is set and the file exists, so a scene without
            // sound gets no voice or music entries.
            putFile(zip, ENTRY_VOICE, scene.mAudioData.mVoicePath);
            putFile(zip, ENTRY_MUSIC, scene.mAudioData.mMusicPath);
        }
        // mLastSavedName is set only after the archive is in place, so a failed rename leaves it
        // unchanged.
        if (!temp.renameTo(new File(path))) {
            throw new IOException("Cannot write " + path);
        }
        if (!autosave) {
            scene.mLastSavedName = name;
        }
        return path;
    }

    private static void putBitmap(ZipOutputStream zip, String entry, Bitmap bm) throws IOException {
        zip.putNextEntry(new ZipEntry(entry));
        // PNG is lossless, so the quality value 100 has no effect.
        bm.compress(Bitmap.CompressFormat.PNG, 100, zip);
    }

    private static void putFile(ZipOutputStream zip, String entry, String path) throws IOException {
        if (path != null && new File(path).exists()) {
            zip.putNextEntry(new ZipEntry(entry));
            try (InputStream in = new FileInputStream(path)) {
                IOUtils.copyLarge(in, zip);
            }
        }
    }

    /**
     * Save and load both use this, e.g. face id 4 is stored as faces/4.png.
     */
    private static String faceEntry(Face f) {
        return "faces/" + f.mId + ".png";
    }

    /**
     * Loads a saved scene. Faces are registered after Scene.load, which resets the assets; the
     * audio is unpacked into INTERNAL_AUDIO_DIR/&lt;archive name&gt;.
     */
    public static void performLoadingFromPath(Scene scene, String archivePath) throws Exception {
        scene.load(new ByteArrayInputStream(ZipUtils.fetchFileAsByteArray(archivePath, ENTRY_MODEL).toByteArray()));
        // When loadFromFile gives null, mMetadata and mLastSavedName are not touched here.
        SceneMetadata meta = SceneMetadata.loadFromFile(archivePath);
        if (meta != null) {
            scene.mMetadata = meta;
            scene.mLastSavedName = meta.mName;
        }
        // The model parse read the faces without bitmaps; each now gets its picture from the
        // archive and is then added to the assets.
        for (Face f : scene.faces().mFaces) {
            f.mBitmap = ZipUtils.getBitmap(archivePath, faceEntry(f));
            scene.mUnitsAssets.addAssetWithFace(f);
        }
        // Audio goes to a folder named after the archive file, e.g. Party.ats unpacks into
        // INTERNAL_AUDIO_DIR/Party.ats.
        String audioDir = new File(StickmanApp.INTERNAL_AUDIO_DIR, new File(archivePath).getName()).getAbsolutePath();
        // An archive without a voice or music entry leaves that path as Scene.load left it.
        if (ZipUtils.hasFile(archivePath, ENTRY_VOICE)) {
            scene.mAudioData.mVoicePath = ZipUtils.unpack(archivePath, ENTRY_VOICE, audioDir).getAbsolutePath();
        }
        if (ZipUtils.hasFile(archivePath, ENTRY_MUSIC)) {
            scene.mAudioData.mMusicPath = ZipUtils.unpack(archivePath, ENTRY_MUSIC, audioDir).getAbsolutePath();
        }
    }
}
