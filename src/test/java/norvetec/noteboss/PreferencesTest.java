/*
 * Checks that AdsPreferences shows ads only outside an active free trial. The trial start and end
 * are stored in default shared preferences, and two static flags override the result. It also
 * checks the application's draft-text and long accessors, whose values live in its named
 * preferences file, and colour name lookup by stored value.
 */
package norvetec.noteboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;

import norvetec.boss.boss.AdsPreferences;
import norvetec.noteboss.app.NoteBossApplication;

public class PreferencesTest extends AppTestBase {

    /**
     * Writes the trial start and end as millisecond times, replacing any window that
     * startFreeTrial stored.
     */
    void setTrial(long start, long end) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(app.getString(R.string.shared_preferences_key_settings_ads_free_trial_inspire), start)
                .putLong(app.getString(R.string.shared_preferences_key_settings_ads_free_trial_expire), end).commit();
    }

    @Test
    public void adsShowOutsideATrialUnlessTurnedOff() {
        // With no trial stored, ads show.
        assertTrue(AdsPreferences.shouldShowAds(app));

        AdsPreferences.startFreeTrial(app, 30);
        assertFalse(AdsPreferences.shouldShowAds(app));
        long now = System.currentTimeMillis();
        // A window wholly in the past or wholly in the future shows ads. Only a window containing
        // the current time hides them.
        setTrial(now - 2000, now - 1000);
        assertTrue(AdsPreferences.shouldShowAds(app));
        setTrial(now + 1000, now + 2000);
        assertTrue(AdsPreferences.shouldShowAds(app));

        AdsPreferences.adsDisabledByDefault = true;
        // The flag is static, so finally restores it and later tests see the default.
        try {
            assertFalse(AdsPreferences.shouldShowAds(app));
        } finally {
            AdsPreferences.adsDisabledByDefault = false;
        }

        AdsPreferences.adsDisabledOverride = true;
        assertTrue(AdsPreferences.isAdsOff(app));
        AdsPreferences.adsDisabledOverride = false;
        // With the override cleared, isAdsOff still reports true after setAdsEnabled(app, true),
        // and ads stay hidden.
        AdsPreferences.setAdsEnabled(app, true);
        assertTrue(AdsPreferences.isAdsOff(app));
        assertFalse(AdsPreferences.shouldShowAds(app));
    }

    @Test
    public void draftTextDropsOnlyItsTrailingMarker() {
        // A trailing space, an inner "[END]" and a value stored directly under "key_text" all read
        // back unchanged.
        app.setKeyText("abc ");
        assertEquals("abc ", app.getKeyText());
        app.setKeyText("a[END]b");
        assertEquals("a[END]b", app.getKeyText());
        app.putString("key_text", "raw");
        assertEquals("raw", app.getKeyText());
        // Null is read back as the four-letter string "null".
        app.setKeyText(null);
        assertEquals("null", app.getKeyText());

        // A missing key gives -1, and an int stored in the "name_note_boss_application" file is
        // read back as a long.
        assertEquals(-1L, app.getLong("key_id"));
        app.getSharedPreferences("name_note_boss_application", 0).edit().putInt("key_id", 7).commit();
        assertEquals(7L, app.getLong("key_id"));
    }

    @Test
    public void colourNamesComeFromTheStoredValue() {
        // Names are looked up by the stored value, such as "deep_purple". An unknown value or null
        // gives "".
        assertEquals(21, NoteBossApplication.colorList.size());
        assertEquals("Deep purple", NoteBossApplication.findColorName(app, "deep_purple"));
        assertEquals("", NoteBossApplication.findColorName(app, "mauve"));
        assertEquals("", NoteBossApplication.findColorName(app, null));
    }
}
