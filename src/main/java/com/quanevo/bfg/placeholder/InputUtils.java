/*
 * Shows and hides one shared GameInputView that collects typed text with the soft keyboard. The
 * view is created on the first show and reused afterwards. Both tasks are Runnables that
 * GameCoreLib posts to the activity's command handler.
 */
package com.quanevo.bfg.placeholder;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.quanevo.bfg.placeholder.input.GameInputView;

public class InputUtils
{   
	/**
	 * Stays null until the first show task runs; the hide task does nothing while it is null.
	 */
	protected static GameInputView mTextEdit = null;
	
	static class HideTextInputTask implements Runnable 
	{
    	   public HideTextInputTask() 
    	   {
    	   }

    	   public void run() 
    	   {
    		   if(mTextEdit != null)
    		   {
    			   GameActivity app = GameActivity.getGameActivity();
                   InputMethodManager imm = (InputMethodManager)app.getSystemService(Context.INPUT_METHOD_SERVICE);
                   // Hides the keyboard through the root view's window token, then clears focus,
                   // hides the field and reapplies the immersive flags through hideSystemUI.
                   imm.hideSoftInputFromWindow(app.mView.getRootView().getWindowToken(), 0);
                   mTextEdit.clearFocus();
                   mTextEdit.setVisibility(View.INVISIBLE);
                   app.mView.hideSystemUI();
    		   }
    	   }
	}
	
	static class ShowTextInputTask implements Runnable 
	{
		/**
		 * Layout in pixels: 50 from the left, at the top, 1 wide and 1 + HEIGHT_PADDING = 16 tall.
		 */
		public int x = 50;
		public int y = 0;
		public int w = 1;
		public int h = 1;
        
        public String m_srText;
        static final int HEIGHT_PADDING = 15;
        
        public ShowTextInputTask(String srText)
        {            
            super();
            m_srText = srText;
        }
        
        @Override
        public void run() 
        {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h+HEIGHT_PADDING);
            params.leftMargin = x;
            params.topMargin = y; 
            
            // The first call adds the view to the activity layout; later calls only apply the new
            // layout to the existing view.
            if(mTextEdit == null)
            {
                GameActivity app = GameActivity.getGameActivity();
                mTextEdit = new GameInputView(app);            
                app.getLayout().addView(mTextEdit, params);                
            }
            
            else 
            {
                mTextEdit.setLayoutParams(params);
            }
            
            mTextEdit.setVisibility(View.VISIBLE);
            mTextEdit.SetTextString(m_srText);
            mTextEdit.requestFocus();
            
            InputMethodManager imm = (InputMethodManager)GameActivity.getGameActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mTextEdit, 0); 
        }
        
	}
}
