/*
 * Checks the background-removal tool opened from tool-grid item 9: choosing the colour by text or
 * by touch, exporting a GIF, a PNG sequence or a single PNG under dir/dorvoro with the qd prefix,
 * the failure messages, and qd's per-pixel rule. open answers MainActivity's picker and builds the
 * tool from the intent MainActivity starts next. picture draws a rectangle on BG so a corner pixel
 * gives the background and the centre the foreground, and export taps the floating button, picks a
 * dialog item for a GIF and waits for the "已保存到" status.
 */
package com.dorvoro.tool.gifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;

import com.dorvoro.tool.MainActivity;
import com.dorvoro.tool.R;
import com.dorvoro.tool.TestFiles;
import com.mgifhcq.tool.AnimatedGifEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Background removal (tool grid 去除背景): pick the colour, export GIF, PNG sequence and PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BGKillerTest
{
	/**
	 * Full-alpha ARGB ints, so they compare directly with getPixel and getRGB results.
	 */
	static final int BG = 0xFF3366CC, RED = 0xFFFF0000, WHITE = 0xFFFFFFFF;

	/** Taps tool-grid item on page 3, answers the picker with path and starts the tool it opens. */
	static <T extends Activity> T open(MainActivity main, int item, String path, Class<T> cls)
	{
		TestFiles.tapTool(main, item);
		TestFiles.pick(main, path);
		Intent it = shadowOf(main).getNextStartedActivity();
		while (it.getComponent() == null) // the picker's intent comes first
			it = shadowOf(main).getNextStartedActivity();
		assertEquals(cls.getName(), it.getComponent().getClassName());
		// The tool is built from the very intent MainActivity sent, so its extras hold the picked
		// file.
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	/** w x h on BG with a centred rectangle of fg (a quarter in from each side). */
	static Bitmap picture(int w, int h, int fg)
	{
		Bitmap b = TestFiles.solid(w, h, BG);
		Paint p = new Paint();
		p.setColor(fg);
		// For 20x16 the rectangle covers x 5 to 14 and y 4 to 11, so (10,8) is foreground and
		// every corner is BG.
		new Canvas(b).drawRect(w / 4, h / 4, w - w / 4, h - h / 4, p);
		return b;
	}

	static void export(BGKillerActivity a, int item) throws Exception
	{
		a.findViewById(R.id.bgkiller_fab).performClick();
		// item -1 stands for a still picture, whose export opens no dialog.
		if (item >= 0)
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		TestFiles.waitFor(() -> a.tx_di.getText().toString().startsWith("已保存到"));
	}

	@Test
	public void removeBackground() throws Exception
	{
		// AlphaOn is stored before MainActivity is built so that start reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0).edit().putBoolean("AlphaOn", true).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String gif = MainActivity.dir + "/in/bg.gif";
		new File(gif).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(gif);
		AnimatedGifEncoder e = new AnimatedGifEncoder();
		e.start(out);
		// The encoder is driven directly so each frame gets its own delay, 100 then 200.
		e.setDelay(100);
		e.addFrame(picture(20, 16, RED));
		e.setDelay(200);
		e.addFrame(picture(20, 16, WHITE));
		e.finish();
		out.close();

		BGKillerActivity a = open(main, 9, gif, BGKillerActivity.class);
		// Four hex digits are rejected with the toast, leaving bgcolor 0 and the swatch black.
		a.et.setText("#3366");
		assertEquals("格式错误", ShadowToast.getTextOfLatestToast());
		assertEquals(0, a.bgcolor);
		assertEquals(0xFF000000, ((ColorDrawable) a.view_col.getBackground()).getColor());
		// touch a corner of the picture: the colour comes from there
		a.giv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		a.giv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(BG, a.bgcolor);
		assertEquals("#3366cc", a.et.getText().toString());
		assertEquals(BG, ((ColorDrawable) a.view_col.getBackground()).getColor());

		// Item 0 writes qd0.gif: delays are kept, the BG corner gets alpha 0 and the centres keep
		// their colours.
		export(a, 0);
		String d = MainActivity.dir + "/dorvoro/";
		List<BufferedImage> f = TestFiles.frames(d + "qd0.gif");
		assertEquals(2, f.size());
		assertArrayEquals(new int[]{100, 200}, TestFiles.delays(d + "qd0.gif"));
		assertEquals(0, f.get(0).getRGB(0, 0) >>> 24);
		assertEquals(RED, f.get(0).getRGB(10, 8));
		assertEquals(WHITE, f.get(1).getRGB(10, 8));
		// Item 1 writes the frames as 0.png and 1.png into a folder qd0, and nothing else goes in
		// it.
		export(a, 1);
		Bitmap p0 = BitmapFactory.decodeFile(d + "qd0/0.png"), p1 = BitmapFactory.decodeFile(d + "qd0/1.png");
		assertEquals(0, p1.getPixel(19, 15) >>> 24);
		assertEquals(RED, p0.getPixel(10, 8));
		assertEquals(WHITE, p1.getPixel(10, 8));
		assertEquals(2, new File(d + "qd0").list().length);

		// a still picture, colour typed
		String png = TestFiles.png(MainActivity.dir + "/in/bg.png", picture(12, 12, RED));
		// The same tool opens on a PNG; six upper-case hex digits are accepted.
		a = open(main, 9, png, BGKillerActivity.class);
		a.et.setText("#3366CC");
		assertEquals(BG, a.bgcolor);
		// A still picture exports straight to qd0.png; the name is free even though qd0.gif
		// exists.
		export(a, -1);
		Bitmap q = BitmapFactory.decodeFile(d + "qd0.png");
		assertEquals(0, q.getPixel(0, 11) >>> 24);
		assertEquals(RED, q.getPixel(6, 6));
	}

	/** A file that is no GIF closes the tool; without the output folder each export says 保存失败. */
	@Test
	public void failures() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String in = MainActivity.dir + "/in/";
		// A PNG named .gif closes the tool at once with the "文件无法打开" toast.
		assertTrue(open(main, 9, TestFiles.png(in + "no.gif", picture(4, 4, RED)), BGKillerActivity.class).isFinishing());
		assertEquals("文件无法打开", ShadowToast.getTextOfLatestToast());
		BGKillerActivity g = open(main, 9, TestFiles.gif(in + "g.gif", 8, 8, new int[]{RED}, new int[]{100}), BGKillerActivity.class);
		BGKillerActivity p = open(main, 9, TestFiles.png(in + "p.png", picture(8, 8, RED)), BGKillerActivity.class);
		// With dir pointing at a missing folder, all three exports end in "保存失败": the PNG, then
		// GIF items 0 and 1.
		MainActivity.dir += "/gone";
		for (int item = -1; item < 2; item++)
		{
			BGKillerActivity a = item < 0 ? p : g;
			a.findViewById(R.id.bgkiller_fab).performClick();
			if (item >= 0)
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			TestFiles.waitFor(() -> a.tx_di.getText().toString().equals("保存失败"));
		}
	}

	/** qd's colour rules: pure black and the background vanish, a half blend keeps its colour at half alpha. */
	@Test
	public void colourRules()
	{
		// Per channel, red over BG at half: R = (255 + 0x33) / 2 = 0x99, G = 0x66 / 2 = 0x33, B =
		// 0xCC / 2 = 0x66; qd recovers pure red at alpha 0x7F.
		int half = 0xFF000000 | (255 + 0x33) / 2 << 16 | 0x33 << 8 | 0x66; // red at 50% over BG
		// 0xFF112244 is a third of BG: black at 2/3 over it
		Bitmap in = Bitmap.createBitmap(new int[]{0xFF000000, BG, half, WHITE, 0xFF00FF00, 0xFF112244}, 6, 1, Bitmap.Config.ARGB_8888);
		// qd needs only the bitmap and the background colour, so a bare instance without setup is
		// enough.
		Bitmap out = new BGKillerActivity().qd(in, BG);
		// Pure black goes to 0 altogether, BG to alpha 0, white and pure green stay unchanged, and
		// the darkened BG gives black at alpha 0xAA, about two thirds of 255.
		assertEquals(0, out.getPixel(0, 0));
		assertEquals(0, out.getPixel(1, 0) >>> 24);
		assertEquals(0x7FFF0000, out.getPixel(2, 0));
		assertEquals(WHITE, out.getPixel(3, 0));
		assertEquals(0xFF00FF00, out.getPixel(4, 0));
		assertEquals(0xAA000000, out.getPixel(5, 0));
	}
}
