// Stand-in for the AppLovin MAX SDK's MaxInterstitialAd (ad service, not served here): loadAd "loads" an ad,
// showAd shows it and the user closes it. Listener calls come on the main thread in the SDK's order.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

public class MaxInterstitialAd {
    private static final String TAG = "MaxInterstitialAd";

    private final String m_AdUnitId;
    private final Handler m_Handler = new Handler(Looper.getMainLooper());
    private MaxAdListener m_Listener;
    private MaxAd m_LoadedAd;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        m_AdUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        m_Listener = listener;
    }

    public void loadAd() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                m_LoadedAd = new MaxAd(m_AdUnitId, "INTER");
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
                m_Listener.onAdHidden(ad);
            }
        });
    }
}
