/*
 * Shows a full-screen asset-download screen with a status message, animated dots, a percentage, a
 * clipped progress bar and rotating tips. The view references and the message and progress values
 * are static, so other code can push updates through the static setters while an instance is
 * showing, without holding a reference to it. A java.util.Timer ticks off the main thread and
 * posts each tick to the UI thread, where it redraws the message and dots and finishes the
 * activity once Hide() has been called. onCreate resets the message and progress, so values set
 * before it runs are replaced.
 */
package com.quanevo.bfg.placeholder.PlayAssetDelivery;

import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quanevo.cc5.R;
import com.google.android.gms.common.util.ArrayUtils;
import com.tomer.fadingtextview.FadingTextView;

import java.util.Timer;
import java.util.TimerTask;

public class PlayAssetDeliveryUI extends AppCompatActivity
{
    private static final String TAG = "PlayAssetDeliveryUI";

    private static final String MESSAGE = "Downloading assets";

    private static final int DOTS_TIMER_DELAY = 500;
    private static final int TIP_CHANGE_PERIOD = 8000;

    /**
     * ClipDrawable levels run from 0 to 10000, so LEVEL_DIFF turns one percent into 100 levels.
     */
    private static final int MAX_LEVEL = 10000;
    private static final int LEVEL_DIFF = MAX_LEVEL / 100;

    // set by Hide(), which may come before onCreate; reset when the service starts this activity; the UI timer finishes the activity once it is true
    static boolean activity_final = false;


    static private View theLayout = null;
    static private String message;
    static private int progress;

    static private StringBuilder dots;
    static private TextView etPercentView;
    static private TextView MessageView;
    static private TextView DotsView;
    static private TextView TipsView;
    static private FadingTextView fadingTextView;
    static private ClipDrawable mImageDrawable;

    private Timer timer;
    private int index_tip;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        theLayout = View.inflate(this, R.layout.play_assets_delivery, null);
        // Hides the status and navigation bars and lays the content out under them, so the screen
        // fills the display.
        theLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(theLayout);

        message = MESSAGE;
        progress = 0;
        // Three spaces are the empty state of the dots animation; UpdateMessage fills them one at
        // a time.
        dots = new StringBuilder("   ");

        etPercentView = findViewById(R.id.etPercent);
        MessageView = findViewById(R.id.statusMessage);
        DotsView = findViewById(R.id.dots);
        fadingTextView = findViewById(R.id.fading_text_view);

        ImageView imageView = findViewById(R.id.line);
        // The bar image must be a ClipDrawable or this cast throws; level 0 shows none of it.
        mImageDrawable = (ClipDrawable) imageView.getDrawable();
        mImageDrawable.setLevel(0);

        timer = new Timer();
        // The first tick comes after 100 ms, then one every DOTS_TIMER_DELAY (500 ms); each tick
        // is posted to the UI thread because views may only be touched there.
        timer.schedule(new TimerTask()
                       {
                            public void run()
                            {
                                runOnUiThread(new Runnable()
                                              {
                                                  public void run()
                                                  {
                                                      UpdateMessage();
                                                      // Hide() only sets the flag, so the actual finish
                                                      // happens here on the next tick, about 500 ms later
                                                      // at most.
                                                      if (activity_final == true)
                                                          finish();
                                                  }
                                              });
                            }
                       },
                       100,
                       DOTS_TIMER_DELAY);

        index_tip = 0;
        UpdateTip();
    }

    static public void SetMessage(String message)
    {
        PlayAssetDeliveryUI.message = message;
    }

    /**
     * Stores the percent, moves the bar and updates the text; before onCreate the view fields are
     * null and only the stored value changes. Example: 45 gives level 4500, so 45% of the bar is
     * shown.
     */
    static public void SetProgress(int progress)
    {
        PlayAssetDeliveryUI.progress = progress;
        if (mImageDrawable != null)
        {
            mImageDrawable.setLevel(progress * LEVEL_DIFF);
        }
        UpdateProgress();
    }

    static public void Hide()
    {
        activity_final = true;
    }

    /**
     * Turns the first space into a dot, or resets when none is left, giving "   ", ".  ", ".. ",
     * "..." and back; at 500 ms per tick a full cycle takes 2 s.
     */
    private void UpdateMessage()
    {
        int index = dots.indexOf(" ");
        if (index != -1)
            dots.setCharAt(index, '.');
        else
            dots = dots.replace(0, dots.length(), "   ");

        DotsView.setText(dots.toString());

        MessageView.setText(message);
    }

    static private void UpdateProgress()
    {
        if (etPercentView != null)   // null until the activity's onCreate has run
            etPercentView.setText(progress + "%");
    }

    @Override
    protected void onDestroy()
    {
        // Stops the timer so no further tick calls into the views of a destroyed activity.
        timer.cancel();
        super.onDestroy();
    }

    private void UpdateTip()
    {
        String[] assetTips = getResources().getStringArray(R.array.downloading_assets_tips);
        String[] freemiumTips = getResources().getStringArray(R.array.downloading_assets_tips_FREEMIUM);
        // Freemium tips come first, then the asset tips; the fading view cycles through the
        // combined array.
        String[] tips = ArrayUtils.concat(freemiumTips, assetTips);

        fadingTextView.setTexts(tips);
    }
}
