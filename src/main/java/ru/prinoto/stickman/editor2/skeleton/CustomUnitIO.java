package ru.prinoto.stickman.editor2.skeleton;

import android.text.TextUtils;
import android.util.Log;

import com.zalivka.commons.utils.Stuff;
import com.zalivka.commons.utils.ZipUtils;

import java.io.IOException;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The meta of an item archive (.ati): the entry "meta.json", and the name entry "&lt;name&gt;.name",
 * which gives the item's human name when present.
 */
public class CustomUnitIO {

    private static final String TAG = "CustomUnitIO";
    static final String ENTRY_META = "meta.json";
    static final String EXT_NAME = ".name";

    /** Never null: an archive without meta, or one that cannot be read, gives an empty meta. */
    public static UnitMeta loadMeta(String absPath) {
        UnitMeta meta = null;
        try {
            if (ZipUtils.hasFile(absPath, ENTRY_META)) {
                meta = Stuff.sGson.fromJson(ZipUtils.fetchFileAsByteArray(absPath, ENTRY_META).toString("UTF-8"), UnitMeta.class);
            }
            if (meta == null) {
                meta = new UnitMeta();
            }
            Set<String> names = ZipUtils.findWithExtension(absPath, EXT_NAME);
            if (!names.isEmpty()) {
                String entry = names.iterator().next();
                meta.name = entry.substring(0, entry.length() - EXT_NAME.length());
            }
        } catch (IOException e) {
            Log.e(TAG, "no meta in " + absPath, e);
        }
        return meta == null ? new UnitMeta() : meta;
    }

    static void writeMeta(ZipOutputStream zip, UnitMeta meta) throws IOException {
        zip.putNextEntry(new ZipEntry(ENTRY_META));
        zip.write(Stuff.sGson.toJson(meta).getBytes("UTF-8"));
        if (!TextUtils.isEmpty(meta.name)) {
            zip.putNextEntry(new ZipEntry(meta.name + EXT_NAME));
        }
    }
}
