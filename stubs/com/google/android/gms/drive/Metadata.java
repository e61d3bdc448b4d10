// Stand-in for the Google Drive Android API's Metadata: one stored file's metadata.
package com.google.android.gms.drive;

import java.util.Date;

public final class Metadata {
    private final DriveId driveId;
    private final String title;
    private final String mimeType;
    private final String originalFilename;
    private final long lastViewedByMeDate;
    private final boolean starred;

    Metadata(DriveId driveId, String title, String mimeType, String originalFilename,
             long lastViewedByMeDate, boolean starred) {
        this.driveId = driveId;
        this.title = title;
        this.mimeType = mimeType;
        this.originalFilename = originalFilename;
        this.lastViewedByMeDate = lastViewedByMeDate;
        this.starred = starred;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return title;
    }

    public String getMimeType() {
        return mimeType;
    }

    /** The title the file was created with. */
    public String getOriginalFilename() {
        return originalFilename;
    }

    /**
     * This is never null here, but the real getter returns null for a file the user has never
     * viewed.
     */
    public Date getLastViewedByMeDate() {
        return new Date(lastViewedByMeDate);
    }

    public boolean isStarred() {
        return starred;
    }
}
