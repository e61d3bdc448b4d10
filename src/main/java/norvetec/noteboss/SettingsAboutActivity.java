/*
 * Shows the app name with its version and a review entry, and loads a banner ad through
 * BannerAdActivity. Two callbacks set the ad view's visibility: onAdsAllowed shows it only in
 * portrait when AdsPreferences.shouldShowAds is true, and onAdsBlocked hides it when that gives
 * false. applyLayout runs on create and again on each configuration change, so the text and the
 * click listener are set again each time.
 */
package norvetec.noteboss;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import norvetec.boss.boss.AdsPreferences;
import norvetec.common.review.LinkUtils;
import norvetec.share.IntentUtil;
import norvetec.noteboss.drive.AppUtils;

public class SettingsAboutActivity extends BannerAdActivity {
    private static final String TAG = SettingsAboutActivity.class.getSimpleName();

    // ======= //
    // Methods //
    // ======= //

    @Override
    protected final void onAdsAllowed() {
        // When ads should not be shown, the view's current visibility is left unchanged here.
        if (!AdsPreferences.shouldShowAds(activity)) {
            return;
        }

        // Decide visibility of ads.
        int orientation = activity.getResources().getConfiguration().orientation;
        // In landscape the ad view is hidden even though ads are allowed.
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            findViewById(R.id.ads).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ads).setVisibility(View.GONE);
        }
    }

    @Override
    protected final void onAdsBlocked() {
        // Switch ad visibility for the mode.
        if (!AdsPreferences.shouldShowAds(activity)) {
            findViewById(R.id.ads).setVisibility(View.GONE);
        }
    }

    @Override
    protected final void applyLayout() {
        super.setupLayoutOptions(R.layout.activity_settings_about, TAG, true);

        // Application name.
        String msg = getString(R.string.app_name_noteboss);

        // Append version name.
        msg += " Ver." + AppUtils.getVersionName(activity);

        TextView nameVersionText = findViewById(R.id.settings_app_name_version);
        nameVersionText.setText(msg);

        // Set action to the review view.
        findViewById(R.id.settings_about_review)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // One tap does both things, in order: it starts the rating flow, then
                        // opens the app's URL.
                        LinkUtils.rateApp(activity);
                        IntentUtil.openUrl(activity, getString(R.string.url_noteboss));
                    }
                });

        loadBannerAd("YOUR_AD_UNIT_ID");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The layout is rebuilt for the new configuration, so the version text and review listener
        // are set again.
        applyLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyLayout();
    }
}
