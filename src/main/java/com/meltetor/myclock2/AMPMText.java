package com.meltetor.myclock2;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;

/** Shows the current am/pm marker, or nothing in the 24-hour setting, and keeps it current. */
public class AMPMText extends HourText {

	public AMPMText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	String getFormat() {
		return DateFormat.is24HourFormat(getContext()) ? "" : "aa";
	}
}
