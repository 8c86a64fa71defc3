// Stand-in for the Drive Android API's change listener (Play Services Drive, shut down by Google).
package com.google.android.gms.drive.events;

public interface OnChangeListener {
    void onChange(ChangeEvent event);
}
