/*
 * Drives the gif变速 screen end to end: a range and a rate are set through its widgets, the job runs
 * in the background and the written GIF is checked frame by frame. A second test covers a lost
 * input, a torn-down screen and a non-GIF input.
 */
package com.dorvoro.tool.gifs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dorvoro.tool.MainActivity;
import com.dorvoro.tool.R;
import com.dorvoro.tool.TestFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Job: gif变速 divides the delays of the frames between the thumbs by the rate. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpeedChangerTest
{
	@Test
	public void changesSpeedInRange() throws Exception
	{
		SpeedChanger a = GifCutTest.open(4, SpeedChanger.class);
		GifCutTest.drag(a.rangeBar, 0, 200);
		// The range becomes 200 to 700 ms, which touches frames 1 to 3 (100 to 1000). At 200%
		// their 200, 300 and 400 ms halve, while frames 0 and 4 keep 100 and 500.
		GifCutTest.drag(a.rangeBar, 1500, 700);
		a.rateSeekBar.setProgress(18);
		assertEquals("200%", a.seekText.getText().toString());
		// a double tap changes once
		a.findViewById(R.id.speedchangeButton1).performClick();
		a.findViewById(R.id.speedchangeButton1).performClick();
		String out = MainActivity.dir + "/dorvoro/sc0.gif";
		TestFiles.waitFor(() -> a.statusText.getText().toString().equals("变速完毕，保存在" + out));
		// Gives a second job, had the double tap started one, time to write sc1.gif.
		Thread.sleep(500);
		assertFalse(new File(MainActivity.dir + "/dorvoro/sc1.gif").exists());
		assertEquals(new File(a.processor.infile).length(), new File(out).length());
		assertArrayEquals(new int[]{0, 1, 2, 3, 4}, GifCutTest.order(out));
		assertArrayEquals(new int[]{100, 100, 150, 200, 500}, TestFiles.delays(out));
	}

	/** A non-GIF closes the screen, leaving it ends its watcher, a lost input is reported. */
	@Test
	public void failures() throws Exception
	{
		SpeedChanger a = GifCutTest.open(4, SpeedChanger.class);
		// A second screen on the same intent is set up and destroyed at once; its playback thread
		// must stop within the join's five seconds.
		SpeedChanger b = Robolectric.buildActivity(SpeedChanger.class, a.getIntent()).setup().destroy().get();
		b.playbackThread.join(5000);
		assertFalse(b.playbackThread.isAlive());
		new File(a.processor.infile).delete();
		a.findViewById(R.id.speedchangeButton1).performClick();
		// Waiting for either outcome stops a wrong success from hanging until the timeout.
		TestFiles.waitFor(() -> a.statusText.getText().toString().matches("变速(完毕|失败).*"));
		assertEquals("变速失败", a.statusText.getText().toString());
		String png = TestFiles.png(MainActivity.dir + "/in/b.png", TestFiles.solid(8, 8, 0xff000000));
		Intent i = new Intent().putExtra("path", png);
		assertTrue(Robolectric.buildActivity(SpeedChanger.class, i).setup().get().isFinishing());
	}
}
