/*
 * Editable view that turns soft-keyboard editing into character key events for the game's input
 * processor. Its text watcher reports each removed character as a backspace and each inserted one
 * by its character code. The editor action listener reports Done or Enter as a carriage return,
 * and GameInputConnection adds backspaces for single-character deletes. SetTextString replaces the
 * text without sending any events.
 */
package com.quanevo.bfg.placeholder.input;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.quanevo.bfg.placeholder.GameActivity;

public class GameInputView extends AppCompatEditText {

	InputConnection ic;
	TextWatcher textWatcher;
	
	public GameInputView(Context context) {
		super(context);

		setFocusableInTouchMode(true);
		setFocusable(true);

		// Any edit becomes keystrokes: replacing "ab" with "c" gives before 2 and count 1, so two
		// backspace pairs are sent, then one pair with code 99.
		textWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				final GameActivity activity = GameActivity.getGameActivity();
				int i;
				
				// removed or replaced text: report a backspace (character code 8) for each character
				for(i = 0; i < before; i++) {
					activity.mView.m_GameInputProcessor.onKeyEvent(
							GameInputProcessor.EEventTypeKeyDown, 8, -1);
					activity.mView.m_GameInputProcessor.onKeyEvent(
							GameInputProcessor.EEventTypeKeyUp, 8, -1);
				}
				for(i = 0; i < count; i++) {
					char c = s.charAt(start + i);
					// Formatting as a hex escape and parsing it back gives the char's own value,
					// for example 'A' gives 65; a surrogate pair arrives as two separate codes.
					String unicode = String.format("\\u%04x", (int) c);
					int code = Integer.parseInt(unicode.substring(2), 16);
					activity.mView.m_GameInputProcessor.onKeyEvent(
							GameInputProcessor.EEventTypeKeyDown, code, -1);
					activity.mView.m_GameInputProcessor.onKeyEvent(
							GameInputProcessor.EEventTypeKeyUp, code, -1);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) { }
		};

		addTextChangedListener(textWatcher);
		
        setOnEditorActionListener(new OnEditorActionListener(){
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	
            	boolean handled = false;
            	
                // IME_ACTION_DONE covers the keyboard's action button; the Enter test matches only
                // key down, so one press is reported once.
                if(actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
                	final GameActivity activity = GameActivity.getGameActivity();

                	// report a carriage return (character code 13)
                	activity.mView.m_GameInputProcessor.onKeyEvent(
                            GameInputProcessor.EEventTypeKeyDown, 13, -1);
                    activity.mView.m_GameInputProcessor.onKeyEvent(
                            GameInputProcessor.EEventTypeKeyUp, 13, -1);
                	
                	handled = true;
                }
                
                return handled;
            }
        });
	}

	public void SetTextString(String str)
	{

		// The watcher is detached so text set from code is not sent to the game as typing, and it
		// is reattached only after the cursor moves to the end.
		removeTextChangedListener(textWatcher);
		setText(str);
		setSelection(str.length());
		addTextChangedListener(textWatcher);
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

		ic = new GameInputConnection(this, false);

		// Asks the keyboard for plain text with no suggestions and no fullscreen or extract
		// editing UI.
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			
		outAttrs.imeOptions = EditorInfo.IME_ACTION_UNSPECIFIED | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;

		return ic;
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}
}
