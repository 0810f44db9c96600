// Part of the AppLovin MAX SDK stand-in (ad service, not reachable here): what interstitial and rewarded ads share.
// loadAd "loads" an ad, showAd shows it until the user closes it. Listener calls come on the main thread in the
// SDK's order.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

abstract class FullScreenAd {
    private final String m_Tag;
    private final String m_AdUnitId;
    private final String m_Format;
    private final Handler m_Handler = new Handler(Looper.getMainLooper());
    protected MaxAdListener m_Listener;
    private MaxAd m_LoadedAd;

    FullScreenAd(String tag, String adUnitId, String format) {
        m_Tag = tag;
        m_AdUnitId = adUnitId;
        m_Format = format;
    }

    /**
     * Loading always succeeds here, unlike the SDK, where a load can fail through onAdLoadFailed.
     */
    public void loadAd() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                m_LoadedAd = new MaxAd(m_AdUnitId, m_Format);
                Log.i(m_Tag, "loaded " + m_LoadedAd);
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
                    m_Listener.onAdDisplayFailed(null, new MaxError(-24, "no ad loaded to show"));
                    return;
                }
                Log.i(m_Tag, "showing " + ad);
                m_Listener.onAdDisplayed(ad);
                played(ad);
                m_Listener.onAdHidden(ad);
            }
        });
    }

    /** What happens between the ad's display and its closing. */
    protected void played(MaxAd ad) {
    }
}
