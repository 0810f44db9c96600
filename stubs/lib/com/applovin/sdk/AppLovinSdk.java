// Stand-in for the AppLovin SDK's AppLovinSdk (ad service, not reachable here): the one SDK instance, its
// mediation provider, and the start that reports on the main thread that the SDK is ready.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {
    private static final String TAG = "AppLovinSdk";
    private static AppLovinSdk s_Instance;

    private String m_MediationProvider;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (s_Instance == null)
            s_Instance = new AppLovinSdk();
        return s_Instance;
    }

    public void setMediationProvider(String provider) {
        m_MediationProvider = provider;
    }

    public static void initializeSdk(Context context, final SdkInitializationListener listener) {
        final AppLovinSdk sdk = getInstance(context);
        // Always reports success here; the real SDK contacts its servers first.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "initialized, mediation provider " + sdk.m_MediationProvider);
                listener.onSdkInitialized(new AppLovinSdkConfiguration());
            }
        });
    }
}
