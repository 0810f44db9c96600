/*
 * Application subclass that stores itself in a static field and installs MultiDex. At creation it
 * builds an AnalyticsConfig and passes it to AnalyticsWrapper.init. The config holds the Adjust
 * tokens, debug off, the events file, the store platform and the AppsFlyer key. onCreate logs and
 * notifies DexBridge first, then runs safedk_App_onCreate. That method calls the framework
 * onCreate before configuring analytics.
 */
package com.quanevo.bfg.placeholder;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.quanevo.analytics.AnalyticsConfig;
import com.quanevo.analytics.AnalyticsWrapper;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class App extends MultiDexApplication {
    protected static App app = null;

    public static App getApp() {
        return app;
    }

    // Original onCreate body, invoked from the SafeDK-instrumented onCreate
    public static void safedk_App_onCreate(App application) {
        // Set first so that code running during initialization can get this instance from getApp.
        app = application;
        application.super$onCreate();

        Log.d("App", "onCreate");

        AnalyticsConfig mConfig = new AnalyticsConfig();
        mConfig.setADJUST_APP_TOKEN_AMAZON("000000000000");
        mConfig.setADJUST_APP_TOKEN_GOOGLE("000000000000");
        mConfig.setDEBUG(false);
        mConfig.setADJUST_EVENTS_CONFIG("adjust_events.json");
        mConfig.setSTORE_PLATFORM("GOOGLE_PLAY");
        mConfig.setAPPSFLYER_KEY("YOUR_APPSFLYER_DEV_KEY");

        // GameActivity.m_SharedPreferences is read from its static field at this moment, during
        // application start.
        AnalyticsWrapper.init(application, GameActivity.m_SharedPreferences, mConfig);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files before onCreate, so classes outside the main dex can
        // resolve.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/quanevo/bfg/placeholder/App;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        safedk_App_onCreate(this);
    }

    /**
     * A static method cannot call super.onCreate, so this private helper gives safedk_App_onCreate
     * access to the framework implementation.
     */
    private void super$onCreate() {
        super.onCreate();
    }
}
