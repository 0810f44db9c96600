/*
 * Shows a rate-the-app dialog, counts each showing in shared preferences, and sends an analytics
 * event for the chosen button. OK asks the game activity to start rating, Cancel only closes, and
 * Don't ask also increments a separate counter.
 */
package com.quanevo.bfg.placeholder.UI;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quanevo.analytics.AppAnalytics.Events.RatingEvent;
import com.quanevo.analytics.AppAnalytics.Events.RatingFirstTimeEvent;
import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.cc5.R;

public class RateAppDialog extends AppCompatActivity
{

	/**
	 * The first showing is recognised by a count of 1, because onCreate increments the count
	 * before any button can be pressed; later showings send the plain rating event.
	 */
	private void sendRateEvent(String rateEvent)
	{
		int rate_count = GameActivity.m_SharedPreferences.getInt(GameActivity.m_RateCount, 0);
		if (rate_count == 1)
		{
			new RatingFirstTimeEvent(GameActivity.getGameActivity(), rateEvent).sendEvent();
		}
		else
		{
			new RatingEvent(GameActivity.getGameActivity(), rateEvent).sendEvent();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final GameActivity activity = GameActivity.getGameActivity();

		setContentView(R.layout.rate_dialog);

		final TextView dialogText = findViewById(R.id.rate_dialogText);
		dialogText.setText(R.string.rate_my_app_dialog_title_label);

		// Counts this showing: a stored 0 becomes 1, so the first dialog sends the first-time
		// event.
		int count = GameActivity.m_SharedPreferences.getInt(GameActivity.m_RateCount, 0) + 1;

		SharedPreferences.Editor prefEditor = GameActivity.m_SharedPreferences.edit();
		prefEditor.putInt(GameActivity.m_RateCount, count);
		prefEditor.apply();

		final Button buttonOk = findViewById(R.id.rate_dialog_btn_ok);
		final Button buttonCancel = findViewById(R.id.rate_dialog_btn_cancel);
		final Button buttonDontAsk = findViewById(R.id.rate_dialog_btn_dont_ask);

		buttonOk.setOnClickListener((View v) -> {
			sendRateEvent(RatingEvent.EVENT_PARAM_RATE_YES);

			activity.rateApp();
			finish();
		});

		buttonCancel.setOnClickListener((View v) -> {
			sendRateEvent(RatingEvent.EVENT_PARAM_RATE_NO);

			finish();
		});

		buttonDontAsk.setOnClickListener((View v) -> {
			sendRateEvent(RatingEvent.EVENT_PARAM_RATE_NEVER);

			int dontaskcount = GameActivity.m_SharedPreferences.getInt("never_rate_dialog", 0) + 1;

			SharedPreferences.Editor pref = GameActivity.m_SharedPreferences.edit();
			pref.putInt("never_rate_dialog", dontaskcount);
			// commit writes synchronously, so this counter is stored before the dialog closes; the
			// showing counter uses the asynchronous apply.
			pref.commit();
			finish();
		});
	}
}
