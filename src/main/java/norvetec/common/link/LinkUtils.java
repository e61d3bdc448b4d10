package norvetec.common.link;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import norvetec.noteboss.R;
import norvetec.share.IntentUtil;

/**
 * Suggests a page to the user once, on leaving the app after a few launches.
 */
public class LinkUtils {
    private static final String TAG = LinkUtils.class.getSimpleName();

    private static final int LAUNCHES_BEFORE_SUGGESTION = 5;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("name_link_utils", Context.MODE_PRIVATE);
    }

    /**
     * Counts the launches.
     */
    public static void setup(Activity activity) {
        SharedPreferences pref = getPreferences(activity);
        pref.edit().putInt("key_launch_count", pref.getInt("key_launch_count", 0) + 1).apply();
    }

    /**
     * Shows the suggestion once, after enough launches, and returns true while it shows; the
     * caller then stays. Returns false otherwise.
     */
    public static boolean canOpenUrl(final Activity activity, final String url) {
        SharedPreferences pref = getPreferences(activity);
        if (pref.getBoolean("key_suggested", false)
                || pref.getInt("key_launch_count", 0) < LAUNCHES_BEFORE_SUGGESTION) {
            return false;
        }
        pref.edit().putBoolean("key_suggested", true).apply();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.suggested_for_you)
                .setMessage(url)
                .setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IntentUtil.openUrl(activity, url);
                    }
                })
                .setNegativeButton(R.string.dialog_button_no, null)
                .show();
        return true;
    }
}
