/*
 * Copies one stored note into the Drive app folder as two new files: the note text, read from
 * internal storage under the file name its database row gives, and that row as JSON under the same
 * name with .txt replaced by .json. Both files take the row's saved time as their modified date.
 */
package norvetec.noteboss;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import norvetec.noteboss.drive.AppUtils;

import java.util.Date;

import org.json.JSONObject;

final class CreateInAppFolderRunnable implements Runnable {

    final NoteCounterActivity counter;
    final long id;

    CreateInAppFolderRunnable(NoteCounterActivity counter, long id) {
        this.counter = counter;
        this.id = id;
    }

    @Override
    public final void run() {
        final String fileName = counter.getDatabase().getFileName(id);
        String text = AppUtils.readInternalFile(counter.activity, fileName);
        Date modifiedDate = new Date(counter.getDatabase().getSavedAt(id));
        // The two uploads are started one after the other without waiting for either. Their
        // listeners are empty, so neither outcome is reported back.
        counter.getDriveStorage().createFileInAppFolder(text, fileName, modifiedDate, new OnSuccessListener() {
            @Override
            public void onSuccess(Object o) {
            }
        }, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
            }
        });
        counter.getDriveStorage().createFileInAppFolder(new JSONObject(counter.getDatabase().getNote(id)).toString(),
                fileName.replace(".txt", ".json"), modifiedDate, new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object o) {
                    }
                }, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });
    }
}
