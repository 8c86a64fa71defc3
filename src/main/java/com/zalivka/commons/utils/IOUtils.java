/*
 * Provides buffered stream copying that the file and zip helpers build on, plus asset copies,
 * whole-file reads and a close that ignores IOException. copyLarge is the single copy loop: it
 * reads 16 KB at a time until the end of the stream and counts the bytes it writes.
 */
package com.zalivka.commons.utils;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers. The copy methods leave both streams open.
 */
public class IOUtils {

    public static long copyLarge(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[16 * 1024];
        long total = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            total += n;
        }
        return total;
    }

    /** Returns the bytes copied, or -1 past 2 GB. */
    public static int copy(InputStream in, OutputStream out) throws IOException {
        long n = copyLarge(in, out);
        // A count past Integer.MAX_VALUE cannot fit an int, so -1 is returned even though all the
        // bytes were still copied.
        return n > Integer.MAX_VALUE ? -1 : (int) n;
    }

    public static void closeQuietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }

    public static void copyFromAssets(AssetManager assets, String assetPath, String destPath) throws IOException {
        try (InputStream in = assets.open(assetPath); OutputStream out = new FileOutputStream(destPath)) {
            copyLarge(in, out);
        }
    }

    public static String getFileAsString(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyLarge(in, out);
            // The whole file is held in memory and decoded as UTF-8 in one step.
            return out.toString("UTF-8");
        }
    }
}
