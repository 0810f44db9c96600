/*
 * A full-screen OpenGL ES 1 view that renders continuously through GameViewRender and forwards
 * touches and focus changes to a GameInputProcessor. The renderer holds the same processor, so
 * queued input is consumed on the render thread. The view also passes readiness signals and the
 * native message processor on to the renderer.
 */
package com.quanevo.bfg.placeholder;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.quanevo.bfg.placeholder.input.GameInputProcessor;

public class GameView extends GLSurfaceView 
{    
	public GameViewRender   m_GameViewRender;
	public GameInputProcessor m_GameInputProcessor;

	public GameView(Context context) 
	{
		super(context);
		setSystemUiVisibility(SYSTEM_UI_FLAG_IMMERSIVE | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		m_GameInputProcessor = new GameInputProcessor();           
		setEGLContextClientVersion(1);

		m_GameViewRender = new GameViewRender();
		m_GameViewRender.SetGameViewInputProcessor(m_GameInputProcessor);

		setRenderer(m_GameViewRender);

		setRenderMode(RENDERMODE_CONTINUOUSLY);

		// Keeps the GL context across a pause where the device allows it, so native GL state need
		// not be rebuilt on resume.
		setPreserveEGLContextOnPause(true);
	}

	/**
	 * This is not View's three-argument focus callback. Here it is called from onPause and
	 * onResume, so the input processor learns when the game leaves or regains the foreground.
	 */
	protected void onFocusChanged(boolean hasFocus) 
	{
		m_GameInputProcessor.onFocusChanged(hasFocus);

		if(hasFocus)
			hideSystemUI();
	}

	public void onPause() 
	{
		super.onPause();

		onFocusChanged(false);
	}

	public void onResume() 
	{
		super.onResume();

		onFocusChanged(true);
	}

	public boolean onTouchEvent(MotionEvent event) 
	{
		m_GameInputProcessor.onTouchEvent(event);
		// Returning true for every touch keeps the rest of each gesture coming to this view.
		return true;
	}

	public void onObbResourceReady()
	{
		m_GameViewRender.onResourcesReady();
	}

	public void onViewPermissionReady()
	{
		m_GameViewRender.onPermissionReady();
	}


	public void SetGameNativeMsgProcessor(GameNativeMsgProcessor gameNativeMsgProcessor)
	{
		m_GameViewRender.SetGameNativeMsgProcessor(gameNativeMsgProcessor);
	}

	/**
	 * Unlike the constructor, this uses the sticky immersive flag, so bars revealed by a swipe
	 * hide again on their own.
	 */
	public void hideSystemUI() 
	{
		int flags = (SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_STABLE
				| SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		setSystemUiVisibility(flags);
	}
}
