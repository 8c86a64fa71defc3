// Stand-in for the Drive Android API's query filters (Play Services Drive, shut down by Google).
package com.google.android.gms.drive.query;

public class Filters {
    public static Filter eq(SearchableField field, Object value) {
        return m -> value.equals(field.mGetter.apply(m));
    }

    public static Filter not(Filter filter) {
        return m -> !filter.matches(m);
    }
}
