/*
 * Drives the native engine from the GL render thread. The resource and permission callbacks and
 * onSurfaceChanged set readiness flags, and each frame checks them. Once all flags hold and the
 * screen is interactive, the native init runs with the stored surface size and purchases are
 * fetched. After that, every frame drains queued input, then queued native messages, then renders,
 * all under the input processor's force-input lock.
 */
package com.quanevo.bfg.placeholder;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.quanevo.bfg.placeholder.input.GameInputProcessor;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GameViewRender implements GLSurfaceView.Renderer
{
    /**
     * Native init waits until these three flags are all true; m_bNativeInited then stops any
     * further attempt.
     */
    private boolean m_bResourcesReady = false;
    private boolean m_bSurfaceReady = false;
    private boolean m_bNativeInited = false;
    private boolean m_bPermissionReady = false;
    private GameInputProcessor  m_GameInputProcessor;
    private GameNativeMsgProcessor m_GameNativeMsgProcessor;

    private int m_nSurfaceWidth = 0;
    private int m_nSurfaceHeight = 0;

    public GameViewRender()
    {
        super();
    }

    public void SetGameViewInputProcessor(GameInputProcessor gameInputProcessor)
    {
        m_GameInputProcessor = gameInputProcessor;
    }

    public void SetGameNativeMsgProcessor(GameNativeMsgProcessor gameNativeMsgProcessor)
    {
        m_GameNativeMsgProcessor = gameNativeMsgProcessor;
    }

    public void onResourcesReady()
    {
        m_bResourcesReady = true;
    }

    public void onPermissionReady()
    {
        m_bPermissionReady = true;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config)                         //when activity goes to Paused stage, this method  is called and  OpenGL surface is freed(knows as well) the app returns->this method is called
     {
        Log.d("GameViewRender", "onSurfaceCreated");
        GameCoreLib.onSurfaceCreated();
        // The view size read here is provisional; onSurfaceChanged overwrites it with the real
        // surface size.
        m_nSurfaceWidth = GameActivity.getGameActivity().mView.getWidth();
        m_nSurfaceHeight = GameActivity.getGameActivity().mView.getHeight();
    }

    public void onSurfaceChanged(GL10 gl, int nWidth, int nHeight)                  //when surface is resized for some reason like ScreenShot Taking. Before displaying the app It executes this method
    {
        Log.d("GameViewRender", "onSurfaceChanged");
        // Only this callback marks the surface ready, so native init cannot run before a size from
        // here has been stored.
        m_bSurfaceReady = true;
        m_nSurfaceWidth = nWidth;
        m_nSurfaceHeight = nHeight;
        GameCoreLib.onSurfaceChanged(nWidth, nHeight);
    }

    public boolean isInteractive()
    {
        // Uses isInteractive on API 20 and later and isScreenOn below it; init keeps waiting while
        // this returns false.
        PowerManager pm = (PowerManager) App.getApp().getApplicationContext().getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = false; // check if screen is on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = pm.isInteractive();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = pm.isScreenOn();
        }
        return isScreenOn;
    }

    /**
     * Runs every frame until init succeeds. The screen-state query is reached only after the cheap
     * flag checks pass.
     */
    private void checkForNativeInit()
    {
        if (m_bNativeInited)
            return;

        if (!m_bResourcesReady)
            return;

        if (!m_bSurfaceReady)
            return;

        if (!m_bPermissionReady)
            return;

        if (!isInteractive())
            return;

        // This UI work comes before initNative, so if init throws, these calls repeat on the next
        // frame's attempt.
        GameActivity.getGameActivity().hideProgressBar();
        GameActivity.getGameActivity().showMoreGamesScreen();

        initNative();
        GameActivity.getGameActivity().m_BillingService.getPurchases();
    }

    private void initNative()
    {
        // The native side receives slash-separated package paths, e.g. com.quanevo.analytics
        // becomes com/quanevo/analytics.
        String srPackageName = "com.quanevo.bfg.placeholder".replace('.', '/');
        String srAnalyticsPackageName = "com.quanevo.analytics".replace('.', '/');

        GameCoreLib.init(srPackageName, srAnalyticsPackageName, m_nSurfaceWidth, m_nSurfaceHeight);

        // Set only after init returns, so an exception inside init leaves it false and the next
        // frame tries again.
        m_bNativeInited = true;

        // Writes 0 under the m_StartFailed key once native init has succeeded.
        SharedPreferences.Editor editor = GameActivity.m_SharedPreferences.edit();
        editor.putInt(GameActivity.m_StartFailed, 0);
        editor.apply();
    }

    public void onDrawFrame(GL10 gl)                                                //the same as FRAME On_PAINT method
    {
        try
        {
            // The lock is held across init, input, message dispatch and render, so anything else
            // taking this lock waits for the whole frame.
            m_GameInputProcessor.lockForceInput();

            try
            {
                checkForNativeInit();

                if (m_bNativeInited)
                {
                    m_GameInputProcessor.processInputEvents();
                    m_GameNativeMsgProcessor.processMessages();
                    GameCoreLib.render();
                }
            }
            catch (Exception e)
            {
                Log.e("App", "Exception: " + Log.getStackTraceString(e) );
            }
            finally
            {
                m_GameInputProcessor.unlockForceInput();
            }
        }
        catch (Exception e)
        {
            Log.e("App", "Exception: " + Log.getStackTraceString(e) );
        }
    }
}
