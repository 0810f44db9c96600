/*
 * Creates a banner ad view from the AppLovin MAX SDK, attaches it to the activity's content root,
 * and keeps it loading. Construction starts the first load, and each failed load schedules another
 * after a delay that doubles with every consecutive failure. Visibility is switched from outside
 * without reloading.
 */
package com.quanevo.bfg.placeholder.videoAds.AppLovinMax;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.Util;

import java.util.concurrent.TimeUnit;

public class AppLovinMaxBannerListener implements MaxAdViewAdListener {
    private final String TAG = AppLovinMaxBannerListener.class.getSimpleName();
    private MaxAdView m_adView;
    /**
     * Counts consecutive load failures; onAdLoaded sets it back to 0, so the next failure starts
     * again at the shortest delay.
     */
    private int m_retryAttempt;

    AppLovinMaxBannerListener() {
        final String ad_unit_id = "0000000000000000";
        Util.debugLog(TAG, "AppLovinMaxBannerListener with AD Unit: " + ad_unit_id);
        m_adView = new MaxAdView(ad_unit_id, GameActivity.getGameActivity());
        m_adView.setListener(this);
        // Full parent width and a fixed height of 500 pixels.
        m_adView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 500));
        m_adView.setBackgroundColor(Color.TRANSPARENT);
        final ViewGroup rootView = GameActivity.getGameActivity().findViewById(android.R.id.content);
        rootView.addView(m_adView);
        m_adView.loadAd();
    }

    /**
     * INVISIBLE hides the banner but keeps its layout space; neither branch starts or stops
     * loading.
     */
    public void setIsVisible(boolean visible) {
        if (visible) {
            m_adView.setVisibility(View.VISIBLE);
        } else {
            m_adView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAdExpanded(final MaxAd ad) {
        Util.debugLog(TAG, "onAdExpanded");
    }

    @Override
    public void onAdCollapsed(final MaxAd ad) {
        Util.debugLog(TAG, "onAdCollapsed");
    }

    @Override
    public void onAdLoaded(final MaxAd ad) {
        Util.debugLog(TAG, "onAdLoaded");
        m_retryAttempt = 0;
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {
        Util.debugLog(TAG, "onAdDisplayed");
    }

    @Override
    public void onAdHidden(final MaxAd ad) {
        Util.debugLog(TAG, "onAdHidden");
    }

    @Override
    public void onAdClicked(final MaxAd ad) {
        Util.debugLog(TAG, "onAdClicked");
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        Util.debugLog(TAG, "onAdLoadFailed with error: " + error.toString());
        // Retry with exponentially higher delays up to a maximum
        // delay (in this case 64 seconds).
        this.m_retryAttempt++;
        // The delay is 2^min(6, attempts) seconds: 2, 4, 8, 16 and 32 s for the first five
        // failures, then 64 s for the sixth and every one after.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, this.m_retryAttempt)));
        // The no-argument Handler posts to the looper of the thread that delivers this callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                m_adView.loadAd();
            }
        }, delayMillis);

    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        Util.debugLog(TAG, "onAdDisplayFailed with error: " + error.toString());
        // A display failure reloads at once, without the backoff delay.
        m_adView.loadAd();
    }
}
