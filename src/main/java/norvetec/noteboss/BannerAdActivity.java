package norvetec.noteboss;

import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import norvetec.boss.boss.AdsPreferences;

/**
 * A settings screen with a banner at the bottom of its layout.
 */
public class BannerAdActivity extends BaseSettingsActivity {
    private static final String TAG = BannerAdActivity.class.getSimpleName();

    /**
     * Adds a banner to ads_card_contents when ads are allowed; otherwise only hides the ads area.
     */
    protected final void loadBannerAd(String unitId) {
        if (!AdsPreferences.shouldShowAds(activity)) {
            onAdsBlocked();
        } else {
            onAdsAllowed();
            AdView adView = new AdView(activity);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(unitId);
            adView.loadAd(new AdRequest.Builder().build());
            LinearLayout adsLayout = findViewById(R.id.ads_card_contents);
            adsLayout.addView(adView);
        }
    }
}
