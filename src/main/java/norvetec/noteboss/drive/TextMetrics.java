/*
 * Measures note text: it counts words, counts the pages needed for a grid of letters per line and
 * lines per page, checks whether bytes round-trip through one of three Japanese encodings, and
 * makes a short first-line preview.
 */
package norvetec.noteboss.drive;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.regex.Pattern;

public class TextMetrics {

    final private static  String TAG = TextMetrics.class.getSimpleName();

    public static int countWords(String text) {
        int words = 0;
        // The [END] marker stops split from dropping trailing empty lines and is cut from the last
        // word later. For example, "a b" plus a newline gives the words a, b and [END]; [END]
        // becomes empty and is not counted, so the total is 2.
        String[] paragraphs = (text + "[END]").split("\n");

        final int paragraphsLength = paragraphs.length;
        for (int i = 0; i < paragraphsLength; i++) {

            String[] paragraph_words = paragraphs[i].replace("　", " ").split(" ");
            final int paragraph_word_length = paragraph_words.length;
            for (int j = 0; j < paragraph_word_length; j++) {
                String word = paragraph_words[j];
                if (i == paragraphsLength - 1 && j == paragraph_word_length - 1 ) {
                    // 最後は[END]を削除
                    word = word.substring(0, word.length() - 5);
                }
                // 英単語以外の文字しかない場合ははカウントしない
                if (Pattern.compile("[¥+=<>$^`~|\\w]").matcher(word.replace("_", "")).find()) {
                    words++;
                }
            }
        }
        return words;
    }

    /**
     * Each line of text takes ceil(letters / maxLetters) rows, an empty line takes one row, and
     * pages are ceil(rows / maxLines). With maxLetters 20 and maxLines 10, a 45-letter line plus a
     * trailing newline gives 3 + 1 = 4 rows, which is one page. Both limits must be positive, or
     * the division throws.
     */
    public static int calculatePages(String text, int maxLetters, int maxLines) {
        String[] paragraphs = (text  + "[END]").split("\n");
        Log.d(TAG, "calculatePaper: paragraph.length: " + paragraphs.length);
        int lines = 0;
        int letters = 0;
        for (int i = 0; i < paragraphs.length; i++) {
            Log.d(TAG, "calculatePaper: paragraph[" + i + "]: " + paragraphs[i]);
            Log.d(TAG, "calculatePaper: paragraph[" + i + "].length(): " + paragraphs[i].length());
            letters = paragraphs[i].length();
            if (i == paragraphs.length - 1) {
                letters = letters - 5;
            }
            if (letters == 0) {
                lines++;
            } else {
                int d = letters / maxLetters;
                lines += d;
                int m = letters % maxLetters;
                if (m > 0) {
                    lines++;
                }
            }
        }
        int quotient = lines / maxLines;
        int surplus = lines % maxLines;
        int pages = quotient;
        if (surplus > 0) {
            pages++;
        }

        // 0ページの場合は1ページに
        if (0 == pages) {
            pages = 1;
        }
        return pages;
    }

    public static boolean isIso2022Jp(byte[] bytes) {
        return isValidEncoding(bytes, "ISO-2022-JP");
    }
    public static boolean isShiftJis(byte[] bytes) {
        return isValidEncoding(bytes, "SHIFT_JIS");
    }
    public static boolean isEucJp(byte[] bytes) {
        return isValidEncoding(bytes, "EUC-JP");
    }

    private static boolean isValidEncoding(final byte[] buf, final String encoding) {
        boolean result = false;
        try {
            // The bytes count as valid when decoding and re-encoding returns the same bytes; an
            // encoding the runtime lacks gives false.
            result = Arrays.equals(new String(buf, encoding).getBytes(encoding), buf);
        } catch (UnsupportedEncodingException e) {
            //未検証
        }
        return result;
    }

    /**
     * Returns the first non-empty line cut to 100 characters, so two blank lines followed by
     * "Title" give "Title"; null, empty or newline-only input gives an empty string.
     */
    public static String firstLine(String body) {
        if (body == null || "".equals(body)) {
            return "";
        }
        String[] paragraphs = body.split("\n");
        for (String paragraph : paragraphs) {
            if (!"".equals(paragraph)) {
                int maxLetters = 100;
                if (maxLetters < paragraph.length()) {
                    paragraph = paragraph.substring(0, maxLetters);
                }
                return paragraph;
            }
        }
        return "";
    }
}
