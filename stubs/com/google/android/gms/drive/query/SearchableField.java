// Stand-in for the Google Drive Android API's SearchableField: the metadata fields a query can
// test, typed by their value.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class SearchableField<T> {
    public static final SearchableField<String> TITLE = new SearchableField<String>("title");
    public static final SearchableField<String> MIME_TYPE = new SearchableField<String>("mimeType");
    public static final SearchableField<Boolean> STARRED = new SearchableField<Boolean>("starred");

    private final String name;

    private SearchableField(String name) {
        this.name = name;
    }

    Object valueOf(Metadata metadata) {
        if (this == TITLE) {
            return metadata.getTitle();
        }
        if (this == MIME_TYPE) {
            return metadata.getMimeType();
        }
        return metadata.isStarred();
    }

    @Override
    public String toString() {
        return name;
    }
}
