/*
 * Shows a note taken from another app, either a file or content URI opened with ACTION_VIEW or
 * ACTION_SEND, or shared text, and hands its text to startCounting and saveNote. For files,
 * loadFromUri reads all the bytes on a worker thread. It picks a charset with UniversalDetector,
 * or with fallbacks based on encoding, and decodes the bytes into editedText. Then, on the UI
 * thread, it shows the body, starts counting and unlocks the right drawer. The drawer lists
 * fourteen charsets in the order charsetToIndex uses, and picking one decodes the kept fileBytes
 * again on a worker thread. While progressBar is visible, isLoading blocks saving, menu actions
 * and charset changes.
 */
package norvetec.noteboss;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import norvetec.share.IntentUtil;
import norvetec.noteboss.drive.AppUtils;
import norvetec.noteboss.drive.ExternalStorage;
import norvetec.noteboss.drive.TextMetrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.mozilla.universalchardet.UniversalDetector;

public class NoteRegisterActivity extends NoteCounterActivity {
    final static String TAG = NoteRegisterActivity.class.getSimpleName();

    /**
     * Right-drawer list of charsets; its rows follow the same order as the indices from
     * charsetToIndex and the positions handled in onItemClick.
     */
    ListView drawerList;
    /**
     * Visible while a file is being read or decoded again; isLoading treats that visibility as the
     * busy flag.
     */
    ProgressBar progressBar;

    private TextView bodyView;

    /**
     * Raw bytes of the loaded file, kept so the text can be decoded again in another charset; they
     * stay null when the note came as shared text, which also hides the encoding menu item.
     */
    byte[] fileBytes;
    /**
     * Name of the charset the body was decoded with; it stays empty until a file load picks one or
     * the drawer sets one, and until then callers fall back to encoding.
     */
    String charset = "";

    /**
     * Maps a charset name to its row in drawerList, matching the adapter order in applyLayout; any
     * name not listed falls to the default label and gets 0, so an unknown name checks the first
     * row.
     */
    static int charsetToIndex(String charset) {
        switch (charset) {
            default:
            case "ISO-2022-JP":
                return 0;

            case "SHIFT_JIS":
                return 1;

            case "EUC-JP":
                return 2;

            case "UTF-8":
                return 3;

            case "UTF-16BE":
                return 4;

            case "UTF-16LE":
                return 5;

            case "UTF-32BE":
                return 6;

            case "UTF-32LE":
                return 7;

            case "ISO-2022-KR":
                return 8;

            case "EUC-KR":
                return 9;

            case "ISO-2022-CN":
                return 10;

            case "BIG5":
                return 11;

            case "EUC-TW":
                return 12;

            case "GB18030":
                return 13;
        }
    }

    /**
     * Shows the note body in the body view.
     */
    final void showBody() {
        bodyView.setText(editedText);
    }

    /**
     * Saves through saveNote(true) only when no file is loading, counting has finished and the
     * body is not empty; otherwise the tap is ignored, with a toast only in the loading case.
     */
    @Override
    final void onFloatingButtonClick() {
        if (isLoading()) {
            return;
        }

        if (isCounting() || "".equals(editedText)) {
            return;
        }

        saveNote(true);
    }

    /**
     * Shows a loading toast while the progress bar is visible.
     *
     * @return progressBar is visible.
     */
    private boolean isLoading() {
        if (progressBar.getVisibility() == View.VISIBLE) {
            // The toast goes through runOnUiThread, which runs it at once on the UI thread and
            // posts it otherwise, so the check works from any thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.showToast(activity, R.string.toast_text_loading);
                }
            });
            return true;
        }

        return false;
    }

    /**
     * Runs from onCreate and again from onConfigurationChanged, so each call also locks the drawer
     * closed and hides the progress bar again.
     */
    @Override
    protected final void applyLayout() {
        super.setupActivity(R.layout.activity_note_register, TAG, false, true);
        loadAd("YOUR_AD_UNIT_ID");

        // Set up drawer.
        drawerLayout = findViewById(R.id.drawer_layout);
        // The drawer stays locked closed until a file load finishes, or until the encoding menu
        // item unlocks it while charset is still empty.
        drawerLayout.setDrawerLockMode(
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Set up right drawer.
        drawerList = findViewById(R.id.note_register_drawer_list_view);
        // The fourteen labels must stay in the same order as the cases of charsetToIndex and of
        // onItemClick below, because rows are matched by position only.
        drawerList.setAdapter(new ArrayAdapter(activity,
                android.R.layout.simple_list_item_single_choice,
                new String[]{
                        getString(R.string.settings_encoding_iso_2022_jp),
                        getString(R.string.settings_encoding_shift_jis),
                        getString(R.string.settings_encoding_euc_jp),
                        getString(R.string.settings_encoding_utf_8),
                        getString(R.string.settings_encoding_utf_16be),
                        getString(R.string.settings_encoding_utf_16le),
                        getString(R.string.settings_encoding_utf_32be),
                        getString(R.string.settings_encoding_utf_32le),
                        getString(R.string.settings_encoding_iso_2022_kr),
                        getString(R.string.settings_encoding_euc_kr),
                        getString(R.string.settings_encoding_iso_2022_cn),
                        getString(R.string.settings_encoding_big5),
                        getString(R.string.settings_encoding_euc_tw),
                        getString(R.string.settings_encoding_gb18030)}));
        drawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Maps the tapped row to its charset value string; a position outside 0 to 13
                // returns without changing anything.
                String cs = null;

                switch (position) {
                    case 0: cs = getString(R.string.settings_encoding_values_iso_2022_jp); break;
                    case 1: cs = getString(R.string.settings_encoding_values_shift_jis); break;
                    case 2: cs = getString(R.string.settings_encoding_values_euc_jp); break;
                    case 3: cs = getString(R.string.settings_encoding_values_utf_8); break;
                    case 4: cs = getString(R.string.settings_encoding_values_utf_16be); break;
                    case 5: cs = getString(R.string.settings_encoding_values_utf_16le); break;
                    case 6: cs = getString(R.string.settings_encoding_values_utf_32be); break;
                    case 7: cs = getString(R.string.settings_encoding_values_utf_32le); break;
                    case 8: cs = getString(R.string.settings_encoding_values_iso_2022_kr); break;
                    case 9: cs = getString(R.string.settings_encoding_values_euc_kr); break;
                    case 10: cs = getString(R.string.settings_encoding_values_iso_2022_cn); break;
                    case 11: cs = getString(R.string.settings_encoding_values_big5); break;
                    case 12: cs = getString(R.string.settings_encoding_values_euc_tw); break;
                    case 13: cs = getString(R.string.settings_encoding_values_gb18030); break;
                    default: return;
                }

                // Set charset.
                Log.v(TAG, "setCharset: now charset is " + charset);

                // Set charset.
                if (cs.equals(charset)) {
                    return;
                }

                // By now the click has already moved the single-choice check to the tapped row, so
                // while busy the row of the current charset, or of encoding when none is set, is
                // checked again and the change is dropped.
                if (isLoading()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String c = charset;

                            if (c == null || "".equals(c)) {
                                c = encoding;
                            }

                            drawerList.setItemChecked(charsetToIndex(c), true);
                        }
                    });
                    return;
                }

                // The old name is kept so the worker thread can put it back when the new charset
                // is not supported.
                final String previous = charset;
                charset = cs;

                Log.v(TAG, "setCharset: changed charset is " + charset);

                // With no file bytes only the charset field changes, since there is nothing to
                // decode again.
                if (fileBytes == null || fileBytes.length == 0) {
                    return;
                }

                // The bar is shown before the thread starts, so isLoading rejects further taps and
                // menu actions until the decode finishes.
                progressBar.setVisibility(View.VISIBLE);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Create new String with charset.
                            editedText = new String(fileBytes, charset);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            // The text stays as it was, so the charset and its row go back too.
                            charset = previous;
                        }

                        // Set the body text and start counting again.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // charsetToIndex(charset) finds the right row only when the chosen
                                // value string matches one of its case names; otherwise row 0 is
                                // checked.
                                showBody();
                                startCounting();
                                drawerList.setItemChecked(charsetToIndex(charset), true);

                                // Hide progressbar.
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }).start();
            }
        });

        progressBar = findViewById(R.id.note_register_progress_bar);
        progressBar.setVisibility(View.GONE);

        // Turn on TextView for body.
        bodyView = findViewById(R.id.note_register_body);

        // Links become clickable only when getLinkFlags gives a positive mask, which goes straight
        // to setAutoLinkMask as Linkify-style flags.
        int linkFlags = getLinkFlags();
        if (linkFlags > 0) {
            bodyView.setLinksClickable(true);
            bodyView.setAutoLinkMask(linkFlags);
            bodyView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onBackPressed() {
        // A back press first closes an open charset drawer and only otherwise goes to the parent's
        // handling.
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);

        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // applyLayout looks the views up again and resets the drawer lock and progress bar, so the
        // body text and counting are put back right after it.
        applyLayout();

        showBody();
        startCounting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Call for having created this activity.
        application.logSelectContent(TAG);

        // The layout must be in place before the intent is read, since every load path writes to
        // bodyView, progressBar or drawerList.
        applyLayout();

        // Retrieve which got here note from intent.
        final Intent intent = getIntent();
        Log.v(TAG, "onCreate: intent: " + intent);

        // Only ACTION_VIEW and ACTION_SEND are handled; any other action, or none, closes the
        // activity at once.
        String action = intent.getAction();

        if (Intent.ACTION_VIEW.equals(action)) {
            // This intent was sent from other app.

            Uri uri = intent.getData();

            Log.v(TAG, "onCreate: uri: " + uri);

            loadFromUri(uri);

        } else if (Intent.ACTION_SEND.equals(action)) {
            // This intent was sent from other app.

            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                // A shared stream wins over shared text when both extras are present; a send with
                // neither leaves the body empty and the activity open.
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                Log.v(TAG, "onCreate: uri: " + uri);

                loadFromUri(uri);

            } else if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                // Shared text may come styled, which getStringExtra would give as null.
                editedText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
                showBody();
                startCounting();

                // The subject, when given, is stored in initialText and also shown as the title.
                if (intent.hasExtra(Intent.EXTRA_SUBJECT)) {
                    initialText = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                    setTitle(initialText);
                }
            }

        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.note_register_encoding, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a file is loading, every menu action is consumed here by returning true without
        // acting.
        if (isLoading()) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.menu_note_register_encoding:
                // With no charset yet, the row for encoding is checked instead and the drawer is
                // unlocked here.
                String c = charset;

                if (c == null || "".equals(c)) {
                    c = encoding;
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }

                drawerList.setItemChecked(charsetToIndex(c), true);

                drawerLayout.openDrawer(GravityCompat.END);
                return true;

            case R.id.menu_note_register_share:
                // Sharing waits until counting has finished, then sends editedText as text.
                if (isCounting()) {
                    return true;
                }

                IntentUtil.shareText(activity, editedText, getString(R.string.settings_share));
                return true;

            default:
                return false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The encoding item appears only when file bytes exist, because changing the charset needs
        // raw bytes to decode again.
        boolean visible = fileBytes != null && fileBytes.length > 0;
        menu.findItem(R.id.menu_note_register_encoding).setVisible(visible);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The locales are compared by reference; when they differ, the activity restarts itself
        // with the same intent and skips the rest of onResume.
        Locale locale = resolveLocale(activity);
        if (this.locale != locale) {
            this.locale = locale;

            // Language is changed; restart the activity.
            startActivity(getIntent());
            finish();
            return;
        }

        // The byte counter is shown unless the setting is off; the default of true shows it when
        // the key was never stored.
        if (preferences.getBoolean(getString(R.string.shared_preferences_key_settings_count_bytes), true)) {
            findViewById(R.id.counter_bytes).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.counter_bytes).setVisibility(View.GONE);
        }

        // Set the body text with font size changed.
        float size = getFontSize();
        // The size is applied only when it differs from the last value, and in raw pixels, so
        // getFontSize has to return pixels.
        if (fontSize != size) {
            fontSize = size;
            bodyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }
    }

    /**
     * Loads the file behind uri. It checks the read permission, shows the progress bar and sets
     * the title from the file name on the UI thread, then reads, detects and decodes on a worker
     * thread, where each failure shows a toast, logs and finishes.
     */
    private void loadFromUri(final Uri uri) {
        Log.v(TAG, "registerFromUri: uri: " + uri);

        // Check if this app has permission to read the external storage.
        if (!ExternalStorage.hasReadStoragePermission(activity)) {
            // Without read permission the activity closes with no toast or log.
            finish();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        // Set body name with filename from uri for initial text.
        String name = ExternalStorage.getFileName(activity, uri);
        name = ExternalStorage.stripExtension(name);
        if (name != null && !"".equals(name)) {
            initialText = name;
            // Set title name with replaced filename.
            setTitle(name);
        }

        // Read the file and detect its charset in the background.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The stream is closed however the load ends.
                try (InputStream is = getContentResolver().openInputStream(uri)) {

                    Log.v(TAG, "registerFromUri: run: is: " + is);

                    // A null stream is handled like a read failure: toast, error log and finish.
                    if (is == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.showToast(activity,
                                        R.string.toast_note_register_failed);
                            }
                        });
                        application.logError(
                                TAG, "registerFromUri",
                                "InputStream is null. uri: " + uri);
                        finish();
                        return;
                    }

                    // The first read fills an array sized by available(). A negative read
                    // result, meaning end of stream, counts as a failure.
                    fileBytes = new byte[is.available()];
                    // Reading into a zero-length array returns 0, not -1, so an available() of 0
                    // still goes on to the loop below.
                    int count = is.read(fileBytes);
                    if (count < 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.showToast(activity,
                                        R.string.toast_note_register_failed);
                            }
                        });
                        application.logError(
                                TAG, "registerFromUri",
                                "InputStream read failure. uri: " + uri);
                        finish();
                        return;
                    }

                    // available() may give less than the whole size, even 0, and one read may
                    // stop short, so the rest of the stream is read after that first part.
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bytes.write(fileBytes, 0, count);
                    byte[] buffer = new byte[4096];
                    // With a 4096-byte buffer a read returns at least one byte or -1, so the loop
                    // ends only at end of stream.
                    while ((count = is.read(buffer)) > 0) {
                        bytes.write(buffer, 0, count);
                    }
                    // For example, a 10000-byte file whose available() gave 6000 yields 6000 bytes
                    // from the first read and 4000 from the loop, so fileBytes ends with all
                    // 10000.
                    fileBytes = bytes.toByteArray();

                    // Detect character code.
                    UniversalDetector detector = new UniversalDetector(null);
                    // Bytes are passed to detector.handleData in slices of at most 4096. A 10000-byte file
                    // gives slices at offsets 0, 4096 and 8192, of lengths 4096, 4096 and 1808.
                    // The loop also stops early once detector.isDone() is true.
                    final int BUFFER_SIZE = 4096;
                    int length;
                    for (int offset = 0; !detector.isDone()
                            && (length = fileBytes.length - offset) > 0;
                            offset += BUFFER_SIZE) {
                        if (BUFFER_SIZE < length) {
                            length = BUFFER_SIZE;
                        }
                        detector.handleData(fileBytes, offset, length);
                    }
                    // dataEnd lets the detector settle on what it has seen so far;
                    // getDetectedCharset may still give null when nothing fit.
                    detector.dataEnd();

                    charset = detector.getDetectedCharset();

                    Log.v(TAG, "registerFromUri: run: mDetectedCharset: " + charset);

                    // Null becomes empty so the string switch below cannot throw and falls to its
                    // default.
                    if (charset == null) {
                        charset = "";
                    }

                    // The listed names are kept as detected, and each matches a charsetToIndex
                    // row; any other result, empty included, is replaced below.
                    switch (charset) {
                        case "ISO-2022-JP":
                        case "SHIFT_JIS":
                        case "EUC-JP":
                        case "UTF-8":
                        case "UTF-16BE":
                        case "UTF-16LE":
                        case "UTF-32BE":
                        case "UTF-32LE":
                        case "ISO-2022-KR":
                        case "EUC-KR":
                        case "ISO-2022-CN":
                        case "BIG5":
                        case "EUC-TW":
                        case "GB18030":
                            break;

                        // Couldn't detect encoding.
                        default:
                            // Use default charset if detected nothing.
                            // For a Japanese default charset, check the bytes for each Japanese encoding first.
                            if ("ISO-2022-JP".equals(encoding) || "EUC-JP".equals(encoding)
                                    || "SHIFT_JIS".equals(encoding)) {
                                if (TextMetrics.isIso2022Jp(fileBytes)) {
                                    charset = "ISO-2022-JP";
                                } else if (TextMetrics.isEucJp(fileBytes)) {
                                    charset = "EUC-JP";
                                } else if (TextMetrics.isShiftJis(fileBytes)) {
                                    charset = "SHIFT_JIS";
                                } else {
                                    charset = encoding;
                                }
                            } else {
                                // For any other default encoding, it is used without checking the
                                // bytes.
                                charset = encoding;
                            }
                            break;
                    }

                    Log.v(TAG, "registerFromUri: run: mDetectedCharset: " + charset);

                    // Create new string with detected charset.
                    editedText = new String(fileBytes, charset);

                    Log.v(TAG, "registerFromUri: run: mBody: " + editedText);

                } catch (IOException e) {
                    // Also an unsupported charset (UnsupportedEncodingException), which would
                    // otherwise leave the body empty as if the load had worked.
                    e.printStackTrace();

                    // This runs on the worker thread: only the toast is posted to the UI thread,
                    // while logError and finish are called directly.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showToast(activity, R.string.toast_note_register_failed);
                        }
                    });
                    application.logError(
                            TAG, "registerFromUri",
                            "Note register failure. uri: " + uri);
                    finish();
                    return;
                }

                // Set the body text and start counting.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reached only after a successful decode, since every failure path returns
                        // first; the detected charset's row is checked before the drawer is
                        // unlocked.
                        showBody();
                        startCounting();
                        drawerList.setItemChecked(charsetToIndex(charset), true);
                        // Unlock right drawer.
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                        // Hide progressbar.
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }
}
