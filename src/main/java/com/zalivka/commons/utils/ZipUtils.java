/*
 * Queries and extracts the entries of zip files, either on disk or read from a stream. Name
 * listings and password extraction go through zip4j, with its ZipException wrapped as IOException.
 * Single-entry reads, bitmaps and plain extraction use java.util.zip. Every java.util.zip
 * extraction ends in write, which creates the parent directories and copies with
 * IOUtils.copyLarge.
 */
package com.zalivka.commons.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Reading zip archives on disk; the password variants go through zip4j.
 */
public class ZipUtils {

    /** Works on password-protected archives too: only the entry names are read. */
    public static boolean hasFile(String zipPath, String entry) throws IOException {
        // Matches by suffix first and then requires the exact name in the result: "a/b.png" is
        // found only as that entry, not as "x/a/b.png", which the suffix pass also keeps.
        return findWithExtension(zipPath, entry).contains(entry);
    }

    public static Set<String> findWithExtension(String zipPath, String ext) throws IOException {
        Set<String> res = new HashSet<>();
        try {
            for (Object h : new net.lingala.zip4j.core.ZipFile(zipPath).getFileHeaders()) {
                String name = ((FileHeader) h).getFileName();
                // This is a plain, case-sensitive suffix test, so ".png" matches any name ending
                // that way, directory entries included.
                if (name.endsWith(ext)) res.add(name);
            }
        } catch (ZipException e) {
            throw new IOException(e);
        }
        return res;
    }

    /** The entry's bytes; empty when the archive has no such entry. */
    public static ByteArrayOutputStream fetchFileAsByteArray(String zipPath, String entry) throws IOException {
        // The stream is created before the archive opens, so a missing entry returns it empty
        // rather than returning null.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipFile zip = new ZipFile(zipPath)) {
            ZipEntry e = zip.getEntry(entry);
            if (e != null) {
                try (InputStream in = zip.getInputStream(e)) {
                    IOUtils.copyLarge(in, out);
                }
            }
        }
        return out;
    }

    /** Decodes an image entry; null when it is missing or not an image. */
    public static Bitmap getBitmap(File zipFile, String entry, BitmapFactory.Options opts) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            ZipEntry e = zip.getEntry(entry);
            // A missing entry gives null here; an entry that is present but does not decode gives
            // null from decodeStream.
            if (e == null) return null;
            try (InputStream in = zip.getInputStream(e)) {
                return BitmapFactory.decodeStream(in, null, opts);
            }
        }
    }

    public static Bitmap getBitmap(File zipFile, String entry) throws IOException {
        return getBitmap(zipFile, entry, null);
    }

    public static Bitmap getBitmap(String zipPath, String entry) throws IOException {
        return getBitmap(new File(zipPath), entry, null);
    }

    /** Extracts one entry to destDir/entry. */
    public static File unpack(String zipPath, String entry, String destDir) throws IOException {
        try (ZipFile zip = new ZipFile(zipPath)) {
            ZipEntry e = zip.getEntry(entry);
            // Unlike the other lookups, a missing entry is an error here.
            if (e == null) throw new FileNotFoundException(entry + " in " + zipPath);
            try (InputStream in = zip.getInputStream(e)) {
                return write(in, new File(destDir, entry));
            }
        }
    }

    /** Extracts one entry of a zip read from a stream, which is closed afterwards. */
    public static File unpack(InputStream zipStream, String entry, String destDir) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(zipStream)) {
            // Scans the entries in order and writes the first one whose name matches; zin is then
            // positioned at that entry, so write reads only that entry's data.
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                if (e.getName().equals(entry)) return write(zin, new File(destDir, entry));
            }
        }
        // This is reached only after the whole stream was read without a match.
        throw new FileNotFoundException(entry);
    }

    public static void unpackAll(String zipPath, String destDir) throws IOException {
        try (ZipFile zip = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                // Each entry lands at destDir joined with its stored name, including any
                // sub-folders that the name holds.
                File f = new File(destDir, e.getName());
                if (e.isDirectory()) {
                    // Directory entries are only created; files arrive as separate entries, and
                    // write also makes parent directories for files whose folder entry is absent
                    // or comes later.
                    f.mkdirs();
                    continue;
                }
                try (InputStream in = zip.getInputStream(e)) {
                    write(in, f);
                }
            }
        }
    }

    public static void unpackAll(String zipPath, String destDir, String password) throws IOException {
        try {
            Zip4JTools.open(zipPath, password).extractAll(destDir);
        } catch (ZipException e) {
            throw new IOException(e);
        }
    }

    public static File unpackEncrypted(String zipPath, String entry, String destDir, String password) throws IOException {
        try {
            Zip4JTools.open(zipPath, password).extractFile(entry, destDir);
        } catch (ZipException e) {
            throw new IOException(e);
        }
        // The returned path is built from the arguments, not reported by zip4j.
        return new File(destDir, entry);
    }

    private static File write(InputStream in, File dest) throws IOException {
        // Parent directories are made first so that nested entry names such as "img/a.png" can be
        // written.
        dest.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(dest)) {
            IOUtils.copyLarge(in, out);
        }
        return dest;
    }
}
