// Stand-in for the Drive Android API's change event (Play Services Drive, shut down by Google): an item of
// the local Drive folder has changed.
package com.google.android.gms.drive.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.DriveId;

public class ChangeEvent implements Parcelable {
    private final DriveId mDriveId;

    public ChangeEvent(DriveId driveId) {
        mDriveId = driveId;
    }

    public DriveId getDriveId() {
        return mDriveId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mDriveId, flags);
    }

    @Override
    public String toString() {
        return "ChangeEvent " + mDriveId.encodeToString();
    }
}
