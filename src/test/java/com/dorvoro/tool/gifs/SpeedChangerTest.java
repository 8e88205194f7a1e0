package com.dorvoro.tool.gifs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dorvoro.tool.MainActivity;
import com.dorvoro.tool.R;
import com.dorvoro.tool.TestFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
		GifCutTest.drag(a.rangeBar, 1500, 700);
		a.rateSeekBar.setProgress(18);
		assertEquals("200%", a.seekText.getText().toString());
		a.findViewById(R.id.speedchangeButton1).performClick();
		String out = MainActivity.dir + "/dorvoro/sc0.gif";
		TestFiles.waitFor(() -> a.statusText.getText().toString().equals("变速完毕，保存在" + out));
		assertArrayEquals(new int[]{0, 1, 2, 3, 4}, GifCutTest.order(out));
		assertArrayEquals(new int[]{100, 100, 150, 200, 500}, TestFiles.delays(out));
	}
}
