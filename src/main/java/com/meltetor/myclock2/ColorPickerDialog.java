package com.meltetor.myclock2;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Lets the user pick a colour: the picker view, with panels that show the colour before and the
 * colour now. PreferencesDesign adds the OK and Cancel buttons and reads getColor on OK.
 */
public class ColorPickerDialog extends AlertDialog implements ColorPickerView.OnColorChangedListener {

	private ColorPickerView colorPickerView;
	private View newColorPanel;

	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
		View layout = LayoutInflater.from(context).inflate(R.layout.color_picker_dialog, null);
		setView(layout);
		setTitle(R.string.ChooseColor);
		colorPickerView = (ColorPickerView) layout.findViewById(R.id.color_picker_view);
		newColorPanel = layout.findViewById(R.id.new_color_panel);
		layout.findViewById(R.id.old_color_panel).setBackgroundColor(initialColor);
		colorPickerView.setOnColorChangedListener(this);
		colorPickerView.setColor(initialColor);
		onColorChanged(initialColor);
	}

	@Override
	public void onColorChanged(int color) {
		newColorPanel.setBackgroundColor(color);
	}

	public void setAlphaSliderVisible(boolean visible) {
		colorPickerView.setAlphaSliderVisible(visible);
	}

	public int getColor() {
		return colorPickerView.getColor();
	}
}
