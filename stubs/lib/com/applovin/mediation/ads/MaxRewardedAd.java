// Stand-in for the AppLovin MAX SDK's MaxRewardedAd (ad service, not reachable here): one instance per ad unit;
// loadAd "loads" an ad, showAd "plays" it to the end and rewards the user (FullScreenAd).
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends FullScreenAd {
    private static final Map<String, MaxRewardedAd> s_Instances = new HashMap<>();

    private MaxRewardedAd(String adUnitId) {
        super("MaxRewardedAd", adUnitId, "REWARDED");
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

    @Override
    protected void played(MaxAd ad) {
        MaxRewardedAdListener listener = (MaxRewardedAdListener) m_Listener;
        listener.onRewardedVideoStarted(ad);
        listener.onRewardedVideoCompleted(ad);
        // Empty label and amount 0 here; the real SDK passes the ad unit's configured reward.
        listener.onUserRewarded(ad, new MaxReward("", 0));
    }
}
