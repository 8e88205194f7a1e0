package com.dorvoro.tool.gifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvoro.tool.MainActivity;
import com.dorvoro.tool.QRCreaterTest;
import com.dorvoro.tool.R;
import com.dorvoro.tool.TestFiles;
import com.dorvoro.tool.widget.GifQRView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

/** J13: the animated QR tool writes the code with a wave, random or ripple effect drawn over it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifQRActivityTest
{
	static final String TEXT = "gif二维码 42";

	GifQRActivity a;

	/** Makes the code, picks the effect from the popup and returns the effect's page. */
	View choose(int effect, int view)
	{
		a.findViewById(R.id.gifqr_fab).performClick();
		TestFiles.idle();
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		pop.findViewById(effect).performClick();
		TestFiles.idle();
		return a.findViewById(view).getRootView();
	}

	/** Confirms the page's options, presses 生成gif and reads gifQRn.gif back; every frame has the delay. */
	List<BufferedImage> make(View page, int fab, int n, int frames, int delay) throws Exception
	{
		page.findViewById(fab).performClick();
		a.findViewById(R.id.gifqrButton1).performClick();
		TextView tx = (TextView) a.findViewById(R.id.gifqrTextView1);
		String out = MainActivity.dir + "/dorvoro/gifQR" + n + ".gif";
		TestFiles.waitFor(() -> tx.getText().toString().equals("合成完毕，保存在:" + out));
		int[] d = TestFiles.delays(out);
		assertEquals(frames, d.length);
		for (int i : d)
			assertEquals(delay, i);
		return TestFiles.frames(out);
	}

	static void set(View page, int id, int v)
	{
		((SeekBar) page.findViewById(id)).setProgress(v);
	}

	static void type(View page, int id, String s)
	{
		((EditText) page.findViewById(id)).setText(s);
	}

	/** Pixels that differ; those farther than r from the centre must be the plain code's. */
	static int diff(BufferedImage f, Bitmap qr, int r)
	{
		int n = 0, c = qr.getWidth() / 2;
		for (int y = 0; y < qr.getHeight(); y++)
			for (int x = 0; x < qr.getWidth(); x++)
				if (f.getRGB(x, y) != qr.getPixel(x, y))
				{
					assertTrue(x + "," + y, Math.hypot(x - c, y - c) <= r + 1);
					n++;
				}
		return n;
	}

	@Test
	public void waveRandomRipple() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestFiles.tapTool(main, 11);
		ActivityController<GifQRActivity> c = Robolectric.buildActivity(GifQRActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		a = c.get();

		// 生成gif before a code exists
		a.findViewById(R.id.gifqrButton1).performClick();
		assertEquals("请先生成二维码", ShadowToast.getTextOfLatestToast());

		((EditText) a.findViewById(R.id.gifqrEditText1)).setText(TEXT);
		// wave: radius 150, speed 10, own length 250 ms at 25 ms a frame
		View p = choose(R.id.gifqr_pop_wave, R.id.gifqrwaveSwitch_time);
		set(p, R.id.gifqrwaveSeekBar_size, 150);
		set(p, R.id.gifqrwaveSeekBar_speed, 100);
		set(p, R.id.gifqrwaveSeekBar_alpha, 200);
		p.findViewById(R.id.gifqrwaveSwitch_time).performClick();
		type(p, R.id.gifqrwaveEditText_time, "250");
		// the colour bar's 删除 on its first stop keeps the two stops a gradient needs
		DisplayMetrics dm = a.getResources().getDisplayMetrics();
		View bar = p.findViewById(R.id.gifqrwaveColorBar1);
		Canvas cv = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		bar.draw(cv);
		GifEditJobTest.touch(bar, MotionEvent.ACTION_DOWN, 50 * dm.widthPixels / 1080f, 145 * dm.heightPixels / 1920f);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		TestFiles.idle();
		bar.draw(cv);
		List<BufferedImage> f = make(p, R.id.gifqr_wave_fab, 0, 10, 30);
		Bitmap qr = GifQRActivity.qrv.qrcode;
		assertEquals(qr.getWidth(), f.get(0).getWidth());
		assertEquals(TEXT, QRCreaterTest.decode(f.get(0)));
		int d1 = diff(f.get(1), qr, 150);
		assertTrue(d1 > 0 && diff(f.get(9), qr, 150) > d1);

		// random: 10 fps, 500 ms; the modules keep their colour at their centres
		p = choose(R.id.gifqr_pop_random, R.id.gifqrrandomSeekBar_fps);
		set(p, R.id.gifqrrandomSeekBar_fps, 9);
		type(p, R.id.gifqrrandomEditText_time, "500");
		f = make(p, R.id.gifqr_random_fab, 1, 5, 100);
		int len = (int) GifQRActivity.qrv.getitemsize();
		for (BufferedImage fr : f)
		{
			for (int y = len / 2; y < qr.getHeight(); y += len)
				for (int x = len / 2; x < qr.getWidth(); x += len)
					assertEquals(x + "," + y, qr.getPixel(x, y), fr.getRGB(x, y));
			// the bottom-left finder pattern's top edge
			for (int x = 0; x < 7 * len; x++)
				assertEquals(0xff000000, fr.getRGB(x, qr.getHeight() - 7 * len));
		}
		int w = qr.getWidth();
		assertFalse(Arrays.equals(f.get(0).getRGB(0, 0, w, w, null, 0, w), f.get(1).getRGB(0, 0, w, w, null, 0, w)));

		// ripple: quadratic, radius 150, speed 10, wavelength 40, own length 300 ms
		p = choose(R.id.gifqr_pop_rip, R.id.gifqrrippleSpinner_type);
		((Spinner) p.findViewById(R.id.gifqrrippleSpinner_type)).setSelection(1);
		set(p, R.id.gifqrrippleSeekBar_size, 150);
		set(p, R.id.gifqrrippleSeekBar_speed, 100);
		set(p, R.id.gifqrrippleSeekBar_wavelen, 40);
		p.findViewById(R.id.gifqrrippleSwitch_time).performClick();
		type(p, R.id.gifqrrippleEditText_time, "300");
		f = make(p, R.id.gifqr_ripple_fab, 2, 12, 30);
		for (BufferedImage fr : f)
			assertEquals(TEXT, QRCreaterTest.decode(fr));
		assertTrue(diff(f.get(11), qr, 150) > 0);

		// a second tap while encoding starts no second file
		View ok = a.findViewById(R.id.gifqrButton1);
		TextView tx = (TextView) a.findViewById(R.id.gifqrTextView1);
		String out = MainActivity.dir + "/dorvoro/gifQR";
		ok.performClick();
		ok.performClick();
		TestFiles.waitFor(() -> tx.getText().toString().equals("合成完毕，保存在:" + out + "3.gif"));
		assertEquals(12, TestFiles.delays(out + "3.gif").length);
		assertFalse(new File(out + "4.gif").exists());

		// speed 0 without an own length: one frame, for ripple and wave
		set(p, R.id.gifqrrippleSeekBar_speed, 0);
		p.findViewById(R.id.gifqrrippleSwitch_time).performClick();
		make(p, R.id.gifqr_ripple_fab, 4, 1, 30);
		p = choose(R.id.gifqr_pop_wave, R.id.gifqrwaveSwitch_time);
		set(p, R.id.gifqrwaveSeekBar_speed, 0);
		p.findViewById(R.id.gifqrwaveSwitch_time).performClick();
		make(p, R.id.gifqr_wave_fab, 5, 1, 30);

		// without the output folder: 保存失败
		MainActivity.dir += "/gone";
		ok.performClick();
		TestFiles.waitFor(() -> tx.getText().toString().equals("保存失败"));

		// the preview's animation thread ends with the screen
		java.lang.reflect.Field th = GifQRView.class.getDeclaredField("th");
		th.setAccessible(true);
		Thread t = (Thread) th.get(GifQRActivity.qrv);
		c.destroy();
		t.join(5000);
		assertFalse(t.isAlive());
	}
}
