// Stand-in for the Google Mobile Ads SDK's RewardedVideoAd: every load succeeds at once and show
// plays nothing. It never grants a reward by itself; only deliverReward, called by a test, does.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private boolean loaded;
    // Videos shown and not yet rewarded: a reward is only earned by a video that was shown.
    private int shownUnrewarded;

    /** Use MobileAds.getRewardedVideoAdInstance, which keeps one instance per application. */
    public RewardedVideoAd() {
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /** Loads at once and calls onRewardedVideoAdLoaded. */
    public void loadAd(String adUnitId, AdRequest request) {
        loaded = true;
        RewardedVideoAdListener current = listener;
        if (current != null) {
            current.onRewardedVideoAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Does nothing unless loaded. Otherwise opened, started, closed; the ad is used up. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        shownUnrewarded++;
        RewardedVideoAdListener current = listener;
        if (current != null) {
            current.onRewardedVideoAdOpened();
            current.onRewardedVideoStarted();
            current.onRewardedVideoAdClosed();
        }
    }

    /**
     * Test hook: the stand-in has no ad network, so only a test's call grants a reward. Calls the
     * listener's onRewarded with a RewardItem of this type and amount, once per video shown.
     */
    public void deliverReward(final String type, final int amount) {
        RewardedVideoAdListener current = listener;
        if (current != null && shownUnrewarded > 0) {
            shownUnrewarded--;
            current.onRewarded(new RewardItem() {
                @Override
                public String getType() {
                    return type;
                }

                @Override
                public int getAmount() {
                    return amount;
                }
            });
        }
    }

    public void pause(Context context) {
    }

    public void resume(Context context) {
    }

    /** Drops the listener and any loaded ad. */
    public void destroy(Context context) {
        listener = null;
        loaded = false;
    }
}
