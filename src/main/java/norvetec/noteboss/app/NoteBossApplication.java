/*
 * Application subclass holding app-wide state and helpers. It keeps a static table of 21 label
 * colors, typed getters and setters over the private preferences file
 * "name_note_boss_application", an ads flag mirrored into AdsPreferences, and Firebase Analytics
 * event logging. Every preference accessor reopens that same file by name, so a value written by
 * one method is seen by the others. The analytics instance is created by whichever logging method
 * runs first and is then reused.
 */
package norvetec.noteboss.app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import norvetec.boss.boss.AdsPreferences;
import norvetec.noteboss.R;
import norvetec.noteboss.drive.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
public class NoteBossApplication extends Application {
	private static final String TAG = NoteBossApplication.class.getSimpleName();
	// Null until logError or logSelectContent first runs; both create it on demand and then share
	// it.
	private FirebaseAnalytics analytics;
	// 広告
	public boolean enabled = false;

	// カラー
	public static List<HashMap<String, Integer>> colorList = new ArrayList<HashMap<String, Integer>>() {{
		// Each entry maps three fixed keys to resource ids: "color" to a color resource,
		// "color_name" to the display-name string, and "color_name_value" to the string stored as
		// a note's color label. The colorless entry comes first, and findColorName walks the
		// entries in this order.
		add(new HashMap<String, Integer>() {{ put("color", R.color.colorless); put("color_name", R.string.color_name_colorless); put("color_name_value", R.string.color_name_value_colorless); }});
		add(new HashMap<String, Integer>() {{ put("color", R.color.red);       put("color_name", R.string.color_name_red);       put("color_name_value", R.string.color_name_value_red); }});
		add(new HashMap<String, Integer>() {{ put("color", R.color.pink);      put("color_name", R.string.color_name_pink);      put("color_name_value", R.string.color_name_value_pink); }});
		add(new HashMap<String, Integer>() {{ put("color", R.color.purple);    put("color_name", R.string.color_name_purple);    put("color_name_value", R.string.color_name_value_purple); }});
		add(new HashMap<String, Integer>() {{ put("color", R.color.deep_purple);put("color_name",R.string.color_name_deep_purple);put("color_name_value", R.string.color_name_value_deep_purple); }});
		add(new HashMap<String, Integer>() {{ put("color", R.color.indigo);    put("color_name", R.string.color_name_indigo);    put("color_name_value", R.string.color_name_value_indigo); }});
		add(new HashMap<String, Integer>() {{ put("color", R.color.blue);      put("color_name", R.string.color_name_blue);      put("color_name_value", R.string.color_name_value_blue); }});
		add(new HashMap<String, Integer>() {{ put("color", R.color.light_blue);put("color_name", R.string.color_name_light_blue);put("color_name_value", R.string.color_name_value_light_blue); }});
		add(new HashMap<String, Integer>() {{ put("color", R.color.cyan);      put("color_name", R.string.color_name_cyan);      put("color_name_value", R.string.color_name_value_cyan); }});
		add(new HashMap<String, Integer>() {{ put("color", R.color.teal);      put("color_name", R.string.color_name_teal);      put("color_name_value", R.string.color_name_value_teal); }});
		add(new HashMap<String, Integer>() {{ put("color", R.color.green);     put("color_name", R.string.color_name_green);     put("color_name_value", R.string.color_name_value_green); }});
		add(new HashMap<String, Integer>() {{ put("color", R.color.light_green);put("color_name",R.string.color_name_light_green);put("color_name_value", R.string.color_name_value_light_green); }});
		add(new HashMap<String, Integer>() {{ put("color", R.color.lime);      put("color_name", R.string.color_name_lime);      put("color_name_value", R.string.color_name_value_lime); }});
		add(new HashMap<String, Integer>() {{ put("color", R.color.yellow);    put("color_name", R.string.color_name_yellow);    put("color_name_value", R.string.color_name_value_yellow); }});
		add(new HashMap<String, Integer>() {{ put("color", R.color.amber);     put("color_name", R.string.color_name_amber);     put("color_name_value", R.string.color_name_value_amber); }});
		add(new HashMap<String, Integer>() {{ put("color", R.color.orange);    put("color_name", R.string.color_name_orange);    put("color_name_value", R.string.color_name_value_orange); }});
		add(new HashMap<String, Integer>() {{ put("color", R.color.deep_orange);put("color_name",R.string.color_name_deep_orange);put("color_name_value", R.string.color_name_value_deep_orange); }});
		add(new HashMap<String, Integer>() {{ put("color", R.color.brown);     put("color_name", R.string.color_name_brown);     put("color_name_value", R.string.color_name_value_brown); }});
		add(new HashMap<String, Integer>() {{ put("color", R.color.grey);      put("color_name", R.string.color_name_grey);      put("color_name_value", R.string.color_name_value_grey); }});
		add(new HashMap<String, Integer>() {{ put("color", R.color.blue_grey);  put("color_name", R.string.color_name_blue_grey);    put("color_name_value", R.string.color_name_value_blue_grey); }});
		add(new HashMap<String, Integer>() {{ put("color", R.color.black);     put("color_name", R.string.color_name_black);     put("color_name_value", R.string.color_name_value_black); }});
	}};

	static {
		if ("release".equals("debug")) {
			AdsPreferences.adsDisabledOverride = false;
			AdsPreferences.adsDisabledByDefault = false;
		}
	}

	// 色の名前を取得
	public static String findColorName(Context context, String colorValue) {
		// Resolves each entry's value string in the given context and compares it with colorValue,
		// so the first match wins. Example: if colorValue equals the resolved
		// color_name_value_red, the loop stops at the second entry and returns the resolved
		// color_name_red.
		for (Map<String, Integer> map : colorList) {
			int colorNameValueId = map.get("color_name_value");
			if (context.getString(colorNameValueId).equals(colorValue)) {
				return context.getString(map.get("color_name"));
			}
		}
		// Reached when no entry matches, including a null colorValue, since equals(null) is false.
		return "";
	}

	// 共通設定
	public final void putString(String key, String value) {
		SharedPreferences pref = getSharedPreferences("name_note_boss_application", MODE_PRIVATE);
		@SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a read right after this already sees the new value.
		editor.apply();
	}

	public final void putBoolean(String key, boolean value) {
		SharedPreferences pref = getSharedPreferences("name_note_boss_application", MODE_PRIVATE);
		@SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	public final String getString(String key, String defaultValue) {
		SharedPreferences pref = getSharedPreferences("name_note_boss_application", MODE_PRIVATE);
		return pref.getString(key, defaultValue);
	}

	public final boolean getBoolean(String key) {
		SharedPreferences pref = getSharedPreferences("name_note_boss_application", MODE_PRIVATE);
		return pref.getBoolean(key, false);
	}

	public final long getLong(String key) {
		long value;
		SharedPreferences pref = getSharedPreferences("name_note_boss_application", MODE_PRIVATE);
		try {
			// Reads the value as a long first. A key stored as an int makes getLong throw
			// ClassCastException, and the int is then read and widened instead. Example: a key
			// saved with putInt(key, 5) returns 5L, and a missing key returns -1.
			value = pref.getLong(key, -1);
		} catch (ClassCastException e) {
			e.printStackTrace();
			value = pref.getInt(key, -1);
		}
		return value;
	}

	public final String getKeyText() {
		String value = getString("key_text", "");
		// Strips the "[END]" suffix that setKeyText adds. lastIndexOf removes only the final
		// marker, so setKeyText("a[END]") stores "a[END][END]" and this returns "a[END]". A value
		// without the suffix, or the "" default, is returned unchanged.
		if (value.endsWith("[END]")) {
			value = value.substring(0, value.lastIndexOf("[END]"));
		}
		return value;
	}

	public final void setKeyText(String value) {
		value = value + "[END]";
		putString("key_text", value);
	}

	public final void setKeyId(long value) {
		SharedPreferences pref = getSharedPreferences("name_note_boss_application", MODE_PRIVATE);
		@SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = pref.edit();
		// Stored with putLong, so getLong("key_id") succeeds on its first path.
		editor.putLong("key_id", value);
		editor.apply();
	}

	public final void setEnabled(boolean enabled) {
		// Updates the field and the AdsPreferences setting together; assigning the public field
		// directly leaves AdsPreferences unchanged.
		this.enabled = enabled;
		AdsPreferences.setAdsEnabled(getApplicationContext(), enabled);
	}

	// イベント設定
	@SuppressLint("InvalidAnalyticsName")
	public final void logError(String screenName, String methodName, String message) {
		if (analytics == null) {
			analytics = FirebaseAnalytics.getInstance(this);
		}
		// The custom "error" event carries five strings: the caller's screen, method and message,
		// plus the app version and the current time as formatted by AppUtils.
		Bundle bundle = new Bundle();
		bundle.putString("screen_name", screenName);
		bundle.putString("method_name", methodName);
		bundle.putString("message",     message);
		bundle.putString("app_version", AppUtils.getVersionName(this));
		bundle.putString("date",        AppUtils.formatDate(System.currentTimeMillis(), true));
		analytics.logEvent("error", bundle);
	}

	public final void logSelectContent(String contentType) {
		if (analytics == null) {
			analytics = FirebaseAnalytics.getInstance(this);
		}
		Bundle bundle = new Bundle();
		bundle.putString("content_type", contentType);
		// Uses the predefined SELECT_CONTENT event with only the content_type parameter.
		analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}
}
