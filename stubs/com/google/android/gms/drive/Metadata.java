// Stand-in for the Drive Android API (Play Services Drive, shut down by Google): what the local Drive
// folder keeps about a folder or file.
package com.google.android.gms.drive;

import java.util.Properties;

public class Metadata {
    private final DriveId mDriveId;
    final Properties mProperties;

    Metadata(DriveId driveId, Properties properties) {
        mDriveId = driveId;
        mProperties = properties;
    }

    public DriveId getDriveId() {
        return mDriveId;
    }

    public String getTitle() {
        return mProperties.getProperty(MetadataChangeSet.TITLE);
    }

    public String getMimeType() {
        return mProperties.getProperty(MetadataChangeSet.MIME_TYPE);
    }

    public boolean isFolder() {
        return DriveFolder.MIME_TYPE.equals(getMimeType());
    }
}
