/*
 * Draws up to three drawables at their own sizes around the view's centre: the dial unturned and
 * the two hands turned by the time of day, which onDraw reads afresh on every draw. While
 * attached, the view listens for minute ticks and for time and zone changes, and each broadcast
 * only invalidates, so the hands move about once a minute. The measured size comes from the dial
 * alone.
 */
package com.meltetor.myclock2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

/**
 * Draws the dial, hour hand and minute hand that it is handed, each centred, the hands turned to
 * the current time, and redraws when the minute changes.
 */
public class CustomAnalogClock extends View {

	private Drawable dial, hourTicker, minuteTicker;

	private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			invalidate();
		}
	};

	public CustomAnalogClock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDial(Drawable dial) {
		this.dial = dial;
		// Only the dial changes the measured size, so only this setter asks for a new layout; the
		// hands just need a redraw.
		requestLayout();
		invalidate();
	}

	public void setHourTicker(Drawable hourTicker) {
		this.hourTicker = hourTicker;
		invalidate();
	}

	public void setMinuteTicker(Drawable minuteTicker) {
		this.minuteTicker = minuteTicker;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The larger of the dial's intrinsic sides, so a dial that is not square still fits.
		// Without a dial the wanted size is 0, and the parent's spec decides.
		int size = dial != null ? Math.max(dial.getIntrinsicWidth(), dial.getIntrinsicHeight()) : 0;
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered here and unregistered on detach, so the two calls have to stay paired.
		getContext().registerReceiver(timeReceiver, HourText.timeChanges());
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		getContext().unregisterReceiver(timeReceiver);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Calendar now = Calendar.getInstance();
		float minutes = now.get(Calendar.MINUTE) + now.get(Calendar.SECOND) / 60f;
		// HOUR runs from 0 to 11. At 3:30:00, minutes is 30 and hours is 3.5, so the hour hand
		// turns 105 degrees and the minute hand 180 from the twelve o'clock position.
		float hours = now.get(Calendar.HOUR) + minutes / 60f;
		int x = getWidth() / 2;
		int y = getHeight() / 2;
		drawCentered(canvas, dial, x, y, 0);
		drawCentered(canvas, hourTicker, x, y, hours * 30f);
		drawCentered(canvas, minuteTicker, x, y, minutes * 6f);
	}

	/** Draws the drawable at its own size around the centre, turned by the given degrees. */
	private void drawCentered(Canvas canvas, Drawable drawable, int x, int y, float degrees) {
		if (drawable == null) {
			return;
		}
		int w = drawable.getIntrinsicWidth() / 2;
		int h = drawable.getIntrinsicHeight() / 2;
		// save and restore keep one drawable's rotation from carrying over to the next.
		canvas.save();
		canvas.rotate(degrees, x, y);
		drawable.setBounds(x - w, y - h, x + w, y + h);
		drawable.draw(canvas);
		canvas.restore();
	}
}
