// Stand-in for Fetch2 (com.tonyodev.fetch2), which is not served: a download's state.
package com.tonyodev.fetch2;

public interface Download {
    String getUrl();

    /** The path the file is written to. */
    String getFile();

    /** 0..100, or -1 while the size is not known. */
    int getProgress();
}
