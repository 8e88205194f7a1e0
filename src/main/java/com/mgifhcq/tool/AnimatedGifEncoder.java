package com.mgifhcq.tool;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes GIF89a animations from Bitmaps. Every frame gets a graphic control extension (so its
 * delay can be edited in place later) and its own local colour table of at most 256 colours, found
 * by median cut, followed by the LZW-compressed pixels.
 */
public class AnimatedGifEncoder
{
	/** -1: off. 1: pixels with alpha 0 are written as the frame's transparent colour index. */
	public static int transparent = -1;

	/** Histogram bins: 5 bits per channel. */
	private static final int BINS = 1 << 15;
	/** Slots of the LZW string table's hash, twice the 4096 codes it can hold. */
	private static final int SLOTS = 8192;

	private OutputStream out;
	private boolean raw;
	private boolean firstFrame;
	/** Delay in hundredths of a second. */
	private int delay;
	private int repeat = -1;
	/** Every step-th pixel is counted when building the palette; 1 counts them all. */
	private int step = 1;

	// Median cut state for the frame being quantised
	private int[] count;
	private long[] sum;
	private int[] entries;
	private int[] lo, hi, axis;
	private long[] score;

	// LZW output state
	private int codeSize, nextCode, bitBuf, bitCount, blockLen;
	private final byte[] block = new byte[255];

	/** Writes the GIF header. The first frame then fixes the logical screen size. */
	public boolean start(OutputStream os)
	{
		if (os == null)
			return false;
		out = os;
		raw = false;
		firstFrame = true;
		try
		{
			out.write(new byte[]{'G', 'I', 'F', '8', '9', 'a'});
		}
		catch (IOException e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Writes frames only (no header, logical screen or trailer) straight into os, for a GIF the
	 * caller is assembling itself.
	 */
	public void start_raw(OutputStream os)
	{
		out = os;
		raw = true;
		firstFrame = false;
	}

	/** Delay of the frames added next, in milliseconds. */
	public void setDelay(int ms)
	{
		delay = Math.round(ms / 10f);
	}

	/** Loop count written with the first frame: 0 loops forever, below 0 writes no loop block. */
	public void setRepeat(int iter)
	{
		repeat = iter;
	}

	/** 10..100, 100 best: the share of pixels sampled for the palette. */
	public void setQuality(int percent)
	{
		step = Math.max(1, (110 - percent) / 10);
	}

	public boolean addFrame(Bitmap im)
	{
		if (im == null || out == null)
			return false;
		int w = im.getWidth(), h = im.getHeight();
		int[] argb = new int[w * h];
		im.getPixels(argb, 0, w, 0, 0, w, h);
		boolean trans = false;
		if (transparent == 1)
		{
			for (int c : argb)
			{
				if (c >>> 24 == 0)
				{
					trans = true;
					break;
				}
			}
		}
		byte[] idx = new byte[argb.length];
		int[] pal = quantise(argb, idx, trans);
		int bits = 1;
		while (1 << bits < pal.length)
			bits++;
		try
		{
			if (firstFrame)
			{
				writeScreen(w, h);
				firstFrame = false;
			}
			// Graphic control extension; a transparent frame is cleared before the next one
			// (disposal 2), so its transparent pixels do not show the frame before.
			out.write(new byte[]{0x21, (byte) 0xf9, 4, (byte) (trans ? 2 << 2 | 1 : 0),
				(byte) delay, (byte) (delay >> 8), (byte) (trans ? pal.length - 1 : 0), 0});
			// Image descriptor at 0,0 with a local colour table of 2^bits entries
			byte[] d = new byte[10 + 3 * (1 << bits)];
			d[0] = 0x2c;
			d[5] = (byte) w;
			d[6] = (byte) (w >> 8);
			d[7] = (byte) h;
			d[8] = (byte) (h >> 8);
			d[9] = (byte) (0x80 | (bits - 1));
			for (int i = 0; i < pal.length; i++)
			{
				d[10 + 3 * i] = (byte) (pal[i] >> 16);
				d[11 + 3 * i] = (byte) (pal[i] >> 8);
				d[12 + 3 * i] = (byte) pal[i];
			}
			out.write(d);
			writePixels(idx, bits);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/** Writes the trailer (not after start_raw) and flushes; the caller closes the stream. */
	public boolean finish()
	{
		if (out == null)
			return false;
		try
		{
			if (!raw)
				out.write(0x3b);
			out.flush();
		}
		catch (IOException e)
		{
			return false;
		}
		return true;
	}

	/** Logical screen descriptor without a global colour table, then the loop block if asked. */
	private void writeScreen(int w, int h) throws IOException
	{
		out.write(new byte[]{(byte) w, (byte) (w >> 8), (byte) h, (byte) (h >> 8), 0x70, 0, 0});
		if (repeat >= 0)
		{
			out.write(new byte[]{0x21, (byte) 0xff, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0',
				3, 1, (byte) repeat, (byte) (repeat >> 8), 0});
		}
	}

	// ---- colour quantisation: median cut over a 15-bit colour histogram ----

	private static int bin(int c)
	{
		return (c >> 9 & 0x7c00) | (c >> 6 & 0x3e0) | (c >> 3 & 0x1f);
	}

	/** 5-bit value of channel a (0 red, 1 green, 2 blue) of a bin. */
	private static int channel(int b, int a)
	{
		return b >> (10 - 5 * a) & 0x1f;
	}

	/**
	 * Returns the palette (with a last, transparent slot when trans is set) and fills idx with the
	 * palette index of every pixel.
	 */
	private int[] quantise(int[] argb, byte[] idx, boolean trans)
	{
		if (count == null)
		{
			count = new int[BINS];
			sum = new long[BINS * 3];
			entries = new int[BINS];
		}
		Arrays.fill(count, 0);
		Arrays.fill(sum, 0);
		for (int i = 0; i < argb.length; i += step)
		{
			int c = argb[i];
			if (trans && c >>> 24 == 0)
				continue;
			int b = bin(c);
			count[b]++;
			sum[3 * b] += c >> 16 & 0xff;
			sum[3 * b + 1] += c >> 8 & 0xff;
			sum[3 * b + 2] += c & 0xff;
		}
		int n = 0;
		for (int b = 0; b < BINS; b++)
		{
			if (count[b] > 0)
				entries[n++] = b;
		}
		int max = trans ? 255 : 256;
		lo = new int[max];
		hi = new int[max];
		axis = new int[max];
		score = new long[max];
		hi[0] = n;
		measure(0);
		int boxes = 1;
		while (boxes < max)
		{
			// Split the box with the widest channel range weighted by its pixel count
			int best = -1;
			for (int k = 0; k < boxes; k++)
			{
				if (score[k] > 0 && (best < 0 || score[k] > score[best]))
					best = k;
			}
			if (best < 0)
				break;
			int mid = split(best);
			lo[boxes] = mid;
			hi[boxes] = hi[best];
			hi[best] = mid;
			measure(best);
			measure(boxes);
			boxes++;
		}
		int[] pal = new int[trans ? boxes + 1 : boxes];
		for (int k = 0; k < boxes; k++)
		{
			long r = 0, g = 0, bl = 0, px = 0;
			for (int i = lo[k]; i < hi[k]; i++)
			{
				int b = entries[i];
				r += sum[3 * b];
				g += sum[3 * b + 1];
				bl += sum[3 * b + 2];
				px += count[b];
			}
			if (px > 0)
				pal[k] = (int) ((r + px / 2) / px) << 16 | (int) ((g + px / 2) / px) << 8 | (int) ((bl + px / 2) / px);
		}
		// Map every pixel through its bin; each bin is matched once, by its first pixel
		int[] match = count;
		Arrays.fill(match, -1);
		for (int i = 0; i < argb.length; i++)
		{
			int c = argb[i];
			if (trans && c >>> 24 == 0)
			{
				idx[i] = (byte) boxes;
				continue;
			}
			int b = bin(c);
			if (match[b] < 0)
				match[b] = nearest(pal, boxes, c);
			idx[i] = (byte) match[b];
		}
		return pal;
	}

	/** Finds the widest channel of box k and its split score (0 when it cannot be split). */
	private void measure(int k)
	{
		int[] min = {31, 31, 31}, maxv = {0, 0, 0};
		long px = 0;
		for (int i = lo[k]; i < hi[k]; i++)
		{
			int b = entries[i];
			px += count[b];
			for (int a = 0; a < 3; a++)
			{
				min[a] = Math.min(min[a], channel(b, a));
				maxv[a] = Math.max(maxv[a], channel(b, a));
			}
		}
		axis[k] = 0;
		for (int a = 1; a < 3; a++)
		{
			if (maxv[a] - min[a] > maxv[axis[k]] - min[axis[k]])
				axis[k] = a;
		}
		score[k] = hi[k] - lo[k] < 2 ? 0 : (maxv[axis[k]] - min[axis[k]]) * px;
	}

	/** Sorts box k along its widest channel and returns where its pixel count halves. */
	private int split(int k)
	{
		int a = axis[k];
		for (int i = lo[k]; i < hi[k]; i++)
			entries[i] |= channel(entries[i], a) << 15;
		Arrays.sort(entries, lo[k], hi[k]);
		long total = 0;
		for (int i = lo[k]; i < hi[k]; i++)
		{
			entries[i] &= BINS - 1;
			total += count[entries[i]];
		}
		long seen = 0;
		int mid = lo[k];
		while (mid < hi[k] - 1 && (seen += count[entries[mid]]) * 2 < total)
			mid++;
		return Math.max(lo[k] + 1, Math.min(mid + 1, hi[k] - 1));
	}

	private static int nearest(int[] pal, int n, int c)
	{
		int r = c >> 16 & 0xff, g = c >> 8 & 0xff, b = c & 0xff;
		int best = 0, bestD = Integer.MAX_VALUE;
		for (int i = 0; i < n; i++)
		{
			int dr = (pal[i] >> 16 & 0xff) - r, dg = (pal[i] >> 8 & 0xff) - g, db = (pal[i] & 0xff) - b;
			int d = dr * dr + dg * dg + db * db;
			if (d < bestD)
			{
				bestD = d;
				best = i;
			}
		}
		return best;
	}

	// ---- LZW compression into 255-byte sub-blocks ----

	private void writePixels(byte[] px, int bits) throws IOException
	{
		int init = Math.max(2, bits);
		int clear = 1 << init, end = clear + 1;
		out.write(init);
		// Open-addressed table: key (prefix code << 8 | pixel) + 1, 0 marks an empty slot
		int[] keys = new int[SLOTS], codes = new int[SLOTS];
		codeSize = init + 1;
		nextCode = end + 1;
		bitBuf = bitCount = blockLen = 0;
		emit(clear);
		int prefix = px[0] & 0xff;
		for (int i = 1; i < px.length; i++)
		{
			int k = px[i] & 0xff;
			int key = (prefix << 8 | k) + 1;
			int s = key * 0x9e3779b1 >>> 19;
			while (keys[s] != 0 && keys[s] != key)
				s = (s + 1) & (SLOTS - 1);
			if (keys[s] == key)
			{
				prefix = codes[s];
				continue;
			}
			emit(prefix);
			if (nextCode < 4096)
			{
				keys[s] = key;
				codes[s] = nextCode++;
			}
			else
			{
				// Table full: start over
				emit(clear);
				Arrays.fill(keys, 0);
				codeSize = init + 1;
				nextCode = end + 1;
			}
			prefix = k;
		}
		emit(prefix);
		emit(end);
		if (bitCount > 0)
			putByte(bitBuf);
		if (blockLen > 0)
			flushBlock();
		out.write(0);
	}

	/**
	 * Writes a code at the current width, low bits first. The width grows once the next code to
	 * assign no longer fits, matching the decoder, which adds its entries one code later.
	 */
	private void emit(int code) throws IOException
	{
		bitBuf |= code << bitCount;
		bitCount += codeSize;
		while (bitCount >= 8)
		{
			putByte(bitBuf);
			bitBuf >>>= 8;
			bitCount -= 8;
		}
		if (nextCode >= 1 << codeSize && codeSize < 12)
			codeSize++;
	}

	private void putByte(int b) throws IOException
	{
		block[blockLen++] = (byte) b;
		if (blockLen == 255)
			flushBlock();
	}

	private void flushBlock() throws IOException
	{
		out.write(blockLen);
		out.write(block, 0, blockLen);
		blockLen = 0;
	}
}
