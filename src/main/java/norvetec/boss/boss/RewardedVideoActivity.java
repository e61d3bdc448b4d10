/*
 * Base activity that loads and shows a rewarded video ad through the Mobile Ads SDK and ties the
 * ad object to the activity lifecycle. The activity field is set in onCreate, so loadRewardedAd
 * must be called after it. That method installs a listener which forwards reward amounts to
 * onRewardAmount and reloads each time an ad is closed, then issues the first load. showRewardedAd
 * plays a loaded ad, and onResume asks AdsPreferences whether ads may appear before resuming the
 * ad object; subclasses react through the empty hooks.
 */
package norvetec.boss.boss;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * A parent activity which displays a rewarded video advertisement.
 */
public class RewardedVideoActivity extends AppCompatActivity {
    /**
     * Set to this in onCreate and passed as the context to every ad call, so it is null before
     * onCreate runs.
     */
    public Activity activity;

    /**
     * Null until loadRewardedAd runs; loadAd, showRewardedAd and the lifecycle methods each check
     * it and skip the ad while it is null.
     */
    protected RewardedVideoAd rewardedVideoAd;

    /**
     * Returns whatever the first loadAd call returns.
     */
    protected final int loadRewardedAd(final String adUnitId, final String testDeviceId) {
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewarded(RewardItem item) {
                item.getType();
                onRewardAmount(item.getAmount());
            }
            @Override
            public void onRewardedVideoAdLeftApplication() {}
            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {}
            @Override
            public void onRewardedVideoAdLoaded() {}
            @Override
            public void onRewardedVideoAdOpened() {}
            @Override
            public void onRewardedVideoStarted() {}
            @Override
            public void onRewardedVideoAdClosed() {
                // Reloads with the same unit and test device so that a later showRewardedAd call
                // finds an ad once loading finishes.
                loadAd(adUnitId, testDeviceId);
            }
        });

        return loadAd(adUnitId, testDeviceId);


    }

    protected final int loadAd(final String adUnitId, final String testDeviceId) {
        if (rewardedVideoAd == null) {
            return -1;
        }
        AdRequest adRequest;
        // Test devices are added only when getBuildType returns "debug" and a non-empty id is
        // given. getBuildType returns "release" here, so this branch runs only when a subclass
        // overrides it; it returns 1, and the normal request returns 0.
        if (getBuildType().equals("debug") && testDeviceId != null && !"".equals(testDeviceId)) {
            adRequest = new AdRequest.Builder().addTestDevice(testDeviceId).build();
            rewardedVideoAd.loadAd(adUnitId, adRequest);
            return 1;
        } else {
            adRequest = new AdRequest.Builder().build();
            rewardedVideoAd.loadAd(adUnitId, adRequest);
            return 0;
        }
    }

    /**
     * This method is called when the user is rewarded by a rewarded video advertisement.
     */
    protected void onRewardAmount(int amount) {}

    /**
     * This method is called in {@code onResume()} when
     * {@link AdsPreferences#shouldShowAds(Context)} returns true.
     */
    protected void onAdsAllowed() {}

    /**
     * This method is called in {@code onResume()} when
     * {@link AdsPreferences#shouldShowAds(Context)} returns false.
     */
    protected void onAdsBlocked() {}

    public String getBuildType() {
        return "release";
    }

    /**
     * Returns -1 when no ad object exists, 1 after starting playback of a loaded ad, and 0 while
     * no ad is loaded.
     */
    protected final int showRewardedAd() {
        if (rewardedVideoAd == null) {
            return -1;
        }
        if (rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
    }

    @Override
    protected void onDestroy() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(activity);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(activity);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The ads decision is taken on every resume, so a trial that ended while the activity was
        // paused takes effect as soon as it returns.
        if (AdsPreferences.shouldShowAds(activity)) {
            onAdsAllowed();
        } else {
            onAdsBlocked();
        }
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(activity);
        }
        super.onResume();
    }


}
