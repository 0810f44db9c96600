/*
 * Reports a one-character delete before the cursor from the input method to the game's input
 * processor as a backspace key down and key up, then lets the base connection delete the text as
 * usual.
 */
package com.quanevo.bfg.placeholder.input;

import android.view.View;
import android.view.inputmethod.BaseInputConnection;

import com.quanevo.bfg.placeholder.GameActivity;

/** 
 * Input connection that forwards single-character deletions to the game as backspace key events.
 */
public class GameInputConnection extends BaseInputConnection {

	public GameInputConnection(View targetView, boolean fullEditor) {
		super(targetView, fullEditor);
	}

	@Override
	public boolean deleteSurroundingText (int beforeLength, int afterLength) {
		// Only this exact case is forwarded; other deletions, such as a word or a selection,
		// change the text without any key event.
		if (beforeLength == 1 && afterLength == 0) {
			final GameActivity activity = GameActivity.getGameActivity();

			// 8 is the backspace character code
			activity.mView.m_GameInputProcessor.onKeyEvent(
					GameInputProcessor.EEventTypeKeyDown, 8, -1);
			activity.mView.m_GameInputProcessor.onKeyEvent(
					GameInputProcessor.EEventTypeKeyUp, 8, -1);
			
			return super.deleteSurroundingText(beforeLength, afterLength);
		}
	
		return super.deleteSurroundingText(beforeLength, afterLength);
	}
}
