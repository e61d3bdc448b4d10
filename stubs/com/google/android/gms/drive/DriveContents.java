// Stand-in for the Google Drive Android API's DriveContents: read-only contents read the bytes
// stored when opened; write-only contents collect bytes until commit or createFile.
package com.google.android.gms.drive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class DriveContents {
    final DriveId driveId; // null for contents from createContents
    final int mode;
    private final byte[] stored;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    boolean closed;

    DriveContents(DriveId driveId, int mode, byte[] stored) {
        this.driveId = driveId;
        this.mode = mode;
        this.stored = stored;
    }

    public InputStream getInputStream() {
        check(DriveFile.MODE_READ_ONLY);
        return new ByteArrayInputStream(stored);
    }

    public OutputStream getOutputStream() {
        check(DriveFile.MODE_WRITE_ONLY);
        return written;
    }

    byte[] writtenBytes() {
        return written.toByteArray();
    }

    private void check(int neededMode) {
        if (closed) {
            throw new IllegalStateException("Contents already committed or discarded");
        }
        if (mode != neededMode) {
            throw new IllegalStateException("Contents not opened in this mode");
        }
    }
}
