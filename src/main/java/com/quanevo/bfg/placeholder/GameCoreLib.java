/*
 * Loads the native libraries when the class is first used, and exposes the native engine's entry
 * points as static methods. These cover startup with resource paths and surface size, per-frame
 * rendering, surface callbacks, input events, config results, and numbered messages carrying zero,
 * one or two strings. Two Java helpers let callers open or close the on-screen text field through
 * the activity's command handler.
 */
package com.quanevo.bfg.placeholder;

import android.util.Log;

public class GameCoreLib 
{
    static
    {
        // Dependencies load before the engine. If any load fails, the rest are skipped and the
        // error is only logged, so a later call to a native method here throws
        // UnsatisfiedLinkError.
        try
        {
            System.loadLibrary("bass");
            System.loadLibrary("avformat");
            System.loadLibrary("avcodec");
            System.loadLibrary("avutil");
            System.loadLibrary("swscale");
            System.loadLibrary("gamecore");
        }
        catch (UnsatisfiedLinkError e)
        {
            Log.e("JNI", "ERROR: loadLibrary: " + e.getMessage());
        }
        Log.d("TEST_LOG", "gamecore load");
    }

    public native static void init(String srResourcesPath, String srAnalyticsPath, int nWidth, int nHeight);
    public native static void render();
    public native static void onInputEvent(int nType, int nButton, int nX, int nY, int nScanCode, int nKeyCode, int nUnicode, int nPressure);
    public native static void onInputMultitouchEvent(int nType, int nX, int nY, int nButton, int nUnicode, int nIgnore2, int nIgnore3, int nIgnore4);
    public native static void onInputEventForce(int nButton, int nState);
    public native static void onSurfaceCreated();
    public native static void onSurfaceChanged(int nWidth, int nHeight);
    public native static void onMessage(int nID);

    public native static void onMessage1(int nID, String srArg);
    
    public native static void onMessage2(int nID, String srArg1, String srArg2);
    public native static void onFirebaseConfigFetchResult(int nResult, String[] srArgs, String[] pArgs);   
    public native static boolean shoudSendRevData();
    
    public native static void Sound_SetSoundMute(boolean bMute);
    
    /**
     * Reaches the command handler from the UI thread, while hideTextInput posts straight from the
     * calling thread.
     */
    public static void showTextInput(final String srText)
    {
        GameActivity.getGameActivity().runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                GameActivity.getGameActivity().commandHandler.post(new InputUtils.ShowTextInputTask(srText));
            }
        });
    }
    
    public static void hideTextInput()
    {
        GameActivity.getGameActivity().commandHandler.post(new InputUtils.HideTextInputTask());
    }
}
