// Stand-in for the Drive Android API (Play Services Drive, shut down by Google): the title and MIME type
// given to a new folder or file of the local Drive folder.
package com.google.android.gms.drive;

import java.util.Properties;

public class MetadataChangeSet {
    static final String TITLE = "title", MIME_TYPE = "mimeType", PARENT = "parent";

    final Properties mProperties = new Properties();

    public static class Builder {
        private final MetadataChangeSet mChangeSet = new MetadataChangeSet();

        public Builder setTitle(String title) {
            mChangeSet.mProperties.setProperty(TITLE, title);
            return this;
        }

        public Builder setMimeType(String mimeType) {
            mChangeSet.mProperties.setProperty(MIME_TYPE, mimeType);
            return this;
        }

        public MetadataChangeSet build() {
            return mChangeSet;
        }
    }
}
