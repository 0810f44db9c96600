/*
 * Reports the store the build targets. The type string is fixed to GOOGLE_PLAY, and valueOf turns
 * it into the enum constant; any undeclared name would throw IllegalArgumentException.
 */
package com.quanevo.bfg.placeholder;

public class StorePlatform
{
    // Constant names must match the strings passed to valueOf
    enum StorePlatformType
    {
        UNKNOWN,
        GOOGLE_PLAY,
        AMAZON_APPSTORE,
        XIAOMI_MIAPPSTORE,
        ASCPlatform,
        QuickSDK,
        MarSDKPlatform
    };

    static StorePlatformType getStorePlatformType(){
        return StorePlatformType.valueOf(getStorePlatformTypeString());
    }

    static String getStorePlatformTypeString()
    {
        return "GOOGLE_PLAY";
    }
}
