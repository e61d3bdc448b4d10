// Stand-in for the Google Drive Android API's MetadataChangeSet: the metadata fields to set; a
// field left unset (null) is not changed.
package com.google.android.gms.drive;

import java.util.Date;

public final class MetadataChangeSet {
    final String title;
    final String mimeType;
    final Date lastViewedByMeDate;

    private MetadataChangeSet(Builder builder) {
        title = builder.title;
        mimeType = builder.mimeType;
        lastViewedByMeDate = builder.lastViewedByMeDate;
    }

    /**
     * Only the title, MIME type and last-viewed date can be set here, while the real builder also
     * sets starred, description and more.
     */
    public static final class Builder {
        private String title;
        private String mimeType;
        private Date lastViewedByMeDate;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setLastViewedByMeDate(Date date) {
            this.lastViewedByMeDate = date == null ? null : new Date(date.getTime());
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
