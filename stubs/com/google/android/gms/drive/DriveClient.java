// Stand-in for the Drive Android API's client (Play Services Drive, shut down by Google). There is no
// Drive file picker here, so asking for one fails.
package com.google.android.gms.drive;

import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DriveClient {
    public Task<IntentSender> newOpenFileActivityIntentSender(OpenFileActivityOptions options) {
        return Tasks.forException(new UnsupportedOperationException("No Drive file picker"));
    }
}
