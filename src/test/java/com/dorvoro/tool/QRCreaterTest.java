package com.dorvoro.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/** QRCreater's rules: the white rim goes, modules are read at an odd size, the mix redraws the patterns. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCreaterTest
{
	/** 21 modules of 17 px (odd size) and 33 modules of 12 px (even, so scaled to 11). */
	static final String SMALL = "hi", LARGE = "0123456789 abcdefghijklmnopqrstuvwxyz 0123456789 abcdefghij";

	/** The text zxing's reader finds in the picture. */
	public static String decode(BufferedImage img) throws Exception
	{
		int w = img.getWidth(), h = img.getHeight();
		return decode(w, h, img.getRGB(0, 0, w, h, null, 0, w));
	}

	static String decode(Bitmap b) throws Exception
	{
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return decode(b.getWidth(), b.getHeight(), px);
	}

	static String decode(int w, int h, int[] px) throws Exception
	{
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
	}

	/** zxing's own module matrix for the text, as QRCreater encodes it; 1 is black. */
	static ByteMatrix modules(String s) throws Exception
	{
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		return Encoder.encode(s, ErrorCorrectionLevel.L, hints).getMatrix();
	}

	@Test
	public void rimAndModules() throws Exception
	{
		String[] texts = {SMALL, LARGE};
		int[] sizes = {17, 11};
		for (int t = 0; t < 2; t++)
		{
			ByteMatrix m = modules(texts[t]);
			int n = m.getWidth();
			QRCreater q = new QRCreater();
			Bitmap raw = q.creatQRcode(texts[t]);
			assertEquals(500, raw.getWidth());
			// the rim goes up to the code's corners, and a code without rim stays as it is
			Bitmap r = q.removeRim(raw);
			int px = 500 / (n + 8), w = r.getWidth();
			assertTrue(w == n * px || w == n * px - 1);
			assertEquals(Color.BLACK, r.getPixel(0, 0));
			assertEquals(Color.BLACK, r.getPixel(w - 1, 0));
			assertEquals(Color.BLACK, r.getPixel(0, w - 1));
			assertSame(r, q.removeRim(r));
			// modules read at their centres, one odd size each, indexed [x][y]
			boolean[][] c = q.transToPoint(raw);
			assertEquals(sizes[t], q.getdsize());
			assertEquals(n * sizes[t], q.QR_w);
			assertEquals(n, c.length);
			assertEquals(n, c[0].length);
			for (int x = 0; x < n; x++)
				for (int y = 0; y < n; y++)
					assertEquals(x + "," + y, m.get(x, y) == 0, c[x][y]);
		}
	}

	@Test
	public void mixRedrawsPatterns() throws Exception
	{
		int bg = 0xff4080c0;
		for (String s : new String[]{SMALL, LARGE})
		{
			QRCreater q = new QRCreater();
			boolean[][] c = q.transToPoint(q.creatQRcode(s));
			int len = q.getdsize(), n = c.length;
			Bitmap b = q.mixQR(TestFiles.solid(50, 30, bg));
			assertEquals(n * len, b.getWidth());
			assertEquals(n * len, b.getHeight());
			assertEquals(s, decode(b));
			// each module: its centre pixel in the module's colour, the rest the picture
			for (int x = 8; x < n - 9; x++)
				for (int y = 8; y < n - 9; y++)
				{
					assertEquals(c[x][y] ? Color.WHITE : Color.BLACK, b.getPixel(x * len + len / 2, y * len + len / 2));
					assertEquals(bg, b.getPixel(x * len + len / 2 + 1, y * len + len / 2));
				}
			// the finder patterns whole at the three corners, the alignment pattern where the code has one
			int[][] at = {{0, 0}, {n - 7, 0}, {0, n - 7}};
			for (int[] o : at)
				ring(b, o[0] * len, o[1] * len, 7 * len, len);
			assertEquals(n > 21, q.iscorrect());
			if (n > 21)
				ring(b, (n - 9) * len, (n - 9) * len, 5 * len, len);
		}
	}

	/** Black, white, black squares nested by one module, every pixel. */
	static void ring(Bitmap b, int x0, int y0, int size, int len)
	{
		for (int x = 0; x < size; x++)
			for (int y = 0; y < size; y++)
			{
				int d = Math.min(Math.min(x, y), Math.min(size - 1 - x, size - 1 - y)) / len;
				assertEquals((x0 + x) + "," + (y0 + y), d == 1 ? Color.WHITE : Color.BLACK, b.getPixel(x0 + x, y0 + y));
			}
	}
}
