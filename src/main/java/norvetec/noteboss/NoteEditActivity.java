/*
 * Screen for editing one note's title and body. onCreate resolves the note id, title and body
 * first from values stashed in the application object by onPause, then from intent extras, and
 * reads file text and the stored title on background threads; showNote pushes initialText and
 * editedText into the views. A text watcher keeps editedText current and starts the inherited
 * counter, and menu actions and deletion wait while it runs. savedText and lastEditedText hold the
 * loaded title and body, the baseline that onPrepareOptionsMenu compares against and the discard
 * dialog restores. finish clears the stash and returns to the note list.
 */
package norvetec.noteboss;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.android.gms.tasks.OnFailureListener;

import norvetec.share.IntentUtil;
import norvetec.text.ClickableMovementMethod;
import norvetec.noteboss.db.NoteStore;
import norvetec.noteboss.drive.AppUtils;

public class NoteEditActivity extends NoteCounterActivity {
    private static final String TAG = NoteEditActivity.class.getSimpleName();

    /**
     * Body editor, looked up again by each applyLayout call after the layout is set.
     */
    private EditText bodyView;

    /**
     * Copies initialText into the title view and editedText into the body. When the cursor setting
     * equals the end value, the caret goes after the last character; otherwise the default
     * placement is kept. Setting the body also fires the watcher added in applyLayout, which
     * starts counting.
     */
    private void showNote() {
        editor.setText(initialText);
        bodyView.setText(editedText);
        if (preferences.getString(
                getString(R.string.shared_preferences_key_settings_cursor),
                getString(R.string.settings_cursor_values_default)
        ).equals(getString(R.string.settings_cursor_values_end))) {
            bodyView.setSelection(
                    (bodyView.getText() == null ? "" : bodyView.getText().toString()).length()
            );
        }
    }

    /**
     * Runs off the UI thread. A stored note (id 0 or more) is left alone while a count runs, and
     * the method then returns without finishing. The database row is removed only if the local
     * file was deleted first, and only then are the remote .txt and its .json removed and a toast
     * shown. An id of -1 means nothing is stored, so only a toast is shown when a stashed body
     * exists. Every other path ends in finish.
     */
    @Override
    final void onDeleteConfirmed(final long noteId, final String fileName) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (-1L < noteId) {
                    if (isCounting()) {
                        return;
                    }
                    if (deleteFile(fileName) && getDatabase().deleteNote(noteId)) {
                        if (getDriveStorage().isSyncReady()) {
                            // Remote deletion failures are ignored.
                            getDriveStorage().deleteTextInAppFolder(fileName, new OnFailureListener() {
                                @Override
                                public final void onFailure(Exception e) {
                                }
                            });
                            // The companion file shares the base name, e.g. note1.txt maps to
                            // note1.json.
                            getDriveStorage().deleteTextInAppFolder(fileName.replace(".txt", ".json"), new OnFailureListener() {
                                @Override
                                public final void onFailure(Exception e) {
                                }
                            });
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                AppUtils.showToast(activity, R.string.toast_text_delete);
                            }
                        });
                    }
                } else if (!"".equals(application.getKeyText())) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            AppUtils.showToast(activity, R.string.toast_text_delete);
                        }
                    });
                }
                finish();
            }
        }).start();
    }

    @Override
    public void finish() {
        // Resets the stash to the values onCreate treats as absent (id -1, null title, empty
        // text), so the next editor opens fresh instead of restoring this note.
        application.setKeyId(-1L);
        application.putString("key_title", null);
        application.setKeyText("");
        startActivity(new Intent(activity, NoteListActivity.class));
        super.finish();
    }

    @Override
    protected final void applyLayout() {
        super.setupLayoutOptions(R.layout.activity_note_edit, TAG, true);
        // editor is the title field in the toolbar; tapping it brings up the soft keyboard.
        editor = findViewById(R.id.toolbar_title);

        editor.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                IntentUtil.showSoftInput(activity, v);
            }
        });

        loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        bodyView = findViewById(R.id.note_edit_body);
        // The size is applied in raw pixels, so getFontSize must return pixels.
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFontSize());
        final int linkFlags = getLinkFlags();
        // A zero mask leaves linking off; otherwise links become tappable inside the editable text
        // through ClickableMovementMethod.
        if (0 < linkFlags) {
            bodyView.setLinksClickable(true);
            bodyView.setAutoLinkMask(linkFlags);
            bodyView.setMovementMethod(ClickableMovementMethod.getInstance());
        }
        bodyView.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public final void afterTextChanged(Editable editable) {
                if (null != editable) {
                    editedText = editable.toString();
                    if (0 < linkFlags) {
                        Linkify.addLinks(editable, linkFlags);
                    }
                } else {
                    editedText = "";
                }
                startCounting();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A non-empty body is saved; an empty one takes the delete path, which removes a stored
        // note or just leaves when the note was never saved.
        if (!"".equals(editedText)) {
            saveNote(false);
        } else {
            onDeleteConfirmed(noteId, fileName);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Captures the title before applyLayout rebuilds the views, since the new title view
        // starts empty; editedText needs no capture because the watcher already holds it.
        initialText = getText();
        applyLayout();
        showNote();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the keyboard setting off, the soft keyboard stays hidden when the screen opens and
        // the window resizes when it does appear.
        if (!preferences.getBoolean(getString(R.string.shared_preferences_key_settings_keyboard), true)) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
            );
        }

        applyLayout();

        Intent intent = getIntent();
        // An id of 0 or more comes from the stash written by onPause; a negative one means no
        // stash, so the intent extra is used, or -1 for a new note.
        noteId = application.getLong("key_id");
        if (0L > noteId) {
            if (intent.hasExtra("norvetec.noteboss.intent.extra.NOTE_ID")) {
                noteId = intent.getLongExtra("norvetec.noteboss.intent.extra.NOTE_ID", -1L);
            } else {
                noteId = -1L;
            }
        } else {
            // For a restored note, the stored title and file text are fetched as the baselines for
            // change detection and discard, and fileName is resolved from the id.
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    // Load the stored title of the note.
                    NoteStore store = getDatabase();
                    String[] args = {Long.toString(noteId)};
                    Cursor cursor = store.helper.getReadableDatabase()
                            .query("notes", new String[]{"title"}, "_id = ?", args, null, null,
                                    "updated_at DESC, _id DESC");
                    String title = "";
                    if (cursor.moveToFirst()) {
                        title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                        if (title == null) {
                            title = "";
                        }
                    }
                    cursor.close();
                    savedText = title;
                    lastEditedText = AppUtils.readInternalFile(activity, fileName = getDatabase().getFileName(noteId));
                }
            }).start();
        }
        // A stashed title wins over the intent; only when none is stashed does the intent title
        // also become the saved baseline.
        initialText = application.getString("key_title", null);
        if (null == initialText) {
            if (intent.hasExtra("norvetec.noteboss.intent.extra.NOTE_TITLE")) {
                initialText = intent.getStringExtra("norvetec.noteboss.intent.extra.NOTE_TITLE");
            } else {
                initialText = "";
            }
            savedText = initialText;
        }
        editedText = application.getKeyText();
        // An empty stashed body means nothing was restored, so the body is read from the file
        // named in the intent.
        if ("".equals(editedText)) {
            if (intent.hasExtra("norvetec.noteboss.intent.extra.NOTE_FILE_NAME")) {
                fileName = intent.getStringExtra("norvetec.noteboss.intent.extra.NOTE_FILE_NAME");
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        editedText = AppUtils.readInternalFile(activity, fileName);
                        lastEditedText = editedText;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                showNote();
                                hideProgress();
                            }
                        });
                    }
                }).start();
                // The progress indicator stays up until the UI-thread callback above hides it.
                showProgress();
                // Returns early so showNote runs only after the file is loaded, not with empty
                // text.
                return;
            } else {
                // No file name marks a new, empty note.
                fileName="";
                editedText = "";
            }
        }
        showNote();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.note_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a count runs, every item is consumed and ignored, so no action overlaps it.
        if (!isCounting()) {
            switch (item.getItemId()) {
                case R.id.menu_note_edit_delete:
                    showDeleteConfirm(noteId, fileName);
                    return true;
                case R.id.menu_note_edit_discard:
                    new DiscardDialogFragment().show(getFragmentManager(), DiscardDialogFragment.discardTag);
                    return true;
                case R.id.menu_note_edit_share:
                    // Shares the title as the subject and the body as the text.
                    IntentUtil.shareTextWithSubject(activity, getText(), editedText, getString(R.string.settings_share));
                    return true;
                default:
                    return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stashes id, title and body only when the screen is not finishing, so onCreate can
        // restore them; skipping this on finish keeps finish's reset from being overwritten.
        if (!isFinishing()) {
            application.setKeyId(noteId);
            application.putString("key_title", getText());
            application.setKeyText(editedText);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows Discard only when the note differs from its baseline. The body baseline is the
        // stashed body, or the loaded file text when none is stashed; e.g. loaded "abc", nothing
        // stashed, body now "abcd" gives changed. Only with equal bodies is the title compared,
        // against the stashed title or else savedText.
        String body = application.getKeyText();
        boolean changed;

        body = "".equals(body) ? lastEditedText : body;

        if (!body.equals(editedText)) {
            changed = true;
        } else {
            String title = application.getString("key_title", null);
            title = null == title ? savedText : title;
            changed = !title.equals(getText());
        }

        menu.findItem(R.id.menu_note_edit_discard).setVisible(changed);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Confirmation that reverts the open note to the same baseline onPrepareOptionsMenu tests.
     */
    public static class DiscardDialogFragment extends DialogFragment {
        /**
         * Tag under which the dialog is shown in the fragment manager.
         */
        public static final String discardTag = DiscardDialogFragment.class.getSimpleName();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.dialog_title_confirm));
            builder.setMessage(getString(R.string.dialog_message_discard));
            builder.setPositiveButton(
                    getString(R.string.dialog_button_yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Restores body and title from the stash when present, else from
                            // lastEditedText and savedText, and redisplays them; nothing is
                            // written to storage.
                            NoteEditActivity activity = (NoteEditActivity) getActivity();
                            activity.editedText = activity.application.getKeyText();
                            if ("".equals(activity.editedText)) {
                                activity.editedText = activity.lastEditedText;
                            }
                            activity.initialText = activity.application.getString("key_title", null);
                            if (null == activity.initialText) {
                                activity.initialText = activity.savedText;
                            }
                            activity.showNote();
                        }
                    }
            );
            // With no listener, choosing no only dismisses the dialog.
            builder.setNegativeButton(getString(R.string.dialog_button_no), null);
            return builder.create();
        }
    }
}
