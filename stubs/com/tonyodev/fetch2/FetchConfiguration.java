// Stand-in for Fetch2 (com.tonyodev.fetch2), which is not served: how many downloads run at once.
package com.tonyodev.fetch2;

import android.content.Context;

public class FetchConfiguration {
    final int mConcurrentLimit;

    private FetchConfiguration(int concurrentLimit) {
        mConcurrentLimit = concurrentLimit;
    }

    public static class Builder {
        private int mConcurrentLimit = 1;

        public Builder(Context ctx) {
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            mConcurrentLimit = limit;
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(mConcurrentLimit);
        }
    }
}
