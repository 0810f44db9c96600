package com.quanevo.bfg.placeholder;

public class ObbProvider
{
    // Constant names must match the strings passed to valueOf
    enum ObbProviderType
    {
        INTERNAL_APK,
        EXTERNAL,
        GOOGLE,
        GOOGLE_PLAY_ASSET_DELIVERY
    };

    /**
     * valueOf throws IllegalArgumentException for a string that names no constant.
     */
    static ObbProviderType getObbProviderType(){
        return ObbProviderType.valueOf(getObbProviderTypeString());
    }

    static String getObbProviderTypeString()
    {
        return "GOOGLE";
    }
}
