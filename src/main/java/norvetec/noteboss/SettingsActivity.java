/*
 * Hosts SettingsFragment and records which groups of settings changed, so the caller can react.
 * Each mark method sets its flag and also stores a matching key through application.putBoolean.
 * finish packs the five flags into a result intent sent with RESULT_OK, so the result is OK even
 * when nothing changed, and then every flag is false.
 */
package norvetec.noteboss;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * A class to show Settings activity.
 */
public class SettingsActivity extends BaseSettingsActivity {
    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Package-private and never set in this class, unlike the other four flags, which change only
     * through the mark methods.
     */
    boolean localeChanged = false;
    private boolean conversionChanged = false;
    private boolean charsetChanged = false;
    private boolean lineBreaksChanged = false;
    private boolean spacesChanged = false;

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("norvetec.noteboss.intent.extra.CHANGE_LOCALE", localeChanged);
        intent.putExtra("norvetec.noteboss.intent.extra.CHANGE_CONVERSION", conversionChanged);
        intent.putExtra("norvetec.noteboss.intent.extra.CHANGE_COUNT_LINE_BREAKS", lineBreaksChanged);
        intent.putExtra("norvetec.noteboss.intent.extra.CHANGE_CHARSET", charsetChanged);
        intent.putExtra("norvetec.noteboss.intent.extra.CHANGE_COUNT_SPACES", spacesChanged);

        // The result has to be set before super.finish so that it reaches the caller.
        setResult(RESULT_OK, intent);

        super.finish();
    }

    @Override
    protected final void applyLayout() {
        super.setupLayoutOptions(R.layout.activity_settings,
                TAG, true);

        // Add fragment.
        SettingsFragment settingsFragment = new SettingsFragment();
        // replace puts a new fragment into R.id.main each time applyLayout runs, so after a
        // configuration change the old fragment is swapped out rather than stacked.
        getFragmentManager().beginTransaction()
                .replace(R.id.main, settingsFragment)
                .commit();
    }

    protected final void markConversionChanged() {
        conversionChanged = true;
        application.putBoolean("key_change_conversion", true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilding the layout leaves the change flags untouched, so the changes already recorded
        // still reach the result.
        applyLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyLayout();
    }

    protected final void markCharsetChanged() {
        charsetChanged = true;
        application.putBoolean("key_change_charset", true);
    }

    final void markLineBreaksChanged() {
        lineBreaksChanged = true;
        application.putBoolean("key_change_count_line_breaks", true);
    }

    final void markSpacesChanged() {
        spacesChanged = true;
        application.putBoolean("key_change_count_spaces", true);
    }
}
