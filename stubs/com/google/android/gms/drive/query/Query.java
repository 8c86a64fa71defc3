// Stand-in for the Drive Android API's query (Play Services Drive, shut down by Google): the items that
// pass all its filters.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

public class Query {
    private final List<Filter> mFilters = new ArrayList<>();

    public boolean matches(Metadata metadata) {
        for (Filter filter : mFilters) {
            if (!filter.matches(metadata)) {
                return false;
            }
        }
        return true;
    }

    public static class Builder {
        private final Query mQuery = new Query();

        public Builder addFilter(Filter filter) {
            mQuery.mFilters.add(filter);
            return this;
        }

        public Query build() {
            return mQuery;
        }
    }
}
