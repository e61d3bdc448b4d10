/*
 * Drives NoteEditActivity under Robolectric through creating, editing, saving, discarding,
 * deleting and sharing a note, and checks the live counters that a counting loop fills in. Text is
 * entered through type, which waits for isCounting to turn false before and after setting the
 * text. That way each assertion reads the count for that text and not a stale one. openStored
 * builds the same intent extras the list uses for a stored row and waits until the body is shown
 * and counted. Results are checked through the shared store and the internal file, and thread
 * stack traces show that pausing ends a counting thread.
 */
package norvetec.noteboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import norvetec.noteboss.drive.AppUtils;

public class NoteEditActivityTest extends AppTestBase {

    /**
     * Each counter is an included layout whose number sits in a child with id counter_value, so
     * the lookup goes from the counter's id to that child.
     */
    static String counter(NoteEditActivity activity, int counterId) {
        return ((TextView) activity.findViewById(counterId).findViewById(R.id.counter_value)).getText().toString();
    }

    static EditText body(NoteEditActivity activity) {
        return activity.findViewById(R.id.note_edit_body);
    }

    /** Types once the running count is done, so no earlier count is taken for this one. */
    static void type(final NoteEditActivity activity, String text) throws Exception {
        waitFor(() -> !activity.isCounting());
        body(activity).setText(text);
        // The second wait lets the count started by this text finish, so callers can read the
        // counters straight away.
        waitFor(() -> !activity.isCounting());
    }

    /** The editor as a row of the list opens it. */
    NoteEditActivity openStored(long id) throws Exception {
        Map<String, Object> note = store.getNote(id);
        // The id, file name and title come from the stored row, so the editor opens exactly as it
        // does from a list row.
        Intent intent = new Intent(app, NoteEditActivity.class)
                .putExtra("norvetec.noteboss.intent.extra.NOTE_ID", id)
                .putExtra("norvetec.noteboss.intent.extra.NOTE_FILE_NAME", (String) note.get("file_name"))
                .putExtra("norvetec.noteboss.intent.extra.NOTE_TITLE", (String) note.get("title"));
        final NoteEditActivity activity = Robolectric.buildActivity(NoteEditActivity.class, intent).setup().get();
        // Waiting for a non-empty body means this helper only suits notes whose stored text is not
        // empty; the second condition lets the first count finish.
        waitFor(() -> !"".equals(body(activity).getText().toString()) && !activity.isCounting());
        return activity;
    }

    @Test
    public void newNoteCountsLiveAndIsSavedOnBack() throws Exception {
        final NoteEditActivity activity = Robolectric.buildActivity(NoteEditActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.toolbar_title)).setText("Shopping");
        type(activity, "eggs and milk\nbread");

        // Characters leave out the newline: eggs and milk is 13 and bread is 5, giving 18, while
        // the byte count includes it and gives 19.
        assertEquals("18", counter(activity, R.id.counter_characters));
        assertEquals("4", counter(activity, R.id.counter_words));
        // Under default settings the paper counter stays hidden; the Japanese test shows when it
        // appears instead of the word counter.
        assertEquals(View.GONE, activity.findViewById(R.id.counter_paper).getVisibility());
        assertEquals("19", counter(activity, R.id.counter_bytes));

        // Back on a new note stores it, shows Note saved and starts the list before finishing.
        activity.onBackPressed();
        waitFor(activity::isFinishing);

        List<Map<String, Object>> notes = store.getNoteList();
        assertEquals(1, notes.size());
        assertEquals("Shopping", notes.get(0).get("title"));
        // The stored sentence here is only the first line, while the internal file keeps both
        // lines.
        assertEquals("eggs and milk", notes.get(0).get("sentence"));
        assertEquals(18, notes.get(0).get("characters"));
        assertEquals("eggs and milk\nbread", AppUtils.readInternalFile(app, (String) notes.get(0).get("file_name")));
        assertEquals("Note saved", ShadowToast.getTextOfLatestToast());
        assertEquals(NoteListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backPressedTwiceSavesTheNewNoteOnce() throws Exception {
        final NoteEditActivity activity = Robolectric.buildActivity(NoteEditActivity.class).setup().get();
        type(activity, "once");

        // The second Back comes before the first save has finished and still must not add a second
        // row; settle runs any queued work before the rows are counted.
        activity.onBackPressed();
        activity.onBackPressed();
        waitFor(activity::isFinishing);
        settle();

        assertEquals(1, store.getNoteList().size());
    }

    @Test
    public void japaneseCountsPagesByCharactersAndLines() throws Exception {
        // Language ja with conversion on and a page of 10 characters by 2 lines is committed
        // before the activity is built, so the editor starts with these settings.
        prefs().edit().putString(app.getString(R.string.shared_preferences_key_settings_language), "ja")
                .putBoolean(app.getString(R.string.shared_preferences_key_settings_conversion), true)
                .putString(app.getString(R.string.shared_preferences_key_settings_characters), "10")
                .putString(app.getString(R.string.shared_preferences_key_settings_lines), "2").commit();
        NoteEditActivity activity = Robolectric.buildActivity(NoteEditActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.counter_paper).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.counter_words).getVisibility());

        // 10 characters fill a line, and an empty paragraph takes one.
        type(activity, "0123456789");
        assertEquals("1", counter(activity, R.id.counter_paper));
        // An eleventh character wraps onto a second line, which still fits the 2-line page, so the
        // count stays at 1.
        type(activity, "0123456789A");
        assertEquals("1", counter(activity, R.id.counter_paper));
        // The trailing newline opens an empty third line, one more than a page holds, so a second
        // page starts.
        type(activity, "0123456789A\n");
        assertEquals("2", counter(activity, R.id.counter_paper));
        // Empty text still counts as one page.
        type(activity, "");
        assertEquals("1", counter(activity, R.id.counter_paper));
    }

    /**
     * Default shared preferences of the app, where this test writes the settings keys.
     */
    android.content.SharedPreferences prefs() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void editedNoteIsSavedToItsFileAndRow() throws Exception {
        long id = storeNote("1000.txt", "Title", "old text");
        NoteEditActivity activity = openStored(id);
        assertEquals("Title", ((EditText) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("old text", body(activity).getText().toString());

        ((EditText) activity.findViewById(R.id.toolbar_title)).setText("New title");
        type(activity, "new longer text");
        // The up arrow goes back like Back does.
        for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
            if (activity.toolbar.getChildAt(i) instanceof ImageButton) {
                activity.toolbar.getChildAt(i).performClick();
            }
        }
        waitFor(activity::isFinishing);

        Map<String, Object> note = store.getNote(id);
        assertEquals("New title", note.get("title"));
        assertEquals("new longer text", note.get("sentence"));
        // 15 is the length of new longer text, spaces included.
        assertEquals(15, note.get("characters"));
        assertEquals("new longer text", AppUtils.readInternalFile(app, "1000.txt"));
        // Saving the edit updates the existing row in place rather than adding a second one.
        assertEquals(1, store.getNoteList().size());
    }

    @Test
    public void leftEditorKeepsADraftThatTheNextLaunchOpens() throws Exception {
        ActivityController<NoteEditActivity> controller = Robolectric.buildActivity(NoteEditActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.toolbar_title)).setText("Draft title");
        type(controller.get(), "unfinished");
        // Pausing and stopping without Back leaves the text as a draft instead of a saved note.
        controller.pause().stop();

        NoteListActivity list = Robolectric.buildActivity(NoteListActivity.class).setup().get();
        // On launch the list forwards straight to the editor, and that forwarded intent is reused
        // to build the editor that must show the draft.
        Intent forwarded = shadowOf(list).getNextStartedActivity();
        assertEquals(NoteEditActivity.class.getName(), forwarded.getComponent().getClassName());

        NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class, forwarded).setup().get();
        assertEquals("unfinished", body(editor).getText().toString());
        assertEquals("Draft title", ((EditText) editor.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void discardPutsTheStoredTextBack() throws Exception {
        long id = storeNote("1000.txt", "Title", "stored text");
        NoteEditActivity activity = openStored(id);
        type(activity, "changed");

        shadowOf(activity).clickMenuItem(R.id.menu_note_edit_discard);
        // Confirming the discard dialog puts the stored body back on screen, and the stored file
        // was never overwritten by the typed change.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals("stored text", body(activity).getText().toString());
        assertEquals("stored text", AppUtils.readInternalFile(app, "1000.txt"));
    }

    @Test
    public void menuDeleteAsksThenRemovesTheNote() throws Exception {
        long id = storeNote("1000.txt", "Title", "text");
        NoteEditActivity activity = openStored(id);

        shadowOf(activity).clickMenuItem(R.id.menu_note_edit_delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(activity::isFinishing);

        // Once the row is gone, getNote gives an empty map rather than null.
        assertTrue(store.getNote(id).isEmpty());
        assertFalse(new File(app.getFilesDir(), "1000.txt").exists());
        assertEquals("Note deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyBodyOnBackDeletesTheNote() throws Exception {
        long id = storeNote("1000.txt", "Title", "text");
        NoteEditActivity activity = openStored(id);
        // Clearing the body makes Back delete the note and its file instead of saving empty text.
        type(activity, "");

        activity.onBackPressed();
        waitFor(activity::isFinishing);

        assertTrue(store.getNoteList().isEmpty());
        assertFalse(new File(app.getFilesDir(), "1000.txt").exists());
    }

    @Test
    public void menuShareSendsTitleAndBody() throws Exception {
        long id = storeNote("1000.txt", "Title", "shared body");
        NoteEditActivity activity = openStored(id);

        shadowOf(activity).clickMenuItem(R.id.menu_note_edit_share);

        // The started activity is a chooser, and the send intent it carries is its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("shared body", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void turningTheScreenKeepsTheTypedTitleAndBody() throws Exception {
        ActivityController<NoteEditActivity> controller = Robolectric.buildActivity(NoteEditActivity.class).setup();
        NoteEditActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.toolbar_title)).setText("Unsaved");
        type(activity, "typed before turning");

        RuntimeEnvironment.setQualifiers("+land");
        // The same activity object is read afterwards, so the unsaved title and body must survive
        // the switch to landscape.
        controller.configurationChange();

        assertEquals("Unsaved", ((EditText) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("typed before turning", body(activity).getText().toString());
    }

    /** An input method that refuses the keyboard, as one whose window is not ready for input. */
    @Implements(InputMethodManager.class)
    public static class RefusingInputMethodManager extends ShadowInputMethodManager {
        @Implementation
        @Override
        protected boolean showSoftInput(View view, int flags) {
            return false;
        }
    }

    @Test
    @Config(shadows = RefusingInputMethodManager.class)
    public void tappingTheTitleReturnsWhenTheKeyboardIsRefused() throws Exception {
        NoteEditActivity activity = Robolectric.buildActivity(NoteEditActivity.class).setup().get();
        EditText title = activity.findViewById(R.id.toolbar_title);

        // Two taps while the keyboard is refused must both return and leave focus on the title.
        title.performClick();
        title.performClick();

        assertTrue(title.isFocused());
    }

    /** Threads running the editor's counting loop, waiting or not. */
    static Set<Thread> countingThreads() {
        Set<Thread> threads = new HashSet<Thread>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // Counting runs in nested classes of NoteCounterActivity, whose names contain $,
                // so a thread counts when any frame of its stack is in one of them; the set keeps
                // a thread with several such frames once.
                if (frame.getClassName().startsWith(NoteCounterActivity.class.getName() + "$")) {
                    threads.add(thread.getKey());
                }
            }
        }
        return threads;
    }

    @Test
    public void pausingTheEditorEndsItsWaitingCountThread() throws Exception {
        ActivityController<NoteEditActivity> controller = Robolectric.buildActivity(NoteEditActivity.class).setup();
        type(controller.get(), "counted");
        // Snapshot taken after a finished count, while the loop thread waits for the next text.
        final Set<Thread> before = countingThreads();

        controller.pause();

        // Pausing must end exactly one counting thread.
        waitFor(() -> countingThreads().size() == before.size() - 1);
        controller.resume();
        type(controller.get(), "counted again");
        // After resuming, counting works again: counted again is 13 characters.
        assertEquals("13", counter(controller.get(), R.id.counter_characters));
    }
}
