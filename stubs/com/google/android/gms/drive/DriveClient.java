// Stand-in for the Google Drive Android API's DriveClient: the app only holds it.
package com.google.android.gms.drive;

public class DriveClient {

    DriveClient() {
    }
}
