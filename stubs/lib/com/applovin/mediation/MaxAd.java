// Stand-in for the AppLovin MAX SDK's MaxAd (ad service, not reachable here): one loaded ad of an ad unit.
package com.applovin.mediation;

/**
 * Unlike the SDK's MaxAd, this has no getters.
 */
public class MaxAd {
    private final String m_AdUnitId;
    private final String m_Format;

    public MaxAd(String adUnitId, String format) {
        m_AdUnitId = adUnitId;
        m_Format = format;
    }

    @Override
    public String toString() {
        return "MaxAd{adUnitId=" + m_AdUnitId + ", format=" + m_Format + "}";
    }
}
