/*
 * Covers the settings screen and how other activities use its preferences. Settings is opened for
 * a result from the note list drawer, and its result intent leads the list to recount stored
 * notes. Values written to default shared preferences before an activity starts are checked in the
 * list and the editor. The settings fragment is also tested for summaries, normalised numeric
 * input, the conversion and language switches, the change flags in the result, and the about
 * page's links.
 */
package norvetec.noteboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

import norvetec.boss.boss.AdsPreferences;

public class SettingsActivityTest extends AppTestBase {

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    String key(int id) {
        return app.getString(id);
    }

    /**
     * The settings fragment sits in the R.id.main container of the framework fragment manager.
     */
    static SettingsFragment fragment(SettingsActivity activity) {
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.main);
    }

    SettingsActivity openSettings() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle();
        return activity;
    }

    @Test
    public void changedCountingIsAppliedToStoredNotesOnReturn() throws Exception {
        // "a b c" is 5 characters with spaces counted and 3 without.
        storeNote("1000.txt", "Spaces", "a b c");
        ActivityController<NoteListActivity> list = Robolectric.buildActivity(NoteListActivity.class).setup();
        waitFor(() -> rowText(list.get(), 0, R.id.note_counts).contains("Characters: 5"));

        list.get().navigationView.getMenu().performIdentifierAction(R.id.menu_drawer_settings, 0);
        // The drawer item opens settings for a result, and that request intent is reused to build
        // the settings activity.
        Intent request = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), request.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
        settle();
        ((SwitchPreference) fragment(settings).findPreference(key(R.string.shared_preferences_key_settings_count_spaces)))
                .setChecked(false);
        // Finishing sets the result intent that is handed back to the list below.
        settings.finish();

        // Pausing before the result and resuming after it follows the order Android uses when an
        // activity returns a result.
        list.pause();
        shadowOf(list.get()).receiveResult(request, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        list.resume();
        // The list recounts the stored note without spaces, writes 3 to the store and then redraws
        // the row.
        waitFor(() -> Integer.valueOf(3).equals(store.getNoteList().get(0).get("characters")));
        waitFor(() -> rowText(list.get(), 0, R.id.note_counts).contains("Characters: 3"));
    }

    @Test
    public void listSettingsTakeEffect() throws Exception {
        storeNote("1000.txt", "Title", "text");
        // Written before the list starts, so it reads them while it is created.
        prefs().edit().putBoolean(key(R.string.shared_preferences_key_settings_show_date), false)
                .putBoolean(key(R.string.shared_preferences_key_settings_count_bytes), false)
                .putString(key(R.string.shared_preferences_key_settings_orientation), "landscape")
                .putString(key(R.string.shared_preferences_key_settings_language), "ko").commit();
        NoteListActivity activity = startList();

        assertEquals(View.GONE, rows(activity).getChildAt(0).findViewById(R.id.note_date).getVisibility());
        assertEquals(View.GONE, rows(activity).getChildAt(0).findViewById(R.id.note_counts).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Locale.KOREA is a shared constant, so identity shows that "ko" set the default locale to
        // exactly that instance.
        assertTrue(Locale.KOREA == Locale.getDefault());

        // With this setting on, the list starts the editor right away.
        prefs().edit().putBoolean(key(R.string.shared_preferences_key_settings_immediately), true).commit();
        NoteListActivity immediate = Robolectric.buildActivity(NoteListActivity.class).setup().get();
        assertEquals(NoteEditActivity.class.getName(),
                shadowOf(immediate).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editorSettingsTakeEffect() throws Exception {
        prefs().edit().putString(key(R.string.shared_preferences_key_settings_font_size), "28")
                .putString(key(R.string.shared_preferences_key_settings_cursor), "end")
                .putBoolean(key(R.string.shared_preferences_key_settings_link_web_urls), false)
                .putBoolean(key(R.string.shared_preferences_key_settings_link_phone_numbers), true)
                .putBoolean(key(R.string.shared_preferences_key_settings_keyboard), false)
                .putString(key(R.string.shared_preferences_key_settings_encoding), "UTF-16BE").commit();
        storeNote("1000.txt", "Title", "some text");
        Intent intent = new Intent(app, NoteEditActivity.class)
                .putExtra("norvetec.noteboss.intent.extra.NOTE_FILE_NAME", "1000.txt");
        final NoteEditActivity activity = Robolectric.buildActivity(NoteEditActivity.class, intent).setup().get();
        final EditText body = activity.findViewById(R.id.note_edit_body);
        waitFor(() -> body.getText().length() > 0 && !activity.isCounting());

        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 28,
                app.getResources().getDisplayMetrics()), body.getTextSize(), 0.01);
        // "end" puts the cursor after the 9 characters of "some text".
        assertEquals(9, body.getSelectionStart());
        // Web URL linking is off and phone numbers are on, and email linking stays in the mask
        // with the value left unset here.
        assertEquals(Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS, body.getAutoLinkMask());
        // Only the state bits are compared, since the soft input mode also holds adjust flags.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
        // "some text" is 9 characters, and UTF-16BE uses 2 bytes each with no byte order mark,
        // giving 18.
        assertEquals("18", ((TextView) activity.findViewById(R.id.counter_bytes)
                .findViewById(R.id.counter_value)).getText().toString());
    }

    @Test
    public void summariesShowTheStoredChoicesAndNumbersAreNormalised() throws Exception {
        prefs().edit().putString(key(R.string.shared_preferences_key_settings_encoding), "EUC-KR")
                .putString(key(R.string.shared_preferences_key_settings_font_size), "99")
                .putBoolean(key(R.string.shared_preferences_key_settings_conversion), true)
                .putString(key(R.string.shared_preferences_key_settings_language), "ja").commit();
        SettingsActivity activity = openSettings();
        SettingsFragment fragment = fragment(activity);

        assertEquals("EUC-KR", fragment.findPreference(key(R.string.shared_preferences_key_settings_encoding)).getSummary());
        // A font size of 99 is not among the choices, and the summary shows "Medium".
        assertEquals("Medium", fragment.findPreference(key(R.string.shared_preferences_key_settings_font_size)).getSummary());
        assertEquals("Ads are shown", fragment.findPreference(key(R.string.shared_preferences_key_settings_ads)).getSummary());

        EditTextPreference characters = (EditTextPreference) fragment.findPreference(key(R.string.shared_preferences_key_settings_characters));
        assertTrue(characters.isEnabled());
        // "05" is stored as "5", while "0" and an empty string both become "1".
        characters.setText("05");
        assertEquals("5", prefs().getString(characters.getKey(), null));
        assertEquals("5", characters.getSummary());
        characters.setText("0");
        assertEquals("1", prefs().getString(characters.getKey(), null));
        EditTextPreference lines = (EditTextPreference) fragment.findPreference(key(R.string.shared_preferences_key_settings_lines));
        lines.setText("");
        assertEquals("1", prefs().getString(lines.getKey(), null));

        ((SwitchPreference) fragment.findPreference(key(R.string.shared_preferences_key_settings_conversion))).setChecked(false);
        // Turning conversion off disables the characters field and resets both numeric fields to
        // "20".
        assertFalse(characters.isEnabled());
        assertEquals("20", prefs().getString(characters.getKey(), null));
        assertEquals("20", prefs().getString(lines.getKey(), null));

        ((ListPreference) fragment.findPreference(key(R.string.shared_preferences_key_settings_language))).setValue("en");
        // Changing the language rebuilds the screen, so the fragment is looked up again after
        // settling.
        settle();
        assertFalse(fragment(activity).findPreference(key(R.string.shared_preferences_key_settings_conversion)).isEnabled());
        activity.finish();
        // The result intent flags both the locale change and the conversion change for the
        // activity that opened settings.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("norvetec.noteboss.intent.extra.CHANGE_LOCALE", false));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("norvetec.noteboss.intent.extra.CHANGE_CONVERSION", false));

        AdsPreferences.adsDisabledOverride = true;
        // The summary follows the static override when the screen is next opened.
        assertEquals("Ads are off", fragment(openSettings())
                .findPreference(key(R.string.shared_preferences_key_settings_ads)).getSummary());
    }

    @Test
    public void aboutShowsNameAndVersionAndOpensTheRatingAndWebPages() throws Exception {
        SettingsActivity settings = openSettings();
        Preference about = fragment(settings).findPreference(key(R.string.shared_preferences_key_settings_about));
        about.performClick(fragment(settings).getPreferenceScreen());
        Intent request = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsAboutActivity.class.getName(), request.getComponent().getClassName());

        SettingsAboutActivity activity = Robolectric.buildActivity(SettingsAboutActivity.class, request).setup().get();
        // The about page shows the app name with its version and displays its ad view.
        assertEquals("NoteBoss Ver.1.0",
                ((TextView) activity.findViewById(R.id.settings_app_name_version)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ads).getVisibility());

        // The review button starts two activities: a Play Store market URI for the package, then
        // the app's web page.
        activity.findViewById(R.id.settings_about_review).performClick();
        // The newest start comes first.
        assertEquals(activity.getString(R.string.url_noteboss), shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("market://details?id=norvetec.noteboss", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
