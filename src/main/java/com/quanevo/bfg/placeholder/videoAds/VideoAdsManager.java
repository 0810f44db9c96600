/*
 * Connects ad handling to the activity lifecycle callbacks and routes every ad request onto the UI
 * thread. onCreate builds the AppLovinMaxService and calls its Create. Pause and resume are
 * forwarded to the service, and each show or load method wraps the matching service call in
 * runOnUiThread.
 */
package com.quanevo.bfg.placeholder.videoAds;

import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.billing.ActivityObserver;
import com.quanevo.bfg.placeholder.videoAds.AppLovinMax.AppLovinMaxService;

public class VideoAdsManager extends ActivityObserver {
    /**
     * Null until onCreate runs. Any other method called before then fails inside its posted
     * runnable, or directly in the case of onPause and onResume.
     */
    private VideoAdsService m_VideoAdsService = null;

    @Override
    public void onCreate() {
        m_VideoAdsService = new AppLovinMaxService(GameActivity.getGameActivity());
        m_VideoAdsService.Create();
    }

    @Override
    public void onPause() {
        // AppLovinMaxService does not override these hooks, so they reach the empty base methods.
        m_VideoAdsService.onPause();
    }

    @Override
    public void onResume() {
        m_VideoAdsService.onResume();
    }

    public void showBannerAds(final boolean isVisible) {
        // runOnUiThread runs the call at once when already on the UI thread and posts it
        // otherwise, so callers may be on any thread.
        GameActivity.getGameActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_VideoAdsService.showBannerAds(isVisible);
            }
        });
    }

    public void showVideoAds() {
        GameActivity.getGameActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_VideoAdsService.showVideoAds();
            }
        });
    }

    public void showVideoAds(final String placement) {
        GameActivity.getGameActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_VideoAdsService.showVideoAds(placement);
            }
        });
    }

    public void loadInterstitialAds() {
        GameActivity.getGameActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_VideoAdsService.loadInterstitialAds();
            }
        });
    }

    public void showInterstitialAds(final String placementName) {
        GameActivity.getGameActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_VideoAdsService.showInterstitialAds(placementName);
            }
        });
    }

    public void showInterstitialAds() {
        GameActivity.getGameActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_VideoAdsService.showInterstitialAds();
            }
        });
    }
}
