/*
 * Runs the Drive features end to end through NoteListActivity's drawer: sign-in, sync, backup,
 * restore, and uploads and deletes while sync is on. On Drive each note is a pair of files sharing
 * a numeric name, the .txt body and a .json of its row fields, and the tests read the app folder
 * back through the Drive client to check which files it holds. The app does this work on its own
 * threads, so each step is followed by settle or waitFor before anything is checked.
 */
package norvetec.noteboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.query.Query;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import norvetec.noteboss.drive.AppUtils;
import norvetec.noteboss.drive.DriveStorage;

public class DriveTest extends AppTestBase {

    /**
     * Choosing Restore while signed out starts sign-in for a result; feeding that intent back with
     * RESULT_OK completes the sign-in, which the toast confirms.
     */
    static void signIn(NoteListActivity list) throws Exception {
        list.navigationView.getMenu().performIdentifierAction(R.id.menu_drawer_restore, 0);
        Intent signIn = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(signIn, Activity.RESULT_OK, signIn);
        assertEquals("Signed in", ShadowToast.getTextOfLatestToast());
    }

    static DriveResourceClient drive(Activity activity) {
        // Uses the account that the sign-in left as the last signed-in one.
        return Drive.getDriveResourceClient(activity, GoogleSignIn.getLastSignedInAccount(activity));
    }

    /** Title to contents of every file in the app folder. */
    static Map<String, String> driveFiles(Activity activity) throws Exception {
        // A TreeMap keeps titles sorted for stable lookups; two files sharing a title would
        // collapse into the later one.
        Map<String, String> files = new TreeMap<String, String>();
        MetadataBuffer buffer = drive(activity).query(new Query.Builder().build()).getResult();
        for (int i = 0; i < buffer.getCount(); i++) {
            Metadata metadata = buffer.get(i);
            InputStream in = drive(activity).openFile(metadata.getDriveId().asDriveFile(), DriveFile.MODE_READ_ONLY)
                    .getResult().getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read gives -1 at the end of the stream, which ends the loop; the contents are then
            // decoded as UTF-8.
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            files.put(metadata.getTitle(), bytes.toString("UTF-8"));
        }
        return files;
    }

    /**
     * The time of the first file with this title, or -1 when the folder has none.
     */
    static long lastViewed(Activity activity, String title) {
        MetadataBuffer buffer = drive(activity).query(new Query.Builder().build()).getResult();
        for (int i = 0; i < buffer.getCount(); i++) {
            if (title.equals(buffer.get(i).getTitle())) {
                return buffer.get(i).getLastViewedByMeDate().getTime();
            }
        }
        return -1;
    }

    static void putOnDrive(NoteListActivity list, String title, String content, long lastViewed) throws Exception {
        list.getDriveStorage().createFileInAppFolder(content, title, new Date(lastViewed), null, null);
        settle();
    }

    /** A file that another client made, as the Drive folder keeps it: with no original name. */
    static void dropOriginalFilename(Activity activity, String title) throws Exception {
        // The app folder is kept on disk here with a .meta properties file per Drive file;
        // removing originalFilename from the one with a matching title leaves that file with a
        // title only.
        for (File meta : activity.getDir("drive_app_folder", Activity.MODE_PRIVATE).listFiles()) {
            if (!meta.getName().endsWith(".meta")) {
                continue;
            }
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(meta)) {
                props.load(in);
            }
            if (title.equals(props.getProperty("title"))) {
                props.remove("originalFilename");
                try (OutputStream out = new FileOutputStream(meta)) {
                    props.store(out, null);
                }
            }
        }
    }

    /**
     * Builds a .json half: characters and bytes from the body's length, paper and words 1, and one
     * time for created, updated and saved.
     */
    static String noteJson(String title, String body, String colorLabel, long time) throws Exception {
        return new JSONObject().put("title", title).put("sentence", body).put("characters", body.length())
                .put("paper", 1).put("words", 1).put("bytes", body.length()).put("color_label", colorLabel)
                .put("created_at", time).put("updated_at", time).put("saved_at", time).toString();
    }

    /**
     * The first Drive tap only signs in and leaves sync off; the second asks, and accepting
     * restores the remote pair and uploads the local one, ending with two notes and four files.
     */
    @Test
    public void syncSignsInRestoresThenUploadsWhatDriveLacks() throws Exception {
        storeNote("1000.txt", "Local", "alpha");
        final NoteListActivity list = startList();

        list.navigationView.getMenu().performIdentifierAction(R.id.menu_drawer_drive, 0);
        Intent signIn = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(signIn, Activity.RESULT_OK, signIn);
        assertFalse(DriveStorage.isSyncEnabled(list));
        putOnDrive(list, "2000.txt", "beta", 5000L);
        putOnDrive(list, "2000.json", noteJson("Remote", "beta", "red", 5000L), 5000L);

        list.navigationView.getMenu().performIdentifierAction(R.id.menu_drawer_drive, 0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> store.getNoteList().size() == 2 && driveFiles(list).size() == 4);

        assertTrue(DriveStorage.isSyncEnabled(list));
        // The restored note comes second in the list here, after the local one.
        Map<String, Object> restored = store.getNoteList().get(1);
        assertEquals("Remote", restored.get("title"));
        assertEquals("red", restored.get("color_label"));
        assertEquals("beta", AppUtils.readInternalFile(app, "2000.txt"));
        assertEquals("alpha", driveFiles(list).get("1000.txt"));
        assertEquals("Local", new JSONObject(driveFiles(list).get("1000.json")).getString("title"));
    }

    @Test
    public void syncWithAnEmptyDriveUploadsEveryNote() throws Exception {
        storeNote("1000.txt", "Local", "alpha");
        final NoteListActivity list = startList();
        signIn(list);

        list.navigationView.getMenu().performIdentifierAction(R.id.menu_drawer_drive, 0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // An empty folder gets both halves of the single local note.
        waitFor(() -> driveFiles(list).size() == 2);

        assertEquals("alpha", driveFiles(list).get("1000.txt"));
    }

    @Test
    public void syncPassesOverADriveTextFileWithNoOriginalName() throws Exception {
        storeNote("1000.txt", "Local", "alpha");
        final NoteListActivity list = startList();
        signIn(list);
        putOnDrive(list, "made elsewhere.txt", "other", 5000L);
        dropOriginalFilename(list, "made elsewhere.txt");

        list.navigationView.getMenu().performIdentifierAction(R.id.menu_drawer_drive, 0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The file without an original name is passed over rather than stopping the sync: the
        // folder ends with it plus the uploaded pair, three files.
        waitFor(() -> driveFiles(list).size() == 3);

        assertEquals("alpha", driveFiles(list).get("1000.txt"));
    }

    @Test
    public void whileSyncIsOnSavesUploadAndDeletesRemoveTheDriveCopies() throws Exception {
        final NoteListActivity list = startList();
        signIn(list);
        // Turned on directly, skipping the dialog, so only a save and a delete drive the uploads.
        DriveStorage.setSyncEnabled(list, true);

        final NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class).setup().get();
        NoteEditActivityTest.type(editor, "synced text");
        editor.onBackPressed();
        // The checks that follow expect both halves on Drive by the time the editor is finishing.
        waitFor(editor::isFinishing);
        final String fileName = (String) store.getNoteList().get(0).get("file_name");
        assertEquals("synced text", driveFiles(list).get(fileName));
        assertTrue(driveFiles(list).containsKey(fileName.replace(".txt", ".json")));

        list.onDeleteConfirmed((Long) store.getNoteList().get(0).get("_id"), fileName);
        // The confirmed delete removes the .txt and the .json alike, emptying the folder.
        waitFor(() -> driveFiles(list).isEmpty());
    }

    @Test
    public void backupUploadsWhatDriveLacksOrHoldsOlder() throws Exception {
        long time = System.currentTimeMillis();
        storeNote("1000.txt", "Changed", "new text");
        storeNote("2000.txt", "Missing", "never uploaded");
        final NoteListActivity list = startList();
        signIn(list);
        // The Drive copy is a minute older than the local note, so backup replaces it; 2000 has no
        // copy there and is uploaded.
        putOnDrive(list, "1000.txt", "old text", time - 60000);
        putOnDrive(list, "1000.json", noteJson("Changed", "old text", "colorless", time - 60000), time - 60000);

        list.navigationView.getMenu().performIdentifierAction(R.id.menu_drawer_back_up, 0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> driveFiles(list).size() == 4 && "new text".equals(driveFiles(list).get("1000.txt")));

        assertEquals("never uploaded", driveFiles(list).get("2000.txt"));
        assertEquals("Missing", new JSONObject(driveFiles(list).get("2000.json")).getString("title"));
        // Row 1 is the first stored note, 1000.txt; backup gives its uploaded file that row's
        // saved time as the last-viewed time.
        assertEquals(store.getSavedAt(1), lastViewed(list, "1000.txt"));
    }

    @Test
    public void restoreWritesDrivesNotesBackToFilesAndRows() throws Exception {
        final NoteListActivity list = startList();
        signIn(list);
        putOnDrive(list, "3000.txt", "from drive", 7000L);
        putOnDrive(list, "3000.json", noteJson("Restored", "from drive", "blue", 7000L), 7000L);

        list.navigationView.getMenu().performIdentifierAction(R.id.menu_drawer_restore, 0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> rows(list).getAdapter().getItemCount() == 1);

        Map<String, Object> note = store.getNoteList().get(0);
        assertEquals("Restored", note.get("title"));
        assertEquals("3000.txt", note.get("file_name"));
        assertEquals("blue", note.get("color_label"));
        // 7000 is the time both the .json and the Drive file carry.
        assertEquals(7000L, note.get("saved_at"));
        assertEquals("from drive", AppUtils.readInternalFile(app, "3000.txt"));
    }

    @Test
    public void restorePairsTextAndJsonAndSkipsWhatCannotBeRestored() throws Exception {
        long id = storeNote("4000.txt", "Old title", "old");
        final NoteListActivity list = startList();
        signIn(list);
        // The JSON half first this time.
        putOnDrive(list, "4000.json", noteJson("New title", "updated", "green", 8000L), 8000L);
        putOnDrive(list, "4000.txt", "updated", 8000L);
        // Not numeric, a half without its partner, and a pair whose info is no JSON.
        putOnDrive(list, "notes.txt", "skipped", 8000L);
        putOnDrive(list, "5000.json", noteJson("Alone", "x", "red", 8000L), 8000L);
        putOnDrive(list, "6000.txt", "text", 8000L);
        putOnDrive(list, "6000.json", "not json", 8000L);

        list.navigationView.getMenu().performIdentifierAction(R.id.menu_drawer_restore, 0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "New title".equals(store.getNote(id).get("title")));
        // Lets the restore run past the awaited note, so the skipped files have been handled
        // before the checks.
        settle();

        // One row only: 4000 is updated in place under its id, and notes.txt, the lone 5000.json
        // and the 6000 pair with bad JSON add none.
        assertEquals(1, store.getNoteList().size());
        assertEquals("green", store.getNote(id).get("color_label"));
        assertEquals(8000L, store.getNote(id).get("saved_at"));
        assertEquals("updated", AppUtils.readInternalFile(app, "4000.txt"));
        // Reads back empty, so no text of the skipped pair was kept.
        assertEquals("", AppUtils.readInternalFile(app, "6000.txt"));
    }
}
