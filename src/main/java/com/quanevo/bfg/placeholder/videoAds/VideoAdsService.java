/*
 * Base type for ad providers: the lifecycle hooks default to doing nothing, while a subclass must
 * supply every banner, rewarded video and interstitial operation.
 */
package com.quanevo.bfg.placeholder.videoAds;

public abstract class VideoAdsService {
    public void Create() {}
    public void onPause() {}
    public void onResume() {}
    public abstract void showBannerAds(final boolean visible);
    public abstract void showVideoAds();
    public abstract void showVideoAds(final String placement);
    public abstract void loadInterstitialAds();
    public abstract void showInterstitialAds();
    public abstract void showInterstitialAds(final String placement);
}
