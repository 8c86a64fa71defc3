/*
 * Holds, as one process-wide instance, the item being edited: the EditUnit, the archive file it is
 * saved under and its UnitMeta. newItem empties the work dir and resets all three. processLoad
 * calls newItem, then fills the unit from the archive's model.xml and unpacks the bone pictures
 * listed in assets.xml into the work dir. save writes these back into a new archive, and copyItem
 * copies archives, optionally renaming the item inside them.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.Xml;

import com.zalivka.commons.utils.FileUtils;
import com.zalivka.commons.utils.IOUtils;
import com.zalivka.commons.utils.ZipUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;

/**
 * The custom item being edited, and the item archives (.ati) it is kept in.
 */
public class UnitDrawingScene {

    private static final String TAG = "UnitDrawingScene";
    private static final String ENTRY_ASSETS = "assets.xml";
    private static final int ICON_SIZE = 128;
    private static UnitDrawingScene sInstance;

    public EditUnit mUnit = new EditUnit();
    /** The item file being edited; saving writes it into the custom items folder under this name. */
    public File mFile;
    public UnitMeta mMeta = new UnitMeta();

    public static synchronized UnitDrawingScene getInstance() {
        if (sInstance == null) {
            sInstance = new UnitDrawingScene();
        }
        return sInstance;
    }

    /** The bones' pictures while the item is edited, and the cut pictures. */
    public static File getWorkDir() {
        return new File(StickmanApp.INTERNAL_UTIL, "skeleton");
    }

    /** Starts an empty item, to be saved as file. */
    public void newItem(File file) throws IOException {
        // The work dir is created first so it exists when it is emptied. Emptying it removes the
        // pictures of the previous item.
        getWorkDir().mkdirs();
        FileUtils.cleanDirectory(getWorkDir());
        mUnit = new EditUnit();
        mFile = file;
        mMeta = new UnitMeta();
    }

    /** Action "load": the item at "load_path", with its pictures unpacked into the work dir. */
    public void processLoad(Intent intent) throws Exception {
        // Any intent without action "load" is ignored, which leaves a fresh item from newItem
        // untouched.
        if (!"load".equals(intent.getAction())) {
            return;
        }
        String path = intent.getStringExtra("load_path");
        // newItem sets mFile to the loaded archive, so saving later writes into the custom items
        // folder under the same file name.
        newItem(new File(path));
        mMeta = CustomUnitIO.loadMeta(path);
        Unit unit = SceneHelper.parseItemModel(new ByteArrayInputStream(
                ZipUtils.fetchFileAsByteArray(path, SceneHelper.ENTRY_MODEL).toByteArray()), null);
        for (UPoint p : unit.getPoints()) {
            EditUnit.Joint j = mUnit.addPoint(p.x, p.y);
            // addPoint gives a new id, which is then replaced by the saved id and parent so that
            // the bones join the same points as before.
            j.id = p.getId();
            j.parent = p.mParentId;
        }
        XmlPullParser xpp = Xml.newPullParser();
        xpp.setInput(new ByteArrayInputStream(ZipUtils.fetchFileAsByteArray(path, ENTRY_ASSETS).toByteArray()), null);
        for (int e = xpp.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xpp.next()) {
            if (e == XmlPullParser.START_TAG && "edgeAsset".equalsIgnoreCase(xpp.getName())) {
                // The "end" attribute is the id of the point where the bone ends, which is the
                // point that owns the picture.
                EditUnit.Joint j = mUnit.findJoint(Integer.parseInt(xpp.getAttributeValue("", "end")));
                String bm = xpp.getAttributeValue("", "bm");
                // A picture is kept only when its end point exists and the archive really holds
                // the named entry.
                if (j != null && bm != null && ZipUtils.hasFile(path, bm)) {
                    // The unpacked absolute path becomes the bone's bm, which is also the key
                    // EditUnit uses for the decoded bitmap.
                    j.bm = ZipUtils.unpack(path, bm, getWorkDir().getAbsolutePath()).getAbsolutePath();
                    j.xOffset = Float.parseFloat(xpp.getAttributeValue("", "x_offset"));
                    j.yOffset = Float.parseFloat(xpp.getAttributeValue("", "y_offset"));
                }
            }
        }
        mUnit.updateAssets();
    }

    /**
     * Writes the item into the custom items folder as "@:&lt;file name&gt;": model.xml, assets.xml
     * with one picture per bone, the meta and the icon. Returns the file, or null while the points
     * are not one skeleton.
     */
    public File save() throws Exception {
        EditUnit.Joint base = mUnit.getBase();
        if (base == null) {
            return null;
        }
        // The archive always goes into the custom items folder, named after mFile whichever folder
        // mFile is in.
        File dst = new File(StickmanApp.CUSTOM_ITEMS_DIR, mFile.getName());
        // The item name is the file name without the item extension, prefixed with "@:". For
        // example, item_5 plus the extension gives "@:item_5".
        String name = "@:" + dst.getName().replace(StickmanApp.EXT_ITEM, "");
        // The archive is first written whole under a ".part" name and only then renamed to dst.
        File temp = new File(dst.getPath() + ".part");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(temp))) {
            zip.putNextEntry(new ZipEntry(SceneHelper.ENTRY_MODEL));
            XmlSerializer x = startXml(zip, "item");
            x.startTag(null, "unit").attribute(null, "type", "UNIT").attribute(null, "name", name)
                    .attribute(null, "kinematics", "true");
            for (EditUnit.Joint j : mUnit.mJoints) {
                x.startTag(null, "point").attribute(null, "id", "" + j.id)
                        .attribute(null, "x", "" + (j.x - base.x)).attribute(null, "y", "" + (j.y - base.y));
                // Only the base gets base="true". Every other point records its parent id.
                x.attribute(null, j == base ? "base" : "parent", j == base ? "true" : "" + j.parent).endTag(null, "point");
            }
            x.endTag(null, "unit").endTag(null, "item").endDocument();

            zip.putNextEntry(new ZipEntry(ENTRY_ASSETS));
            x = startXml(zip, "assets");
            x.startTag(null, "unit").attribute(null, "name", name);
            // Weights number the pictures 0, 1, 2… in the order of mJoints.
            int weight = 0;
            for (EditUnit.Joint j : mUnit.mJoints) {
                if (mUnit.getBitmap(j) != null) {
                    // The picture entry is named e<parent>_<id>.png, the same name the png entries
                    // below are written under, so each edgeAsset finds its picture.
                    x.startTag(null, "edgeAsset").attribute(null, "start", "" + j.parent).attribute(null, "end", "" + j.id)
                            .attribute(null, "x_offset", "" + j.xOffset).attribute(null, "y_offset", "" + j.yOffset)
                            .attribute(null, "weight", "" + weight++).attribute(null, "bm", "e" + j.parent + "_" + j.id + ".png")
                            .endTag(null, "edgeAsset");
                }
            }
            x.endTag(null, "unit").endTag(null, "assets").endDocument();

            for (EditUnit.Joint j : mUnit.mJoints) {
                if (mUnit.getBitmap(j) != null) {
                    zip.putNextEntry(new ZipEntry("e" + j.parent + "_" + j.id + ".png"));
                    mUnit.getBitmap(j).compress(Bitmap.CompressFormat.PNG, 100, zip);
                }
            }
            // Writes meta.json and, when the meta has a name, the name entry.
            CustomUnitIO.writeMeta(zip, mMeta);
            zip.putNextEntry(new ZipEntry(SceneHelper.ENTRY_ICON));
            makeIcon().compress(Bitmap.CompressFormat.PNG, 100, zip);
        }
        // When the rename fails the method throws, and mFile keeps its old value.
        if (!temp.renameTo(dst)) {
            throw new IOException("Cannot write " + dst);
        }
        // Later saves of the same item go to this archive.
        mFile = dst;
        return dst;
    }

    private static XmlSerializer startXml(ZipOutputStream zip, String root) throws IOException {
        XmlSerializer x = Xml.newSerializer();
        x.setOutput(new OutputStreamWriter(zip, StandardCharsets.UTF_8) {
            @Override
            public void close() throws IOException {
                // Closing this writer only flushes, so the zip stream stays open for the entries
                // that follow.
                flush();
            }
        });
        // Each xml entry gets its own serializer. endDocument flushes its text into the current
        // entry before the next putNextEntry.
        x.startDocument("UTF-8", null);
        x.startTag(null, root);
        return x;
    }

    /** The item, pictures and bones, fitted into a square. */
    private Bitmap makeIcon() {
        // The box starts inverted, so the first union makes it that point.
        RectF box = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        for (EditUnit.Joint j : mUnit.mJoints) {
            box.union(j.x, j.y);
        }
        // Pads the box by 20 on every side, so that points and bones at the edge stay inside the
        // icon.
        box.inset(-20, -20);
        // The larger side fills the icon. For example, points spanning 200×100 become 240×140
        // after padding, which gives a scale of 128/240 ≈ 0.53.
        float scale = ICON_SIZE / Math.max(box.width(), box.height());
        Bitmap icon = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        canvas.scale(scale, scale);
        canvas.translate(-box.left, -box.top);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(4);
        mUnit.draw(canvas, paint, true);
        return icon;
    }

    /**
     * Copies an item archive. With rename, the item inside (named "@:&lt;file name&gt;" in its
     * model.xml and assets.xml) takes the name of the destination file, which is how the
     * catalogue knows it. A non-null newName replaces the name entry (&lt;name&gt;.name).
     */
    public static void copyItem(File src, File dst, boolean rename, @Nullable String newName) throws Exception {
        // The quotes are part of the search text, so only a whole attribute value matches. For
        // example, a.ati copied to b.ati replaces "\"@:a\"" with "\"@:b\"" but not "@:ab".
        String from = "\"@:" + src.getName().replace(".ati", "") + "\"";
        String to = "\"@:" + dst.getName().replace(".ati", "") + "\"";
        copyItem(src, dst, rename ? xml -> xml.replace(from, to) : null, newName);
    }

    /** Copies an item archive, passing the text of its xml entries through xmlEdit when there is one. */
    public static void copyItem(File src, File dst, @Nullable UnaryOperator<String> xmlEdit, @Nullable String newName)
            throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(src));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dst))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // With a new name, every old name entry is skipped and one empty entry carrying
                // the new name is added at the end.
                if (newName != null && e.getName().endsWith(".name")) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(e.getName()));
                // Xml entries are read whole as UTF-8 text, edited, and written back. All other
                // entries are copied byte for byte.
                if (xmlEdit != null && e.getName().endsWith(".xml")) {
                    ByteArrayOutputStream xml = new ByteArrayOutputStream();
                    IOUtils.copy(in, xml);
                    out.write(xmlEdit.apply(xml.toString("UTF-8")).getBytes(StandardCharsets.UTF_8));
                } else {
                    IOUtils.copy(in, out);
                }
            }
            if (newName != null) {
                out.putNextEntry(new ZipEntry(newName + ".name"));
            }
        }
    }
}
