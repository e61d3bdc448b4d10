package norvetec.noteboss;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import norvetec.boss.boss.RewardedVideoActivity;
import norvetec.noteboss.app.NoteBossApplication;
import norvetec.noteboss.drive.AppUtils;
import norvetec.noteboss.drive.DriveStorage;

import java.util.Locale;

/**
 * Base of the app's screens: reads the settings each time a screen builds its layout, so a return
 * from Settings sees the new values, and sets the layout's Toolbar as the action bar.
 */
public class BaseSettingsActivity extends RewardedVideoActivity {
    private static final String TAG = BaseSettingsActivity.class.getSimpleName();

    NoteBossApplication application;
    SharedPreferences preferences;
    Toolbar toolbar;
    InterstitialAd interstitialAd;

    String encoding = "";
    int characterCount = 20;
    int lineCount = 20;
    Locale locale;
    float fontSize;

    /**
     * True between onResume and onPause.
     */
    boolean resumed = false;

    private DriveStorage driveStorage;

    void setupLayout(final int layoutId, final String actionBarTitle) {
        setupLayoutOptions(layoutId, actionBarTitle, false);
    }

    void setupLayoutOptions(final int layoutId, final String actionBarTitle, boolean homeUp) {
        setupActivity(layoutId, actionBarTitle, homeUp, false);
    }

    /**
     * actionBarTitle is the caller's TAG: the bar shows the activity's label. A screen with a
     * drawer wires the drawer itself once the layout is set.
     */
    void setupActivity(final int layoutId, final String actionBarTitle, boolean homeUp, boolean drawer) {
        // The locale goes first, so the layout is inflated with the chosen language.
        locale = resolveLocale(activity);
        AppUtils.setAppLocale(activity, locale);

        String orientation = preferences.getString(
                getString(R.string.shared_preferences_key_settings_orientation),
                getString(R.string.settings_orientation_values_default));
        if (orientation.equals(getString(R.string.settings_orientation_values_undefined))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else if (orientation.equals(getString(R.string.settings_orientation_values_landscape))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        encoding = preferences.getString(getString(R.string.shared_preferences_key_settings_encoding),
                getString(R.string.settings_encoding_values_default));

        // The characters and lines settings count only while the conversion switch is on.
        String characters = getString(R.string.settings_characters_values_default);
        String lines = getString(R.string.settings_lines_values_default);
        if (preferences.getBoolean(getString(R.string.shared_preferences_key_settings_conversion), false)) {
            characters = preferences.getString(getString(R.string.shared_preferences_key_settings_characters), characters);
            lines = preferences.getString(getString(R.string.shared_preferences_key_settings_lines), lines);
        }
        characterCount = Integer.parseInt(characters);
        lineCount = Integer.parseInt(lines);
        fontSize = getFontSize();

        setContentView(layoutId);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(homeUp);
        }

        View floatingButton = findViewById(R.id.floating_button);
        if (floatingButton != null) {
            floatingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFloatingButtonClick();
                }
            });
        }
    }

    /**
     * Each screen builds itself here, again on configuration and settings changes.
     */
    protected void applyLayout() {
    }

    /**
     * The layout's floating button calls this.
     */
    void onFloatingButtonClick() {
    }

    /**
     * One DriveStorage for the activity.
     */
    final DriveStorage getDriveStorage() {
        if (driveStorage == null) {
            driveStorage = new DriveStorage(activity);
        }
        return driveStorage;
    }

    /**
     * The font size setting holds a size in sp; this gives it in pixels.
     */
    final float getFontSize() {
        String size = preferences.getString(getString(R.string.shared_preferences_key_settings_font_size),
                getString(R.string.settings_font_size_values_default));
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(size),
                getResources().getDisplayMetrics());
    }

    /**
     * Returns the Locale constants themselves, since AppUtils compares them by reference.
     */
    final Locale resolveLocale(Activity activity) {
        String language = PreferenceManager.getDefaultSharedPreferences(activity).getString(
                activity.getString(R.string.shared_preferences_key_settings_language),
                activity.getString(R.string.settings_language_values_default));
        if (language.equals(activity.getString(R.string.settings_language_values_japanese))) {
            return Locale.JAPAN;
        } else if (language.equals(activity.getString(R.string.settings_language_values_korean))) {
            return Locale.KOREA;
        } else if (language.equals(activity.getString(R.string.settings_language_values_chinese_simplified))) {
            return Locale.SIMPLIFIED_CHINESE;
        } else if (language.equals(activity.getString(R.string.settings_language_values_chinese_traditional))) {
            return Locale.TRADITIONAL_CHINESE;
        }
        return Locale.ENGLISH;
    }

    final void loadInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * The up arrow goes back like Back does.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (NoteBossApplication) getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }
}
