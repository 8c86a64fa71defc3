package ru.prinoto.stickman.editor2.skeleton;

import android.support.annotation.Nullable;

import com.zalivka.commons.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The custom item being edited, and the item archives (.ati) it is kept in.
 */
public class UnitDrawingScene {

    /**
     * Copies an item archive. With rename, the item inside (named "@:&lt;file name&gt;" in its
     * model.xml and assets.xml) takes the name of the destination file, which is how the
     * catalogue knows it. A non-null newName replaces the name entry (&lt;name&gt;.name).
     */
    public static void copyItem(File src, File dst, boolean rename, @Nullable String newName) throws Exception {
        String from = "\"@:" + src.getName().replace(".ati", "") + "\"";
        String to = "\"@:" + dst.getName().replace(".ati", "") + "\"";
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(src));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dst))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (newName != null && e.getName().endsWith(".name")) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(e.getName()));
                if (rename && e.getName().endsWith(".xml")) {
                    ByteArrayOutputStream xml = new ByteArrayOutputStream();
                    IOUtils.copy(in, xml);
                    out.write(xml.toString("UTF-8").replace(from, to).getBytes(StandardCharsets.UTF_8));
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
