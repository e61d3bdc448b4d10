package norvetec.noteboss;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import norvetec.boss.boss.AdsPreferences;
import norvetec.noteboss.app.NoteBossApplication;
import norvetec.noteboss.db.NoteDbHelper;
import norvetec.noteboss.db.NoteStore;
import norvetec.noteboss.drive.InternalFileWriter;

/**
 * The app works on its own threads and posts back to the main looper, so tests run the looper
 * until what they wait for has happened.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    NoteBossApplication app;
    NoteStore store;

    @Before
    public void setUpApp() throws Exception {
        // NoteDbHelper keeps one instance for the process; each test has a new application.
        Field instance = NoteDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = (NoteBossApplication) RuntimeEnvironment.getApplication();
        store = new NoteStore(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void resetOverride() {
        AdsPreferences.adsDisabledOverride = false;
    }

    /** A condition that throws, e.g. on a row not shown yet, is not met yet. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            RuntimeException failure = null;
            try {
                if (condition.call()) {
                    return;
                }
            } catch (RuntimeException e) {
                failure = e;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out", failure);
            }
            Thread.sleep(10);
        }
    }

    /** Lets the app's threads finish what they started. */
    static void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A stored note as the editor saves one: a text file and its row. */
    long storeNote(String fileName, String title, String body) {
        InternalFileWriter.writeInternalFile(app, fileName, body);
        return store.insertNote(fileName, title, body, body.length(), 1, 1, body.length(), null, 0L, 0L, 0L);
    }

    /** The list once its notes are loaded. */
    static NoteListActivity startList() throws Exception {
        final NoteListActivity activity = Robolectric.buildActivity(NoteListActivity.class).setup().get();
        waitFor(() -> rows(activity).getAdapter() != null
                && activity.findViewById(R.id.progress_bar_frame).getVisibility() == View.GONE);
        return activity;
    }

    static RecyclerView rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    static String rowText(Activity activity, int position, int viewId) {
        return ((TextView) rows(activity).getChildAt(position).findViewById(viewId)).getText().toString();
    }

    static void clickDialogButton(int which) throws Exception {
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        settle();
    }
}
