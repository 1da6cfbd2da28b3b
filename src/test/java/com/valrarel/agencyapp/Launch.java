/*
 * Renders the home screen without a device. The text of every shown, non-empty TextView is printed
 * in depth-first tree order. The window's decor view is then measured, laid out and drawn into a
 * 480 by 800 ARGB bitmap, which is saved as a PNG.
 */
package com.valrarel.agencyapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric (the host): prints the home screen's labels and writes its picture
 * to target/home.png. Left out of the test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		View root = home.getWindow().getDecorView();
		System.out.println("Home screen of " + home.name + ":");
		print(root);

		// The decor view is measured and laid out at exactly 480x800, the bitmap's size, because
		// drawing needs a laid out view.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The path is relative to the working directory, so target must already exist there, or
		// FileOutputStream throws FileNotFoundException.
		File file = new File("target/home.png");
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality of 100 has no effect.
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: " + file.getAbsolutePath());
	}

	private static void print(View view) {
		// isShown is false if the view or any of its ancestors is not visible, so text under a
		// hidden layout is not printed.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + ((TextView) view).getText() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
