// Stand-in for the Google Drive Android API's DriveFolder: here only the app folder exists.
package com.google.android.gms.drive;

public final class DriveFolder extends DriveResource {

    DriveFolder(DriveId driveId) {
        super(driveId);
    }
}
