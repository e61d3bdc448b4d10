// Stand-in for the Google Drive Android API's DriveId: names one stored file of the app folder.
package com.google.android.gms.drive;

public final class DriveId {
    final String id;

    DriveId(String id) {
        this.id = id;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DriveId && id.equals(((DriveId) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "DriveId:" + id;
    }
}
