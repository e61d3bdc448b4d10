/*
 * Shows the stored notes in a list and handles everything reached from it: search, sorting,
 * sharing or saving a note as a file, color labels, deletion, Google Drive backup, restore and
 * sync, and ads. Data work runs on plain background threads. They load rows from the note database
 * and each note's internal text file, replace the shared noteList field, and then switch to the UI
 * thread, where setNoteList copies noteList into the adapter. refreshNotes is the common reload
 * path; in search mode, when searchText is non-empty, it reruns the search instead. applyLayout
 * assigns drawerLayout and navigationView and resets the adapter, so it has to run before anything
 * that uses them.
 */
package norvetec.noteboss;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import norvetec.common.dialog.RewardDialogFragment;
import norvetec.common.link.LinkUtils;
import norvetec.boss.boss.AdsPreferences;
import norvetec.noteboss.app.NoteBossApplication;
import norvetec.noteboss.db.NoteStore;
import norvetec.noteboss.drive.AppUtils;
import norvetec.noteboss.drive.DriveStorage;
import norvetec.noteboss.drive.ExternalStorage;
import norvetec.noteboss.drive.InternalFileWriter;
import norvetec.noteboss.drive.OpenFileContinuation;
import norvetec.noteboss.drive.OpenFileFailureListener;
import norvetec.noteboss.drive.TextMetrics;
import norvetec.noteboss.widget.NoteAdapter;
import norvetec.share.IntentUtil;
import norvetec.text.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being the list screen, the activity receives the outcome of the Drive backup, restore
 * and sync dialogs through the three listener callbacks, which decide whether to start an upload,
 * a restore, or both.
 */
public class NoteListActivity extends NoteCounterActivity implements DriveStorage.BackupListener, DriveStorage.RestoreListener, DriveStorage.SyncListener{

    /**
     * Used both as the layout tag passed to setupLayout and as the fragment tag of the search
     * dialog.
     */
    static final String TAG = NoteListActivity.class.getSimpleName();
    /**
     * Assigned in applyLayout. onAdsAllowed and onAdsBlocked check it for null because applyLayout
     * calls them before assigning it.
     */
    NavigationView navigationView;
    /**
     * Created lazily by setNoteList and set back to null by applyLayout, so the first list refresh
     * after a layout change builds a fresh adapter for the new RecyclerView.
     */
    private NoteAdapter noteListAdapter;
    /**
     * The notes currently shown, as maps keyed by database column names such as file_name, title
     * and _id. Background threads replace the whole list rather than editing it, and setNoteList
     * copies it into the adapter on the UI thread.
     */
    private List<Map<String, Object>> noteList;
    private AdView adView;
    /**
     * A non-empty value means search mode. refreshNotes then reruns this search instead of loading
     * all notes, and the back button clears it to leave search mode.
     */
    private String searchText = "";
    /**
     * Set when onCreate or onNewIntent forwards straight to the editor. While it is set, onResume
     * skips the reload, and the next onNewIntent without pending text clears it and builds the
     * layout.
     */
    private boolean skipNextResume = false;
    /**
     * True when the configuration changed while the activity was not resumed; onActivityResult
     * then ignores the settings-change extras. onResume clears it.
     */
    private boolean configurationChanged = false;

    /**
     * Asks for a search term in a plain EditText. The positive button hands the text to the host's
     * searchNotes, so this dialog may only be shown from a NoteListActivity, and an empty term is
     * ignored there.
     */
    public static final class SearchDialogFragment extends DialogFragment {

        @Override
        public final Dialog onCreateDialog(final Bundle aSavedState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_title_search);
            builder.setMessage(R.string.dialog_message_search);
            final EditText searchInput = new EditText(getActivity());
            builder.setView(searchInput);
            // The EditText is read when the button is pressed, not when the dialog is built, so
            // the listener gets what the user typed.
            DialogInterface.OnClickListener searchOkListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    ((NoteListActivity) getActivity()).searchNotes(searchInput.getText().toString());
                }
            };
            builder.setPositiveButton(R.string.dialog_button_search, searchOkListener);
            return builder.create();
        }
    }

    /**
     * Reads the note's internal text file on a background thread and writes it out under the note
     * title. With share set, the copy goes to the /.convert/ folder and is offered through a share
     * sheet as a FileProvider URI, together with a message of the note's counts. Otherwise it goes
     * to /Documents/ and a toast confirms it. A note whose file reads as an empty string produces
     * nothing.
     */
    private void convertNote(final Map<String, Object> note, final boolean share) {

        new Thread(new Runnable() {

            @Override
            public final void run() {

                String text = AppUtils.readInternalFile(activity, (String) note.get("file_name"));

                if (!"".equals(text)) {

                    String title  = (String) note.get("title");

                    if (share) {

                        // A null result from saveTextFile ends this branch without sharing
                        // anything.
                        Map<String, Object> file = ExternalStorage.saveTextFile(activity, title, text, "/.convert/", encoding, true);

                        if (file != null) {

                            // The message uses the counts stored in the row, not a fresh count of
                            // the text. For example, characters 1200, paper 3 and bytes 3600,
                            // outside the other locale, give three lines: characters, paper and
                            // bytes.
                            String message = activity.getString(R.string.text_characters) + ": " + Integer.toString((Integer) note.get("characters"));

                            // Paper and words are mutually exclusive: paper appears only when
                            // isOtherLocale is false, and words only when it is true.
                            if (!AppUtils.isOtherLocale()) {

                                message += ("\n" + activity.getString(R.string.text_paper) + ": " + Integer.toString((Integer) note.get("paper")));
                            }

                            if (AppUtils.isOtherLocale()) {

                                message += ("\n" + activity.getString(R.string.text_words) + ": " + Integer.toString((Integer) note.get("words")));
                            }

                            // Bytes are added when the count_bytes setting is on, and it defaults
                            // to on. The same setting also drives showCharacterCount in
                            // setNoteList.
                            if (preferences.getBoolean(getString(R.string.shared_preferences_key_settings_count_bytes), true)) {

                                message += ("\n" + activity.getString(R.string.text_bytes) + ": " + Integer.toString((Integer) note.get("bytes")));
                            }

                            // The saved file's path is turned into a content URI under the app's
                            // FileProvider authority, so the receiving app can read the file.
                            IntentUtil.shareStream(activity, message, FileProvider.getUriForFile(activity, "norvetec.noteboss.provider", new File((String) file.get("path"))), getString(R.string.settings_share));
                        }

                    } else {

                        Map<String, Object> file = ExternalStorage.saveTextFile(activity, title, text, "/Documents/", encoding);

                        if (file != null) {

                            // The toast is posted to the UI thread because this runnable runs on
                            // the worker thread.
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public final void run() {

                                    AppUtils.showToastMessage(activity, "/Documents/" + "\n" + getString(R.string.toast_note_save));
                                }
                            });
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Filters notes by file contents, not by title: each note's internal text file is read, and
     * the note is kept when the text contains the term, ignoring case. A null or empty term does
     * nothing, so the previous list and mode stay. The term is stored first so that refreshNotes
     * can rerun it later.
     */
    private void searchNotes(final String searchText) {

        if (searchText != null && !"".equals(searchText)) {

            this.searchText = searchText;

            new Thread(new Runnable() {

                @Override
                public final void run() {

                    // A local list, so another search or refresh replacing noteList meanwhile
                    // does not change the list this loop walks.
                    List<Map<String, Object>> allNotes = getDatabase().getNoteList();

                    List<Map<String, Object>> filteredNoteList = new ArrayList<Map<String, Object>>();

                    // Every note's file is read in turn, so search time grows with the total size
                    // of all notes.
                    for (int i = 0; i < allNotes.size(); i++) {

                        Map<String, Object> note = allNotes.get(i);

                        String filename = (String) note.get("file_name");

                        String contents = AppUtils.readInternalFile(activity, filename);

                        // Both sides are lowercased with the default locale. For example, the term
                        // "Milk" matches a note containing "milk".
                        if (contents.toLowerCase().contains(NoteListActivity.this.searchText.toLowerCase())) {

                            filteredNoteList.add(note);
                        }
                    }

                    // The list is replaced before switching to the UI thread, so setNoteList sees
                    // the filtered list.
                    noteList = filteredNoteList;

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public final void run() {

                            // An empty result still enters search mode, with a toast and an empty
                            // list, so back leaves it as usual.
                            if (noteList.size() == 0) {

                                AppUtils.showToast(activity, R.string.toast_text_search);
                            }

                            // false hides the search item, shows the up arrow and locks the drawer
                            // closed while results are shown.
                            updateSearchUi(false);

                            // The title shows the term, so the list is visibly filtered.
                            setTitle(searchText);

                            setNoteList();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * visible true restores normal mode: the search item shows, the home button is the drawer
     * toggle rather than an up arrow, and the drawer can be opened. false is search mode, with the
     * drawer locked closed.
     */
    private void updateSearchUi(final boolean visible) {

        // toolbar is checked for null, but drawerLayout is not, so drawerLayout must already be
        // assigned by applyLayout.
        if (toolbar != null) {

            toolbar.getMenu().findItem(R.id.menu_note_list_search).setVisible(visible);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(!visible);
        }

        if (visible) {

            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        } else {

            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Reloads the note list. In search mode it reruns the search and ignores showProgress.
     * Otherwise a worker thread loads all notes and, when any of four change flags held by the
     * application is set, recounts each note's stored metrics before publishing the list. The UI
     * thread then fills the adapter and hides progress if it was shown.
     */
    private void refreshNotes(final boolean showProgress) {

        if (searchText != null && !"".equals(searchText)) {

            searchNotes(searchText);

        } else {

            new Thread(new Runnable() {

                @Override
                public final void run() {

                    // The recount walks its own list, which a search started meanwhile cannot swap.
                    List<Map<String, Object>> allNotes = getDatabase().getNoteList();

                    noteList = allNotes;

                    // Each of these shared flags limits the recount to the metric it affects.
                    boolean isChangeConversion = application.getBoolean("key_change_conversion");

                    boolean isChangeCharset = application.getBoolean("key_change_charset");

                    boolean isChangeCountLineBreaks = application.getBoolean("key_change_count_line_breaks");

                    boolean isChangeCountSpaces = application.getBoolean("key_change_count_spaces");

                    if (isChangeConversion || isChangeCharset || isChangeCountLineBreaks || isChangeCountSpaces) {

                        for (int i = 0; i < allNotes.size(); i++) {

                            Map<String, Object> note = allNotes.get(i);

                            String filename = (String) note.get("file_name");

                            String contents = AppUtils.readInternalFile(activity, filename);

                            //チェックがかかってなければそのまま現在の値を使用する

                            int paper = ((Integer) note.get("paper"));

                            // Only the flagged metrics are recomputed, and the others keep their
                            // stored values. For example, with only the charset flag set, bytes is
                            // recounted with the current encoding, while paper and characters are
                            // reused.
                            if (isChangeConversion) {

                                // Pages come from TextMetrics using the current characterCount and
                                // lineCount settings.
                                paper = TextMetrics.calculatePages(contents, characterCount, lineCount);
                            }

                            int bytes = ((Integer) note.get("bytes"));

                            if (isChangeCharset) {

                                bytes = StringUtil.byteLength(contents, encoding);
                            }

                            int characters = ((Integer) note.get("characters"));

                            // A change to either line-break or space counting alters the character
                            // count, so one recount covers both flags.
                            if (isChangeCountLineBreaks || isChangeCountSpaces) {

                                characters = countLength(contents);
                            }

                            // words and updated_at are written back unchanged, so a recount does
                            // not change the note's edit time.
                            getDatabase().updateNote((Long) note.get("_id"), filename, (String) note.get("title"), (String) note.get("sentence"), characters, paper, (Integer) note.get("words"), bytes, (Long) note.get("updated_at"));
                        }

                        // Reloaded so the list shows the new counts rather than the maps read
                        // before the update.
                        noteList = getDatabase().getNoteList();

                        // The flags are cleared only after the loop over all notes, so the recount
                        // runs once per flagged change.
                        application.putBoolean("key_change_conversion", false);

                        application.putBoolean("key_change_charset", false);

                        application.putBoolean("key_change_count_line_breaks", false);

                        application.putBoolean("key_change_count_spaces", false);
                    }

                    // setNoteList touches views, so it and hideProgress run on the UI thread.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public final void run() {

                            setNoteList();

                            if (showProgress) {

                                hideProgress();
                            }
                        }
                    });
                }
            }).start();

            // Progress is shown from the calling thread after the worker starts. The worker hides
            // it only when showProgress was true.
            if (showProgress) {

                showProgress();
            }
        }
    }

    /**
     * With upload set, finishing the restore starts uploadNotes, which uploads local notes that
     * Drive lacks or that are newer.
     */
    private void restoreFromDrive(final boolean upload) {

        // Runs the whole restore off the UI thread. It queries Drive for .txt and .json files and
        // keeps those whose name is numeric and whose time differs from the local note's saved_at.
        // It then reads each one and rebuilds local notes from each pair of text and info.
        new Thread(new Runnable() {

            @Override
            public final void run() {

                // Progress is shown here, again when metadata arrives and on each content read,
                // and it is hidden by whichever branch finishes the restore.
                showProgress();

                // The local notes are read once, before the query, and are used to decide which
                // Drive files to download.
                final List<Map<String, Object>> notes = getDatabase().getNoteList();

                // Matches titles that contain .txt or .json anywhere, so the loop below still
                // checks that the rest of the name is numeric.
                Query query = new Query.Builder()
                        .addFilter(Filters.or(
                                Filters.contains(SearchableField.TITLE, ".txt"),
                                Filters.contains(SearchableField.TITLE, ".json")))
                        .build();

                getDriveStorage().queryMetadata(query, new DriveStorage.MetadataListener() {

                    @Override
                    public final void onMetadataLoaded(final MetadataBuffer result) {

                        showProgress();

                        // A null buffer ends the restore without uploading, even when upload was
                        // requested.
                        if (result == null) {

                            hideProgress();

                        } else {

                            int size = result.getCount();

                            if (size == 0) {

                                hideProgress();

                                // Nothing to restore: the restore is finished, so the upload starts.
                                if (upload) {

                                    uploadNotes();
                                }

                            } else {

                                final List<Metadata> files = new ArrayList<Metadata>();

                                for (int i = 0; i < size; i++) {

                                    Metadata file = result.get(i);

                                    String originalFilename = file.getOriginalFilename();

                                    if (originalFilename != null) {

                                        // Every .txt and .json occurrence is removed, leaving the
                                        // base name shared by a note's text and info files. For
                                        // example, 12345.txt and 12345.json both give 12345.
                                        String title_without_extension = originalFilename.replace(".txt", "").replace(".json", "");

                                        // Names that are not numeric after stripping are skipped,
                                        // so only files named like local note files are
                                        // considered.
                                        if (StringUtil.isNumeric(title_without_extension)) {

                                            // A Drive file that has no local note with the same
                                            // base name is always downloaded.
                                            boolean isNeedUpdate = true;

                                            for (Map<String, Object> note : notes) {

                                                // Local file names carry only the .txt extension, so
                                                // stripping it gives the base name to compare.
                                                String filename = ((String) note.get("file_name")).replace(".txt", "");

                                                if (filename.equals(title_without_extension)) {

                                                    // Any difference counts, older or newer. The file is
                                                    // skipped only when the note's saved_at equals the
                                                    // Drive file's last-viewed-by-me time in
                                                    // milliseconds.
                                                    isNeedUpdate = (Long) note.get("saved_at") != file.getLastViewedByMeDate().getTime();

                                                    break;
                                                }
                                            }

                                            if (isNeedUpdate) {

                                                files.add(file);
                                            }
                                        }
                                    }
                                }

                                // No file differs, so the restore is complete and the optional
                                // upload follows at once.
                                if (files.size() == 0) {

                                    hideProgress();

                                    if (upload) {

                                        uploadNotes();
                                    }

                                } else {

                                    // Holds the first half of each pair to arrive, keyed by base
                                    // name, until the contents of its partner are read.
                                    final Map<String, String> map = new HashMap<String, String>();

                                    // Each file is opened separately, and its listener captures
                                    // that file's metadata, so results may arrive in any order.
                                    for (final Metadata file : files) {

                                        DriveStorage helper = getDriveStorage();

                                        DriveFile driveFile = file.getDriveId().asDriveFile();

                                        DriveStorage.ContentListener contentListener = new DriveStorage.ContentListener() {

                                            @Override
                                            public final void onContentRead(final String contents) {

                                                showProgress();

                                                // files serves only as a countdown of outstanding
                                                // reads. Each callback removes one entry whatever
                                                // its position, because the file it belongs to is
                                                // already captured. The callback that brings the
                                                // size to 0 is the last one, and only it hides
                                                // progress or starts uploadNotes.
                                                if (files.size() > 0) {

                                                    files.remove(0);
                                                }

                                                if (files.size() == 0) {

                                                    hideProgress();
                                                }

                                                // A null read still counts down, and if it was the
                                                // last outstanding read it starts the upload. Its
                                                // partner, if any, stays unpaired in map.
                                                if (contents == null) {

                                                    if (files.size() == 0 && upload) {

                                                        uploadNotes();
                                                    }

                                                } else {

                                                    // The base name is recomputed from the captured
                                                    // metadata, the same way as during filtering.
                                                    String title_without_extension = file.getOriginalFilename().replace(".txt", "").replace(".json", "");

                                                    // The text and the JSON info of a note arrive separately; the second one completes the pair
                                                    if (!map.containsKey(title_without_extension)) {

                                                        // A note whose other half never arrives stays here
                                                        // and is not restored.
                                                        map.put(title_without_extension, contents);

                                                    } else {

                                                        // Whichever half of the pair parses as JSON is taken
                                                        // as the info, and the other half as the note body.
                                                        // If the half arriving now parses, the stored half
                                                        // is the body. Otherwise the stored half must parse,
                                                        // or body is cleared and the pair is dropped.
                                                        JSONObject json = null;

                                                        // The body is what gets written to the .txt file.
                                                        String body = contents;

                                                        try {

                                                            json = new JSONObject(contents);

                                                            body = map.get(title_without_extension);

                                                        } catch (JSONException e) {

                                                            e.printStackTrace();

                                                            try {

                                                                json = new JSONObject(map.get(title_without_extension));

                                                            } catch(JSONException e2) {

                                                                e2.printStackTrace();

                                                                body = "";
                                                            }
                                                        }

                                                        // A pair with no usable info or an empty body is
                                                        // dropped. The countdown still decides whether this
                                                        // was the last read and whether the upload should
                                                        // start.
                                                        if (json == null || json.length() == 0 || body == null || "".equals(body)) {

                                                            if (files.size() == 0 && upload) {

                                                                uploadNotes();
                                                            }

                                                            return;
                                                        }

                                                        // The Drive base name maps back to the local .txt
                                                        // file name.
                                                        String filename = title_without_extension + ".txt";

                                                        NoteStore database = getDatabase();

                                                        // Looks up an existing row for the file directly
                                                        // through the helper. If several rows share the
                                                        // name, the most recently updated one is chosen, and
                                                        // on a tie the one with the highest _id.
                                                        Cursor cursor = database.helper.getReadableDatabase().query("notes", new String[]{"_id"}, "file_name = ?", new String[]{filename}, null, null, "updated_at DESC, _id DESC");

                                                        // -1 stays when no row matches, and it selects the
                                                        // insert branch below.
                                                        long id = -1L;

                                                        if (cursor.moveToFirst()) {

                                                            id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                                                        }

                                                        cursor.close();

                                                        // The body is written to internal storage before the
                                                        // database is touched. If the write returns false,
                                                        // the row is left as it was.
                                                        boolean result = InternalFileWriter.writeInternalFile(activity, filename, body);

                                                        if (result) {

                                                            try {

                                                                Long saved_at = null;

                                                                if (json.has("saved_at")) {

                                                                    saved_at = json.getLong("saved_at");
                                                                }

                                                                // A missing saved_at becomes 0, so insertNote and
                                                                // updateColorLabel always get a value.
                                                                if (saved_at == null) {

                                                                    saved_at = 0L;
                                                                }

                                                                if (0L > id) {

                                                                    // A missing required key such as title or created_at
                                                                    // throws JSONException. It is caught below, and the
                                                                    // row is skipped after the text file was already
                                                                    // written.
                                                                    getDatabase().insertNote(
                                                                            filename,
                                                                            json.getString("title"),
                                                                            json.getString("sentence"),
                                                                            json.getInt("characters"),
                                                                            json.getInt("paper"),
                                                                            json.getInt("words"),
                                                                            json.getInt("bytes"),
                                                                            json.getString("color_label"),
                                                                            json.getLong("created_at"),
                                                                            json.getLong("updated_at"),
                                                                            saved_at
                                                                    );

                                                                } else {

                                                                    // updateNote takes no color or saved_at, so both are
                                                                    // applied by the next call.
                                                                    getDatabase().updateNote(
                                                                            id,
                                                                            filename,
                                                                            json.getString("title"),
                                                                            json.getString("sentence"),
                                                                            json.getInt("characters"),
                                                                            json.getInt("paper"),
                                                                            json.getInt("words"),
                                                                            json.getInt("bytes"),
                                                                            json.getLong("updated_at")
                                                                    );

                                                                    // Also stores the saved_at read from the info file.
                                                                    getDatabase().updateColorLabel(id, json.getString("color_label"), saved_at);
                                                                }

                                                                // The list is refreshed after every restored note,
                                                                // without the progress overlay, so notes appear as
                                                                // they arrive.
                                                                refreshNotes(false);

                                                            } catch (JSONException e) {

                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }

                                                    // Reached after a restored pair, or after storing
                                                    // the first half of one. It starts the upload when
                                                    // this was the last outstanding read.
                                                    if (files.size() == 0 && upload) {

                                                        uploadNotes();
                                                    }
                                                }
                                            }
                                        };

                                        // Opens the file read-only. OpenFileContinuation and
                                        // OpenFileFailureListener both receive this file's
                                        // contentListener.
                                        helper.resourceClient.openFile(driveFile, DriveFile.MODE_READ_ONLY)
                                                .continueWithTask(new OpenFileContinuation(helper, contentListener))
                                                .addOnFailureListener(new OpenFileFailureListener(helper, contentListener));
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }).start();

        // Progress is also shown from the calling thread, right after the worker starts.
        showProgress();
    }

    /**
     * Local notes with no matching Drive .txt file are created there, and newer ones are updated.
     * Only .txt titles are queried.
     */
    private void uploadNotes() {

        // Compares every local note with the .txt files in Drive on a worker thread. Notes without
        // a Drive file of the same base name are created there, and notes whose saved_at is later
        // than the file's last-viewed-by-me time are updated.
        new Thread(new Runnable() {

            @Override
            public final void run() {

                final List<Map<String, Object>> notes = getDatabase().getNoteList();

                // With no local notes there is nothing to upload, and the progress shown at the
                // end of this method is hidden.
                if (notes.size() == 0) {

                    hideProgress();

                } else {

                    Query query = new Query.Builder()
                            .addFilter(Filters.contains(SearchableField.TITLE, ".txt"))
                            .build();

                    getDriveStorage().queryMetadata(query, new DriveStorage.MetadataListener() {

                        @Override
                        public final void onMetadataLoaded(final MetadataBuffer result) {

                            // A null buffer ends the upload with nothing sent.
                            if (result == null) {

                                hideProgress();

                            } else {

                                int size = result.getCount();

                                List<Long> create = new ArrayList<Long>();
                                List<Long> update = new ArrayList<Long>();

                                // Each note is checked against the Drive files, so the work grows
                                // as notes times files. The inner loop stops at the first name
                                // match.
                                for (Map<String, Object> note : notes) {

                                    boolean isNeedCreate = true;
                                    boolean isNeedUpdate = false;

                                    for (int i = 0; i < size; i++) {

                                        Metadata file = result.get(i);

                                        String filename = file.getOriginalFilename();

                                        // As in the restore pass, a file with no original name is
                                        // passed over.
                                        if (filename == null) {

                                            continue;
                                        }

                                        // Only .txt is stripped because the query asks for .txt
                                        // titles. A title that is not numeric afterwards never
                                        // matches.
                                        String title_without_extension = filename.replace(".txt", "");

                                        if (StringUtil.isNumeric(title_without_extension)) {

                                            String filename_without_extension = ((String) note.get("file_name")).replace(".txt", "");

                                            if (filename_without_extension.equals(title_without_extension)) {

                                                isNeedCreate = false;

                                                // Only a strictly newer local saved_at triggers an
                                                // update; an equal or older one leaves the Drive
                                                // file alone.
                                                isNeedUpdate = (Long) note.get("saved_at") > file.getLastViewedByMeDate().getTime();

                                                break;
                                            }
                                        }
                                    }

                                    // A note is either created or considered for update, never
                                    // both, since a match clears isNeedCreate.
                                    if (isNeedCreate) {

                                        create.add((Long) note.get("_id"));
                                    }

                                    if (isNeedUpdate) {

                                        update.add((Long) note.get("_id"));
                                    }
                                }

                                if (create.size() == 0 && update.size() == 0) {

                                    hideProgress();

                                } else {

                                    // Each create runs on its own thread, while updates go through
                                    // updateInAppFolder from this callback.
                                    for (long note_id : create) {

                                        new Thread(new CreateInAppFolderRunnable(NoteListActivity.this, note_id)).start();
                                    }

                                    for (long note_id : update) {

                                        updateInAppFolder(note_id);
                                    }

                                    // Progress is not tied to completion: it is hidden after 350
                                    // ms per queued job. For example, 2 creates and 3 updates give
                                    // 1750 ms.
                                    int delay = 350 * (create.size() + update.size());

                                    // new Handler() binds to the looper of the thread that runs
                                    // this callback.
                                    new Handler().postDelayed(new Runnable() {

                                        @Override
                                        public final void run() {

                                            hideProgress();
                                        }
                                    }, delay);
                                }
                            }
                        }
                    });
                }
            }
        }).start();

        // Shown from the calling thread as soon as the worker starts.
        showProgress();
    }

    /**
     * Binds noteList to the RecyclerView and has to run on the UI thread. The adapter and its
     * callbacks are created only when noteListAdapter is null. Display settings and items are
     * reapplied on every call, so changed font or visibility settings take effect on the next
     * refresh.
     */
    private void setNoteList() {

        if (noteListAdapter == null) {

            RecyclerView recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            // Item actions: open goes to the editor, color opens the label dialog, share sends
            // plain text, save and share-as-text go through convertNote, and delete asks for
            // confirmation first.
            recyclerView.setAdapter(noteListAdapter = new NoteAdapter(activity) {

                @Override
                public final void onNoteOpened(final Map<String, Object> note) {

                    openNoteEditor(note);
                }

                @Override
                public final void onColorLabelClick(final Map<String, Object> note) {

                    // _id is stored as a Long, so the cast unboxes it. The current label is passed
                    // so the dialog can mark it.
                    long note_id = (long) note.get("_id");

                    String color_label = (String) note.get("color_label");

                    Bundle bundle = new Bundle();
                    bundle.putLong(ColorLabelDialogFragment.ARG_NOTE_ID, note_id);
                    bundle.putString(ColorLabelDialogFragment.ARG_CURRENT_COLOR_LABEL, color_label);

                    ColorLabelDialogFragment colorLabelDialogFragment = new ColorLabelDialogFragment();
                    colorLabelDialogFragment.setArguments(bundle);
                    colorLabelDialogFragment.show(getFragmentManager(), ColorLabelDialogFragment.TAG);
                }

                @Override
                public final void onShareClick(final Map<String, Object> note) {

                    // The file is read off the UI thread, and the share intent is started back on
                    // it. An empty file shares nothing.
                    new Thread(new Runnable() {

                        @Override
                        public final void run() {

                            final String text = AppUtils.readInternalFile(activity, (String) note.get("file_name"));

                            if (!"".equals(text)) {

                                final String title = (String) note.get("title");

                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public final void run() {

                                        IntentUtil.shareTextWithSubject(activity, title, text, getString(R.string.settings_share));
                                    }
                                });
                            }
                        }
                    }).start();
                }

                @Override
                public final void onSaveToDocumentsClick(final Map<String, Object> note) {

                    convertNote(note, false);
                }

                @Override
                public final void onShareTextClick(final Map<String, Object> note) {

                    convertNote(note, true);
                }

                @Override
                public final void onDeleteClick(final Map<String, Object> note) {

                    showDeleteConfirm((long) note.get("_id"), (String) note.get("file_name"));
                }
            });
        }

        noteListAdapter.fontSize = getFontSize();

        // Secondary text is one text_unit dimension smaller. For example, 48 px with a 6 px
        // text_unit gives 42 px.
        noteListAdapter.smallFontSize = (noteListAdapter.fontSize - noteListAdapter.context.getResources().getDimension(R.dimen.text_unit));

        // The count display follows the count_bytes setting, the same key that adds bytes to the
        // share message, and it defaults to shown.
        noteListAdapter.showCharacterCount = preferences.getBoolean(getString(R.string.shared_preferences_key_settings_count_bytes), true);

        noteListAdapter.showDate = preferences.getBoolean(getString(R.string.shared_preferences_key_settings_show_date), true);

        // items is cleared and refilled from noteList, so the adapter holds its own list, and a
        // later replacement of noteList has no effect until the next call.
        noteListAdapter.items.clear();

        noteListAdapter.items.addAll(noteList);

        // Notify the adapter's observers that the data set changed
        noteListAdapter.notifyDataSetChanged();
    }

    /**
     * Runs after the user confirms a deletion. On a worker thread it removes the internal text
     * file and the database row. If Drive sync is ready, it then removes the note's .txt and .json
     * copies in the app folder, and finally it shows a toast and reloads the list. The file is
     * deleted before the row. When deleteNote returns false nothing further happens, including no
     * refresh.
     */
    @Override
    final void onDeleteConfirmed(final long note_id, final String filename) {

        new Thread(new Runnable() {

            @Override
            public final void run() {

                deleteFile(filename);

                if (getDatabase().deleteNote(note_id)) {

                    if (getDriveStorage().isSyncReady()) {

                        getDriveStorage().deleteTextInAppFolder(filename, new OnFailureListener() {

                            @Override
                            public final void onFailure(Exception e) {

                                // Failures are ignored
                            }
                        });

                        // The info file shares the base name, so replacing the extension gives its
                        // name. For example, 12345.txt becomes 12345.json.
                        String json_filename = filename.replace(".txt", ".json");

                        getDriveStorage().deleteTextInAppFolder(json_filename, new OnFailureListener() {

                            @Override
                            public final void onFailure(Exception e) {

                                // Failures are ignored
                            }
                        });
                    }

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public final void run() {

                            AppUtils.showToast(activity, R.string.toast_text_delete);

                            // Goes through refreshNotes, so an active search is rerun without the
                            // deleted note.
                            refreshNotes(true);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Starts an ad-free period of the granted number of days, then hides ads if shouldShowAds now
     * reports false.
     */
    @Override
    protected final void onRewardAmount(final int amount_ads_free_days) {

        AdsPreferences.startFreeTrial(activity, amount_ads_free_days);

        onAdsBlocked();
    }

    /**
     * With restorable Drive data, sync first restores and then uploads. Otherwise the drive
     * checkbox is unchecked, which fires its change listener; that turns sync off and closes the
     * drawer.
     */
    @Override
    public final void onSyncDismissed(final boolean isRestoreable) {

        if (isRestoreable) {

            restoreFromDrive(true);

        } else {

            ((CheckBox) navigationView.getMenu().findItem(R.id.menu_drawer_drive).getActionView()).setChecked(false);
        }
    }

    /**
     * Backup is upload only, and nothing is downloaded.
     */
    @Override
    public final void onBackupDismissed(final boolean isBackupable) {

        drawerLayout.closeDrawer(GravityCompat.START);

        if (isBackupable) {

            uploadNotes();
        }
    }

    /**
     * Does nothing while shouldShowAds is false. The banner is created once and added to the ads
     * card. Later calls only request a new ad into the existing view. The reward menu item is
     * shown when the drawer exists.
     */
    @Override
    protected final void onAdsAllowed() {

        if (AdsPreferences.shouldShowAds(activity)) {

            super.onAdsAllowed();

            if (findViewById(R.id.ads_card_contents) != null) {

                if (adView != null) {

                    adView.loadAd(new AdRequest.Builder().build());

                } else {

                    adView = new AdView(this.activity);

                    adView.setAdSize(AdSize.BANNER);

                    adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

                    adView.loadAd(new AdRequest.Builder().build());

                    LinearLayout layout = findViewById(R.id.ads_card_contents);

                    layout.addView(adView);
                }
            }

            if (navigationView != null) {

                navigationView.getMenu().findItem(R.id.menu_drawer_ads_reward).setVisible(true);
            }
        }
    }

    /**
     * Restore only: unlike sync, it does not upload afterwards.
     */
    @Override
    public final void onRestoreDismissed(final boolean isRestoreable) {

        drawerLayout.closeDrawer(GravityCompat.START);

        if (isRestoreable) {

            restoreFromDrive(false);
        }
    }

    /**
     * Acts only once shouldShowAds is false, and hides the reward item when the drawer exists.
     */
    @Override
    protected final void onAdsBlocked() {

        if (!AdsPreferences.shouldShowAds(activity)) {

            super.onAdsBlocked();

            if (navigationView != null) {

                navigationView.getMenu().findItem(R.id.menu_drawer_ads_reward).setVisible(false);
            }
        }
    }

    /**
     * Builds the whole screen, and is rerun on configuration changes and on settings changes. It
     * sets the layout, configures ads, resets the adapter, wires the drawer toggle, tints the
     * Drive icons and installs the drawer menu handler. It checks the Drive sync checkbox from the
     * saved setting before attaching the checkbox's listener, so restoring the checked state does
     * not open the sync dialog.
     */
    @Override
    protected final void applyLayout() {

        super.setupLayout(R.layout.activity_note_list, TAG);

        if (!AdsPreferences.shouldShowAds(activity)) {

            onAdsBlocked();

        } else {

            onAdsAllowed();

            // Closing the interstitial finishes the activity. onBackPressed shows it when exiting.
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            AdListener adListener = new AdListener() {

                @Override
                public final void onAdClosed() {

                    finish();
                }
            };
            interstitialAd.setAdListener(adListener);

            loadInterstitialAd();

            loadRewardedAd(getString(R.string.ad_mob_ad_unit_id_note_list_reward), getString(R.string.ad_mob_ad_device_id));
        }

        // Forces setNoteList to build a new adapter for the RecyclerView of the layout just set.
        noteListAdapter = null;

        drawerLayout = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Sync the toggle indicator with the current drawer state
        drawerToggle.syncState();

        navigationView = findViewById(R.id.navigation_drawer);

        // Set directly here because onAdsAllowed and onAdsBlocked ran before navigationView was
        // assigned and skipped it.
        if (AdsPreferences.shouldShowAds(activity)) {

            navigationView.getMenu().findItem(R.id.menu_drawer_ads_reward).setVisible(true);

        } else {

            navigationView.getMenu().findItem(R.id.menu_drawer_ads_reward).setVisible(false);
        }

        // The Drive, backup and restore icons are tinted with the accent color, and SRC_IN keeps
        // each icon's shape.
        int color = ContextCompat.getColor(activity, R.color.colorAccent);

        navigationView.getMenu().findItem(R.id.menu_drawer_drive).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        navigationView.getMenu().findItem(R.id.menu_drawer_back_up).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        navigationView.getMenu().findItem(R.id.menu_drawer_restore).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        NavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener = new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public final boolean onNavigationItemSelected(final MenuItem menuItem) {

                // true tells NavigationView the item was handled; unknown items return false.
                boolean result = false;

                switch (menuItem.getItemId()) {

                    case R.id.menu_drawer_ads_reward:

                        // The reward ad is offered through a dialog, and this callback closes the
                        // drawer and shows the ad.
                        RewardDialogFragment.RewardCallback callback = new RewardDialogFragment.RewardCallback() {

                            @Override
                            protected final void onRewarded() {

                                drawerLayout.closeDrawer(Gravity.START);

                                showRewardedAd();
                            }
                        };

                        Bundle bundle = new Bundle();
                        bundle.putInt("title_id", R.string.ads_free_trial_dialog_title);
                        bundle.putInt("message_id", R.string.ads_free_trial_dialog_message);
                        bundle.putInt("positive_button_text_id", R.string.ads_free_trial_dialog_button_play);
                        bundle.putInt("negative_button_text_id", R.string.ads_free_trial_dialog_button_cancel);

                        RewardDialogFragment rewardDialogFragment = new RewardDialogFragment();
                        // The callback travels in the fragment arguments as a Parcelable.
                        bundle.putParcelable("listener", callback);
                        rewardDialogFragment.setArguments(bundle);
                        rewardDialogFragment.show(activity.getFragmentManager(), RewardDialogFragment.TAG);

                        result = true;

                        break;

                    case R.id.menu_drawer_back_up:

                        // Backup and restore show their dialog only when silent sign-in succeeds.
                        // Otherwise interactive sign-in starts, and the dialog is not shown.
                        if (getDriveStorage().trySilentSignIn()) {

                            new DriveStorage.BackupDialogFragment().show(getFragmentManager(), DriveStorage.BackupDialogFragment.TAG);

                        } else {

                            drawerLayout.closeDrawer(GravityCompat.START);

                            getDriveStorage().startSignIn();
                        }

                        result = true;

                        break;

                    case R.id.menu_drawer_restore:

                        if (getDriveStorage().trySilentSignIn()) {

                            new DriveStorage.RestoreDialogFragment().show(getFragmentManager(), DriveStorage.RestoreDialogFragment.TAG);

                        } else {

                            drawerLayout.closeDrawer(GravityCompat.START);

                            getDriveStorage().startSignIn();
                        }

                        result = true;

                        break;

                    case R.id.menu_drawer_drive:

                        // Toggling the checkbox fires the change listener set below, which does
                        // the sync work.
                        CheckBox syncCheckBox = (CheckBox) menuItem.getActionView();

                        syncCheckBox.setChecked(!syncCheckBox.isChecked());

                        result = true;

                        break;

                    case R.id.menu_drawer_feedback:

                        drawerLayout.closeDrawer(Gravity.START);

                        IntentUtil.openUrl(NoteListActivity.this.activity, getString(R.string.url_noteboss));

                        result = true;

                        break;

                    case R.id.menu_drawer_settings:

                        drawerLayout.closeDrawer(GravityCompat.START);

                        Intent intent = new Intent(NoteListActivity.this.activity, SettingsActivity.class);

                        // Request code 1001 is read back in onActivityResult to apply settings
                        // changes.
                        startActivityForResult(intent, 1001);

                        result = true;

                        break;

                    default:

                        result = false;
                }

                return result;
            }
        };

        navigationView.setNavigationItemSelectedListener(onNavigationItemSelectedListener);

        final CheckBox driveCheckBox = (CheckBox) navigationView.getMenu().findItem(R.id.menu_drawer_drive).getActionView();

        // Restores the saved sync choice before the listener exists. The dialog is skipped, and a
        // restore followed by an upload starts directly, or interactive sign-in starts when silent
        // sign-in fails.
        if (!driveCheckBox.isChecked() && DriveStorage.isSyncEnabled(activity)) {

            driveCheckBox.setChecked(true);

            if (getDriveStorage().trySilentSignIn()) {

                restoreFromDrive(true);

            } else {

                getDriveStorage().startSignIn();
            }
        }

        driveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

                // The setting is saved first, and undone below if sign-in is needed.
                DriveStorage.setSyncEnabled(activity, isChecked);

                if (isChecked) {

                    if (getDriveStorage().trySilentSignIn()) {

                        new DriveStorage.SyncDialogFragment().show(getFragmentManager(), DriveStorage.SyncDialogFragment.TAG);

                    } else {

                        // Unchecking here re-enters this listener with false, which saves the
                        // setting as off and closes the drawer. The following lines repeat that
                        // before starting sign-in.
                        driveCheckBox.setChecked(false);

                        DriveStorage.setSyncEnabled(activity, false);

                        drawerLayout.closeDrawer(GravityCompat.START);

                        getDriveStorage().startSignIn();
                    }

                } else {

                    drawerLayout.closeDrawer(GravityCompat.START);
                }
            }
        });
    }

    /**
     * The floating button opens the editor for a new note, with no extras.
     */
    @Override
    final void onFloatingButtonClick() {

        Intent intent = new Intent(activity, NoteEditActivity.class);

        startActivity(intent);
    }

    /**
     * Handles two results, both only with RESULT_OK. The settings screen (1001) rebuilds the
     * layout when it reports a locale or counting change. Request code 0 is treated as a Google
     * sign-in result that sets up the Drive clients.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (RESULT_OK == resultCode) {

            switch (requestCode) {

                case 1001:

                    // Each flag needs its extra present and true. It is ignored when
                    // configurationChanged is set, because onConfigurationChanged already rebuilt
                    // the layout.
                    boolean isChangeLocale = (data.hasExtra("norvetec.noteboss.intent.extra.CHANGE_LOCALE") && data.getBooleanExtra("norvetec.noteboss.intent.extra.CHANGE_LOCALE", false) && !configurationChanged);

                    boolean isChangeConversion = (data.hasExtra("norvetec.noteboss.intent.extra.CHANGE_CONVERSION") && data.getBooleanExtra("norvetec.noteboss.intent.extra.CHANGE_CONVERSION", false) && !configurationChanged);

                    boolean isChangeCharset = (data.hasExtra("norvetec.noteboss.intent.extra.CHANGE_CHARSET") && data.getBooleanExtra("norvetec.noteboss.intent.extra.CHANGE_CHARSET", false) && !configurationChanged);

                    boolean isChangeCountLineBreaks = (data.hasExtra("norvetec.noteboss.intent.extra.CHANGE_COUNT_LINE_BREAKS") && data.getBooleanExtra("norvetec.noteboss.intent.extra.CHANGE_COUNT_LINE_BREAKS", false) && !configurationChanged);

                    boolean isChangeCountSpaces = (data.hasExtra("norvetec.noteboss.intent.extra.CHANGE_COUNT_SPACES") && data.getBooleanExtra("norvetec.noteboss.intent.extra.CHANGE_COUNT_SPACES", false) && !configurationChanged);

                    if (isChangeLocale || isChangeConversion || isChangeCharset || isChangeCountLineBreaks || isChangeCountSpaces) {

                        // Rebuilding resets the adapter. The list is reloaded by onResume, which
                        // follows an activity result, unless skipNextResume is set; there
                        // refreshNotes also runs the recount driven by the application's change
                        // flags.
                        applyLayout();
                    }

                // case 1001 falls through to default, which only breaks.
                default:

                    break;
            }

            DriveStorage helper = getDriveStorage();

            // The resultCode check repeats the outer one.
            if (requestCode == 0 && resultCode == RESULT_OK) {

                Task<GoogleSignInAccount> t = GoogleSignIn.getSignedInAccountFromIntent(data);

                // A sign-in task that did not succeed is passed over without a message.
                if (t.isSuccessful()) {

                    helper.initDriveClients(t.getResult());

                    Toast.makeText(helper.activity, R.string.drive_toast_sign_in_succeeded, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Back works in three stages: close an open drawer, then leave search mode, then exit.
     */
    @Override
    public void onBackPressed() {

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {

            drawerLayout.closeDrawer(GravityCompat.START);

        } else {

            if (searchText != null && !"".equals(searchText)) {

                // Clearing the term first makes refreshNotes load all notes instead of rerunning
                // the search.
                searchText = "";

                refreshNotes(true);

                setTitle(R.string.header_title);

                updateSearchUi(true);

            } else {

                // When LinkUtils.canOpenUrl returns true, this press does nothing more here.
                // Otherwise the activity exits, through the interstitial when ads are on and one
                // is loaded; closing that ad calls finish.
                if (!LinkUtils.canOpenUrl(activity, getString(R.string.url_noteboss))) {

                    if (AdsPreferences.shouldShowAds(activity) && this.interstitialAd != null && this.interstitialAd.isLoaded()) {

                        this.interstitialAd.show();

                    } else {

                        finish();
                    }
                }
            }
        }
    }

    /**
     * The layout is rebuilt at once. When the activity is not resumed, the reload is deferred and
     * configurationChanged is recorded instead; onResume then reloads and clears the flag.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        applyLayout();

        if (!resumed) {

            configurationChanged = true;

        } else {

            refreshNotes(true);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        MobileAds.initialize(activity, "YOUR_ADMOB_APP_ID");

        LinkUtils.setup(activity);

        // Pending text held by the application forwards straight to the editor without building
        // this screen. skipNextResume stops onResume from reloading the list.
        String text = application.getKeyText();

        if (!"".equals(text)) {

            Intent intent = new Intent(activity, NoteEditActivity.class);

            startActivity(intent);

            skipNextResume = true;

        } else {

            // The immediately setting, off by default, also opens the editor first.
            boolean is_immediately = preferences.getBoolean(getString(R.string.shared_preferences_key_settings_immediately), false);

            if (is_immediately) {

                Intent intent = new Intent(activity, NoteEditActivity.class);

                startActivity(intent);

                skipNextResume = true;

            } else {

                applyLayout();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.note_list, menu);

        // Sort codes: 1 is created date, 2 is title, 3 is note, and any other value, including 0,
        // is updated date. onOptionsItemSelected writes the same codes.
        switch (getDatabase().getSortOrder()) {

            case 1:

                menu.findItem(R.id.menu_note_list_sort_created_at).setChecked(true);

                break;

            case 2:

                menu.findItem(R.id.menu_note_list_sort_title).setChecked(true);

                break;

            case 3:

                menu.findItem(R.id.menu_note_list_sort_note).setChecked(true);

                break;

            default:

                menu.findItem(R.id.menu_note_list_sort_updated_at).setChecked(true);
        }

        return true;
    }

    /**
     * Does the same forwarding as onCreate when text is pending. Otherwise it completes a start
     * that was forwarded earlier: the flag is cleared and the layout is built now.
     */
    @Override
    protected void onNewIntent(final Intent intent) {

        super.onNewIntent(intent);

        String text = application.getKeyText();

        if (!"".equals(text)) {

            Intent i = new Intent(activity, NoteEditActivity.class);

            startActivity(i);

            skipNextResume = true;

        } else {

            if (skipNextResume) {

                skipNextResume = false;

                applyLayout();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {

            case R.id.menu_note_list_search:

                // TAG is used as the fragment tag.
                DialogFragment searchDialogFragment = new SearchDialogFragment();

                searchDialogFragment.show(getFragmentManager(), TAG);

                break;

            case R.id.menu_note_list_sort_updated_at:

                // Toggles the check mark, stores sort code 0 and reloads. The other sort items
                // follow the same pattern with codes 1 to 3.
                item.setChecked(!item.isChecked());

                getDatabase().setSortOrder(0);

                refreshNotes(true);

                break;

            case R.id.menu_note_list_sort_created_at:

                item.setChecked(!item.isChecked());

                getDatabase().setSortOrder(1);

                refreshNotes(true);

                break;

            case R.id.menu_note_list_sort_title:

                item.setChecked(!item.isChecked());

                getDatabase().setSortOrder(2);

                refreshNotes(true);

                break;

            case R.id.menu_note_list_sort_note:

                item.setChecked(!item.isChecked());

                getDatabase().setSortOrder(3);

                refreshNotes(true);

                break;

            default:

                result = false;
        }

        return result;
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Cleared here so a later settings result is handled normally.
        configurationChanged = false;

        // Every resume reloads the list unless the start was forwarded to the editor.
        if (!skipNextResume) {

            refreshNotes(true);
        }
    }

    /**
     * Shows a grid of color circles for one note. The arguments carry the note id, -1 when absent,
     * and the note's current label, which is marked with a check. Tapping a circle saves that
     * color's name as the label, pushes the change to Drive when sync is ready, reloads the list
     * and closes the dialog.
     */
    public static class ColorLabelDialogFragment extends DialogFragment {

        static final String TAG = ColorLabelDialogFragment.class.getSimpleName();

        static final String ARG_NOTE_ID = "key_note_id";

        static final String ARG_CURRENT_COLOR_LABEL = "key_current_color_label";

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {

            long note_id = -1L;

            String color_label = "";

            Bundle bundle = getArguments();

            if (bundle != null) {

                if (bundle.containsKey(ARG_NOTE_ID)) {

                    note_id = bundle.getLong(ARG_NOTE_ID);
                }

                if (bundle.containsKey(ARG_CURRENT_COLOR_LABEL)) {

                    color_label = bundle.getString(ARG_CURRENT_COLOR_LABEL);
                }
            }

            View view = View.inflate(getActivity(), R.layout.dialog_color_label, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setView(view);

            // Rows alternate direction: the first row runs 1 to 5 left to right, the second runs
            // 10 down to 6, and so on, so the indexes into colorList snake through the grid. The
            // last row holds only index 0.
            View layout = view.findViewById(R.id.color_line_1);
            setupColorCircle(layout.findViewById(R.id.color_row_1), 1, color_label, note_id);
            setupColorCircle(layout.findViewById(R.id.color_row_2), 2, color_label, note_id);
            setupColorCircle(layout.findViewById(R.id.color_row_3), 3, color_label, note_id);
            setupColorCircle(layout.findViewById(R.id.color_row_4), 4, color_label, note_id);
            setupColorCircle(layout.findViewById(R.id.color_row_5), 5, color_label, note_id);

            layout = view.findViewById(R.id.color_line_2);
            setupColorCircle(layout.findViewById(R.id.color_row_1), 10, color_label, note_id);
            setupColorCircle(layout.findViewById(R.id.color_row_2), 9, color_label, note_id);
            setupColorCircle(layout.findViewById(R.id.color_row_3), 8, color_label, note_id);
            setupColorCircle(layout.findViewById(R.id.color_row_4), 7, color_label, note_id);
            setupColorCircle(layout.findViewById(R.id.color_row_5), 6, color_label, note_id);

            layout = view.findViewById(R.id.color_line_3);
            setupColorCircle(layout.findViewById(R.id.color_row_1), 11, color_label, note_id);
            setupColorCircle(layout.findViewById(R.id.color_row_2), 12, color_label, note_id);
            setupColorCircle(layout.findViewById(R.id.color_row_3), 13, color_label, note_id);
            setupColorCircle(layout.findViewById(R.id.color_row_4), 14, color_label, note_id);
            setupColorCircle(layout.findViewById(R.id.color_row_5), 15, color_label, note_id);

            layout = view.findViewById(R.id.color_line_4);
            setupColorCircle(layout.findViewById(R.id.color_row_1), 20, color_label, note_id);
            setupColorCircle(layout.findViewById(R.id.color_row_2), 19, color_label, note_id);
            setupColorCircle(layout.findViewById(R.id.color_row_3), 18, color_label, note_id);
            setupColorCircle(layout.findViewById(R.id.color_row_4), 17, color_label, note_id);
            setupColorCircle(layout.findViewById(R.id.color_row_5), 16, color_label, note_id);

            layout = view.findViewById(R.id.color_line_5);
            setupColorCircle(layout.findViewById(R.id.color_row_1), 0, color_label, note_id);
            layout.findViewById(R.id.color_row_2).setVisibility(View.GONE);
            layout.findViewById(R.id.color_row_3).setVisibility(View.GONE);
            layout.findViewById(R.id.color_row_4).setVisibility(View.GONE);
            layout.findViewById(R.id.color_row_5).setVisibility(View.GONE);
            // The last row shows the current label's name next to its single circle.
            TextView textView = layout.findViewById(R.id.color_line_label);
            textView.setVisibility(View.VISIBLE);
            textView.setText(NoteBossApplication.findColorName(getActivity(), color_label));

            return builder.create();
        }

        /**
         * Looks up colorList entry list_position, a map with a string resource for the color name
         * and a color resource for the tint. It wires the circle's click to save that name.
         */
        private void setupColorCircle(final View color_circle, final int list_position, final String current_color_label, final long note_id) {

            Map<String, Integer> map = NoteBossApplication.colorList.get(list_position);

            final int color_name_value = map.get("color_name_value");

            ImageView imageView = color_circle.findViewById(R.id.color_circle);

            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(final View view) {

                    NoteListActivity activity = (NoteListActivity) getActivity();

                    // The label saved is the resolved name string, not the index. The third
                    // argument is 0, where the restore path passes the saved_at from Drive.
                    if (activity.getDatabase().updateColorLabel(note_id, activity.getString(color_name_value), 0L)) {

                        if (activity.getDriveStorage().isSyncReady()) {

                            activity.updateInAppFolder(note_id);
                        }

                        activity.refreshNotes(true);
                    }

                    // The dialog closes even when the update returns false.
                    dismiss();
                }
            });

            // The current label is compared by name string, and a match gets the check icon.
            if (getString(color_name_value).equals(current_color_label)) {

                imageView.setImageResource(R.drawable.ic_check_circle);
            }

            int color = map.get("color");

            // Tints the circle with the entry's color, and the check icon set above is tinted too.
            imageView.setColorFilter(ContextCompat.getColor(getActivity(), color));
        }
    }
}
