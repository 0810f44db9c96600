/*
 * Implements VideoAdsService on top of the AppLovin MAX SDK by delegating to one listener per ad
 * format. The constructor builds the banner, rewarded and interstitial listeners, and each one
 * starts its first load. Create then sets the mediation provider and initializes the SDK. The show
 * and load methods only log and forward.
 */
package com.quanevo.bfg.placeholder.videoAds.AppLovinMax;

import android.app.Activity;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.quanevo.bfg.placeholder.App;
import com.quanevo.bfg.placeholder.Util;
import com.quanevo.bfg.placeholder.videoAds.VideoAdsService;

public class AppLovinMaxService extends VideoAdsService {
    private final String TAG = AppLovinMaxService.class.getSimpleName();
    private final String MAX_MEDIATION_PROVIDER = "max";

    private Activity m_Activity;
    private AppLovinMaxBannerListener m_BannerListener;
    private AppLovinMaxVideoListener m_VideoListener;
    private AppLovinMaxInterstitialListener m_InterstitialListener;

    public AppLovinMaxService(Activity activity) {
        this.m_Activity = activity;
        // Each listener creates its ad object against GameActivity.getGameActivity(), so that call
        // must already return the activity.
        m_BannerListener = new AppLovinMaxBannerListener();
        m_VideoListener = new AppLovinMaxVideoListener();
        m_InterstitialListener = new AppLovinMaxInterstitialListener();
    }

    public void Create() {
        App app = App.getApp();
        AppLovinSdk.getInstance(app).setMediationProvider(MAX_MEDIATION_PROVIDER);
        // The initialization callback is empty, so nothing here waits for the SDK to be ready.
        AppLovinSdk.initializeSdk(app, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
            }
        });
    }

    public void showBannerAds(final boolean visible) {
        Util.debugLog(TAG, "showBannerAds");
        m_BannerListener.setIsVisible(visible);
    }

    public void showVideoAds() {
        Util.debugLog(TAG, "showVideoAds");
        m_VideoListener.showAd();
    }

    /**
     * The placement is only logged; the same rewarded ad is shown as in the no-argument form.
     */
    public void showVideoAds(final String placement) {
        Util.debugLog(TAG, "showVideoAds with placement: " + placement);
        m_VideoListener.showAd();
    }

    public void loadInterstitialAds() {
        Util.debugLog(TAG, "loadInterstitialAds");
        m_InterstitialListener.loadAd();
    }

    public void showInterstitialAds() {
        Util.debugLog(TAG, "showInterstitialAds");
        m_InterstitialListener.showAd();
    }

    /**
     * As with video, the placement is only logged.
     */
    public void showInterstitialAds(final String placement) {
        Util.debugLog(TAG, "showInterstitialAds with placement: " + placement);
        m_InterstitialListener.showAd();
    }
}
