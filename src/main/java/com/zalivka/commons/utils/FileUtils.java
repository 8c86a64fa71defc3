/*
 * Copies, empties, deletes and checks the names of files. copyFile creates the destination's
 * parent directories and then streams through IOUtils.copyLarge. cleanDirectory recurses
 * depth-first, and deleteDirectory builds on it. isGoodFileName relies on cleanFilename removing
 * nothing.
 */
package com.zalivka.commons.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and directory helpers.
 */
public class FileUtils {
    /**
     * A regex class of path separators, characters refused by common file systems, and the ASCII
     * control range 0x00 to 0x1f.
     */
    private static final String ILLEGAL = "[\\\\/:*?\"<>|\\x00-\\x1f]";

    public static void copyFile(File src, File dst, boolean preserveDate) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null) parent.mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            IOUtils.copyLarge(in, out);
        }
        // The date is set after the streams close, once nothing more is written to dst.
        if (preserveDate) dst.setLastModified(src.lastModified());
    }

    public static void copyFile(String src, String dst, boolean preserveDate) throws IOException {
        copyFile(new File(src), new File(dst), preserveDate);
    }

    /** Deletes everything inside dir; a missing directory is left as it is. */
    public static void cleanDirectory(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            // Children are emptied first because File.delete fails on a non-empty directory; the
            // first failed delete aborts with an IOException and leaves the remaining files in
            // place.
            if (f.isDirectory()) cleanDirectory(f);
            if (!f.delete()) throw new IOException("cannot delete " + f);
        }
    }

    public static void cleanDirectory(String dir) throws IOException {
        cleanDirectory(new File(dir));
    }

    public static void deleteDirectory(File dir) throws IOException {
        cleanDirectory(dir);
        if (dir.exists() && !dir.delete()) throw new IOException("cannot delete " + dir);
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static String cleanFilename(String name) {
        return name.replaceAll(ILLEGAL, "");
    }

    public static boolean isGoodFileName(String name) {
        // A name is good when trimming leaves some text and cleanFilename strips nothing. For
        // example, "a:b" cleans to "ab", which is unequal, so it is refused; "." and ".." are
        // refused as well.
        return name != null && !name.trim().isEmpty() && name.equals(cleanFilename(name))
                && !name.equals(".") && !name.equals("..");
    }
}
