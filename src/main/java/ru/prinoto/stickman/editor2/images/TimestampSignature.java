/*
 * Glide cache key that ties a loaded image to a version number, so a changed version yields
 * different disk and memory cache keys.
 */
package ru.prinoto.stickman.editor2.images;

import com.bumptech.glide.load.Key;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class TimestampSignature implements Key {
    private long currentVersion;

    public TimestampSignature(long currentVersion) {
        this.currentVersion = currentVersion;
    }

    public TimestampSignature(File f) {
        // File.lastModified returns 0 for a missing or unreadable file, so all such files share
        // one signature.
        this.currentVersion = f.lastModified();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The long fills the first 8 bytes of a 64-byte buffer; the other 56 stay zero and are
        // hashed too.
        messageDigest.update(ByteBuffer.allocate(64).putLong(currentVersion).array());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TimestampSignature) {
            TimestampSignature that = (TimestampSignature) o;
            return currentVersion == that.currentVersion;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Keeps only the low 32 bits, which is enough because equal versions still give equal
        // hashes.
        return (int) currentVersion;
    }
}
