// Stand-in for the Google Drive Android API's MetadataBuffer: the results of a query.
package com.google.android.gms.drive;

import java.util.List;

public final class MetadataBuffer {
    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Metadata get(int index) {
        return items.get(index);
    }

    /** Frees the results; the buffer is empty afterwards. */
    public void release() {
        items.clear();
    }
}
