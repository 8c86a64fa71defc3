// Stand-in for the Drive Android API's picker options (Play Services Drive, shut down by Google).
package com.google.android.gms.drive;

public final class OpenFileActivityOptions {
}
