/*
 * Opens archives with zip4j and sets the password only when the archive reports that it is
 * encrypted, so the same call also serves plain archives. ZipUtils uses open for its password
 * variants.
 */
package com.zalivka.commons.utils;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * Password-protected archives, through zip4j.
 */
public class Zip4JTools {

    public static boolean isEncrypted(String zipPath) throws ZipException {
        return new ZipFile(zipPath).isEncrypted();
    }

    static ZipFile open(String zipPath, String password) throws ZipException {
        ZipFile zip = new ZipFile(zipPath);
        if (zip.isEncrypted()) zip.setPassword(password);
        return zip;
    }
}
