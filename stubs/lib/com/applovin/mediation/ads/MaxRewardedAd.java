// Stand-in for the AppLovin MAX SDK's MaxRewardedAd (ad service, not served here): one instance per ad unit;
// loadAd "loads" an ad, showAd "plays" it to the end. Listener calls come on the main thread in the SDK's order.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {
    private static final String TAG = "MaxRewardedAd";
    private static final Map<String, MaxRewardedAd> s_Instances = new HashMap<>();

    private final String m_AdUnitId;
    private final Handler m_Handler = new Handler(Looper.getMainLooper());
    private MaxRewardedAdListener m_Listener;
    private MaxAd m_LoadedAd;

    private MaxRewardedAd(String adUnitId) {
        m_AdUnitId = adUnitId;
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = s_Instances.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            s_Instances.put(adUnitId, ad);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        m_Listener = listener;
    }

    public void loadAd() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                m_LoadedAd = new MaxAd(m_AdUnitId, "REWARDED");
                Log.i(TAG, "loaded " + m_LoadedAd);
                m_Listener.onAdLoaded(m_LoadedAd);
            }
        });
    }

    public void showAd() {
        final MaxAd ad = m_LoadedAd;
        m_LoadedAd = null;
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                if (ad == null) {
                    m_Listener.onAdDisplayFailed(null, new MaxError(-24, "Attempting to show ad when not ready"));
                    return;
                }
                Log.i(TAG, "showing " + ad);
                m_Listener.onAdDisplayed(ad);
                m_Listener.onRewardedVideoStarted(ad);
                m_Listener.onRewardedVideoCompleted(ad);
                m_Listener.onUserRewarded(ad, new MaxReward("", 0));
                m_Listener.onAdHidden(ad);
            }
        });
    }
}
