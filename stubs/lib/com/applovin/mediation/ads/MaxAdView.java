// Stand-in for the AppLovin MAX SDK's MaxAdView (ad service, not reachable here): the banner view; loadAd "loads"
// an ad into it (onAdLoaded on the main thread; the SDK calls displayed/hidden for full-screen ads only).
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends FrameLayout {
    private static final String TAG = "MaxAdView";

    private final String m_AdUnitId;
    private final Handler m_Handler = new Handler(Looper.getMainLooper());
    private MaxAdViewAdListener m_Listener;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        m_AdUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        m_Listener = listener;
    }

    public void loadAd() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                MaxAd ad = new MaxAd(m_AdUnitId, "BANNER");
                Log.i(TAG, "loaded " + ad);
                // Always succeeds here; the real SDK can call onAdLoadFailed instead.
                m_Listener.onAdLoaded(ad);
            }
        });
    }
}
