/*
 * Builds Android drawables in code from solid colors, gradients and oval, rectangle or
 * rounded-rectangle shapes, so the clock face, clock hands, checkboxes, text fields and buttons
 * can be tinted at run time. Every method is static and keeps no state between calls. Each call
 * builds new ShapeDrawable, LayerDrawable or StateListDrawable objects, except
 * getColorOverlayImage, which changes and returns the drawable it is given. The clock methods size
 * their shapes as percentages of the shorter side of the default display, while the form-control
 * methods convert fixed dp values through the display metrics. Layers are drawn in array order,
 * later ones on top, and setLayerInset shrinks a layer inside the LayerDrawable's bounds.
 */
package com.meltetor.myclock2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

public class ImageUtil {
	/**
	 * Tints the passed drawable in place and returns that same object, so every other holder of
	 * this instance sees the change. MULTIPLY scales each pixel by color, so white areas take the
	 * color and black stays black. An alpha of 204 out of 255 is 80 percent opacity.
	 */
	public static Drawable getColorOverlayImage(Drawable drawable, int color) {
		drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		drawable.setAlpha(204);
		return drawable;
	}

	/**
	 * Builds a round clock face: a frameColor disc, a faint shadow gradient over it, and a
	 * backgroundColor disc inset by padding so a frame ring shows. For a 720 by 1280 display,
	 * screenSize is 720, backgroundSize 554 and padding 36, leaving a 482 pixel inner disc.
	 */
	public static Drawable getClockBackground(Context context,
			int backgroundColor, int frameColor) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				displayMetrics);

		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
		.getDefaultDisplay(); 
		// The smaller side is used so the face fits in either orientation.
		int screenSize=display.getWidth() < display.getHeight()?display.getWidth():display.getHeight();
		// Multiplying before dividing keeps the percentage from truncating to zero; the result is
		// rounded down to whole pixels.
		int backgroundSize=screenSize * 77/100;
		int padding=screenSize*5/100;
				
		
		ShapeDrawable circle = new ShapeDrawable(new OvalShape());
		circle.setIntrinsicHeight(backgroundSize);
		circle.setIntrinsicWidth(backgroundSize);
		Paint circlePaint = circle.getPaint();
		circlePaint.setColor(frameColor);

		ShapeDrawable shadowCircle = new ShapeDrawable(new OvalShape());
		shadowCircle.setIntrinsicHeight(backgroundSize);
		shadowCircle.setIntrinsicWidth(backgroundSize);
		Paint shadowCirclePaint = shadowCircle.getPaint();

		// vertical gradient from transparent to a light shadow
		Shader finalShader = new LinearGradient((backgroundSize / 2), 0,
				(backgroundSize / 2), backgroundSize, 0x00000000, 0x20000000,
				Shader.TileMode.CLAMP);
		// The gradient spans backgroundSize pixels from the layer's top; if the drawable is drawn
		// taller than that, CLAMP keeps the bottom color.
		shadowCirclePaint.setShader(finalShader);

		ShapeDrawable midCircle = new ShapeDrawable(new OvalShape());
		// The inner disc's intrinsic size is two paddings smaller, matching the inset set on layer
		// 2 below.
		midCircle.setIntrinsicHeight(backgroundSize - padding * 2);
		midCircle.setIntrinsicWidth(backgroundSize - padding * 2);
		Paint midCirclePaint = midCircle.getPaint();
		midCirclePaint.setColor(backgroundColor);

		// The frame disc is at the bottom, the shadow over it and the background disc on top, so
		// the shadow only shows on the visible frame ring.
		Drawable[] layers = new Drawable[3];
		layers[0] = circle;
		layers[1] = shadowCircle;
		layers[2] = midCircle;
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		// Index 2 is midCircle; LayerDrawable otherwise stretches every layer to full bounds, so
		// this inset centres it inside the frame.
		layerDrawable.setLayerInset(2, padding, padding, padding, padding);
		return layerDrawable;
	}

	/**
	 * Builds the minute hand as a transparent strip with a rounded colored bar in its upper part.
	 * With screenSize 720 the strip is 396 high and 36 wide, and the bar fills the top 216 pixels,
	 * leaving 180 empty below.
	 */
	public static Drawable getClockMinute(Context context, int color) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				displayMetrics);
		
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
		.getDefaultDisplay(); 
		int screenSize=display.getWidth() < display.getHeight()?display.getWidth():display.getHeight();
		int backgroundSize=screenSize * 55/100;
		int backgroundTopPadding=screenSize * 25/100;
		int pointerWidth=screenSize * 5/100;
		
		// Half the width as radius makes the bar's ends semicircles; the eight values give x and y
		// radii for each of the four corners.
		int radius=pointerWidth/2;
		float[] outerR = new float[] { radius, radius, radius, radius, radius,
				radius, radius, radius };

		// A LayerDrawable's intrinsic size is the largest of each layer's intrinsic size plus its
		// insets; this strip and the inset bar both come to backgroundSize.
		ShapeDrawable transparent=new ShapeDrawable(new RectShape());
		transparent.setIntrinsicHeight(backgroundSize);
		transparent.setIntrinsicWidth(pointerWidth);
		Paint transparentPaint = transparent.getPaint();
		transparentPaint.setColor(Color.TRANSPARENT);
				
		ShapeDrawable pointer = new ShapeDrawable(new RoundRectShape(outerR,
				null, null));
		pointer.setIntrinsicHeight(backgroundSize-backgroundTopPadding);
		pointer.setIntrinsicWidth(pointerWidth);
		Paint pointerPaint = pointer.getPaint();
		pointerPaint.setColor(color);

		ShapeDrawable pointerShadow = new ShapeDrawable(new RoundRectShape(
				outerR, null, null));
		pointerShadow.setIntrinsicHeight(backgroundSize-backgroundTopPadding);
		pointerShadow.setIntrinsicWidth(pointerWidth);
		Paint pointerShadowPaint = pointerShadow.getPaint();

		// The shadow gradient covers only the bar's height, from transparent at its top end to
		// alpha 0x20 black at its bottom end.
		Shader finalShader = new LinearGradient((pointerWidth / 2), 0,
				(pointerWidth / 2), backgroundSize-backgroundTopPadding,
				0x00000000, 0x20000000, Shader.TileMode.CLAMP);
		pointerShadowPaint.setShader(finalShader);

		Drawable[] layers = new Drawable[3];
		layers[0] = transparent;
		layers[1] = pointer;
		layers[2] = pointerShadow;
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		// Layers 1 and 2, the bar and its shadow, get a bottom inset of backgroundTopPadding,
		// which here is the empty space below the bar.
		layerDrawable.setLayerInset(1, 0, 0, 0, backgroundTopPadding);
		layerDrawable.setLayerInset(2, 0, 0, 0, backgroundTopPadding);
		return layerDrawable;
	}

	/**
	 * Built like the minute hand, but the bar is inset from both ends. With screenSize 720 the
	 * strip is 396 high, the top gap 36 and the bottom gap 180, so the bar is 180 long.
	 */
	public static Drawable getClockHour(Context context, int color) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				displayMetrics);
		
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
		.getDefaultDisplay(); 
		int screenSize=display.getWidth() < display.getHeight()?display.getWidth():display.getHeight();
		int backgroundSize=screenSize * 55/100;
		int backgroundTopPadding=screenSize * 5/100;
		int backgroundBottomPadding=screenSize * 25/100;
		int pointerWidth=screenSize * 5/100;

		int radius=pointerWidth/2;
		float[] outerR = new float[] { radius, radius, radius, radius, radius,
				radius, radius, radius };

		ShapeDrawable transparent=new ShapeDrawable(new RectShape());
		transparent.setIntrinsicHeight(backgroundSize);
		transparent.setIntrinsicWidth(pointerWidth);
		Paint transparentPaint = transparent.getPaint();
		transparentPaint.setColor(Color.TRANSPARENT);

		ShapeDrawable pointer = new ShapeDrawable(new RoundRectShape(outerR,
				null, null));
		// The bar's height is the strip height minus both gaps so that, with the insets below, the
		// LayerDrawable's intrinsic height stays at backgroundSize.
		pointer.setIntrinsicHeight(backgroundSize-backgroundBottomPadding-backgroundTopPadding);
		pointer.setIntrinsicWidth(pointerWidth);
		Paint pointerPaint = pointer.getPaint();
		pointerPaint.setColor(color);

		ShapeDrawable pointerShadow = new ShapeDrawable(new RoundRectShape(
				outerR, null, null));
		pointerShadow.setIntrinsicHeight(backgroundSize-backgroundBottomPadding-backgroundTopPadding);
		pointerShadow.setIntrinsicWidth(pointerWidth);
		Paint pointerShadowPaint = pointerShadow.getPaint();

		Shader finalShader = new LinearGradient((pointerWidth / 2), 0,
				(pointerWidth / 2), backgroundSize-backgroundBottomPadding-backgroundTopPadding,
				0x00000000, 0x20000000, Shader.TileMode.CLAMP);
		pointerShadowPaint.setShader(finalShader);

		Drawable[] layers = new Drawable[3];
		layers[0] = transparent;
		layers[1] = pointer;
		layers[2] = pointerShadow;
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		layerDrawable.setLayerInset(1, 0, backgroundTopPadding, 0, backgroundBottomPadding);
		layerDrawable.setLayerInset(2, 0, backgroundTopPadding, 0, backgroundBottomPadding);
		return layerDrawable;
	}

	/**
	 * When checked, this draws a colored dot inside a radial shadow disc; when unchecked, only the
	 * shadow disc. checkboxPaddingSize must be under half of checkboxSize or the dot size is zero
	 * or negative; a size of 48 with padding 12 gives a 24 pixel dot.
	 */
	public static StateListDrawable getCheckboxSelector(int color,int checkboxSize,int checkboxPaddingSize) {
		ShapeDrawable checkboxBackgroundShadow = new ShapeDrawable(new OvalShape());
		checkboxBackgroundShadow.setIntrinsicHeight(checkboxSize);
		checkboxBackgroundShadow.setIntrinsicWidth(checkboxSize);
		Paint checkboxBackgroundShadowPaint = checkboxBackgroundShadow.getPaint();
		// The shadow runs from transparent at the centre to alpha 0x20 black at the rim, darkening
		// the disc's edge.
		Shader finalShader = new RadialGradient(checkboxSize/2, checkboxSize/2,
				checkboxSize/2, 0x00000000, 0x20000000,
				Shader.TileMode.CLAMP);
		checkboxBackgroundShadowPaint.setShader(finalShader);
		
		ShapeDrawable checkboxIcon = new ShapeDrawable(new OvalShape());
		checkboxIcon.setIntrinsicHeight(checkboxSize-checkboxPaddingSize*2);
		checkboxIcon.setIntrinsicWidth(checkboxSize-checkboxPaddingSize*2);
		Paint checkboxIconPaint = checkboxIcon.getPaint();
		checkboxIconPaint.setColor(color);

		Drawable[] checkboxOnLayers = new Drawable[2];
		checkboxOnLayers[0] = checkboxBackgroundShadow;
		checkboxOnLayers[1] = checkboxIcon;
		LayerDrawable checkboxOnLayerDrawable = new LayerDrawable(
				checkboxOnLayers);
		checkboxOnLayerDrawable.setLayerInset(1, checkboxPaddingSize, checkboxPaddingSize, checkboxPaddingSize, checkboxPaddingSize);

		Drawable[] checkboxOffLayers = new Drawable[1];
		// The same shadow instance sits in both state drawables, so a change to its paint shows in
		// both states.
		checkboxOffLayers[0] = checkboxBackgroundShadow;
		LayerDrawable checkboxOffLayerDrawable = new LayerDrawable(
				checkboxOffLayers);

		StateListDrawable checkBoxDrawable = new StateListDrawable();
		// Entries are matched in the order added: the first catches checked, the second any state
		// set without checked.
		checkBoxDrawable.addState(new int[] { android.R.attr.state_checked },
				checkboxOnLayerDrawable);
		checkBoxDrawable.addState(new int[] { -android.R.attr.state_checked },
				checkboxOffLayerDrawable);
		return checkBoxDrawable;
	}

	/**
	 * Builds a text field background: a white base, a translucent frame and a white inner
	 * rectangle inset by frameWidth, so only a border of frame shows. When pressed or focused the
	 * frame is frameColor at alpha 80; otherwise it is the StandardButton color at alpha 120.
	 */
	public static StateListDrawable getEditTextBackground(Context context,
			int frameColor) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		// dp values are converted to pixels and truncated by the int cast; at density 2.0, 10 dp
		// gives 20 pixels and 3 dp gives 6.
		int padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
		int frameWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 3, displayMetrics);
		
		ShapeDrawable background = new ShapeDrawable(new RectShape());
		Paint backgroundPaint = background.getPaint();
		backgroundPaint.setColor(0xFFFFFFFF);

		ShapeDrawable selectorPressed = new ShapeDrawable(new RectShape());
		Paint selectorPressedPaint = selectorPressed.getPaint();
		selectorPressedPaint.setColor(frameColor);
		// Paint.setAlpha after setColor replaces the color's own alpha, so frameColor's alpha has
		// no effect.
		selectorPressedPaint.setAlpha(80);

		ShapeDrawable selectorNormal = new ShapeDrawable(new RectShape());
		Paint selectorNormalPaint = selectorNormal.getPaint();
		selectorNormalPaint.setColor(context.getResources().getColor(
				R.color.StandardButton));
		selectorNormalPaint.setAlpha(120);

		ShapeDrawable innerButton = new ShapeDrawable(new RectShape());
		Paint innerButtonPaint = innerButton.getPaint();
		innerButtonPaint.setColor(0xFFFFFFFF);
		// This padding is reported through the LayerDrawable as content padding, which keeps text
		// off the frame. The same innerButton instance is used in both the pressed and normal
		// drawables.
		innerButton.setPadding(padding, padding, padding, padding);

		Drawable[] layersPressed = new Drawable[3];
		layersPressed[0] = background;
		layersPressed[1] = selectorPressed;
		layersPressed[2] = innerButton;
		LayerDrawable layerDrawablePressed = new LayerDrawable(layersPressed);
		// The opaque white base under the translucent frame keeps the border's look the same
		// whatever lies behind the view.
		layerDrawablePressed.setLayerInset(2, frameWidth, frameWidth,
				frameWidth, frameWidth);

		Drawable[] layersNormal = new Drawable[3];
		layersNormal[0] = background;
		layersNormal[1] = selectorNormal;
		layersNormal[2] = innerButton;
		LayerDrawable layerDrawableNormal = new LayerDrawable(layersNormal);
		layerDrawableNormal.setLayerInset(2, frameWidth, frameWidth,
				frameWidth, frameWidth);

		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(
				new int[] { android.R.attr.state_pressed },
				layerDrawablePressed);
		// Pressed comes first, then focused, then the empty set, which matches any state and so
		// must come last as the fallback.
		stateListDrawable.addState(new int[] { android.R.attr.state_focused },
				layerDrawablePressed);
		stateListDrawable.addState(new int[] {}, layerDrawableNormal);
		return stateListDrawable;
	}

	/**
	 * Same pattern as the text field background but with no white base: a frameColor border 6 dp
	 * wide around a backgroundColor inner rectangle, at alpha 120 when pressed or focused and 160
	 * otherwise, so whatever lies behind shows through the frame.
	 */
	public static StateListDrawable getAlertButtonBackground(Context context,int backgroundColor,
			int frameColor) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		int padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
		int frameWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics);
		
		ShapeDrawable selectorPressed = new ShapeDrawable(new RectShape());
		Paint selectorPressedPaint = selectorPressed.getPaint();
		selectorPressedPaint.setColor(frameColor);
		selectorPressedPaint.setAlpha(120);

		ShapeDrawable selectorNormal = new ShapeDrawable(new RectShape());
		Paint selectorNormalPaint = selectorNormal.getPaint();
		selectorNormalPaint.setColor(frameColor);
		selectorNormalPaint.setAlpha(160);

		ShapeDrawable innerButton = new ShapeDrawable(new RectShape());
		Paint innerButtonPaint = innerButton.getPaint();
		innerButtonPaint.setColor(backgroundColor);
		innerButton.setPadding(padding, padding, padding, padding);

		Drawable[] layersPressed = new Drawable[2];
		layersPressed[0] = selectorPressed;
		layersPressed[1] = innerButton;
		LayerDrawable layerDrawablePressed = new LayerDrawable(layersPressed);
		layerDrawablePressed.setLayerInset(1, frameWidth, frameWidth,
				frameWidth, frameWidth);

		Drawable[] layersNormal = new Drawable[2];
		layersNormal[0] = selectorNormal;
		layersNormal[1] = innerButton;
		LayerDrawable layerDrawableNormal = new LayerDrawable(layersNormal);
		layerDrawableNormal.setLayerInset(1, frameWidth, frameWidth,
				frameWidth, frameWidth);

		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(
				new int[] { android.R.attr.state_pressed },
				layerDrawablePressed);
		stateListDrawable.addState(new int[] { android.R.attr.state_focused },
				layerDrawablePressed);
		stateListDrawable.addState(new int[] {}, layerDrawableNormal);
		return stateListDrawable;	}

	/**
	 * Only pressed, focused, selected and checked have entries, each using the same color
	 * rectangle at alpha 30. With no fallback entry, nothing is drawn in any other state.
	 */
	public static StateListDrawable getActionbarButtonSelector(int color) {
		ShapeDrawable selectorPressed = new ShapeDrawable(new RectShape());
		Paint selectorPressedPaint = selectorPressed.getPaint();
		selectorPressedPaint.setColor(color);
		selectorPressedPaint.setAlpha(30);

		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(
				new int[] { android.R.attr.state_pressed }, selectorPressed);
		stateListDrawable.addState(new int[] { android.R.attr.state_focused },
				selectorPressed);
		stateListDrawable.addState(new int[] { android.R.attr.state_selected },
				selectorPressed);
		stateListDrawable.addState(new int[] { android.R.attr.state_checked },
				selectorPressed);
		return stateListDrawable;
	}

	/**
	 * A rectangle of color at alpha 80 over opaque white.
	 */
	public static Drawable getActionbarShadow(int color) {
		return getColorImage(color, 80, true);
	}

	/**
	 * Returns a flat color rectangle with the given alpha from 0 to 255, optionally layered over
	 * opaque white so it looks the same on any backdrop.
	 */
	public static Drawable getColorImage(int color, int alpha,
			boolean withWhiteBackground) {
		ShapeDrawable shadow = new ShapeDrawable(new RectShape());
		Paint shadowPaint = shadow.getPaint();
		shadowPaint.setColor(color);
		// Unlike Paint.setAlpha in the other methods, the drawable's alpha scales the color's own
		// alpha when drawn: a color of 0x80000000 with alpha 128 ends up at about 64.
		shadow.setAlpha(alpha);
		
		if (withWhiteBackground) {			
			ShapeDrawable whiteBG=new ShapeDrawable(new RectShape());
			Paint whiteBGPaint = whiteBG.getPaint();
			whiteBGPaint.setColor(0xFFFFFFFF);
			
			Drawable[] layers = new Drawable[2];
			layers[0] = whiteBG;
			layers[1] = shadow;
			return new LayerDrawable(layers);
		}
		return shadow;
	}
}
