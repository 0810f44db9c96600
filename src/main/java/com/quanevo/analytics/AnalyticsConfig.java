/*
 * Holds the analytics settings that AdjustAnalyticsWrapper reads: the Adjust app tokens for the
 * Amazon and Google stores, the debug flag, the events asset name and the store platform. Every
 * string starts empty and debug starts false, so unset values lead to the Google token and the
 * production environment.
 */
package com.quanevo.analytics;

public class AnalyticsConfig {
    private String m_AdjustAppTokenAmazon = "";
    private String m_AdjustAppTokenGoogle = "";
    private boolean m_Debug = false;
    /**
     * Asset name opened through the application's AssetManager, relative to the assets folder.
     */
    private String m_AdjustEventsConfig = "";
    /**
     * Compared against "AMAZON_APPSTORE" to choose the Amazon token.
     */
    private String m_StorePlatform = "";
    private String m_AppsFlyerKey = "";

    public void setADJUST_APP_TOKEN_AMAZON(String token) {
        m_AdjustAppTokenAmazon = token;
    }

    public String getADJUST_APP_TOKEN_AMAZON() {
        return m_AdjustAppTokenAmazon;
    }

    public void setADJUST_APP_TOKEN_GOOGLE(String token) {
        m_AdjustAppTokenGoogle = token;
    }

    public String getADJUST_APP_TOKEN_GOOGLE() {
        return m_AdjustAppTokenGoogle;
    }

    public void setDEBUG(boolean debug) {
        m_Debug = debug;
    }

    public boolean getDEBUG() {
        return m_Debug;
    }

    public void setADJUST_EVENTS_CONFIG(String assetName) {
        m_AdjustEventsConfig = assetName;
    }

    public String getADJUST_EVENTS_CONFIG() {
        return m_AdjustEventsConfig;
    }

    public void setSTORE_PLATFORM(String storePlatform) {
        m_StorePlatform = storePlatform;
    }

    public String getSTORE_PLATFORM() {
        return m_StorePlatform;
    }

    public void setAPPSFLYER_KEY(String key) {
        m_AppsFlyerKey = key;
    }
}
