// Stand-in for Fetch2 (com.tonyodev.fetch2core), which is not served: one part of a download.
// The stand-in downloads in one piece and reports no parts.
package com.tonyodev.fetch2core;

public interface DownloadBlock {
}
