// Stand-in for Fetch2 (com.tonyodev.fetch2), which is not served: why a download failed.
package com.tonyodev.fetch2;

public enum Error { UNKNOWN, REQUEST_NOT_SUCCESSFUL }
