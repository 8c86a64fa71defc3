// Stand-in for the Drive Android API (Play Services Drive, shut down by Google): the bytes of a file of
// the local Drive folder, or of a new one before it is created.
package com.google.android.gms.drive;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    final File mFile;
    final boolean mNew;
    private Closeable mStream;

    DriveContents(File file, boolean isNew) {
        mFile = file;
        mNew = isNew;
    }

    public InputStream getInputStream() throws FileNotFoundException {
        InputStream in = new FileInputStream(mFile);
        mStream = in;
        return in;
    }

    public OutputStream getOutputStream() throws FileNotFoundException {
        OutputStream out = new FileOutputStream(mFile);
        mStream = out;
        return out;
    }

    void close() throws IOException {
        if (mStream != null) {
            mStream.close();
        }
    }
}
