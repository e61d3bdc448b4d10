// Stand-in for the Google Drive Android API's DriveResource: a file or folder with a DriveId.
package com.google.android.gms.drive;

public abstract class DriveResource {
    private final DriveId driveId;

    DriveResource(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }
}
