// Stand-in for the Google Drive Android API's query Filter: a condition on a file's metadata.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {

    /** Evaluated over each stored file by the stand-in DriveResourceClient. */
    boolean matches(Metadata metadata);
}
