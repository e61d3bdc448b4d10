/*
 * Small static helpers for the UI layer: reading the app version and private files, formatting
 * dates by the default locale, showing long toasts, setting view colors and switching the process
 * locale. setAppLocale changes the default locale that formatDate and isOtherLocale read later, so
 * calls made after it see the new locale.
 */
package norvetec.noteboss.drive;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class AppUtils {

    final private static  String TAG = AppUtils.class.getSimpleName();

    public static String getVersionName(Context context) {
        // Stays empty when the package manager cannot find this package; the error is only
        // printed.
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String readInternalFile(Context context, String fileName) {
        String text = "";
        try (FileInputStream in = context.openFileInput(fileName)) {
            // Sizes one buffer from available(), fills it with a single read and decodes it with
            // the platform default charset, which is also how InternalFileWriter encodes; any
            // IOException, such as a missing file, gives an empty string.
            byte[] tmp = new byte[in.available()];
            in.read(tmp);
            text = new String(tmp);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    public static String formatDate(Object date) {
        return formatDate(date,false);
    }

    /**
     * Picks a pattern by exact match of the default locale. For example, Japan with displayWeek
     * gives yyyy/MM/dd(E) HH:mm, and any unlisted locale gives E MM/dd/yyyy HH:mm. date must be
     * something SimpleDateFormat can format, such as a Date or a millisecond Number, or format
     * throws IllegalArgumentException.
     */
    public static String formatDate(Object date, boolean displayWeek) {
        StringBuilder pattern = new StringBuilder();
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            pattern.append(displayWeek ? "yyyy/MM/dd" + "(E)" : "yyyy/MM/dd");
            pattern.append(" HH:mm");
        } else if (Locale.KOREA.equals(Locale.getDefault())) {
            pattern.append("yyyy.MM.dd" + (displayWeek ? " (E)" : "") + " HH:mm");
        } else if (Locale.SIMPLIFIED_CHINESE.equals(Locale.getDefault())) {
            pattern.append("yyyy-MM-dd" + (displayWeek ? "(E)" : "") + " HH:mm");
        } else if (Locale.TRADITIONAL_CHINESE.equals(Locale.getDefault())) {
            pattern.append("yyyy-MM-dd" + (displayWeek ? "(E)" : "") + " HH:mm");
        } else {
            pattern.append((displayWeek ?  "E " : ""));
            pattern.append("MM/dd/yyyy HH:mm");
        }
        return new SimpleDateFormat(pattern.toString()).format(date);
    }

    public static void showToast(Context context, int id) {
        Toast.makeText(context, id, Toast.LENGTH_LONG).show();
    }

    public static void setBackgroundColorRes(Context context, View view, int colorId) {
        view.setBackgroundColor(ContextCompat.getColor(context, colorId));
    }

    public static boolean isOtherLocale() {
        // Compares by object identity and returns true only when the default locale object is none
        // of the four constants.
        if (Locale.JAPAN != Locale.getDefault()) {
            if (Locale.KOREA != Locale.getDefault()) {
                if (Locale.SIMPLIFIED_CHINESE != Locale.getDefault()) {
                    if (Locale.TRADITIONAL_CHINESE != Locale.getDefault()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void setAppLocale(Context context, Locale locale) {
        // Sets both the JVM default and the resources configuration, so later string lookups and
        // formatDate both use the new locale.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        //noinspection deprecation
        context.getResources().updateConfiguration(config, null);
    }

    public static void showToastMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
