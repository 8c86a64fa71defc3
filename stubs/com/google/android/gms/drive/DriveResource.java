// Stand-in for the Drive Android API (Play Services Drive, shut down by Google): a folder or file of the
// local Drive folder, known by its id.
package com.google.android.gms.drive;

public class DriveResource {
    private final DriveId mDriveId;

    DriveResource(DriveId driveId) {
        mDriveId = driveId;
    }

    public DriveId getDriveId() {
        return mDriveId;
    }
}
