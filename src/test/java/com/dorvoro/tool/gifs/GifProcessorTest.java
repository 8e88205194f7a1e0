/*
 * Checks GifProcessor's time-to-frame mapping, flipping, cutting and speed changes against a
 * five-frame 8x8 GIF that is written into a fresh temporary folder before each test. Each
 * operation test builds a processor with to, which reads whatever path in holds at that moment and
 * writes into the same folder. It then reads the output back with check. A test that rewrites or
 * replaces the input must do so before calling to.
 */
package com.dorvoro.tool.gifs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dorvoro.tool.TestFiles;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** GifProcessor's rules: time to frame, and cuts and speed changes reaching the first or last frame. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifProcessorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	String in;
	int n;

	@Before
	public void gif() throws Exception
	{
		// frames end at 100, 300, 600, 1000 and 1500 ms
		in = TestFiles.gif(tmp.getRoot() + "/in.gif", 8, 8, GifCutTest.COLORS, GifCutTest.DELAYS);
	}

	GifProcessor to(String name)
	{
		GifProcessor p = new GifProcessor(in);
		p.setoutputfile(tmp.getRoot() + "/" + name);
		return p;
	}

	void check(String name, int[] frames, int[] delays) throws Exception
	{
		String path = tmp.getRoot() + "/" + name;
		assertArrayEquals(frames, GifCutTest.order(path));
		assertArrayEquals(delays, TestFiles.delays(path));
	}

	@Test
	public void timeToFrameIsTheFrameOnShow() throws Exception
	{
		GifProcessor p = new GifProcessor(in);
		int[] t = {0, 99, 100, 299, 300, 1499, 1500, 9999};
		int[] f = new int[t.length];
		for (int i = 0; i < t.length; i++)
			f[i] = p.time2frame(t[i]);
		// A time maps to the frame on show at that moment. At 100 frame 0 has already ended, so
		// 100 gives frame 1. Times at or past the 1500 ms total stay on frame 4.
		assertArrayEquals(new int[]{0, 0, 1, 1, 2, 4, 4, 4}, f);
		in = TestFiles.gif(tmp.getRoot() + "/one.gif", 8, 8, new int[]{0xffff0000}, new int[]{100});
		assertEquals(0, new GifProcessor(in).time2frame(0));
		// a decoder read again (a second GIF on the same page) starts from the new file's start
		p.setintputfile(in);
		// The one-frame file has only frame 0, so even 9999 ms gives 0, and its duration is that
		// frame's 100 ms.
		assertEquals(0, p.time2frame(9999));
		assertEquals(100, p.gid.getDuration());
	}

	@Test
	public void firstFrameWithoutControlBlockFlips() throws Exception
	{
		// drop frame 0's 8-byte control block
		int g = (int) new GifProcessor(in).gid.getoffset_control(0);
		byte[] b = Files.readAllBytes(new File(in).toPath());
		FileOutputStream o = new FileOutputStream(in);
		// Copies the bytes before the block, then everything after its 8 bytes.
		o.write(b, 0, g);
		o.write(b, g + 8, b.length - g - 8);
		o.close();
		to("flip.gif").flip();
		assertArrayEquals(new int[]{4, 3, 2, 1, 0}, GifCutTest.order(tmp.getRoot() + "/flip.gif"));
	}

	@Test
	public void cutsReachingFirstAndLastFrame() throws Exception
	{
		to("all.gif").cut(0, 1500, true);
		check("all.gif", new int[]{0, 1, 2, 3, 4}, GifCutTest.DELAYS);
		// 1200 lies in frame 4 (1000 to 1500), so only that frame and its 500 ms remain. In the
		// same way, 0 to 50 keeps frame 0 alone.
		to("last.gif").cut(1200, 1500, true);
		check("last.gif", new int[]{4}, new int[]{500});
		to("first.gif").cut(0, 50, true);
		check("first.gif", new int[]{0}, new int[]{100});
	}

	@Test
	public void cutElseReachingFirstAndLastFrame() throws Exception
	{
		for (boolean jr : new boolean[]{false, true})
		{
			// 0 to 200 covers frame 0 and reaches into frame 1 (100 to 300), so both go. Below,
			// 700 to 1500 starts in frame 3 (600 to 1000), so frames 3 and 4 are removed.
			to("head" + jr + ".gif").cutelse(0, 200, jr);
			check("head" + jr + ".gif", new int[]{2, 3, 4}, new int[]{300, 400, 500});
			to("tail" + jr + ".gif").cutelse(700, 1500, jr);
			check("tail" + jr + ".gif", new int[]{0, 1, 2}, new int[]{100, 200, 300});
		}
	}

	@Test
	public void speedChangeReachingLastFrame() throws Exception
	{
		// A rate of 0.5 doubles each delay, so 100 becomes 200 and 500 becomes 1000. At rate 5
		// only frame 4 lies in 1200 to 1500, and 500 / 5 = 100.
		to("sc.gif").changeSpeed(0, 1500, 0.5f);
		check("sc.gif", new int[]{0, 1, 2, 3, 4}, new int[]{200, 400, 600, 800, 1000});
		// only the delay fields change
		assertEquals(new File(in).length(), new File(tmp.getRoot(), "sc.gif").length());
		to("end.gif").changeSpeed(1200, 1500, 5f);
		check("end.gif", new int[]{0, 1, 2, 3, 4}, new int[]{100, 200, 300, 400, 100});
	}

	/** The older GifCuter reports an input it cannot read instead of cutting with no frames. */
	@Test(expected = IOException.class)
	public void cuterReportsUnreadableInput() throws Exception
	{
		new GifCuter().setintputfile(TestFiles.png(tmp.getRoot() + "/a.png", TestFiles.solid(8, 8, 0xff000000)));
	}
}
