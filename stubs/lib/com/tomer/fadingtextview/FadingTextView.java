// Stand-in for com.tomer:fadingtextview's FadingTextView (not served): a TextView that shows the texts it is
// given one after another, each fading in and staying for a while, round and round.
package com.tomer.fadingtextview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

public class FadingTextView extends TextView {
    private static final int SHOW_MS = 15000;
    private static final int FADE_MS = 500;

    private final Handler m_Handler = new Handler(Looper.getMainLooper());
    private CharSequence[] m_Texts;
    private int m_Position;

    private final Runnable m_ShowNext = new Runnable() {
        @Override
        public void run() {
            showText((m_Position + 1) % m_Texts.length);
        }
    };

    public FadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTexts(String[] texts) {
        if (texts.length == 0)
            throw new IllegalArgumentException("FadingTextView needs a text to show");
        m_Texts = texts;
        m_Handler.removeCallbacks(m_ShowNext);
        showText(0);
    }

    private void showText(int position) {
        m_Position = position;
        setAlpha(0f);
        setText(m_Texts[position]);
        animate().alpha(1f).setDuration(FADE_MS);
        m_Handler.postDelayed(m_ShowNext, SHOW_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        m_Handler.removeCallbacks(m_ShowNext);
    }
}
