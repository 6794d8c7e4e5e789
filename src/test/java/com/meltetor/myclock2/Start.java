/*
 * Builds one activity under Robolectric with native graphics, lists its visible texts on standard
 * output and saves a picture of its screen. System properties pick the activity and its extras,
 * which are turned into an intent; the activity class is then loaded from that intent's component
 * and built through its whole start-up cycle. Once the main looper is idle, the window's root view
 * is walked for texts and then drawn into a bitmap that is written as a PNG.
 */
package com.meltetor.myclock2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;

/**
 * Starts the app under Robolectric the way the launcher does, or the activity named by
 * -Dactivity=Name with the extras of -Dextras=Key=Value,... (whole numbers as ints), prints the texts on its screen and writes a PNG of it to target/. No test:
 * the default test run leaves it out (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Host.install();
		Context context = RuntimeEnvironment.getApplication();
		String name = System.getProperty("activity", "");
		// With no name the launcher intent is used; a name without a dot is taken as a class in
		// the app's package, and a dotted name is used as given.
		Intent intent = name.isEmpty()
				? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
				: new Intent().setClassName(context, name.contains(".") ? name : "com.meltetor.myclock2." + name);
		// Each comma-separated item is split at its first '=' only, so "Title=a=b" gives Title the
		// value "a=b"; items without '=', such as the single empty item when no extras are set,
		// are skipped.
		for (String extra : System.getProperty("extras", "").split(",")) {
			String[] pair = extra.split("=", 2);
			if (pair.length == 2) {
				// Only whole numbers become int extras: "-5" is put as an int, "5.0" stays a
				// string, and digits beyond int range throw NumberFormatException.
				if (pair[1].matches("-?\\d+")) {
					intent.putExtra(pair[0], Integer.parseInt(pair[1]));
				} else {
					intent.putExtra(pair[0], pair[1]);
				}
			}
		}
		// Fails with ClassNotFoundException for an unknown name or ClassCastException when the
		// class is not an Activity.
		Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		System.out.println("== " + activityClass.getSimpleName());
		printTexts(screen);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The PNG is written into "target"; FileOutputStream throws if that folder does not exist.
		File png = new File("target", activityClass.getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== screen written to " + png.getPath());
	}

	/**
	 * Walks the tree depth-first, skipping whole subtrees that are not VISIBLE, and prints every
	 * non-empty TextView text, including buttons and edit fields, which are TextViews too.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
