// Stand-in for the Google Drive Android API's DriveResourceClient: a small working app folder
// kept on this device, in context.getDir("drive_app_folder", MODE_PRIVATE). Each Drive file is
// <id>.content (its bytes) plus <id>.meta (a Properties file: title, mimeType, originalFilename,
// lastViewedByMeDate in milliseconds, starred). Every call does its work at once and returns an
// already completed Task; failures come back as failed Tasks.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class DriveResourceClient {
    private static final String APP_FOLDER_ID = "appfolder";
    private static final String CONTENT = ".content";
    private static final String META = ".meta";
    // One lock for every client, since the app queries from worker threads too.
    private static final Object LOCK = new Object();
    private static long lastId;

    private final File dir;

    DriveResourceClient(Context context) {
        dir = context.getDir("drive_app_folder", Context.MODE_PRIVATE);
    }

    public Task<DriveFolder> getAppFolder() {
        return Tasks.forResult(new DriveFolder(new DriveId(APP_FOLDER_ID)));
    }

    /** Empty write-only contents for createFile. */
    public Task<DriveContents> createContents() {
        return Tasks.forResult(new DriveContents(null, DriveFile.MODE_WRITE_ONLY, null));
    }

    /** Every stored file the query matches, oldest first. */
    public Task<MetadataBuffer> query(Query query) {
        synchronized (LOCK) {
            List<String> ids = new ArrayList<String>();
            String[] names = dir.list();
            if (names != null) {
                for (String name : names) {
                    if (name.endsWith(META)) {
                        ids.add(name.substring(0, name.length() - META.length()));
                    }
                }
            }
            Collections.sort(ids);
            List<Metadata> found = new ArrayList<Metadata>();
            try {
                for (String id : ids) {
                    Metadata metadata = readMetadata(id);
                    if (query == null || query.matches(metadata)) {
                        found.add(metadata);
                    }
                }
            } catch (IOException e) {
                return Tasks.forException(e);
            }
            return Tasks.forResult(new MetadataBuffer(found));
        }
    }

    /**
     * Stores a new file with the bytes written to contents (from createContents; null means
     * empty). Its original file name is the title; lastViewedByMeDate defaults to now.
     */
    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) {
        synchronized (LOCK) {
            if (parent == null || !APP_FOLDER_ID.equals(parent.getDriveId().id)) {
                return fail("Unknown parent folder");
            }
            if (contents != null && (contents.closed || contents.driveId != null)) {
                return fail("Contents must be new and unused");
            }
            Properties props = new Properties();
            props.setProperty("title", "Untitled");
            props.setProperty("mimeType", "application/octet-stream");
            props.setProperty("lastViewedByMeDate", String.valueOf(System.currentTimeMillis()));
            props.setProperty("starred", "false");
            apply(props, changeSet);
            props.setProperty("originalFilename", props.getProperty("title"));
            String id = newId();
            try {
                writeBytes(new File(dir, id + CONTENT), contents == null ? new byte[0] : contents.writtenBytes());
                writeProperties(id, props);
            } catch (IOException e) {
                new File(dir, id + CONTENT).delete();
                new File(dir, id + META).delete();
                return Tasks.forException(e);
            }
            if (contents != null) {
                contents.closed = true;
            }
            return Tasks.forResult(new DriveId(id).asDriveFile());
        }
    }

    /** MODE_READ_ONLY reads the stored bytes; MODE_WRITE_ONLY gives empty contents to commit. */
    public Task<DriveContents> openFile(DriveFile file, int mode) {
        synchronized (LOCK) {
            if (file == null || !new File(dir, file.getDriveId().id + META).exists()) {
                return fail("No such file");
            }
            String id = file.getDriveId().id;
            if (mode == DriveFile.MODE_WRITE_ONLY) {
                return Tasks.forResult(new DriveContents(file.getDriveId(), mode, null));
            }
            // MODE_READ_WRITE, which the real client supports, fails here as an unsupported mode.
            if (mode != DriveFile.MODE_READ_ONLY) {
                return fail("Unsupported mode " + mode);
            }
            try {
                return Tasks.forResult(new DriveContents(file.getDriveId(), mode, readBytes(new File(dir, id + CONTENT))));
            } catch (IOException e) {
                return Tasks.forException(e);
            }
        }
    }

    /** Replaces the file's bytes with those written to write-only contents and applies changeSet. */
    public Task<Void> commitContents(DriveContents contents, MetadataChangeSet changeSet) {
        synchronized (LOCK) {
            if (contents == null || contents.closed) {
                return fail("Contents already committed or discarded");
            }
            if (contents.driveId == null || contents.mode != DriveFile.MODE_WRITE_ONLY) {
                return fail("Only contents opened with MODE_WRITE_ONLY can be committed");
            }
            String id = contents.driveId.id;
            if (!new File(dir, id + META).exists()) {
                return fail("No such file");
            }
            try {
                Properties props = readProperties(id);
                apply(props, changeSet);
                writeBytes(new File(dir, id + CONTENT), contents.writtenBytes());
                writeProperties(id, props);
            } catch (IOException e) {
                return Tasks.forException(e);
            }
            contents.closed = true;
            return Tasks.forResult(null);
        }
    }

    public Task<Void> discardContents(DriveContents contents) {
        if (contents == null || contents.closed) {
            return fail("Contents already committed or discarded");
        }
        contents.closed = true;
        return Tasks.forResult(null);
    }

    /** Removes the file's bytes and metadata. */
    public Task<Void> delete(DriveResource resource) {
        synchronized (LOCK) {
            if (resource == null || APP_FOLDER_ID.equals(resource.getDriveId().id)) {
                return fail("Only files can be deleted");
            }
            String id = resource.getDriveId().id;
            if (!new File(dir, id + META).delete()) {
                return fail("No such file");
            }
            new File(dir, id + CONTENT).delete();
            return Tasks.forResult(null);
        }
    }

    private static <T> Task<T> fail(String message) {
        return Tasks.forException(new IllegalStateException(message));
    }

    private static void apply(Properties props, MetadataChangeSet changeSet) {
        if (changeSet == null) {
            return;
        }
        if (changeSet.title != null) {
            props.setProperty("title", changeSet.title);
        }
        if (changeSet.mimeType != null) {
            props.setProperty("mimeType", changeSet.mimeType);
        }
        if (changeSet.lastViewedByMeDate != null) {
            props.setProperty("lastViewedByMeDate", String.valueOf(changeSet.lastViewedByMeDate.getTime()));
        }
    }

    // Ids are zero-padded increasing numbers, so sorting them gives creation order.
    private String newId() {
        long next = Math.max(System.currentTimeMillis(), lastId + 1);
        while (new File(dir, String.format(Locale.US, "%019d", next) + META).exists()) {
            next++;
        }
        lastId = next;
        return String.format(Locale.US, "%019d", next);
    }

    private Metadata readMetadata(String id) throws IOException {
        Properties props = readProperties(id);
        return new Metadata(new DriveId(id), props.getProperty("title"), props.getProperty("mimeType"),
                props.getProperty("originalFilename"), Long.parseLong(props.getProperty("lastViewedByMeDate")),
                Boolean.parseBoolean(props.getProperty("starred")));
    }

    private Properties readProperties(String id) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, id + META))) {
            props.load(in);
        }
        return props;
    }

    private void writeProperties(String id, Properties props) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(dir, id + META))) {
            props.store(out, null);
        }
    }

    private static byte[] readBytes(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toByteArray();
    }

    private static void writeBytes(File file, byte[] bytes) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
