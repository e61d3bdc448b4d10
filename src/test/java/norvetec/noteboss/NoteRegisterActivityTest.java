/*
 * Drives the note registration activity under Robolectric, started either by a send intent
 * carrying text or by a view intent pointing at a file or content URI. Every test waits for
 * loading and counting to finish before it reads the body view or the chosen charset. Shared text
 * is saved through the floating button into the store and an internal file. Files are decoded in a
 * detected charset that the encoding drawer can change. Undetectable bytes fall back on the
 * encoding setting, which setEncoding writes to default shared preferences before the activity
 * starts.
 */
package norvetec.noteboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import norvetec.noteboss.drive.AppUtils;

public class NoteRegisterActivityTest extends AppTestBase {

    /**
     * Long enough for charset detection to settle on Shift_JIS, unlike the two-character text used
     * in the fallback test.
     */
    static final String JAPANESE = "こんにちは、世界。今日はいい天気ですね。日本語の文章を書いています。";

    /**
     * Reads the body as a plain String, so spans are dropped and the tests compare text only.
     */
    static String body(NoteRegisterActivity activity) {
        return ((TextView) activity.findViewById(R.id.note_register_body)).getText().toString();
    }

    /**
     * Writes the bytes into the cache directory so a file URI can point at them. It then waits
     * until the progress bar is gone and counting has stopped, so callers see the final body and
     * charset.
     */
    NoteRegisterActivity openFile(String name, byte[] bytes) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        final NoteRegisterActivity activity = Robolectric.buildActivity(NoteRegisterActivity.class, intent).setup().get();
        waitFor(() -> activity.progressBar.getVisibility() == View.GONE && !activity.isCounting());
        return activity;
    }

    /**
     * commit() writes synchronously, so an activity built right after this call already reads the
     * new value.
     */
    void setEncoding(String encoding) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.shared_preferences_key_settings_encoding), encoding).commit();
    }

    @Test
    public void sharedTextIsRegisteredWithItsSubjectAsTitle() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "shared words")
                .putExtra(Intent.EXTRA_SUBJECT, "From mail");
        final NoteRegisterActivity activity = Robolectric.buildActivity(NoteRegisterActivity.class, intent).setup().get();
        // Only counting is awaited here, because shared text arrives in the intent rather than
        // being loaded from a file.
        waitFor(() -> !activity.isCounting());
        assertEquals("shared words", body(activity));
        assertEquals("From mail", activity.getTitle().toString());

        activity.findViewById(R.id.floating_button).performClick();
        // The button saves and finishes the activity, so the store is read only once finishing has
        // begun.
        waitFor(activity::isFinishing);

        // Index 0 is the note just registered, since the store starts this test with no other
        // notes.
        Map<String, Object> note = store.getNoteList().get(0);
        assertEquals("From mail", note.get("title"));
        // "shared words" is 12 characters including its space, so the default settings count
        // spaces.
        assertEquals(12, note.get("characters"));
        assertEquals("shared words", AppUtils.readInternalFile(app, (String) note.get("file_name")));
        assertEquals("Note registered", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedStyledTextIsRegisteredAsItsPlainText() throws Exception {
        SpannableString styled = new SpannableString("bold words");
        // The extra is a Spannable CharSequence rather than a String, with bold over "bold"
        // (indices 0 to 4).
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
        Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, styled);
        final NoteRegisterActivity activity = Robolectric.buildActivity(NoteRegisterActivity.class, intent).setup().get();
        waitFor(() -> !activity.isCounting());

        assertEquals("bold words", body(activity));
    }

    @Test
    public void fileIsDecodedInItsDetectedCharsetAndTheDrawerRedecodesIt() throws Exception {
        NoteRegisterActivity activity = openFile("memo.txt", JAPANESE.getBytes("SHIFT_JIS"));
        // The title is the file name without its ".txt" extension.
        assertEquals("memo", activity.getTitle().toString());
        assertEquals("SHIFT_JIS", activity.charset);
        assertEquals(JAPANESE, body(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_note_register_encoding);
        ListView drawer = activity.findViewById(R.id.note_register_drawer_list_view);
        // Position 1 is checked because the detected charset is SHIFT_JIS. Clicking position 2
        // makes the activity decode the same bytes again as EUC-JP.
        assertEquals(1, drawer.getCheckedItemPosition());
        drawer.performItemClick(null, 2, 2);
        waitFor(() -> activity.progressBar.getVisibility() == View.GONE);
        assertEquals("EUC-JP", activity.charset);
        // The same bytes read as EUC-JP no longer give the original text.
        assertNotEquals(JAPANESE, body(activity));

        drawer.performItemClick(null, 1, 1);
        // Picking position 1 again restores Shift_JIS, and the bytes then decode back to the exact
        // text.
        waitFor(() -> JAPANESE.equals(body(activity)));
    }

    @Test
    public void undetectedJapaneseFallsBackByTheEncodingSetting() throws Exception {
        // The setting is stored before each openFile, so the activity reads it while choosing a
        // charset.
        setEncoding("EUC-JP");
        // Too short for the detector: EUC-JP gives nothing, Shift_JIS a Western charset.
        assertEquals("日本", body(openFile("a.txt", "日本".getBytes("EUC-JP"))));
        // Even when detection reports a Western charset for these Shift_JIS bytes, the Japanese
        // setting still gives the right text.
        assertEquals("日本", body(openFile("b.txt", "日本".getBytes("SHIFT_JIS"))));
        // Plain ASCII passes the first check, ISO-2022-JP.
        assertEquals("ISO-2022-JP", openFile("c.txt", "abc".getBytes("UTF-8")).charset);

        setEncoding("UTF-8");
        // With UTF-8 set, the Shift_JIS bytes are decoded as UTF-8, so the body differs from the
        // original.
        NoteRegisterActivity western = openFile("d.txt", "日本".getBytes("SHIFT_JIS"));
        assertEquals("UTF-8", western.charset);
        assertNotEquals("日本", body(western));
    }

    @Test
    public void menuShareSendsTheText() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "shared words");
        final NoteRegisterActivity activity = Robolectric.buildActivity(NoteRegisterActivity.class, intent).setup().get();
        waitFor(() -> !activity.isCounting());

        shadowOf(activity).clickMenuItem(R.id.menu_note_register_share);

        // The started intent wraps the real send intent in EXTRA_INTENT, as a chooser intent does,
        // so the text is read one level down.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("shared words", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contentThatGivesNoSizeAheadIsReadWhole() throws Exception {
        // The URI is served by the shadow content resolver, and no real provider is installed.
        Uri uri = Uri.parse("content://norvetec.noteboss.test/memo.txt");
        shadowOf(app.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream("the whole text".getBytes("UTF-8")) {
                    @Override
                    public synchronized int available() {
                        // Reporting no bytes available means the full text appears only if reading
                        // goes on to end of stream instead of sizing its read from available().
                        return 0;
                    }
                });

        final NoteRegisterActivity activity = Robolectric.buildActivity(NoteRegisterActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        waitFor(() -> activity.progressBar.getVisibility() == View.GONE && !activity.isCounting());

        assertEquals("the whole text", body(activity));
    }
}
