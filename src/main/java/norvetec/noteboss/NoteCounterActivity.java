/*
 * Base activity that shows live counts for a note's text and stores the note. setupActivity binds
 * the character, paper, word and byte counters. startCounting wakes one background thread, which
 * measures editedText and posts each result to the UI. A counter's progress bar stays visible
 * until its result arrives, and isCounting reads those bars to decide whether counting is still
 * pending. saveNote works on its own thread: it writes the text to an internal file, inserts or
 * updates the NoteStore row, and mirrors both the text and the row to the Drive app folder when
 * sync is ready, finishing the activity once those uploads end. The class also places a banner ad,
 * asks before deletes and builds Linkify flags from settings.
 */
package norvetec.noteboss;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.util.Linkify;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import norvetec.boss.boss.AdsPreferences;
import norvetec.text.StringUtil;
import norvetec.noteboss.db.NoteStore;
import norvetec.noteboss.drive.AppUtils;
import norvetec.noteboss.drive.InternalFileWriter;
import norvetec.noteboss.drive.TextMetrics;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class NoteCounterActivity extends BaseSettingsActivity {

    /**
     * Log tag for saveNote errors. ConfirmDeleteDialog declares its own tag for the fragment
     * manager.
     */
    static final String TAG = NoteCounterActivity.class.getSimpleName();

    /**
     * A negative id marks a note that has not been stored yet, so saveNote creates a file and
     * inserts a row instead of updating one.
     */
    long noteId = -1L;
    /**
     * Stays empty until it is needed. saveNote sets it to a new time-based name for a new note, or
     * reads it from the database for an existing note.
     */
    protected String fileName = "";

    EditText editor;
    protected TextView charactersValue;
    protected TextView paperValue;
    protected TextView wordsValue;
    protected TextView bytesValue;
    protected ProgressBar charactersProgress;
    protected ProgressBar paperProgress;
    protected ProgressBar wordsProgress;
    protected ProgressBar bytesProgress;
    protected PopupMenu popupMenu;
    DrawerLayout drawerLayout;

    /**
     * Returns null when the counter layout is absent, so the value fields that setupActivity
     * assigns can be null.
     */
    private static TextView findValueView(LinearLayout layout) {

        TextView view = null;

        if (null != layout) {
            view = layout.findViewById(R.id.counter_value);
        }

        return view;
    }

    /**
     * A missing layout is skipped, but any layout that is present must contain a counter_label
     * view.
     */
    private static void setLabel(LinearLayout layout, int label) {

        if (null != layout) {
            TextView view = layout.findViewById(R.id.counter_label);
            view.setText(label);
        }
    }

    /**
     * Like findValueView, this yields null for a missing layout, which leaves the matching
     * progress field null.
     */
    private static ProgressBar findProgressBar(LinearLayout layout) {

        ProgressBar progressBar = null;

        if (null != layout) {
            progressBar = layout.findViewById(R.id.counter_progress_bar);
        }

        return progressBar;
    }

    /**
     * The counting thread writes both fields and saveNote reads them when it stores the row.
     * paperCount is kept at least 1 after each count.
     */
    protected String preview = "";
    protected int paperCount = 1;

    private LinearLayout initCharactersCounter() {

        LinearLayout layout = findViewById(R.id.counter_characters);

        setLabel(layout, R.string.text_characters);

        return layout;
    }

    private LinearLayout initPaperCounter() {

        LinearLayout layout = findViewById(R.id.counter_paper);

        if (null != layout) {

            // Only one of the paper and words counters is visible. Paper shows unless
            // AppUtils.isOtherLocale() is true, and words shows only when it is true.
            if (!AppUtils.isOtherLocale()) {
                layout.setVisibility(View.VISIBLE);
            } else {
                layout.setVisibility(View.GONE);
            }

            setLabel(layout, R.string.text_paper);
        }

        return layout;
    }

    private LinearLayout initWordsCounter() {

        LinearLayout layout = findViewById(R.id.counter_words);

        if (null != layout) {

            if (AppUtils.isOtherLocale()) {
                layout.setVisibility(View.VISIBLE);
            } else {
                layout.setVisibility(View.GONE);
            }

            setLabel(layout, R.string.text_words);
        }

        return layout;
    }

    private LinearLayout initBytesCounter() {

        LinearLayout layout = findViewById(R.id.counter_bytes);

        if (null != layout) {
            // The bytes counter follows the count-bytes setting and is shown when that setting has
            // never been stored.
            boolean showBytes = preferences.getBoolean(getString(R.string.shared_preferences_key_settings_count_bytes), true);

            if (showBytes) {
                layout.setVisibility(View.VISIBLE);
            } else {
                layout.setVisibility(View.GONE);
            }

            setLabel(layout, R.string.text_bytes);
        }

        return layout;
    }

    /**
     * saveNote treats the note as unchanged when editedText equals lastEditedText and the editor
     * text equals savedText. editedText is also the text the counting thread measures.
     */
    String initialText = "";
    String savedText = "";
    String editedText = "";
    String lastEditedText = "";

    /**
     * The two settings select one of four ways to count, each taking the length after some
     * characters are removed. For "a b\r\nc" (6 chars): both settings on gives 6. Without spaces,
     * removing space, tab, no-break space and ideographic space gives 5. Without line breaks,
     * removing CR and LF gives 4. With neither, 3.
     */
    final int countLength(final String text) {

        boolean countLineBreaks = preferences.getBoolean(getString(R.string.shared_preferences_key_settings_count_line_breaks),
                getResources().getBoolean(R.bool.shared_preferences_value_settings_count_line_breaks_default));
        boolean includeSpace = preferences.getBoolean(getString(R.string.shared_preferences_key_settings_count_spaces),
                getResources().getBoolean(R.bool.shared_preferences_value_settings_count_spaces_default));

        if (countLineBreaks) {
            if (includeSpace) {
                return text.length();
            } else {
                // The empty check only skips the regex; empty text counts 0 either way.
                return ("".equals(text) ? "" : text.replaceAll("[\\u00A0\\u0020\\u3000\t]", "")).length();
            }
        } else {
            if (includeSpace) {
                return ("".equals(text) ? "" : text.replaceAll("[\r\n]", "")).length();
            } else {
                return ("".equals(text) ? "" : text.replaceAll("[\\u00A0\\u0020\\u3000\t\r\n]", "")).length();
            }
        }
    }

    /**
     * Byte length of the last counted text in the activity's encoding. It is stored with the note
     * row.
     */
    protected int byteCount = 0;

    /**
     * Created on first use by getDatabase, which all code here calls instead of reading this
     * field.
     */
    private NoteStore database;

    @Override
    final void setupLayout(final int layoutId, final String actionBarTitle) {
        setupLayoutOptions(layoutId, actionBarTitle, false);
    }

    @Override
    final void setupLayoutOptions(final int layoutId, final String actionBarTitle, boolean homeUp) {
        setupActivity(layoutId, actionBarTitle, homeUp, false);
    }

    @Override
    final void setupActivity(final int layoutId, final String actionBarTitle, boolean homeUp, boolean drawer) {

        super.setupActivity(layoutId, actionBarTitle, homeUp, drawer);

        // Each init method runs twice, once for the value lookup and once for the progress lookup,
        // so the same label and visibility are set twice. A missing layout leaves both of its
        // fields null.
        charactersValue = findValueView(initCharactersCounter());
        charactersProgress = findProgressBar(initCharactersCounter());

        paperValue = findValueView(initPaperCounter());
        paperProgress = findProgressBar(initPaperCounter());

        wordsValue = findValueView(initWordsCounter());
        wordsProgress = findProgressBar(initWordsCounter());

        bytesValue = findValueView(initBytesCounter());
        bytesProgress = findProgressBar(initBytesCounter());
    }

    /**
     * Runs on a new thread and does the same work as CreateInAppFolderRunnable, except that it
     * updates the existing app-folder files instead of creating them. Both listeners are empty, so
     * the caller learns nothing of the outcome.
     */
    final void updateInAppFolder(final long id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String fileName = getDatabase().getFileName(id);
                String text = AppUtils.readInternalFile(activity, fileName);
                Date modifiedDate = new Date(getDatabase().getSavedAt(id));
                getDriveStorage().updateTextInAppFolder(text, fileName, modifiedDate, new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object o) {
                    }
                }, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });
                getDriveStorage().updateTextInAppFolder(new JSONObject(getDatabase().getNote(id)).toString(),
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
        }).start();
    }

    /**
     * Called by the confirmation dialog's Yes button with the id and file name it was given. It
     * does nothing unless overridden.
     */
    void onDeleteConfirmed(long id, String fileName) {

    }

    final void openNoteEditor(final Map<String, Object> note) {

        // The map must hold a non-null Long under "_id"; otherwise the cast or the unboxing
        // throws.
        long id = (Long) note.get("_id");
        String fileName = (String) note.get("file_name");
        String title = (String) note.get("title");

        Intent intent = new Intent(activity, NoteEditActivity.class);
        intent.putExtra("norvetec.noteboss.intent.extra.NOTE_ID", id);
        intent.putExtra("norvetec.noteboss.intent.extra.NOTE_FILE_NAME", fileName);
        intent.putExtra("norvetec.noteboss.intent.extra.NOTE_TITLE", title);
        startActivity(intent);
    }

    final void showDeleteConfirm(long id, String fileName) {

        // Passing the values as fragment arguments keeps them available when the dialog fragment
        // is re-created.
        Bundle args = new Bundle();
        args.putLong("key_note_id", id);
        args.putString("key_file_name", fileName);

        DialogFragment dialog = new ConfirmDeleteDialog();
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), ConfirmDeleteDialog.TAG);
    }

    public static class ConfirmDeleteDialog extends DialogFragment {

        static final String TAG = ConfirmDeleteDialog.class.getSimpleName();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // These defaults apply when an argument is missing, so Yes then reports id -1 and an
            // empty name.
            long noteId = -1;
            String fileName = "";
            Bundle args = getArguments();

            if (null != args) {
                if (args.containsKey("key_note_id")) {
                    noteId = args.getLong("key_note_id");
                }

                if (args.containsKey("key_file_name")) {
                    fileName = args.getString("key_file_name");
                }
            }

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle(getString(R.string.dialog_title_confirm));
            dialogBuilder.setMessage(getString(R.string.dialog_message_delete));
            final long id = noteId;
            final String name = fileName;
            // The Yes handler casts the host activity to NoteCounterActivity, so the dialog must
            // be shown from one. The id and name are copied into finals so the listener can
            // capture them.
            dialogBuilder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((NoteCounterActivity) getActivity()).onDeleteConfirmed(id, name);
                }
            });
            // A null listener on No only closes the dialog.
            dialogBuilder.setNegativeButton(getString(R.string.dialog_button_no), null);
            return dialogBuilder.create();
        }
    }

    final void loadAd(String unitId) {

        // When ads are not allowed, only onAdsBlocked runs and no AdView is created. Otherwise a
        // banner for the given unit id is added to the ads card and its request is sent.
        if (!AdsPreferences.shouldShowAds(activity)) {
            onAdsBlocked();
        } else {
            onAdsAllowed();
            AdView adView = new AdView(activity);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(unitId);
            adView.loadAd(new AdRequest.Builder().build());
            LinearLayout adsLayout = findViewById(R.id.ads_card_contents);
            adsLayout.addView(adView);
        }
    }

    /**
     * When register is true, the outcome toasts use the register wording; otherwise they use the
     * save wording. The activity finishes unless counting is still pending or storing fails, and
     * those two cases only remove the overlay.
     */
    final void saveNote(final boolean register) {
        // The overlay is up while a save runs, so a second Back or tap meanwhile does not store
        // a new note twice.
        if (View.VISIBLE == findViewById(R.id.progress_bar_frame).getVisibility()) {
            return;
        }
        // This runs on the caller's thread before the worker starts, so the overlay checked above
        // is already up when this method returns on the UI thread.
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String title = getText();

                boolean success;

                // Unchanged text: no file or row is written. At most the saved time is refreshed,
                // and only when the restored state differs.
                if (editedText.equals(lastEditedText) && title.equals(savedText)) {
                    // Nothing edited: only touch the saved time when the restored note differs
                    if (!register) {
                        String restoredText = application.getKeyText();
                        String restoredTitle = application.getString("key_title", null);

                        // && binds tighter than ||. The time is touched when a non-empty restored
                        // text differs from editedText, or when a restored title exists and
                        // differs from the editor text. With restored text "" and restored title
                        // null, nothing is touched and no toast appears.
                        if (!"".equals(restoredText) && !restoredText.equals(editedText)
                                || null != restoredTitle && !restoredTitle.equals(title)) {
                            if (!getDatabase().touchNote(noteId, System.currentTimeMillis())) {
                                application.logError(TAG, "saveNote", "Database update failure. mId: " + noteId);
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.showToast(activity, R.string.toast_note_save);
                                }
                            });
                        }
                    }
                } else {
                    // Counts are still pending, so the view values and paperCount could be stale.
                    // The overlay is removed and the activity stays open.
                    if (isCounting()) {
                        hideProgress();
                        return;
                    }

                    if (0 > noteId) {

                        // A new note's file is named from the current millisecond time followed by
                        // .txt.
                        fileName = System.currentTimeMillis() + ".txt";

                        success = InternalFileWriter.writeInternalFile(activity, fileName, editedText);

                        if (success) {

                            // Integer.parseInt requires the counter views to hold plain numbers,
                            // as the counting thread writes them. The preview, paperCount and
                            // byteCount come from the last count.
                            long insertedId = getDatabase().insertNote(fileName, title, preview,
                                    Integer.parseInt(charactersValue.getText().toString()), paperCount,
                                    Integer.parseInt(wordsValue.getText().toString()), byteCount, null,
                                    0L, 0L, 0L);

                            // A negative id from insertNote means the row was not added, and this
                            // is handled as a failed save.
                            if (0 > insertedId) {
                                application.logError(TAG, "saveNote", "Database insert failure. mFileName: " + fileName);
                                success = false;
                            } else {

                                // Uploads happen only when Drive sync is ready. Otherwise the note
                                // stays local, and the finish at the end of run closes the
                                // activity.
                                if (getDriveStorage().isSyncReady()) {
                                    savingFile = true;
                                    // Each flag is set before its upload starts, and each listener
                                    // clears its own flag. A listener finishes only if the other
                                    // flag is already clear, so the activity closes after the
                                    // later of the two uploads ends, whether it succeeded or
                                    // failed.
                                    getDriveStorage().createFileInAppFolder(editedText, fileName, new Date(getDatabase().getSavedAt(insertedId)), new OnSuccessListener() {
                                        @Override
                                        public void onSuccess(Object o) {
                                            savingFile = false;
                                            if (!savingJsonFile) {
                                                finish();
                                            }
                                        }
                                    }, new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            savingFile = false;
                                            if (!savingJsonFile) {
                                                finish();
                                            }
                                        }
                                    });
                                    savingJsonFile = true;
                                    // The JSON copy is the note's database row, read back after
                                    // insert, stored beside the text file with .txt replaced by
                                    // .json.
                                    getDriveStorage().createFileInAppFolder(new JSONObject(getDatabase().getNote(insertedId)).toString(),
                                            fileName.replace(".txt", ".json"), new Date(getDatabase().getSavedAt(insertedId)), new OnSuccessListener() {
                                                @Override
                                                public void onSuccess(Object o) {
                                                    savingJsonFile = false;

                                                    if (!savingFile) {
                                                        finish();
                                                    }
                                                }
                                            }, new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    savingJsonFile = false;

                                                    if (!savingFile) {
                                                        finish();
                                                    }
                                                }
                                            });
                                }
                            }
                        } else {
                            application.logError(TAG, "saveNote", "File write failure. mFileName: " + fileName);
                        }
                    } else {
                        // An empty name means this activity was opened without a file name, so the
                        // name is read from the note's row.
                        if ("".equals(fileName)) {
                            fileName = getDatabase().getFileName(noteId);
                        }

                        success = InternalFileWriter.writeInternalFile(activity, fileName, editedText);

                        if (success) {
                            // success takes the result of updateNote, so a database failure
                            // reaches the failure toast below. The saved time is set to now.
                            if (!(success = getDatabase().updateNote(noteId, fileName, title, preview,
                                    Integer.parseInt(charactersValue.getText().toString()),
                                    paperCount,
                                    Integer.parseInt(wordsValue.getText().toString()),
                                    byteCount,
                                    System.currentTimeMillis()))) {
                                application.logError(TAG, "saveNote", "Database update failure. mFileName: " + fileName);
                            } else {
                                if (getDriveStorage().isSyncReady()) {
                                    savingFile = true;
                                    // The same two-flag handshake as for a new note, with updates
                                    // to the existing app-folder files instead of new ones.
                                    getDriveStorage().updateTextInAppFolder(editedText, fileName, new Date(getDatabase().getSavedAt(noteId)), new OnSuccessListener() {
                                        @Override
                                        public void onSuccess(Object o) {
                                            savingFile = false;
                                            if (!savingJsonFile) {
                                                finish();
                                            }
                                        }
                                    }, new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            savingFile = false;
                                            if (!savingJsonFile) {
                                                finish();
                                            }
                                        }
                                    });
                                    savingJsonFile = true;
                                    getDriveStorage().updateTextInAppFolder(new JSONObject(getDatabase().getNote(noteId)).toString(),
                                            fileName.replace(".txt", ".json"), new Date(getDatabase().getSavedAt(noteId)), new OnSuccessListener() {
                                        @Override
                                        public void onSuccess(Object o) {
                                            savingJsonFile = false;

                                            if (!savingFile) {
                                                finish();
                                            }
                                        }
                                    }, new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            savingJsonFile = false;

                                            if (!savingFile) {
                                                finish();
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            application.logError(TAG, "saveNote", "File write failure. mFileName: " + fileName);
                        }
                    }

                    // On failure, the failure toast is shown and the overlay removed. The early
                    // return skips finish, so the editor stays open with its text.
                    if (!success) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (register) {
                                    AppUtils.showToast(activity, R.string.toast_note_register_failed);
                                } else {
                                    AppUtils.showToast(activity, R.string.toast_note_save_failed);
                                }
                            }
                        });

                        hideProgress();
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (register) {
                                AppUtils.showToast(activity, R.string.toast_note_register);
                            } else {
                                String restoredText = application.getKeyText();

                                String restoredTitle = application.getString("key_title", null);

                                // The save toast is left out when the saved content matches the
                                // restored state. For example, a non-empty restored text equal to
                                // editedText together with a restored title equal to the editor
                                // text gives no toast.
                                boolean isRestored = !"".equals(restoredText) && restoredText.equals(editedText) && null != restoredTitle && restoredTitle.equals(title);

                                if (!isRestored) {
                                    AppUtils.showToast(activity, R.string.toast_note_save);
                                }
                            }
                        }
                    });
                }
                // When no upload was started, both flags are clear and the activity finishes here.
                // Otherwise the upload listeners call finish.
                if (!savingFile && !savingJsonFile) {
                    finish();
                }
            }
        }).start();
    }

    @Override
    protected void onAdsAllowed() {
        // The check is repeated here, and the ad area is shown only in portrait; in landscape it
        // is hidden.
        if (AdsPreferences.shouldShowAds(activity)) {
            final View adLayout = findViewById(R.id.ads);
            if (adLayout != null) {
                if (Configuration.ORIENTATION_PORTRAIT == activity.getResources().getConfiguration().orientation) {
                    adLayout.setVisibility(View.VISIBLE);
                } else {
                    adLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onAdsBlocked() {
        // Hides the ad area only while ads are disallowed, and skips layouts that have no ad area.
        if (!AdsPreferences.shouldShowAds(activity)) {
            final View adLayout = findViewById(R.id.ads);
            if (adLayout != null) {
                adLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The empty click listener makes the overlay consume taps so the views below it get none. The
     * drawer is locked closed while the overlay is up. Activity.runOnUiThread runs the action at
     * once when called on the UI thread, which is what the check at the start of saveNote relies
     * on.
     */
    final void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View progressBarFrame = findViewById(R.id.progress_bar_frame);
                progressBarFrame.setVisibility(View.VISIBLE);
                progressBarFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });

                if (null != drawerLayout) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // Dismisses an open popup so it does not outlive the paused screen.
        if (null != popupMenu) {
            popupMenu.dismiss();
        }
        // Clearing countThread ends the counting loop at its next check and makes startCounting
        // create a new thread. The interrupt ends a thread that is waiting for a request.
        Thread thread = countThread;
        countThread = null;
        if (null != thread) {
            thread.interrupt();
        }
        super.onPause();
    }

    /**
     * Reverses showProgress: the overlay is removed and the drawer can be opened again.
     */
    final void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View progressBarFrame = findViewById(R.id.progress_bar_frame);
                progressBarFrame.setVisibility(View.GONE);
                if (null != drawerLayout) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }
        });
    }

    /**
     * Created lazily. The save, upload and counting paths on background threads reach the store
     * through this method.
     */
    final NoteStore getDatabase() {

        if (null == database) {
            database = new NoteStore(activity);
        }

        return database;
    }

    final int getLinkFlags() {

        // Each enabled setting ORs in its Linkify bit, with resource defaults for unset settings.
        // Web and phone enabled gives WEB_URLS | PHONE_NUMBERS; all disabled gives 0.
        int linkFlags = 0;

        boolean linkWebUrls = (preferences.getBoolean(getString(R.string.shared_preferences_key_settings_link_web_urls), getResources().getBoolean(R.bool.shared_preferences_value_settings_link_web_urls_default)));
        if (linkWebUrls) {
            linkFlags |= Linkify.WEB_URLS;
        }

        boolean linkEmailAddresses = (preferences.getBoolean(getString(R.string.shared_preferences_key_settings_link_email_addresses), getResources().getBoolean(R.bool.shared_preferences_value_settings_link_email_addresses_default)));
        if (linkEmailAddresses) {
            linkFlags |= Linkify.EMAIL_ADDRESSES;
        }

        boolean linkPhoneNumbers = (preferences.getBoolean(getString(R.string.shared_preferences_key_settings_link_phone_numbers), getResources().getBoolean(R.bool.shared_preferences_value_settings_link_phone_numbers_default)));
        if (linkPhoneNumbers) {
            linkFlags |= Linkify.PHONE_NUMBERS;
        }

        boolean linkMapAddresses = preferences.getBoolean(getString(R.string.shared_preferences_key_settings_link_map_addresses), getResources().getBoolean(R.bool.shared_preferences_value_settings_link_map_addresses_default));
        if (linkMapAddresses) {
            linkFlags |= Linkify.MAP_ADDRESSES;
        }

        return linkFlags;
    }

    /**
     * Set by startCounting and cleared by the counting thread when it begins a pass. Requests made
     * before a pass starts merge into that single pass.
     */
    private boolean countRequested = false;
    /**
     * True while the text upload runs. The JSON upload's listeners read this flag to decide
     * whether to finish.
     */
    private boolean savingFile = false;
    /**
     * True while the JSON upload runs. The text upload's listeners read this flag to decide
     * whether to finish.
     */
    private boolean savingJsonFile = false;
    /**
     * The single counting thread and the lock it waits on. Null means no thread is running, and
     * the loop ends once onPause clears it.
     */
    private Thread countThread;

    final void startCounting() {

        countRequested = true;

        // Visible progress bars mark counts as pending. isCounting reads them, and the counting
        // thread hides each one as its value arrives.
        charactersProgress.setVisibility(View.VISIBLE);
        paperProgress.setVisibility(View.VISIBLE);
        wordsProgress.setVisibility(View.VISIBLE);
        bytesProgress.setVisibility(View.VISIBLE);

        // Only one counting thread is created; later calls just raise the flag and wake it.
        if (null == countThread) {
            countThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (null != countThread) {
                        // The thread waits only when no request is pending. The flag is checked
                        // again under the lock that startCounting notifies with, so a request
                        // made in between is not missed.
                        if (!countRequested) {
                            try {
                                synchronized (countThread) {
                                    if (!countRequested) {
                                        countThread.wait();
                                    }
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                return;
                            }
                        }

                        // The flag is cleared before editedText is read, so an edit made during
                        // this pass sets it again and causes one more pass.
                        countRequested = false;

                        // One snapshot is used for every count in the pass, so all counters
                        // describe the same text.
                        final String text = editedText;

                        final int charCount = countLength(text);

                        // byteCount is a field, so saveNote stores the last value computed here.
                        byteCount = StringUtil.byteLength(text, encoding);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                charactersProgress.setVisibility(View.INVISIBLE);
                                charactersValue.setText(Integer.toString(charCount));

                                bytesProgress.setVisibility(View.INVISIBLE);
                                bytesValue.setText(Integer.toString(byteCount));
                            }
                        });

                        final int wordCount = TextMetrics.countWords(text);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                wordsProgress.setVisibility(View.INVISIBLE);
                                wordsValue.setText(Integer.toString(wordCount));
                            }
                        });

                        // Becomes the preview that saveNote stores with the row.
                        preview = TextMetrics.firstLine(text);

                        // The sentinel keeps trailing empty lines from being dropped by split()
                        String paragraph[] = (text + "[END]").split("\n");

                        // Counts wrapped lines: each paragraph fills lines of characterCount
                        // characters, and a partial line counts as a whole one.
                        int line = 0;

                        for (int i = 0; i < paragraph.length; i++) {

                            int paragraphLength = paragraph[i].length();

                            if (i == paragraph.length - 1) {
                                // Removing the sentinel's length leaves the real length of the
                                // last paragraph, which is 0 when the text ends with a line break
                                // or is empty.
                                paragraphLength -= "[END]".length();
                            }

                            if (paragraphLength == 0) {
                                // An empty paragraph still takes one line.
                                line++;
                            } else {
                                // Rounds up. If characterCount were 20, a 45-character paragraph
                                // gives 45 / 20 = 2 lines plus 1 for the 5 left over, so 3.
                                line += paragraphLength / characterCount;
                                if (paragraphLength % characterCount > 0) {
                                    line++;
                                }
                            }
                        }

                        // Rounds up to whole pages. If lineCount were 20, 45 lines give 2 pages
                        // plus 1 for the remaining 5, so 3.
                        paperCount = line / lineCount;

                        if (line % lineCount > 0) {
                            paperCount++;
                        }

                        // Keeps the minimum at one page.
                        if (paperCount == 0) {
                            paperCount = 1;
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                paperProgress.setVisibility(View.INVISIBLE);
                                paperValue.setText(Integer.toString(paperCount));
                            }
                        });
                    }
                }
            });

            countThread.start();
        }

        // Wakes the thread if it is waiting. The lock matches the one the thread waits on, and the
        // thread checks the flag again under that lock.
        synchronized (countThread) {
            countThread.notifyAll();
        }
    }

    protected final boolean isCounting() {
        // Pending if any progress bar is still visible. A true result also shows the counting
        // toast on the UI thread.
        boolean counting = charactersProgress.getVisibility() == View.VISIBLE
                || bytesProgress.getVisibility() == View.VISIBLE
                || wordsProgress.getVisibility() == View.VISIBLE
                || paperProgress.getVisibility() == View.VISIBLE;

        if (counting) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.showToast(activity, R.string.toast_text_counting);
                }
            });
        }

        return counting;
    }

    /**
     * Falls back to initialText before an editor is bound, and to "" when the editor holds no
     * Editable.
     */
    final String getText() {

        String text;

        if (null == editor) {
            text = initialText;
        } else {
            Editable editable = editor.getText();
            text = null == editable ? "" : editable.toString();
        }

        return text;
    }
}
