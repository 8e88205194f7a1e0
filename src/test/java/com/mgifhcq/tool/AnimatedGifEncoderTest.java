/*
 * Encodes bitmaps with AnimatedGifEncoder into temporary files, then reads them back with
 * javax.imageio through TestFiles and with GifImageDecoder. The tests check frame count, delays,
 * the loop count, size, colours and transparency. One test also cuts a GIF through GifProcessor,
 * which mixes copied and re-encoded frames.
 */
package com.mgifhcq.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dorvoro.tool.GifImageDecoder;
import com.dorvoro.tool.TestFiles;
import com.dorvoro.tool.gifs.GifProcessor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

/** Issue 6: the GIF encoder's output read back with javax.imageio and the project's decoder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimatedGifEncoderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Compares the blue, green and red bytes (shifts 0, 8, 16) separately, each within tol; alpha
	 * is ignored.
	 */
	static void assertNear(int want, int got, int tol)
	{
		for (int s = 0; s <= 16; s += 8)
			assertTrue(Integer.toHexString(want) + " vs " + Integer.toHexString(got),
					Math.abs((want >> s & 0xff) - (got >> s & 0xff)) <= tol);
	}

	/**
	 * Each frame's delay is set before its addFrame, and finish runs before the stream is closed.
	 */
	String write(Bitmap[] frames, int[] delays, int repeat, int quality) throws Exception
	{
		String path = tmp.newFile().getPath();
		FileOutputStream out = new FileOutputStream(path);
		AnimatedGifEncoder e = new AnimatedGifEncoder();
		assertTrue(e.start(out));
		e.setRepeat(repeat);
		e.setQuality(quality);
		for (int i = 0; i < frames.length; i++)
		{
			e.setDelay(delays[i]);
			e.addFrame(frames[i]);
		}
		e.finish();
		out.close();
		return path;
	}

	@Test
	public void framesReadBackWithTheirDelaysRepeatSizeAndColours() throws Exception
	{
		// a gradient of ~2000 colours (quantised), and 16-colour noise large enough to fill the
		// LZW table several times (written at the lowest quality)
		int w = 120, h = 90;
		Bitmap grad = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Bitmap noise = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		int[] sixteen = new int[16];
		for (int i = 0; i < 16; i++)
			sixteen[i] = 0xff000000 | (i * 16) << 16 | (255 - i * 16) << 8 | (i * 53 & 0xff);
		Random r = new Random(1);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				grad.setPixel(x, y, Color.rgb(x * 2, y * 2, 255 - x - y));
				noise.setPixel(x, y, sixteen[r.nextInt(16)]);
			}
		// Delays of 50, 120 and 3000 ms, a repeat count of 2 and quality 10.
		String path = write(new Bitmap[]{grad, noise, TestFiles.solid(w, h, Color.RED)},
				new int[]{50, 120, 3000}, 2, 10);

		List<BufferedImage> fr = TestFiles.frames(path);
		assertEquals(3, fr.size());
		assertArrayEquals(new int[]{50, 120, 3000}, TestFiles.delays(path));
		byte[] b = Files.readAllBytes(new File(path).toPath());
		// After the 11-character identifier come a sub-block size byte and a sub-block id byte, so
		// +13 reaches the little-endian loop count.
		int loop = new String(b, "ISO-8859-1").indexOf("NETSCAPE2.0") + 13;
		assertEquals(2, b[loop] | b[loop + 1] << 8);
		for (int i = 0; i < 3; i++)
		{
			assertEquals(w, fr.get(i).getWidth());
			assertEquals(h, fr.get(i).getHeight());
		}
		for (int y = 0; y < h; y += 7)
			for (int x = 0; x < w; x += 5)
			{
				// The gradient is quantised, so it only comes back within 12 per channel; the
				// 16-colour noise must come back exactly.
				assertNear(grad.getPixel(x, y), fr.get(0).getRGB(x, y), 12);
				assertEquals(noise.getPixel(x, y), fr.get(1).getRGB(x, y));
			}
		assertEquals(Color.RED, fr.get(2).getRGB(7, 7));

		// the project's decoder reads the same frames and delays
		GifImageDecoder d = new GifImageDecoder();
		d.read(path);
		assertEquals(3, d.getFrameCount());
		assertEquals(120, d.getDelay(1));
		assertEquals(3000, d.getDelay(2));
	}

	@Test
	public void alphaZeroStaysTransparentOnlyWhenTransparentIsOne() throws Exception
	{
		// An 8×4 blue bitmap whose left four columns are set to 0, which is fully transparent.
		Bitmap half = TestFiles.solid(8, 4, Color.BLUE);
		for (int x = 0; x < 4; x++)
			for (int y = 0; y < 4; y++)
				half.setPixel(x, y, 0);
		for (int t : new int[]{1, -1})
		{
			AnimatedGifEncoder.transparent = t;
			BufferedImage f = TestFiles.frames(write(new Bitmap[]{half, half}, new int[]{100, 100}, 0, 100)).get(1);
			// The cleared half reads as alpha 0 only when transparent is 1; otherwise it comes
			// back opaque.
			assertEquals(t == 1 ? 0 : 0xff, f.getRGB(1, 1) >>> 24);
			assertEquals(Color.BLUE, f.getRGB(6, 1));
		}
		AnimatedGifEncoder.transparent = -1;
	}

	@Test
	public void startRawWritesAFrameIntoACopiedGif() throws Exception
	{
		// GifProcessor.cut re-encodes the first kept frame with start_raw between the copied
		// header and the copied frames
		String src = write(new Bitmap[]{TestFiles.solid(6, 6, Color.RED), TestFiles.solid(6, 6, Color.GREEN),
				TestFiles.solid(6, 6, Color.BLUE)}, new int[]{100, 200, 300}, 0, 100);
		String out = tmp.getRoot() + "/cut.gif";
		GifProcessor p = new GifProcessor(src);
		p.setoutputfile(out);
		// Cutting 0 to 600 ms covers all three delays (100 + 200 + 300), so every frame is kept.
		p.cut(0, 600, true);

		GifImageDecoder d = new GifImageDecoder();
		d.read(out);
		assertEquals(3, d.getFrameCount());
		assertArrayEquals(new int[]{100, 200, 300}, TestFiles.delays(out));
		assertEquals(Color.RED, TestFiles.frames(out).get(0).getRGB(3, 3));
	}
}
