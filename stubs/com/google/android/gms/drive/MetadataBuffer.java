// Stand-in for the Drive Android API (Play Services Drive, shut down by Google): the answer to a query
// of the local Drive folder.
package com.google.android.gms.drive;

import java.util.Iterator;
import java.util.List;

public class MetadataBuffer implements Iterable<Metadata> {
    private final List<Metadata> mItems;

    MetadataBuffer(List<Metadata> items) {
        mItems = items;
    }

    @Override
    public Iterator<Metadata> iterator() {
        return mItems.iterator();
    }
}
