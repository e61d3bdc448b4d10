/*
 * Shows the settings screen loaded from an XML preference resource and keeps each entry's summary
 * and enabled state in step with the stored values. While the fragment is resumed, a change
 * listener on the screen's SharedPreferences sends each changed key to a refresh helper and tells
 * the hosting SettingsActivity which group of settings changed. onResume registers that listener
 * first and then refreshes every entry, so any value a helper rewrites comes back through the
 * listener. The SharedPreferences field is filled in onActivityCreated and must be set before
 * onResume or onPause runs.
 */
package norvetec.noteboss;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import norvetec.boss.boss.AdsPreferences;

// 設定画面Fragment
public class SettingsFragment extends PreferenceFragment {
	// ログ用TAG
	private static final String TAG = SettingsFragment.class.getSimpleName();

	/**
	 * Preferences backing the screen; null until onActivityCreated, and read by every helper and
	 * by the listener.
	 */
	private SharedPreferences sharedPreferences;

	// 設定項目変更通知用リスナ
	private SharedPreferences.OnSharedPreferenceChangeListener
			preferenceListener
			= new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			// Each branch compares the key with one read from string resources. getString needs an
			// attached fragment, which holds because the listener is only registered between
			// onResume and onPause. Keys not matched here, including the ads key, are ignored.
			if(getString(R.string.shared_preferences_key_settings_font_size)
					.equals(key)) {
				updateListSummary(
						getString(R.string.shared_preferences_key_settings_font_size));
			}
			else if(
					getString(R.string.shared_preferences_key_settings_cursor)
							.equals(key)) {
				updateListSummary(
						getString(R.string.shared_preferences_key_settings_cursor));
			}
			else if(
					getString(R.string
							.shared_preferences_key_settings_orientation)
							.equals(key)) {
				// Refreshing the orientation summary also applies the new orientation to the
				// activity at once, as a side effect of updateListSummary.
				updateListSummary(getString(
								R.string.shared_preferences_key_settings_orientation));
			}
			else if(
					getString(R.string
							.shared_preferences_key_settings_language)
							.equals(key)) {
				((SettingsActivity)getActivity()).localeChanged = true;
				((SettingsActivity)getActivity()).applyLayout();
			}
			else if(
					getString(R.string.shared_preferences_key_settings_conversion)
					.equals(key)) {
				// A conversion change decides again whether the characters and lines fields are
				// editable. Turning it off also resets them to their defaults, which fires this
				// listener again for those keys.
				updateConversionState(
						getString(R.string.shared_preferences_key_settings_conversion));
				((SettingsActivity)getActivity()).markConversionChanged();
			}
			else if(
					getString(R.string.shared_preferences_key_settings_characters)
					.equals(key)) {
				// Characters and lines both feed the conversion, so their edits mark the
				// conversion as changed, just as the switch does.
				updateEditTextSummary(
						getString(R.string.shared_preferences_key_settings_characters));
				((SettingsActivity)getActivity()).markConversionChanged();
			}
			else if(
					getString(R.string.shared_preferences_key_settings_lines)
					.equals(key)) {
				updateEditTextSummary(
						getString(R.string.shared_preferences_key_settings_lines));
				((SettingsActivity)getActivity()).markConversionChanged();
			}
			else if(
					getString(R.string.shared_preferences_key_settings_encoding)
					.equals(key)) {
				// Changing the encoding updates its summary and marks only the charset change on
				// the activity.
				updateListSummary(
						getString(R.string.shared_preferences_key_settings_encoding));
				((SettingsActivity)getActivity()).markCharsetChanged();
			}
			else if(
					getString(R.string
							.shared_preferences_key_settings_count_line_breaks)
							.equals(key)) {
				((SettingsActivity)getActivity()).markLineBreaksChanged();
			}
			else if(
					getString(R.string
							.shared_preferences_key_settings_count_spaces)
							.equals(key)) {
				((SettingsActivity)getActivity()).markSpacesChanged();
			}
		}
	};

	/**
	 * Sets a list entry's summary to a readable label for its stored value, matched against the
	 * values in string resources. Returns without action if the key has no entry on the screen; a
	 * key with no branch below gets an empty summary.
	 */
	private void updateListSummary(String key) {
		ListPreference preference = (ListPreference)findPreference(key);
		if(null == preference) {
			return;
		}
		String summary = "";
		if(getString(R.string.shared_preferences_key_settings_font_size).equals(key)) {
			// A stored value outside the known set falls back to the medium label, and the stored
			// value itself is left unchanged.
			String value = sharedPreferences.getString(
					getString(R.string.shared_preferences_key_settings_font_size),
					getString(R.string.settings_font_size_values_default));
			if(value.equals(getString(R.string.settings_font_size_values_tiny))) {
				summary = getString(R.string.settings_font_size_tiny);
			}
			else if(value.equals(getString(R.string.settings_font_size_values_little))) {
				summary = getString(R.string.settings_font_size_little);
			}
			else if(value.equals(getString(R.string.settings_font_size_values_small))) {
				summary = getString(R.string.settings_font_size_small);
			}
			else if(value.equals(getString(R.string.settings_font_size_values_medium))) {
				summary = getString(R.string.settings_font_size_medium);
			}
			else if(value.equals(getString(R.string.settings_font_size_values_large))) {
				summary = getString(R.string.settings_font_size_large);
			}
			else if(value.equals(getString(R.string.settings_font_size_values_big))) {
				summary = getString(R.string.settings_font_size_big);
			}
			else if(value.equals(getString(R.string.settings_font_size_values_giant))) {
				summary = getString(R.string.settings_font_size_giant);
			}
			else if(value.equals(getString(R.string.settings_font_size_values_huge))) {
				summary = getString(R.string.settings_font_size_huge);
			}
			else {
				summary = getString(R.string.settings_font_size_medium);
			}
		}
		else if(getString(R.string.shared_preferences_key_settings_cursor).equals(key)) {
			String value = sharedPreferences.getString(
					getString(R.string.shared_preferences_key_settings_cursor),
					getString(R.string.settings_cursor_values_default));
			// Only the begin value shows the begin label; every other value, unknown ones
			// included, shows the end label.
			summary = value.equals(getString(R.string.settings_cursor_values_begin))
					? getString(R.string.settings_cursor_begin)
					: getString(R.string.settings_cursor_end);
		}
		else if(getString(R.string.shared_preferences_key_settings_orientation).equals(key)) {
			String value = sharedPreferences.getString(
					getString(R.string.shared_preferences_key_settings_orientation),
					getString(R.string.settings_orientation_values_default));
			// Besides the summary, each branch requests the matching screen orientation, so
			// calling this for the orientation key also rotates or locks the settings screen.
			if(value.equals(getString(R.string.settings_orientation_values_undefined))) {
				summary = getString(R.string.settings_orientation_undefined);
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			else if(value.equals(getString(R.string.settings_orientation_values_portrait))) {
				summary = getString(R.string.settings_orientation_portrait);
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else if(value.equals(getString(R.string.settings_orientation_values_landscape))) {
				summary = getString(R.string.settings_orientation_landscape);
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else {
				// An unrecognized value is shown and applied as portrait.
				summary = getString(R.string.settings_orientation_portrait);
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		else if(getString(R.string.shared_preferences_key_settings_language).equals(key)) {
			String value = sharedPreferences.getString(
					getString(R.string.shared_preferences_key_settings_language),
					getString(R.string.settings_language_values_default));
			if(value.equals(getString(R.string.settings_language_values_japanese))) {
				summary = getString(R.string.settings_language_japanese);
			}
			else if(value.equals(getString(R.string.settings_language_values_english))) {
				summary = getString(R.string.settings_language_english);
			}
			else if(value.equals(getString(R.string.settings_language_values_korean))) {
				summary = getString(R.string.settings_language_korean);
			}
			else if(value.equals(getString(R.string.settings_language_values_chinese_simplified))) {
				summary = getString(R.string.settings_language_chinese_simplified);
			}
			else if(value.equals(getString(R.string.settings_language_values_chinese_traditional))) {
				summary = getString(R.string.settings_language_chinese_traditional);
			}
			else {
				// An unrecognized language is labelled Japanese.
				summary = getString(R.string.settings_language_japanese);
			}
		}
		else if(getString(R.string.shared_preferences_key_settings_encoding).equals(key)) {
			String value = sharedPreferences.getString(
					getString(R.string.shared_preferences_key_settings_encoding),
					getString(R.string.settings_encoding_values_default));
			if(value.equals(getString(R.string.settings_encoding_values_iso_2022_jp))) {
				summary = getString(R.string.settings_encoding_iso_2022_jp);
			}
			else if(value.equals(getString(R.string.settings_encoding_values_shift_jis))) {
				summary = getString(R.string.settings_encoding_shift_jis);
			}
			else if(value.equals(getString(R.string.settings_encoding_values_euc_jp))) {
				summary = getString(R.string.settings_encoding_euc_jp);
			}
			else if(value.equals(getString(R.string.settings_encoding_values_utf_8))) {
				summary = getString(R.string.settings_encoding_utf_8);
			}
			else if(value.equals(getString(R.string.settings_encoding_values_utf_16be))) {
				summary = getString(R.string.settings_encoding_utf_16be);
			}
			else if(value.equals(getString(R.string.settings_encoding_values_utf_16le))) {
				summary = getString(R.string.settings_encoding_utf_16le);
			}
			else if(value.equals(getString(R.string.settings_encoding_values_utf_32be))) {
				summary = getString(R.string.settings_encoding_utf_32be);
			}
			else if(value.equals(getString(R.string.settings_encoding_values_utf_32le))) {
				summary = getString(R.string.settings_encoding_utf_32le);
			}
			else if(value.equals(getString(R.string.settings_encoding_values_iso_2022_kr))) {
				summary = getString(R.string.settings_encoding_iso_2022_kr);
			}
			else if(value.equals(getString(R.string.settings_encoding_values_euc_kr))) {
				summary = getString(R.string.settings_encoding_euc_kr);
			}
			else if(value.equals(getString(R.string.settings_encoding_values_iso_2022_cn))) {
				summary = getString(R.string.settings_encoding_iso_2022_cn);
			}
			else if(value.equals(getString(R.string.settings_encoding_values_big5))) {
				summary = getString(R.string.settings_encoding_big5);
			}
			else if(value.equals(getString(R.string.settings_encoding_values_euc_tw))) {
				summary = getString(R.string.settings_encoding_euc_tw);
			}
			else if(value.equals(getString(R.string.settings_encoding_values_gb18030))) {
				summary = getString(R.string.settings_encoding_gb18030);
			}
			else {
				// An unrecognized encoding is labelled UTF-8.
				summary = getString(R.string.settings_encoding_utf_8);
			}
		}
		// Applied in every case, so a key with no matching branch clears the summary.
		preference.setSummary(summary);
	}

	/**
	 * Shows the stored number as the summary of the characters or lines field after normalizing
	 * it. A two-character value with a leading zero, such as "07", is rewritten to "7", and an
	 * empty value or "0" becomes "1". In those cases setText stores the new value and the method
	 * returns early; the resulting change event calls this method again, which sets the summary
	 * from the corrected text.
	 */
	private void updateEditTextSummary(String key) {
		EditTextPreference preference = (EditTextPreference)findPreference(key);
		if(null == preference) {
			return;
		}
		String summary = "";
		if(getString(R.string.shared_preferences_key_settings_characters).equals(key)) {
			summary = sharedPreferences.getString(
					getString(R.string.shared_preferences_key_settings_characters),
					getString(R.string.settings_characters_values_default));
			// Example: "00" first becomes "0", and the next pass through the listener turns that
			// into "1".
			if((2 == summary.length()) && "0".equals(String.valueOf(summary.charAt(0)))) {
				preference.setText(String.valueOf(summary.charAt(1)));
				return;
			}
			else if("".equals(summary) || "0".equals(summary)) {
				preference.setText("1");
				return;
			}
		}
		else if(getString(R.string.shared_preferences_key_settings_lines).equals(key)) {
			summary = sharedPreferences.getString(
					getString(R.string.shared_preferences_key_settings_lines),
					getString(R.string.settings_lines_values_default));
			if((2 == summary.length()) && "0".equals(String.valueOf(summary.charAt(0)))) {
				preference.setText(String.valueOf(summary.charAt(1)));
				return;
			}
			else if("".equals(summary) || "0".equals(summary)) {
				preference.setText("1");
				return;
			}
		}
		// Reached only when no rewrite was needed; "12", for example, is shown as it is.
		preference.setSummary(summary);
	}

	/**
	 * Sets whether the conversion switch and its characters and lines fields can be edited, based
	 * on the stored switch and language values. Returns early if any of the three entries is
	 * missing from the screen.
	 */
	private void updateConversionState(String key) {
		SwitchPreference preference = (SwitchPreference)findPreference(key);
		if(null == preference) {
			return;
		}
		if(getString(R.string.shared_preferences_key_settings_conversion).equals(key)) {
			EditTextPreference preference_c = (EditTextPreference)findPreference(
					getString(R.string.shared_preferences_key_settings_characters));
			if(null == preference_c) {
				return;
			}
			EditTextPreference preference_l = (EditTextPreference)findPreference(
					getString(R.string.shared_preferences_key_settings_lines));
			if(null == preference_l) {
				return;
			}
			String language = sharedPreferences.getString(
					getString(R.string.shared_preferences_key_settings_language),
					getString(R.string.settings_language_values_default));
			// With conversion on, the two fields are editable unless the language is English. With
			// it off they are disabled and reset to their defaults through setText, which stores
			// the values and triggers the listener's characters and lines branches.
			if(sharedPreferences.getBoolean(
					getString(R.string.shared_preferences_key_settings_conversion), false)) {
				if(language.equals(getString(R.string.settings_language_values_english))) {
					preference_c.setEnabled(false);
					preference_l.setEnabled(false);
				}
				else {
					preference_c.setEnabled(true);
					preference_l.setEnabled(true);
				}
			}
			else {
				preference_c.setEnabled(false);
				preference_c.setText(getString(R.string.settings_characters_values_default));
				preference_l.setEnabled(false);
				preference_l.setText(getString(R.string.settings_lines_values_default));
			}
			// The switch itself is disabled for English whatever its state, so a stored on value
			// stays on but cannot be changed from this screen.
			if(language.equals(getString(R.string.settings_language_values_english))) {
				preference.setEnabled(false);
			}
			else {
				preference.setEnabled(true);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Read here, after onCreate has built the screen, so getPreferenceScreen is not null; the
		// later lifecycle methods depend on this field.
		sharedPreferences = getPreferenceScreen().getSharedPreferences();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Builds the preference entries that every helper looks up with findPreference.
		addPreferencesFromResource(R.xml.setting_fragment);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops change callbacks while paused, matching the registration in onResume.
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered before the refresh calls so that values rewritten during the refresh are
		// passed back through the listener.
		sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceListener);
		updateListSummary(getString(R.string.shared_preferences_key_settings_font_size));
		updateListSummary(getString(R.string.shared_preferences_key_settings_cursor));
		updateListSummary(getString(R.string.shared_preferences_key_settings_orientation));
		updateListSummary(getString(R.string.shared_preferences_key_settings_language));
		// The conversion state is refreshed before the characters and lines summaries, so any
		// default reset it makes is already stored when they are read.
		updateConversionState(getString(R.string.shared_preferences_key_settings_conversion));
		updateEditTextSummary(getString(R.string.shared_preferences_key_settings_characters));
		updateEditTextSummary(getString(R.string.shared_preferences_key_settings_lines));
		updateListSummary(getString(R.string.shared_preferences_key_settings_encoding));
		// The ads entry is not handled by the list or text helpers, so its summary is chosen here
		// from the purchase state reported by AdsPreferences rather than from a stored value.
		String key = getString(R.string.shared_preferences_key_settings_ads);
		Preference preference = findPreference(key);
		if(null != preference) {
			String summary = "";
			if(getString(R.string.shared_preferences_key_settings_ads).equals(key)) {
				// When ads are off, the summary shows the purchased text; otherwise it shows the
				// regular ads text.
				summary = AdsPreferences.isAdsOff(getActivity())
						? getString(R.string.settings_summary_ads_purchase)
						: getString(R.string.settings_summary_ads);
			}
			preference.setSummary(summary);
		}
	}
}
