package com.meltetor.myclock2;

import android.content.Context;
import android.util.AttributeSet;

/** Shows the current minute and keeps it current. */
public class MinuteText extends HourText {

	public MinuteText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	String getFormat() {
		return "mm";
	}
}
