/*
 * Keeps the app's ad on/off state in the default shared preferences and answers whether ads may be
 * shown. isAdsOff decides first, from a stored flag combined with the static override.
 * shouldShowAds then hides ads during a free-trial window whose start and end times startFreeTrial
 * stores. Outside that window it falls back to adsDisabledByDefault. Every call reads the
 * preferences afresh, and the two static fields are shared by all callers in the process.
 */
package norvetec.boss.boss;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * A utility class for ads preferences.
 */
public final class AdsPreferences {

    /**
     * Overrides the preferences.
     * When the value is true, ads are treated as off regardless of the preference.
     * When the value is false, the preference decides.
     **/
    public static boolean adsDisabledOverride = false;

    /**
     * Used only after isAdsOff returned false and no free-trial window covers the current time;
     * when true, shouldShowAds then returns false.
     */
    public static boolean adsDisabledByDefault = false;

    /**
     * Stores a trial window running from now to now plus the given minutes in milliseconds. For
     * example, 30 minutes started at time T stores T as the start and T + 1,800,000 as the end,
     * and shouldShowAds reads both keys. Calling it again replaces the previous window.
     */
    public static void startFreeTrial(Context context, int minutes) {
        final long currentTimeMillis = System.currentTimeMillis();
        
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(context.getString(
                        AppResources.Strings.shared_preferences_key_settings_ads_free_trial_inspire),
                        currentTimeMillis)
                .apply();

        // Each edit has its own apply(), which updates the in-memory preferences at once and
        // writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(context.getString(
                        AppResources.Strings.shared_preferences_key_settings_ads_free_trial_expire),
                        currentTimeMillis + minutes * 60 * 1000)
                .apply();
    }

    /**
     * Writes the same boolean that isAdsOff reads as its disabled preference, so passing true
     * makes isAdsOff return true and shouldShowAds return false.
     */
    public static void setAdsEnabled(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(AppResources.Strings.
                        shared_preferences_key_settings_ads), value)
                .apply();
    }

    /**
     * Returns false at once when isAdsOff is true. Otherwise it returns false while the current
     * time lies in [start, end) of the stored trial, and !adsDisabledByDefault outside it. With no
     * trial stored, both keys read as 0, so now >= 0 holds, now < 0 fails, and the default
     * decides. With a trial from T to T + 1,800,000, a call at T + 60,000 returns false, while a
     * call at T + 1,800,000 falls back to the default.
     */
    public static boolean shouldShowAds(Context context) {
        boolean should = !isAdsOff(context);
        if (should) {
            final long currentTimeMillis = System.currentTimeMillis();
            if (
                    currentTimeMillis >= PreferenceManager.getDefaultSharedPreferences(context).getLong(
                            context.getString(
                                    AppResources.Strings.
                                            shared_preferences_key_settings_ads_free_trial_inspire),
                            0)) {
                if (currentTimeMillis < PreferenceManager.getDefaultSharedPreferences(context).getLong(
                        context.getString(
                                AppResources.Strings.
                                        shared_preferences_key_settings_ads_free_trial_expire),
                        0)) {
                    should = false;
                } else {
                    should = !adsDisabledByDefault;
                }
            } else {
                should = !adsDisabledByDefault;
            }
        }
        return should;
    }

    /**
     * Gets a flag of whether the advertisements should not be shown
     * @param context the context
     * @return true when the advertisements should not be shown, false otherwise
     */
    public static boolean isAdsOff(Context context) {
        // When nothing is stored under the key, the bool resource supplies the value, so a fresh
        // install follows that resource until setAdsEnabled writes one.
        final boolean adsDisabledPreference = PreferenceManager.
                getDefaultSharedPreferences(context).getBoolean(
                context.getString(
                        AppResources.Strings.shared_preferences_key_settings_ads),
                context.getResources().getBoolean(
                        AppResources.Bools.shared_preferences_value_settings_ads_default));

        // The override can only turn ads off; while it is false, the stored preference alone
        // decides.
        final boolean adsDisabled = adsDisabledOverride || adsDisabledPreference;

        return adsDisabled;
    }
}
