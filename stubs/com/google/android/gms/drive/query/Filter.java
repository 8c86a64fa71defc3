// Stand-in for the Drive Android API's query filter (Play Services Drive, shut down by Google): a test on
// an item's metadata.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {
    boolean matches(Metadata metadata);
}
