package com.dorvoro.tool.gifs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dorvoro.tool.MainActivity;
import com.dorvoro.tool.R;
import com.dorvoro.tool.TestFiles;
import com.dorvoro.tool.widget.DoubleSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

/** Job: gif剪辑 keeps the frames between the thumbs, or drops them (normal and compatible mode). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifCutTest
{
	static final int[] COLORS = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00, 0xff00ffff};
	static final int[] DELAYS = {100, 200, 300, 400, 500};

	/** Starts the app, taps tool-grid item i, picks a 5-frame GIF and builds the tool it opens. */
	static <T extends Activity> T open(int item, Class<T> cls) throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String in = TestFiles.gif(MainActivity.dir + "/in/a.gif", 8, 8, COLORS, DELAYS);
		TestFiles.tapTool(main, item);
		TestFiles.pick(main, in);
		return Robolectric.buildActivity(cls, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Drags a thumb of the bar from one time to another, the bar redrawing as it moves. */
	static void drag(DoubleSeekBar d, int fromMs, int toMs)
	{
		Drawable th = d.getResources().getDrawable(R.drawable.thumb);
		float y = 30 + th.getIntrinsicHeight() / 2f;
		touch(d, MotionEvent.ACTION_DOWN, x(d, th, fromMs), y);
		touch(d, MotionEvent.ACTION_MOVE, x(d, th, toMs), y);
		draw(d);
		touch(d, MotionEvent.ACTION_UP, x(d, th, toMs), y);
	}

	static float x(DoubleSeekBar d, Drawable th, int ms)
	{
		int tw = th.getIntrinsicWidth();
		return tw / 2 + (float) ms * (d.getWidth() - tw) / d.getMax();
	}

	static void touch(View v, int action, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	static void draw(View v)
	{
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Which input frame each frame of a GIF is, by its colour. */
	static int[] order(String path) throws Exception
	{
		List<BufferedImage> l = TestFiles.frames(path);
		int[] r = new int[l.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = nearest(l.get(i).getRGB(4, 4));
		return r;
	}

	/** The input frame whose colour is nearest to c. */
	static int nearest(int c)
	{
		int r = 0, best = Integer.MAX_VALUE;
		for (int k = 0; k < COLORS.length; k++)
		{
			int d = 0;
			for (int s = 0; s < 24; s += 8)
				d += Math.abs((c >> s & 255) - (COLORS[k] >> s & 255));
			if (d < best)
			{
				best = d;
				r = k;
			}
		}
		return r;
	}

	static String cut(GifCutActivity a, int button, int n) throws Exception
	{
		a.findViewById(button).performClick();
		String out = MainActivity.dir + "/dorvoro/cut" + n + ".gif";
		TestFiles.waitFor(() -> a.tx.getText().toString().equals("剪切完毕，保存在" + out));
		return out;
	}

	@Test
	public void cutsRange() throws Exception
	{
		GifCutActivity a = open(0, GifCutActivity.class);
		// low thumb into frame 1, one step back: frame 0 (0 ms)
		drag(a.dsb, 0, 200);
		a.findViewById(R.id.gifcuterImageButton_down).performClick();
		draw(a.dsb);
		assertEquals(0, a.dsb.getProgressLow());
		// low thumb into frame 1, one step on: frame 2 (starts 300 ms); high thumb into frame 4,
		// one step back: frame 3 (starts 600 ms)
		drag(a.dsb, 0, 200);
		a.findViewById(R.id.gifcuterImageButton_up).performClick();
		draw(a.dsb);
		drag(a.dsb, 1500, 1200);
		a.findViewById(R.id.gifcuterImageButton_down).performClick();
		draw(a.dsb);
		assertArrayEquals(new int[]{300, 600}, new int[]{a.dsb.getProgressLow(), a.dsb.getProgressHigh()});

		// a double tap cuts once
		a.findViewById(R.id.gifcuterButton1).performClick();
		String in = cut(a, R.id.gifcuterButton1, 0);
		Thread.sleep(500);
		assertFalse(new File(MainActivity.dir + "/dorvoro/cut1.gif").exists());
		assertArrayEquals(new int[]{2, 3}, order(in));
		assertArrayEquals(new int[]{300, 400}, TestFiles.delays(in));
		String out = cut(a, R.id.gifcuterButton2, 1);
		assertArrayEquals(new int[]{0, 1, 4}, order(out));
		assertArrayEquals(new int[]{100, 200, 500}, TestFiles.delays(out));
		MainActivity.compatible = true;
		String jr = cut(a, R.id.gifcuterButton2, 2);
		assertArrayEquals(new int[]{0, 1, 4}, order(jr));
		assertArrayEquals(new int[]{100, 200, 500}, TestFiles.delays(jr));
		assertEquals(new File(in).length(), new File(cut(a, R.id.gifcuterButton1, 3)).length());
	}

	/** A non-GIF closes the screen, leaving it ends its watcher, a lost input is reported. */
	@Test
	public void failures() throws Exception
	{
		GifCutActivity a = open(0, GifCutActivity.class);
		GifCutActivity b = Robolectric.buildActivity(GifCutActivity.class, a.getIntent()).setup().destroy().get();
		b.th.join(5000);
		assertFalse(b.th.isAlive());
		new File(a.gc.infile).delete();
		a.findViewById(R.id.gifcuterButton1).performClick();
		TestFiles.waitFor(() -> a.tx.getText().toString().matches("剪切(完毕|失败).*"));
		assertEquals("剪切失败", a.tx.getText().toString());
		String png = TestFiles.png(MainActivity.dir + "/in/b.png", TestFiles.solid(8, 8, 0xff000000));
		Intent i = new Intent().putExtra("path", png);
		assertTrue(Robolectric.buildActivity(GifCutActivity.class, i).setup().get().isFinishing());
	}
}
