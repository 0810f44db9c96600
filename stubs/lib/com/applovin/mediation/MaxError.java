// Stand-in for the AppLovin MAX SDK's MaxError (ad service, not reachable here): why an ad failed.
package com.applovin.mediation;

/**
 * Unlike the SDK's MaxError, this has no getCode or getMessage.
 */
public class MaxError {
    private final int m_Code;
    private final String m_Message;

    public MaxError(int code, String message) {
        m_Code = code;
        m_Message = message;
    }

    @Override
    public String toString() {
        return "MaxError{code=" + m_Code + ", message=" + m_Message + "}";
    }
}
