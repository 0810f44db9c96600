// Stand-in for libgamecore: the native methods of GameCoreLib.
package engine;

import com.quanevo.bfg.placeholder.GameCoreLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GameCoreLib.class)
public class ShadowGameCoreLib
{
    @Implementation public static void init(String srResourcesPath, String srAnalyticsPath, int nWidth, int nHeight) { Engine.call("init", srResourcesPath, srAnalyticsPath, nWidth, nHeight); }
    @Implementation public static void render() { Engine.call("render"); }
    @Implementation public static void onInputEvent(int nType, int nButton, int nX, int nY, int nScanCode, int nKeyCode, int nUnicode, int nPressure) { Engine.call("onInputEvent", nType, nButton, nX, nY, nScanCode, nKeyCode, nUnicode, nPressure); }
    @Implementation public static void onInputMultitouchEvent(int nType, int nX, int nY, int nButton, int nUnicode, int nIgnore2, int nIgnore3, int nIgnore4) { Engine.call("onInputMultitouchEvent", nType, nX, nY, nButton, nUnicode, nIgnore2, nIgnore3, nIgnore4); }
    @Implementation public static void onInputEventForce(int nButton, int nState) { Engine.call("onInputEventForce", nButton, nState); }
    @Implementation public static void onSurfaceCreated() { Engine.call("onSurfaceCreated"); }
    @Implementation public static void onSurfaceChanged(int nWidth, int nHeight) { Engine.call("onSurfaceChanged", nWidth, nHeight); }
    @Implementation public static void onMessage(int nID) { Engine.call("onMessage", nID); }
    @Implementation public static void onMessage1(int nID, String srArg) { Engine.call("onMessage1", nID, srArg); }
    @Implementation public static void onMessage2(int nID, String srArg1, String srArg2) { Engine.call("onMessage2", nID, srArg1, srArg2); }
    @Implementation public static void onFirebaseConfigFetchResult(int nResult, String[] srArgs, String[] pArgs) { Engine.call("onFirebaseConfigFetchResult", nResult, srArgs, pArgs); }
    /**
     * Answers with Engine.sendRevData, which is false unless a test sets it, instead of the native
     * core's decision; every other method here only records its call and does nothing more.
     */
    @Implementation public static boolean shoudSendRevData() { Engine.call("shoudSendRevData"); return Engine.sendRevData; }
    @Implementation public static void Sound_SetSoundMute(boolean bMute) { Engine.call("Sound_SetSoundMute", bMute); }
}
