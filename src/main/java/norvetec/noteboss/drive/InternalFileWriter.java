/*
 * Writes a string to an app-private internal file, replacing any earlier content, and reports
 * success as a boolean.
 */
package norvetec.noteboss.drive;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

public class InternalFileWriter {

    final private static  String TAG = InternalFileWriter.class.getSimpleName();

    public static boolean writeInternalFile(Context context, String fileName, String text) {
        FileOutputStream out = null;
        try {
            out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // Uses the platform default charset, which readInternalFile also decodes with; an
            // error while closing is printed, but the method still returns true.
            out.write(text.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

}
