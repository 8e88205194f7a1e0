/*
 * Opens GifViewer through a VIEW intent and checks what it shows and how it closes. A GIF is shown
 * as an animated GifDrawable that advances with the main looper's clock. A PNG is shown as a still
 * BitmapDrawable. A tap on the image keeps the activity open, while a tap elsewhere in its layout
 * finishes it. Helpers find the image in the content layout, render a view to read its centre
 * colour, and dispatch a down/up tap to the layout.
 */
package com.dorvoro.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import pl.droidsonroids.gif.GifDrawable;

/** J18: another app's VIEW intent on an image opens GifViewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifViewerTest
{
	@Test
	public void gifPlaysAndTapOutsideCloses() throws Exception
	{
		String gif = TestFiles.gif(RuntimeEnvironment.getApplication().getFilesDir() + "/a.gif", 20, 10, new int[]{Color.RED, Color.BLUE}, new int[]{100, 100});
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(gif)), "image/gif");
		// Resolving the intent through the package manager checks that the manifest's filter
		// routes a GIF VIEW intent to GifViewer.
		assertEquals(GifViewer.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
		GifViewer a = Robolectric.buildActivity(GifViewer.class, view).setup().get();
		ImageView v = image(a);
		assertTrue(v.getDrawable() instanceof GifDrawable);
		assertEquals(Color.RED, shown(v));
		// Advancing the paused main looper by the first frame's 100 ms moves the animation on to
		// the blue frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(Color.BLUE, shown(v));
		// a tap on the image keeps the viewer, one above it closes it
		tap(a, v.getLeft() + v.getWidth() / 2, v.getTop() + v.getHeight() / 2);
		assertFalse(a.isFinishing());
		// x is the layout's middle and y is half the image's top offset, which puts the point in
		// the layout above the image.
		tap(a, v.getWidth() / 2, v.getTop() / 2);
		assertTrue(a.isFinishing());
	}

	@Test
	public void pngShowsStill() throws Exception
	{
		String png = TestFiles.png(RuntimeEnvironment.getApplication().getFilesDir() + "/a.png", TestFiles.solid(20, 10, Color.GREEN));
		GifViewer a = Robolectric.buildActivity(GifViewer.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(png)))).setup().get();
		ImageView v = image(a);
		assertTrue(v.getDrawable() instanceof BitmapDrawable);
		assertEquals(Color.GREEN, shown(v));
	}

	static ImageView image(GifViewer a)
	{
		// The content view's first child is the activity's root layout, and that layout's first
		// child is taken to be the image.
		ViewGroup rl = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		return (ImageView) rl.getChildAt(0);
	}

	/** The colour at the middle of the view as drawn. */
	static int shown(View v)
	{
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing into an offscreen bitmap captures the drawable's current frame as the screen
		// would show it.
		v.draw(new Canvas(b));
		return b.getPixel(v.getWidth() / 2, v.getHeight() / 2);
	}

	/** A tap at a point of the content view. */
	static void tap(GifViewer a, int x, int y)
	{
		ViewGroup rl = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Both events share down time t, and the up event comes 10 ms later. Coordinates are
		// relative to rl because the events are dispatched to it directly.
		rl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		rl.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		// Runs whatever the tap posted, such as the finish that isFinishing checks.
		TestFiles.idle();
	}
}
