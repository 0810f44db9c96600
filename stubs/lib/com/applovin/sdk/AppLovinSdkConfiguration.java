// Stand-in for the AppLovin SDK's AppLovinSdkConfiguration (ad service, not reachable here): the settings the SDK
// gets when it starts; the code reads none of them.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    AppLovinSdkConfiguration() {
    }
}
