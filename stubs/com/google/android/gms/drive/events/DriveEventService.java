// Stand-in for the Drive Android API's event service (Play Services Drive, shut down by Google). The local
// Drive folder sends it no events: change listeners get them instead.
package com.google.android.gms.drive.events;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class DriveEventService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onChange(ChangeEvent event) {
    }
}
