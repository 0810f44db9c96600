/*
 * Queues touch, two-finger, key and focus events from UI callbacks and later replays them to the
 * native game core in the order they arrived. onTouchEvent, onKeyEvent and onFocusChanged append
 * to one shared list under m_mutex. processInputEvents drains that list under the same lock,
 * forwards each entry to GameCoreLib and then clears it. The point where each finger went down is
 * remembered by pointer id, so every later move or release can report where its gesture began.
 * Only pointer ids 0 and 1 are tracked.
 */
package com.quanevo.bfg.placeholder.input;

import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.quanevo.bfg.placeholder.App;
import com.quanevo.bfg.placeholder.GameCoreLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class GameInputProcessor
{
	/**
	 * Internal tags kept in CInputEvent.m_nType so processInputEvents can choose the matching
	 * subclass cast; they are separate from the action codes handed to the game.
	 */
	private static final int EInputEvent_TouchType = 0;
	private static final int EInputEvent_MultiTouchType = 1;
	private static final int EInputEvent_KeyType = 2;
	private static final int EInputEvent_FocusChangedType = 3;
	
	/**
	 * Action codes passed to the game core: key down and key up go in the action argument of
	 * onInputEvent, and focus codes go to onInputEventForce.
	 */
	public static final int EEventFocusLost = 5000;
	public static final int EEventFocusGain = 5010;
	public static final int EEventTypeKeyDown = 1000;
	public static final int EEventTypeKeyUp = 1010;

	/**
	 * Base queue entry; m_nType starts at -1 and each subclass constructor overwrites it, and an
	 * entry still at -1 matches no case in processInputEvents and is skipped.
	 */
	private class CInputEvent
	{
		public int m_nType;

		public CInputEvent() { m_nType = -1; }
	}
	
	/**
	 * One pointer's sample: its id, the MotionEvent action, the point where it went down and its
	 * current point.
	 */
	private class CInputTouchEvent extends CInputEvent
	{
		private int m_nID;
		private int m_nAction;
		private Point m_start;
		private Point m_pos;

		private CInputTouchEvent(
				int id,
				int action,
				Point start,
				Point pos)
		{
			super();

			m_nType = EInputEvent_TouchType;
			m_nID = id;
			m_nAction = action;
			m_start = start;
			m_pos = pos;
		}
	}
	
	/**
	 * Positions for one move during which pointers 0 and 1 are both down, each with its start
	 * point and current point.
	 */
	private class CInputMultiTouchEvent extends CInputEvent
	{
		Point m_Pointer0_start;
		Point m_Pointer0_pos;
		Point m_Pointer1_start;
		Point m_Pointer1_pos;

		private CInputMultiTouchEvent(
				Point _Pointer0_start,
				Point _Pointer0_pos,
				Point _Pointer1_start,
				Point _Pointer1_pos)
		{
			super();

			m_nType = EInputEvent_MultiTouchType;
			m_Pointer0_start = _Pointer0_start;
			m_Pointer0_pos = _Pointer0_pos;
			m_Pointer1_start = _Pointer1_start;
			m_Pointer1_pos = _Pointer1_pos;
		}
	}
	
	/**
	 * m_nUniKeyCode carries a character code for text input (for example 8 for backspace) and is
	 * -1 for hardware keys, whose Android key code is in m_nKeyCode.
	 */
	private class CInputKeyEvent extends CInputEvent
	{
		int m_nAction;
		private int m_nUniKeyCode;
		private int m_nKeyCode;
		
		private CInputKeyEvent(
				int action,
				int uniKeyCode,
				int keycode)
		{
			super();
			
			m_nType = EInputEvent_KeyType;
			m_nAction = action;
			m_nUniKeyCode = uniKeyCode;
			m_nKeyCode = keycode;
		}
	}
	
	private class FocusChangedEvent extends CInputEvent
	{
		int m_nAction;

		private FocusChangedEvent(int action)
		{
			super();

			m_nType = EInputEvent_FocusChangedType;
			m_nAction = action;
		}
	}

	/**
	 * Pending events; the on* methods append to it and processInputEvents empties it, always while
	 * holding m_mutex.
	 */
	private ArrayList< CInputEvent > m_vActiveInputEvents;
	/**
	 * Down points for pointer ids 0 and 1: added on down, removed on that pointer's up, and
	 * cleared on cancel.
	 */
	private Map< Integer, Point > m_vTouchBeginPoints;
	private final ReentrantLock m_mutex = new ReentrantLock();
	/**
	 * Taken only through lockForceInput and unlockForceInput; nothing else in this class locks it.
	 */
	private final ReentrantLock m_mutexForce = new ReentrantLock();

	public GameInputProcessor()
	{
		m_vActiveInputEvents = new ArrayList< CInputEvent >();
		m_vTouchBeginPoints = new HashMap< Integer, Point >();
	}
	
	/**
	 * The focus event is queued for the game, but the music stream and game sound are muted or
	 * unmuted right away, muted on loss and unmuted on gain.
	 */
	public void onFocusChanged(boolean hasFocus)
	{
		try
		{
			m_mutex.lock();

			try
			{
				int nEvent = hasFocus ? EEventFocusGain : EEventFocusLost;

				FocusChangedEvent event = new FocusChangedEvent(nEvent);

				m_vActiveInputEvents.add(event);

				AudioManager am = (AudioManager)App.getApp().getBaseContext().getSystemService(Context.AUDIO_SERVICE);

				am.setStreamMute(AudioManager.STREAM_MUSIC, !hasFocus);

				GameCoreLib.Sound_SetSoundMute(! hasFocus);
			}
			finally
			{
				m_mutex.unlock();
			}
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed so the UI callback never throws; by then the focus
			// event may already be queued.
			Log.e("App", "Exception: " + Log.getStackTraceString(e));
		}
	}

	public void onTouchEvent(MotionEvent event)
	{
		try
		{
			m_mutex.lock();

			try
			{
				// The action index names the pointer that went down or up; coordinates are
				// truncated to ints.
				int actionIndex = event.getActionIndex();
				int pointerId = event.getPointerId(actionIndex);
				int pointerIndex = actionIndex;
				int pointerCount;
				int action = event.getActionMasked();
				int id;

				int x = (int)event.getX(actionIndex);
				int y = (int)event.getY(actionIndex);

				switch (action)
				{
					// A move carries every active pointer, so positions are collected by id
					// instead of by action index. With ids 0 and 1 down it queues one two-finger
					// entry; with only id 0 down and a pointer count of 1 it queues a single touch
					// entry; with id 1 down alone it queues nothing.
					case MotionEvent.ACTION_MOVE:
					{
						pointerCount = event.getPointerCount();

						Point Pointer0_pos = null;
						Point Pointer1_pos = null;
						
						for (pointerIndex = 0; pointerIndex < pointerCount; ++pointerIndex)
						{
							id = event.getPointerId(pointerIndex);

							switch (id)
							{
								case 0:
									Pointer0_pos = new Point((int)event.getX(pointerIndex), (int)event.getY(pointerIndex));
									break;
								case 1:
									Pointer1_pos = new Point((int)event.getX(pointerIndex), (int)event.getY(pointerIndex));
									break;
								default:
									break;
							}
						}
	
						// process Multitouch event
						if (Pointer0_pos != null && Pointer1_pos != null)
						{
							Point start0_pos = m_vTouchBeginPoints.get(0);
							Point start1_pos = m_vTouchBeginPoints.get(1);

							CInputMultiTouchEvent data = new CInputMultiTouchEvent(start0_pos, Pointer0_pos, start1_pos, Pointer1_pos);
							m_vActiveInputEvents.add(data);
						}
						else
						{
							// process single touch event
							if (Pointer0_pos != null && pointerCount == 1)
							{
								Point start_pos = m_vTouchBeginPoints.get(0);

								// Here the only pointer has id 0, so pointerId, taken from action
								// index 0, is 0 as well.
								CInputTouchEvent data = new CInputTouchEvent(pointerId, action, start_pos, Pointer0_pos);
								m_vActiveInputEvents.add(data);
							}
						}
						break;
					}
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
					{
						// Ids above 1 are ignored, so a third finger records no start point and
						// queues no event.
						if (pointerId == 0 ||
								pointerId == 1)
						{
							Point start_pos = new Point(x, y);

							m_vTouchBeginPoints.put(pointerId, start_pos);

							// save this event anyways
							CInputTouchEvent data = new CInputTouchEvent(pointerId, action, start_pos, start_pos);
							m_vActiveInputEvents.add(data);
						}
						break;
					}

					// A cancel ends both gestures: an up is queued for ids 0 and 1 even if one was
					// not down. The action pointer's position is used as the end point, and also
					// as the start point when none was recorded. Then all start points are
					// dropped.
					case MotionEvent.ACTION_CANCEL:
					{
						Point Pointer0_start_pos = m_vTouchBeginPoints.get(0);

						if (Pointer0_start_pos == null)
							Pointer0_start_pos = new Point(x, y);

						Point Pointer1_start_pos = m_vTouchBeginPoints.get(1);

						if (Pointer1_start_pos == null)
							Pointer1_start_pos = new Point(x, y);

						Point Pointer0_end_pos = new Point(x, y);
						Point Pointer1_end_pos = new Point(x, y);

						CInputTouchEvent data = new CInputTouchEvent(0, MotionEvent.ACTION_UP, Pointer0_start_pos, Pointer0_end_pos);
						m_vActiveInputEvents.add(data);
						data = new CInputTouchEvent(1, MotionEvent.ACTION_UP, Pointer1_start_pos, Pointer1_end_pos);
						m_vActiveInputEvents.add(data);

						m_vTouchBeginPoints.clear();
						break;
					}

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
					{
						if (pointerId == 0 || pointerId == 1)
						{
							// The start point is read before it is removed so the up entry still
							// carries where the gesture began.
							Point start_pos = m_vTouchBeginPoints.get(pointerId);
							m_vTouchBeginPoints.remove(pointerId);

							Point end_pos = new Point(x, y);

							CInputTouchEvent data = new CInputTouchEvent(pointerId, action, start_pos, end_pos);
							m_vActiveInputEvents.add(data);
						}
						break;
					}
				}
			}
			finally
			{
				m_mutex.unlock();
			}
		}
		catch (Exception e)
		{
			Log.e("App", "Exception: " + Log.getStackTraceString(e));
		}
	}
	
	/**
	 * For a hardware key, the Android key code is sent with no character code, and the key is
	 * always reported as handled.
	 */
	@SuppressWarnings("deprecation")
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		onKeyEvent(EEventTypeKeyDown, -1, keyCode);

		return true;
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		onKeyEvent(EEventTypeKeyUp, -1, keyCode);

		return true;
	}

	/**
	 * Single entry point for hardware keys and for text input from GameInputView and
	 * GameInputConnection; an action other than key down or key up is dropped without being
	 * queued.
	 */
	public void onKeyEvent(int nAction, int nUnicode, int keyCode)
	{
		try
		{
			m_mutex.lock();

			try
			{
				if (nAction == EEventTypeKeyDown || nAction == EEventTypeKeyUp)
				{
					CInputKeyEvent data = new CInputKeyEvent(nAction, nUnicode, keyCode);
					m_vActiveInputEvents.add(data);
				}
			}
			finally
			{
				m_mutex.unlock();
			}
		}
		catch (Exception e)
		{
			Log.e("App", "Exception: " + Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Callers can hold m_mutexForce across their own work; each lockForceInput needs a matching
	 * unlockForceInput on the same thread, as ReentrantLock requires.
	 */
	public void lockForceInput()
	{
		m_mutexForce.lock();
	}
	
	public void unlockForceInput()
	{
		m_mutexForce.unlock();
	}
	
	/**
	 * Runs on the caller's thread and sends each entry to GameCoreLib in insertion order. Touch
	 * and key entries go through onInputEvent, with -1 in the fields they do not use; two-finger
	 * moves go through onInputMultitouchEvent and focus changes through onInputEventForce.
	 */
	public void processInputEvents()
	{
		try
		{
			m_mutex.lock();

			try
			{
				for (int i = 0; i < m_vActiveInputEvents.size(); ++i)
				{
					CInputEvent event = m_vActiveInputEvents.get(i);

					switch (event.m_nType)
					{
						case EInputEvent_TouchType:
						{
							CInputTouchEvent eventTouch = (CInputTouchEvent) event;
							GameCoreLib.onInputEvent(
									eventTouch.m_nID,
									eventTouch.m_nAction,
									eventTouch.m_start.x,
									eventTouch.m_start.y,
									eventTouch.m_pos.x,
									eventTouch.m_pos.y,
									-1,	// unicode is only available for keyevents
									-1);
							break;
						}
						case EInputEvent_MultiTouchType:
						{
							CInputMultiTouchEvent eventMultiTouch = (CInputMultiTouchEvent) event;
							GameCoreLib.onInputMultitouchEvent(
									eventMultiTouch.m_Pointer0_start.x,
									eventMultiTouch.m_Pointer0_start.y,
									eventMultiTouch.m_Pointer0_pos.x,
									eventMultiTouch.m_Pointer0_pos.y,
									eventMultiTouch.m_Pointer1_start.x,
									eventMultiTouch.m_Pointer1_start.y,
									eventMultiTouch.m_Pointer1_pos.x,
									eventMultiTouch.m_Pointer1_pos.y);
							break;
						}
						case EInputEvent_KeyType:
						{
							CInputKeyEvent keyData = (CInputKeyEvent) event;
							GameCoreLib.onInputEvent(
									-1,
									keyData.m_nAction,
									-1,
									-1,
									-1,
									-1,
									keyData.m_nUniKeyCode,
									keyData.m_nKeyCode);
							break;
						}
						case EInputEvent_FocusChangedType:
						{
							FocusChangedEvent focusEvent = (FocusChangedEvent)event;
							GameCoreLib.onInputEventForce(-1, focusEvent.m_nAction);
							break;
						}
					}
				}

				// Producers are blocked by m_mutex for the whole drain, so no entry can be added
				// between the loop and this clear.
				m_vActiveInputEvents.clear();
			}
			finally
			{
				m_mutex.unlock();
			}
		}
		catch (Exception e)
		{
			Log.e("App", "Exception: " + Log.getStackTraceString(e));
		}
	}
}
