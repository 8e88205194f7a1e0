/*
 * Drives the freeze-frame tool on a five-frame GIF whose frames start at 0, 100, 300, 600 and 1000
 * ms: seeking and the step buttons change the frame on show, and saving writes that frame as a
 * PNG. Frames are told apart by the colour of pixel (4,4), which GifCutTest.nearest maps back to
 * an input frame number.
 */
package com.dorvoro.tool.gifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;

import com.dorvoro.tool.MainActivity;
import com.dorvoro.tool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import javax.imageio.ImageIO;

/** Job: gif静帧 saves the frame on show, found with the seek bar and the step buttons, as PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreezeFrameTest
{
	@Test
	public void savesShownFrame() throws Exception
	{
		FreezeFrame a = GifCutTest.open(2, FreezeFrame.class);
		// The listener is taken from the shadow so the tracking callbacks can be called by hand
		// around setProgress, as a finger drag would.
		SeekBar.OnSeekBarChangeListener l = shadowOf(a.sk).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(a.sk);
		a.sk.setProgress(650);
		l.onStopTrackingTouch(a.sk);
		// 650 ms lies in frame 3, which runs from 600 up to 1000 ms.
		assertEquals(3, GifCutTest.nearest(a.gd.getCurrentFrame().getPixel(4, 4)));
		a.findViewById(R.id.freezeframeImageButton_right).performClick();
		assertEquals(4, GifCutTest.nearest(a.gd.getCurrentFrame().getPixel(4, 4)));
		a.findViewById(R.id.freezeframeImageButton_left).performClick();
		// Two steps back from frame 4 leave frame 2, the one saved next.
		a.findViewById(R.id.freezeframeImageButton_left).performClick();
		a.findViewById(R.id.freezeframeButton_save).performClick();
		File png = new File(MainActivity.dir + "/dorvoro/freeze0.png");
		assertEquals(2, GifCutTest.nearest(ImageIO.read(png).getRGB(4, 4)));
		// 300 is frame 2's start, 100 plus 200 ms.
		assertEquals("图片保存在SD:dorvoro/目录下，截图时间:300", ShadowToast.getTextOfLatestToast());
		// from frame 1 one step back is frame 0
		l.onStartTrackingTouch(a.sk);
		// 150 ms lies in frame 1, which runs from 100 up to 300 ms.
		a.sk.setProgress(150);
		l.onStopTrackingTouch(a.sk);
		a.findViewById(R.id.freezeframeImageButton_left).performClick();
		assertEquals(0, GifCutTest.nearest(a.gd.getCurrentFrame().getPixel(4, 4)));
	}

	@Test
	public void closes() throws Exception
	{
		FreezeFrame a = GifCutTest.open(2, FreezeFrame.class);
		// A second screen on the same intent is set up and then destroyed; its check thread must
		// end within two seconds.
		Thread check = Robolectric.buildActivity(FreezeFrame.class, a.getIntent()).setup().destroy().get().check;
		check.join(2000);
		assertFalse(check.isAlive());
		FreezeFrame b = Robolectric.buildActivity(FreezeFrame.class, new Intent().putExtra("path", MainActivity.dir + "/none.gif")).setup().get();
		assertTrue(b.isFinishing());
		assertEquals("文件无法打开", ShadowToast.getTextOfLatestToast());
	}
}
