/*
 * byteLength returns the encoded size ("abc" in UTF-8 gives 3), 0 for null and -1 for an unknown
 * charset. isNumeric accepts only what Long.parseLong parses, so "12.5" gives false.
 */
package norvetec.text;

import java.io.UnsupportedEncodingException;

public final class StringUtil {

    public static int byteLength(String str, String charsetName) {
        try {
            return str == null ? 0 : str.getBytes(charsetName).length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static boolean isNumeric(String str) {
        try {
            Long.parseLong(str);
        } catch (Exception e) {
            return false;
        }

        return true;
    }
}
