// Stand-in for the AppLovin MAX SDK's MaxInterstitialAd (ad service, not reachable here): loadAd "loads" an ad,
// showAd shows it and the user closes it (FullScreenAd).
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends FullScreenAd {
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super("MaxInterstitialAd", adUnitId, "INTER");
    }

    public void setListener(MaxAdListener listener) {
        m_Listener = listener;
    }
}
