/*
 * Keeps one colour as hue, saturation and value plus a separate alpha, draws a saturation/value
 * square and a hue bar from it, and turns touches into new values. setColor splits a colour into
 * these parts and getColor joins them again, so the alpha a colour came in with goes out
 * unchanged. onSizeChanged lays out the two regions, and both onDraw and onTouchEvent work from
 * them. Each touch updates the array, passes the joined colour to the listener and redraws.
 */
package com.meltetor.myclock2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The picker of ColorPickerDialog: a square where a touch picks saturation (left to right) and
 * value (top to bottom) and a bar on the right where it picks the hue (top to bottom). It has no
 * alpha slider: the colour keeps the alpha that it was given.
 */
public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	/**
	 * Hue in degrees from 0 to below 360, then saturation and value from 0 to 1, the order
	 * Color.colorToHSV fills.
	 */
	private float[] hsv = new float[3];
	private int alpha = 0xff;
	private OnColorChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF square = new RectF(), hueBar = new RectF();
	/**
	 * The region where the current gesture went down. It is kept through the moves, so a drag that
	 * leaves it still steers the same control. It is null when the press began outside both
	 * regions.
	 */
	private RectF touched;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public void setColor(int color) {
		alpha = Color.alpha(color);
		Color.colorToHSV(color, hsv);
		invalidate();
	}

	public int getColor() {
		return Color.HSVToColor(alpha, hsv);
	}

	/** Every caller hides the alpha slider, which this view therefore leaves out. */
	public void setAlphaSliderVisible(boolean visible) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, width - width / 8);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// For w = 800: bar is 100 and gap 25, which gives a 675 by 675 square at the left and a
		// hue bar from x 700 to 800, as tall as the square.
		float bar = w / 8f, gap = bar / 4;
		square.set(0, 0, w - bar - gap, w - bar - gap);
		hueBar.set(w - bar, 0, w, square.bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Multiplying a top-to-bottom white-to-black ramp by a left-to-right white-to-pure-hue
		// ramp gives white at top left, the full hue at top right and black along the bottom.
		paint.setShader(new ComposeShader(
				new LinearGradient(0, square.top, 0, square.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP),
				new LinearGradient(square.left, 0, square.right, 0, Color.WHITE, Color.HSVToColor(new float[] { hsv[0], 1f, 1f }), Shader.TileMode.CLAMP),
				PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(square, paint);
		// Seven evenly spaced stops at 0, 60, up to 360 degrees, so red shows at both ends of the
		// bar.
		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++) {
			hues[i] = Color.HSVToColor(new float[] { i * 60f, 1f, 1f });
		}
		paint.setShader(new LinearGradient(0, hueBar.top, 0, hueBar.bottom, hues, null, Shader.TileMode.CLAMP));
		canvas.drawRect(hueBar, paint);
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		// The marker is black over bright colours and white over dark ones, so it stays visible.
		paint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
		canvas.drawCircle(square.left + hsv[1] * square.width(), square.top + (1 - hsv[2]) * square.height(), square.width() / 40, paint);
		// The style goes back to FILL because the next onDraw fills both regions with this same
		// paint.
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touched = square.contains(x, y) ? square : hueBar.contains(x, y) ? hueBar : null;
		}
		// Returning false for a press outside both regions declines the rest of that gesture.
		if (touched == null) {
			return false;
		}
		if (touched == square) {
			hsv[1] = fraction(x, square.left, square.right);
			hsv[2] = 1 - fraction(y, square.top, square.bottom);
		} else {
			// A touch at the very bottom gives fraction 1 and so 360 degrees, which is capped to
			// 359.9 to keep the hue below 360.
			hsv[0] = Math.min(fraction(y, hueBar.top, hueBar.bottom) * 360f, 359.9f);
		}
		if (listener != null) {
			listener.onColorChanged(getColor());
		}
		invalidate();
		return true;
	}

	/**
	 * Gives where position lies between start and end as 0 to 1, clamped at both ends. For
	 * example, 50 on 0 to 200 gives 0.25, and -10 gives 0.
	 */
	private static float fraction(float position, float start, float end) {
		return Math.max(0f, Math.min(1f, (position - start) / (end - start)));
	}
}
