// Stand-in for the Drive Android API (Play Services Drive, shut down by Google): a folder of the local
// Drive folder.
package com.google.android.gms.drive;

public class DriveFolder extends DriveResource {
    public static final String MIME_TYPE = "application/vnd.google-apps.folder";

    DriveFolder(DriveId driveId) {
        super(driveId);
    }
}
