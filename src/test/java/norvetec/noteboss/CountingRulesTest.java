/*
 * Pins down the counting rules that the editor and the list show: characters under the two
 * counting switches, words, pages, the list's first line, byte lengths per charset and the numeric
 * check.
 */
package norvetec.noteboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import norvetec.noteboss.drive.TextMetrics;
import norvetec.text.StringUtil;

public class CountingRulesTest extends AppTestBase {

    int countLength(NoteEditActivity activity, boolean lineBreaks, boolean spaces, String text) {
        // commit stores both switches before countLength runs, so the one activity reused for
        // every case reads the new values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.shared_preferences_key_settings_count_line_breaks), lineBreaks)
                .putBoolean(app.getString(R.string.shared_preferences_key_settings_count_spaces), spaces).commit();
        return activity.countLength(text);
    }

    @Test
    public void charactersFollowTheLineBreakAndSpaceSettings() {
        NoteEditActivity activity = Robolectric.buildActivity(NoteEditActivity.class).setup().get();
        // "ab cd\n" is six characters: dropping the space or the line break leaves 5, dropping
        // both leaves the four letters.
        assertEquals(6, countLength(activity, true, true, "ab cd\n"));
        assertEquals(5, countLength(activity, true, false, "ab cd\n"));
        assertEquals(5, countLength(activity, false, true, "ab cd\n"));
        assertEquals(4, countLength(activity, false, false, "ab cd\n"));
        // Tab, ideographic space, no-break space and CR LF all drop out with the switches off,
        // leaving abcd.
        assertEquals(4, countLength(activity, false, false, "a\tb\u3000c\u00A0d\r\n"));
        assertEquals(0, countLength(activity, false, false, ""));
    }

    @Test
    public void wordsAreTokensWithAWordCharacterOrSymbol() {
        assertEquals(2, TextMetrics.countWords("hello world"));
        assertEquals(2, TextMetrics.countWords("full\u3000width"));
        assertEquals(2, TextMetrics.countWords("a\n\nb\n"));
        // Only a_b counts here, while "+ =" below counts as two words and unspaced Japanese as
        // none.
        assertEquals(1, TextMetrics.countWords("a_b __ ---"));
        assertEquals(2, TextMetrics.countWords("+ ="));
        assertEquals(0, TextMetrics.countWords("日本語"));
        assertEquals(0, TextMetrics.countWords(""));
    }

    @Test
    public void pagesRoundUpLinesOfWrappedParagraphs() {
        String letters45 = "123456789012345678901234567890123456789012345";
        // 45 letters at 20 a line wrap to 3 lines, plus the line after the break makes 4, so 2
        // pages at 2 lines each; "\n\n" likewise gives 3 lines and 3 pages.
        assertEquals(2, TextMetrics.calculatePages(letters45 + "\n", 20, 2));
        assertEquals(1, TextMetrics.calculatePages("", 20, 20));
        assertEquals(1, TextMetrics.calculatePages(letters45, 45, 1));
        assertEquals(3, TextMetrics.calculatePages("\n\n", 20, 1));
        // A zero line width must throw; reaching assertTrue(false) fails the test.
        try {
            TextMetrics.calculatePages("a", 0, 1);
            assertTrue(false);
        } catch (ArithmeticException expected) {
        }
    }

    @Test
    public void firstLineIsTheFirstNonEmptyLineCutTo100() {
        assertEquals("third", TextMetrics.firstLine("\n\nthird\nfourth"));
        assertEquals(100, TextMetrics.firstLine(new String(new char[150]).replace('\0', 'x')).length());
        assertEquals("", TextMetrics.firstLine(null));
        assertEquals("", TextMetrics.firstLine("\n\n"));
    }

    @Test
    public void byteLengthAndNumbers() {
        assertEquals(0, StringUtil.byteLength(null, "UTF-8"));
        assertEquals(2, StringUtil.byteLength("é", "UTF-8"));
        // Shift_JIS takes two bytes for each of these characters; an unknown charset gives -1
        // instead of throwing.
        assertEquals(6, StringUtil.byteLength("日本語", "SHIFT_JIS"));
        assertEquals(-1, StringUtil.byteLength("a", "NO-SUCH-CHARSET"));
        assertTrue(StringUtil.isNumeric("1700000000000"));
        assertFalse(StringUtil.isNumeric("1.5"));
        assertFalse(StringUtil.isNumeric(null));
        // Twenty digits fail although each is a digit, so the check also limits the length or
        // size.
        assertFalse(StringUtil.isNumeric("99999999999999999999"));
    }
}
