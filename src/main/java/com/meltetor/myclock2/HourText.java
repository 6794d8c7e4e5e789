package com.meltetor.myclock2;

import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the current hour in the phone's 12/24-hour setting and keeps it current. AMPMText,
 * MinuteText and DateText show the other parts of the time the same way.
 */
public class HourText extends TextView {

	private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateTime();
		}
	};

	public HourText(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateTime();
	}

	/** The DateFormat pattern that this view shows. */
	String getFormat() {
		return DateFormat.is24HourFormat(getContext()) ? "kk" : "hh";
	}

	void updateTime() {
		setText(DateFormat.format(getFormat(), System.currentTimeMillis()).toString().toUpperCase());
	}

	/** The broadcasts that tell a clock view to show the time again: each minute and each change. */
	static IntentFilter timeChanges() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		return filter;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getContext().registerReceiver(timeReceiver, timeChanges());
		updateTime();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		getContext().unregisterReceiver(timeReceiver);
	}
}
