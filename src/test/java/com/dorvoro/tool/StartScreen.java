/*
 * Launches MainActivity, gives its window's decor view a fixed 480x800 size and draws it into a
 * bitmap that is written as a PNG to target/screen-main.png.
 */
package com.dorvoro.tool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start: launches MainActivity and writes a PNG of its screen to target/screen-main.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen
{
	@Test
	public void start() throws Exception
	{
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = a.getWindow().getDecorView();
		// Measuring and laying out by hand gives the view tree the bitmap's exact size; drawing a
		// tree that was never laid out would give an empty picture.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream("target/screen-main.png"))
		{
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
