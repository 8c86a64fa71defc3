// Stand-in for the Drive Android API's searchable fields (Play Services Drive, shut down by Google).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.function.Function;

public class SearchableField {
    public static final SearchableField TITLE = new SearchableField(Metadata::getTitle);
    public static final SearchableField MIME_TYPE = new SearchableField(Metadata::getMimeType);

    final Function<Metadata, Object> mGetter;

    private SearchableField(Function<Metadata, Object> getter) {
        mGetter = getter;
    }
}
