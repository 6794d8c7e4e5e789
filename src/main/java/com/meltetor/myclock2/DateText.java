/*
 * Shows the date in the pattern stored under DateFormat, or E dd MMMM when none is stored. The
 * pattern is read again on every update, so a changed setting shows at the next tick.
 */
package com.meltetor.myclock2;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

/** Shows today's date in the DateFormat setting and keeps it current. */
public class DateText extends HourText {

	public DateText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	String getFormat() {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("DateFormat", "E dd MMMM");
	}

	@Override
	void updateTime() {
		// Unlike the hour, the date text is not upper-cased.
		setText(android.text.format.DateFormat.format(getFormat(), System.currentTimeMillis()));
	}
}
