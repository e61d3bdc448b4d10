/*
 * Checks how ExternalStorage turns note text into a file on external storage: the name it derives
 * from a title or a body, the numbering it adds when a name is taken, and that the row action
 * writes nothing and asks for the write permission when that permission is denied. The save helper
 * fixes the folder and encoding and returns only the resulting name, so the first test's
 * assertions run in order against a folder that fills up as they go.
 */
package norvetec.noteboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Map;

import norvetec.noteboss.drive.ExternalStorage;

public class ExternalStorageTest extends AppTestBase {

    /**
     * Calls saveTextFile with the folder "/names/" and UTF-8, then reads the "file_name" entry of
     * the returned map.
     */
    static String save(Activity activity, String name, String body, boolean createNomediaFile) {
        Map<String, Object> file = ExternalStorage.saveTextFile(activity, name, body, "/names/", "UTF-8", createNomediaFile);
        return (String) file.get("file_name");
    }

    @Test
    public void namesAreStrippedCutAndNumbered() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // With an empty name the body is used: / : * ? " < > | are dropped, a space and an
        // ideographic space each become an underscore, and the newline is dropped, giving
        // abcdefghi_j_kl.
        assertEquals("abcdefghi_j_kl", save(activity, "", "a/b:c*d?e\"f<g>h|i j\u3000k\nl", false));
        // A body made only of dropped characters leaves nothing, so the fallback notitle is used.
        assertEquals("notitle", save(activity, "", "///", false));
        // Names are cut to 15 characters, so the 17-character abcdefghijklmnopq keeps
        // abcdefghijklmno.
        assertEquals("abcdefghijklmno", save(activity, "abcdefghijklmnopq", "x", false));
        // A different title cut to the same 15 characters collides with the file just written, so
        // _0001 is appended, and the next collision gets _0002.
        assertEquals("abcdefghijklmno_0001", save(activity, "abcdefghijklmnoZZ", "x", false));
        assertEquals("abcdefghijklmno_0002", save(activity, "abcdefghijklmno", "x", false));
        // Emptying the folder first leaves the plain name free.
        assertEquals("notitle", save(activity, "notitle", "x", true));
        // Exactly one entry is left in the names folder after the save that passes
        // createNomediaFile as true.
        assertEquals(1, new File(android.os.Environment.getExternalStorageDirectory(), "names").list().length);
        assertEquals("memo", ExternalStorage.stripExtension("memo.txt"));
    }

    @Test
    public void withoutPermissionNothingIsWrittenAndPermissionIsAsked() throws Exception {
        // Denying WRITE_EXTERNAL_STORAGE on the application shadow sends the save-to-documents row
        // action down its permission-request path.
        org.robolectric.Shadows.shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        storeNote("1000.txt", "Memo", "x");
        NoteListActivity activity = startList();

        NoteListActivityTest.clickRowMenu(activity, 0, R.id.menu_note_row_save_to_documents);

        // The test waits until the activity shadow records a request instead of checking at once.
        waitFor(() -> org.robolectric.Shadows.shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                org.robolectric.Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // No Documents/Memo.txt and no toast show that the save does not go ahead while the
        // permission is missing.
        assertFalse(new File(android.os.Environment.getExternalStorageDirectory(), "Documents/Memo.txt").exists());
        assertNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
