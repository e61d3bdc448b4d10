// Stand-in for the Google Drive Android API's DriveFile: a file and its open modes.
package com.google.android.gms.drive;

public final class DriveFile extends DriveResource {
    public static final int MODE_READ_ONLY = 268435456;
    public static final int MODE_WRITE_ONLY = 536870912;

    DriveFile(DriveId driveId) {
        super(driveId);
    }
}
