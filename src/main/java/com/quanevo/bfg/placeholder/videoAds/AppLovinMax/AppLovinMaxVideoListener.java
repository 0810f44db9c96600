/*
 * Manages one rewarded video ad from the AppLovin MAX SDK. Construction gets the ad object for the
 * unit and starts loading. When a video completes, the game is told through its native message
 * queue. Hiding the ad or a display failure loads the next one, and failed loads retry with a
 * growing delay driven by m_retryAttempt.
 */
package com.quanevo.bfg.placeholder.videoAds.AppLovinMax;

import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.GameNativeMsgProcessor;
import com.quanevo.bfg.placeholder.Util;

import java.util.concurrent.TimeUnit;

public class AppLovinMaxVideoListener implements MaxRewardedAdListener {
    private final String TAG = AppLovinMaxVideoListener.class.getSimpleName();
    private MaxRewardedAd m_rewardedAd;
    /**
     * Number of load failures in a row; onAdLoaded sets it back to 0.
     */
    private int m_retryAttempt;

    AppLovinMaxVideoListener() {
        final String ad_unit_id = "0000000000000000";
        Util.debugLog(TAG, "AppLovinMaxVideoListener with AD Unit: " + ad_unit_id);
        m_rewardedAd = MaxRewardedAd.getInstance(ad_unit_id, GameActivity.getGameActivity());
        m_rewardedAd.setListener(this);
        m_rewardedAd.loadAd();
    }

    @Override
    public void onRewardedVideoStarted(final MaxAd ad) {
        Util.debugLog(TAG, "onRewardedVideoStarted");
    }

    /**
     * The game is notified here, when playback completes, and not from onUserRewarded.
     */
    @Override
    public void onRewardedVideoCompleted(final MaxAd ad) {
        Util.debugLog(TAG, "onRewardedVideoCompleted");
        // Tell the game that the rewarded video finished
        GameActivity.getGameActivity().m_GameNativeMsgProcessor.pushMessage(GameNativeMsgProcessor.EMsgBFG_OnVideoAdsShowed);
    }

    /**
     * Logs only; no message is pushed for the reward itself.
     */
    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
        Util.debugLog(TAG, "onUserRewarded");
    }

    @Override
    public void onAdLoaded(final MaxAd ad) {
        Util.debugLog(TAG, "onAdLoaded");
        // Reset retry attempt
        m_retryAttempt = 0;
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {
        Util.debugLog(TAG, "onAdDisplayed");
    }

    @Override
    public void onAdHidden(final MaxAd ad) {
        Util.debugLog(TAG, "onAdHidden");
        // Rewarded ad is hidden. Pre-load the next ad
        m_rewardedAd.loadAd();
    }

    @Override
    public void onAdClicked(final MaxAd ad) {
        Util.debugLog(TAG, "onAdClicked");
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        Util.debugLog(TAG, "onAdLoadFailed with error: " + error.toString());
        // Rewarded ad failed to load
        // Retry with exponentially higher delays up to a maximum delay (in this case 64 seconds)

        this.m_retryAttempt++;
        // Same schedule as the other formats, 2^min(6, n) seconds, so the third failure in a row
        // waits 8 s and the tenth waits 64 s.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, this.m_retryAttempt)));

        // The Handler binds to the looper of the thread delivering this callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                m_rewardedAd.loadAd();
            }
        }, delayMillis);
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        Util.debugLog(TAG, "onAdDisplayFailed with error: " + error.toString());
        // Rewarded ad failed to display. Load the next ad
        m_rewardedAd.loadAd();
    }

    /**
     * Shows the ad without checking that a load has finished; the null check only covers a missing
     * ad object.
     */
    public void showAd() {
        Util.debugLog(TAG, "showAd");
        if (m_rewardedAd == null)
            return;
        m_rewardedAd.showAd();
    }
}
