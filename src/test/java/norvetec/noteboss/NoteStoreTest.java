/*
 * Tests the note store directly: defaults applied on insert, list order for each sort order,
 * updates that change only their own columns, and results for ids that don't exist. It also covers
 * upgrades from databases built by hand at older versions before the store first opens them. A
 * last check reads a note file repeatedly and counts open file descriptors. Each test works
 * through the store and app provided by AppTestBase.
 */
package norvetec.noteboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import norvetec.noteboss.drive.AppUtils;

public class NoteStoreTest extends AppTestBase {

    /**
     * Keeps the store's list order, so comparing the result with a list checks the sorting.
     */
    List<Object> titles() {
        List<Object> titles = new ArrayList<Object>();
        for (Map<String, Object> note : store.getNoteList()) {
            titles.add(note.get("title"));
        }
        return titles;
    }

    @Test
    public void insertFillsTheLabelAndCascadesMissingTimes() {
        long before = System.currentTimeMillis();
        // All three times are 0, so created_at becomes the current time and updated_at and
        // saved_at copy it. A null colour label is stored as "colorless".
        Map<String, Object> now = store.getNote(store.insertNote("1.txt", "t", "s", 1, 1, 1, 1, null, 0L, 0L, 0L));
        assertEquals("colorless", now.get("color_label"));
        assertTrue((Long) now.get("created_at") >= before);
        assertEquals(now.get("created_at"), now.get("updated_at"));
        assertEquals(now.get("created_at"), now.get("saved_at"));

        // The string "null" is also stored as "colorless". With only the first time given (5000),
        // the other two take that value.
        Map<String, Object> given = store.getNote(store.insertNote("2.txt", "t", "s", 1, 1, 1, 1, "null", 5000L, 0L, 0L));
        assertEquals("colorless", given.get("color_label"));
        assertEquals(5000L, given.get("updated_at"));
        assertEquals(5000L, given.get("saved_at"));

        // A null title makes the insert fail, and -1 is returned.
        assertEquals(-1L, store.insertNote("3.txt", null, "s", 1, 1, 1, 1, "red", 0L, 0L, 0L));
    }

    @Test
    public void listFollowsTheSortOrder() {
        // The second time argument drives sort order 0: b (3000), c (2000), a (1000). Order 1
        // reverses that, 2 sorts titles a, b, c and 3 sorts them c, b, a.
        store.insertNote("1.txt", "b", "y", 1, 1, 1, 1, null, 1000L, 3000L, 0L);
        store.insertNote("2.txt", "a", "z", 1, 1, 1, 1, null, 3000L, 1000L, 0L);
        store.insertNote("3.txt", "c", "x", 1, 1, 1, 1, null, 2000L, 2000L, 0L);

        assertEquals(0, store.getSortOrder());
        assertEquals(List.of("b", "c", "a"), titles());
        store.setSortOrder(1);
        assertEquals(List.of("a", "c", "b"), titles());
        store.setSortOrder(2);
        assertEquals(List.of("a", "b", "c"), titles());
        store.setSortOrder(3);
        assertEquals(List.of("c", "b", "a"), titles());
        // An order outside 0 to 3, such as 9, gives the same list as order 0.
        store.setSortOrder(9);
        assertEquals(List.of("b", "c", "a"), titles());
    }

    @Test
    public void updatesChangeOnlyTheirColumnsAndRefuseUnknownIds() {
        // Fixed times of 1000 let later assertions show which timestamp each call changes.
        long id = store.insertNote("1.txt", "t", "s", 1, 1, 1, 1, "red", 1000L, 1000L, 1000L);

        // updateNote takes the saved time as its last argument. created_at and the colour label
        // keep their inserted values.
        assertTrue(store.updateNote(id, "1.txt", "t2", "s2", 5, 2, 3, 6, 4000L));
        Map<String, Object> note = store.getNote(id);
        assertEquals("t2", note.get("title"));
        assertEquals(5, note.get("characters"));
        assertEquals(1000L, note.get("created_at"));
        assertEquals(4000L, note.get("saved_at"));
        assertEquals("red", note.get("color_label"));

        // An empty label becomes "colorless". Only saved_at moves to 6000, and updated_at stays at
        // 4000.
        assertTrue(store.updateColorLabel(id, "", 6000L));
        assertEquals("colorless", store.getNote(id).get("color_label"));
        assertEquals(4000L, store.getNote(id).get("updated_at"));
        assertEquals(6000L, store.getSavedAt(id));

        // touchNote sets both updated_at and saved_at to the given time.
        assertTrue(store.touchNote(id, 7000L));
        assertEquals(7000L, store.getNote(id).get("updated_at"));
        assertEquals(7000L, store.getSavedAt(id));

        // Only one row exists, so id + 100 matches nothing.
        long unknown = id + 100;
        assertFalse(store.updateNote(unknown, "x", "x", "x", 1, 1, 1, 1, 1L));
        assertFalse(store.updateColorLabel(unknown, "red", 1L));
        assertFalse(store.touchNote(unknown, 1L));
        assertFalse(store.deleteNote(unknown));
        // Lookups on an unknown id return an empty map and an empty file name, and getSavedAt
        // returns a value of at least 7000.
        assertTrue(store.getNote(unknown).isEmpty());
        assertEquals("", store.getFileName(unknown));
        assertTrue(store.getSavedAt(unknown) >= 7000L);

        assertTrue(store.deleteNote(id));
        assertTrue(store.getNoteList().isEmpty());
    }

    /** A database of the given version, with the columns it had then. */
    void createOldDatabase(int version) {
        // Uses the store's database file name, so the store opens this file later and upgrades it
        // from the version set below.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("NoteBossApplication.db"), null);
        // Version 2 adds created_at, and neither version has saved_at, which the upgrade has to
        // add.
        db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, file_name TEXT, title TEXT,"
                + " sentence TEXT, " + (version == 2 ? "created_at INTEGER, " : "") + "updated_at INTEGER,"
                + " characters INTEGER, paper INTEGER, paper_korea INTEGER, words INTEGER, bytes INTEGER,"
                + " color_label TEXT)");
        ContentValues row = new ContentValues();
        row.put("file_name", "1.txt");
        row.put("title", "old");
        row.put("updated_at", 2000L);
        if (version == 2) {
            row.put("created_at", 1000L);
        }
        db.insert("notes", null, row);
        // The stored version decides which upgrade steps run when the store opens the file.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void versionOneGainsCreatedAndSavedColumns() {
        // openOrCreateDatabase does not create parent directories, so the databases directory must
        // exist first.
        app.getDatabasePath("NoteBossApplication.db").getParentFile().mkdirs();
        createOldDatabase(1);

        Map<String, Object> note = store.getNoteList().get(0);
        assertEquals("old", note.get("title"));
        // The upgrade from version 1 gives created_at the value 0 and fills saved_at from
        // updated_at (2000).
        assertEquals(0L, note.get("created_at"));
        assertEquals(2000L, note.get("saved_at"));
        // touchNote works on the upgraded row, so the saved_at column is in place.
        assertTrue(store.touchNote((Long) note.get("_id"), 3000L));
        assertEquals(3000L, store.getSavedAt((Long) note.get("_id")));
    }

    @Test
    public void versionTwoGainsTheSavedColumnOnly() {
        app.getDatabasePath("NoteBossApplication.db").getParentFile().mkdirs();
        createOldDatabase(2);

        Map<String, Object> note = store.getNoteList().get(0);
        assertEquals(1000L, note.get("created_at"));
        assertEquals(2000L, note.get("saved_at"));
        // For this row the list reports saved_at as 2000, while getSavedAt returns 0.
        assertEquals(0L, store.getSavedAt((Long) note.get("_id")));
    }

    @Test
    public void readingANoteFileLeavesNoFileOpen() {
        storeNote("1000.txt", "Title", "text");
        // Counts this process's open file descriptors through Linux /proc, taken before the reads.
        int open = new File("/proc/self/fd").list().length;

        for (int i = 0; i < 200; i++) {
            assertEquals("text", AppUtils.readInternalFile(app, "1000.txt"));
        }

        // 200 reads leaking one descriptor each would exceed the margin of 100, which still allows
        // unrelated descriptors.
        assertTrue(new File("/proc/self/fd").list().length < open + 100);
    }
}
