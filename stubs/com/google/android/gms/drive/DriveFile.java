// Stand-in for the Drive Android API (Play Services Drive, shut down by Google): a file of the local
// Drive folder.
package com.google.android.gms.drive;

public class DriveFile extends DriveResource {
    public static final int MODE_READ_ONLY = 0x10000000;

    DriveFile(DriveId driveId) {
        super(driveId);
    }
}
