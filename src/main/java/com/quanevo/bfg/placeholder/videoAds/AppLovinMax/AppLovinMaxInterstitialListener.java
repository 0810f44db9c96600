/*
 * Holds one interstitial ad from the AppLovin MAX SDK and keeps a loaded ad ready. Construction
 * starts the first load, and hiding the ad or failing to display it loads the next one. Load
 * failures retry after a growing delay. loadAd and showAd are the entry points for callers.
 */
package com.quanevo.bfg.placeholder.videoAds.AppLovinMax;

import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.Util;

import java.util.concurrent.TimeUnit;

public class AppLovinMaxInterstitialListener implements MaxAdListener {
    private final String TAG = AppLovinMaxInterstitialListener.class.getSimpleName();
    private MaxInterstitialAd m_interstitialAd;
    /**
     * Consecutive load failures since the last success; this count drives the retry delay.
     */
    private int m_retryAttempt;

    AppLovinMaxInterstitialListener() {
        final String ad_unit_id = "0000000000000000";
        Util.debugLog(TAG, "AppLovinMaxInterstitialListener with AD Unit: " + ad_unit_id);
        m_interstitialAd = new MaxInterstitialAd(ad_unit_id, GameActivity.getGameActivity());
        m_interstitialAd.setListener(this);
        m_interstitialAd.loadAd();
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
        // Interstitial ad is hidden. Pre-load the next ad
        m_interstitialAd.loadAd();
    }

    @Override
    public void onAdClicked(final MaxAd ad) {
        Util.debugLog(TAG, "onAdClicked");
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        Util.debugLog(TAG, "onAdLoadFailed with error: " + error.toString());

        // Retry with exponentially higher delays up to a maximum delay (in this case 64 seconds)
        this.m_retryAttempt++;
        // For failures 1 to 5 the delay is 2, 4, 8, 16 and 32 seconds. From the sixth on, Math.min
        // caps the exponent at 6, giving 64 s.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, this.m_retryAttempt)));

        // Posted on the looper of the thread running this callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                m_interstitialAd.loadAd();
            }
        }, delayMillis);
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        Util.debugLog(TAG, "onAdDisplayFailed with error: " + error.toString());
        // Interstitial ad failed to display. Load the next ad
        m_interstitialAd.loadAd();
    }

    /**
     * Requests a load directly, outside the retry schedule, and does not reset m_retryAttempt.
     */
    public void loadAd() {
        Util.debugLog(TAG, "loadAd");
        m_interstitialAd.loadAd();
    }

    public void showAd() {
        Util.debugLog(TAG, "showAd");
        // showAd is called without checking that a load has finished.
        if (this.m_interstitialAd == null)
            return;
        this.m_interstitialAd.showAd();
    }
}
