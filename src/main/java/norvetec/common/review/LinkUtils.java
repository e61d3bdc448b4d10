package norvetec.common.review;

import android.app.Activity;

import norvetec.share.IntentUtil;

/**
 * Links to the app's page in the store.
 */
public class LinkUtils {
    private static final String TAG = LinkUtils.class.getSimpleName();

    /**
     * Opens the store's page of this package, where the user can rate the app.
     */
    public static boolean rateApp(Activity activity) {
        return IntentUtil.openUrl(activity, "market://details?id=" + activity.getPackageName());
    }
}
