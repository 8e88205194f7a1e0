// Stand-in for pl.droidsonroids.gif.GifDrawable from pl.droidsonroids:android-gif-drawable. The real
// one decodes through native code that cannot load on the JVM where Robolectric runs the app, so this
// one decodes with javax.imageio's GIF reader: every frame is composited onto a full-size ARGB canvas
// (frame offsets, disposal, transparency) and kept with its delay. Only the members the app calls are
// here.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.w3c.dom.NodeList;

import pl.droidsonroids.gif.transforms.Transform;

/**
 * Times are milliseconds. Frame timing follows SystemClock.uptimeMillis(), so a paused Robolectric
 * clock holds playback still. A new drawable plays from frame 0 and loops forever.
 */
public class GifDrawable extends Drawable
{
	private final Frames frames;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Runnable invalidator = new Invalidator();
	private volatile Transform transform;
	private volatile Clock clock = new Clock(true, 0, 0, 1);
	private Bitmap shown;
	private int shownFrame = -1;

	/**
	 * Throws IOException when the file cannot be read or is not a GIF.
	 */
	public GifDrawable(String path) throws IOException
	{
		frames = new Frames(path);
	}

	@Override
	public int getIntrinsicWidth()
	{
		return frames.width;
	}

	@Override
	public int getIntrinsicHeight()
	{
		return frames.height;
	}

	public int getNumberOfFrames()
	{
		return frames.pixels.length;
	}

	/**
	 * The sum of the frame delays as the file gives them (a delay of 0 adds nothing), the same
	 * timeline as GifImageDecoder's.
	 */
	public int getDuration()
	{
		return frames.ends[frames.ends.length - 1];
	}

	public boolean isPlaying()
	{
		return clock.playing;
	}

	public synchronized void start()
	{
		Clock c = clock;
		if (!c.playing)
		{
			clock = new Clock(true, c.pos, c.frame, c.speed);
			refresh(0);
		}
	}

	public synchronized void pause()
	{
		Clock c = clock;
		if (c.playing)
		{
			clock = new Clock(false, position(c), frame(c), c.speed);
		}
	}

	public synchronized void setSpeed(float speed)
	{
		Clock c = clock;
		clock = new Clock(c.playing, position(c), frame(c), speed);
	}

	/**
	 * While playing this runs on with the clock times the speed, looping over the duration.
	 */
	public int getCurrentPosition()
	{
		return position(clock);
	}

	/**
	 * The position is clamped to 0..duration; at the duration the last frame shows.
	 */
	public synchronized void seekTo(int position)
	{
		int p = Math.max(0, Math.min(position, getDuration()));
		clock = new Clock(clock.playing, p, frames.frameAt(p), clock.speed);
		refresh(0);
	}

	/**
	 * Moves to the start of the frame; a frame past the last shows the last one.
	 */
	public synchronized void seekToFrame(int frame)
	{
		int f = Math.max(0, Math.min(frame, getNumberOfFrames() - 1));
		clock = new Clock(clock.playing, f == 0 ? 0 : frames.ends[f - 1], f, clock.speed);
		refresh(0);
	}

	public synchronized Bitmap seekToFrameAndGet(int frame)
	{
		seekToFrame(frame);
		return bitmap(clock.frame);
	}

	public synchronized Bitmap seekToPositionAndGet(int position)
	{
		seekTo(position);
		return bitmap(clock.frame);
	}

	/**
	 * A new bitmap of the frame on show, which the caller may keep or change.
	 */
	public Bitmap getCurrentFrame()
	{
		return bitmap(frame(clock));
	}

	/**
	 * One past the frame on show: 1 while frame 0 shows, getNumberOfFrames() while the last one
	 * does. So seekToFrame(getCurrentFrameIndex()) steps forward and
	 * seekToFrame(getCurrentFrameIndex() - 2) steps back, as the callers do.
	 */
	public int getCurrentFrameIndex()
	{
		return frame(clock) + 1;
	}

	public int getPixel(int x, int y)
	{
		return frames.pixels[frame(clock)][y * frames.width + x];
	}

	public void setTransform(Transform transform)
	{
		this.transform = transform;
		if (transform != null)
		{
			transform.onBoundsChange(getBounds());
		}
		refresh(0);
	}

	public Transform getTransform()
	{
		return transform;
	}

	/**
	 * Paints the frame on show into the bounds, or hands it to the Transform when one is set.
	 * While playing it asks to be drawn again when that frame ends.
	 */
	@Override
	public void draw(Canvas canvas)
	{
		Clock c = clock;
		Bitmap bitmap = shown(frame(c));
		Transform t = transform;
		if (t != null)
		{
			t.onDraw(canvas, paint, bitmap);
		}
		else
		{
			canvas.drawBitmap(bitmap, null, getBounds(), paint);
		}
		if (c.playing && c.speed > 0 && getDuration() > 0)
		{
			int p = position(c);
			refresh((long) Math.ceil((frames.ends[frames.frameAt(p)] - p) / c.speed));
		}
	}

	@Override
	protected void onBoundsChange(Rect bounds)
	{
		Transform t = transform;
		if (t != null)
		{
			t.onBoundsChange(bounds);
		}
	}

	@Override
	public void setAlpha(int alpha)
	{
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter)
	{
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}

	private int position(Clock c)
	{
		int duration = getDuration();
		if (!c.playing || duration == 0)
		{
			return c.pos;
		}
		long run = (long) ((SystemClock.uptimeMillis() - c.start) * (double) c.speed);
		return (int) ((c.pos + run) % duration);
	}

	/**
	 * Until the position moves, the frame sought stays on show (even one with a delay of 0).
	 */
	private int frame(Clock c)
	{
		int p = position(c);
		return p == c.pos ? c.frame : frames.frameAt(p);
	}

	private synchronized Bitmap shown(int frame)
	{
		if (frame != shownFrame)
		{
			shown = bitmap(frame);
			shownFrame = frame;
		}
		return shown;
	}

	private Bitmap bitmap(int frame)
	{
		Bitmap bitmap = Bitmap.createBitmap(frames.width, frames.height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(frames.pixels[frame], 0, frames.width, 0, 0, frames.width, frames.height);
		return bitmap;
	}

	/**
	 * Posts a redraw through the callback (the view showing this), so any thread may call it.
	 */
	private void refresh(long delay)
	{
		unscheduleSelf(invalidator);
		scheduleSelf(invalidator, SystemClock.uptimeMillis() + delay);
	}

	class Invalidator implements Runnable
	{
		@Override
		public void run()
		{
			invalidateSelf();
		}
	}

	/**
	 * Playback state, replaced whole on every change so the threads that poll it need no lock.
	 */
	private static final class Clock
	{
		final boolean playing;
		final int pos;
		final int frame;
		final float speed;
		final long start = SystemClock.uptimeMillis();

		Clock(boolean playing, int pos, int frame, float speed)
		{
			this.playing = playing;
			this.pos = pos;
			this.frame = frame;
			this.speed = speed;
		}
	}

	/**
	 * The decoded GIF, plain Java: each frame composited onto a canvas the size of the logical
	 * screen (grown to fit any frame reaching past it), and the time each frame ends.
	 */
	static final class Frames
	{
		final int width;
		final int height;
		final int[][] pixels;
		final int[] ends;

		Frames(String path) throws IOException
		{
			byte[] data = Files.readAllBytes(Paths.get(path));
			if (data.length < 6 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F' || data[3] != '8')
			{
				throw new IOException("not a GIF: " + path);
			}
			ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
			try
			{
				reader.setInput(new MemoryCacheImageInputStream(new ByteArrayInputStream(data)));
				int n = reader.getNumImages(true);
				if (n < 1)
				{
					throw new IOException("no frames: " + path);
				}
				IIOMetadataNode stream = (IIOMetadataNode) reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0");
				int w = number(stream, "LogicalScreenDescriptor", "logicalScreenWidth");
				int h = number(stream, "LogicalScreenDescriptor", "logicalScreenHeight");
				IIOMetadataNode[] meta = new IIOMetadataNode[n];
				for (int i = 0; i < n; i++)
				{
					meta[i] = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
					w = Math.max(w, number(meta[i], "ImageDescriptor", "imageLeftPosition") + number(meta[i], "ImageDescriptor", "imageWidth"));
					h = Math.max(h, number(meta[i], "ImageDescriptor", "imageTopPosition") + number(meta[i], "ImageDescriptor", "imageHeight"));
				}
				width = w;
				height = h;
				pixels = new int[n][];
				ends = new int[n];
				int[] canvas = new int[w * h];
				for (int i = 0; i < n; i++)
				{
					ends[i] = (i == 0 ? 0 : ends[i - 1]) + 10 * number(meta[i], "GraphicControlExtension", "delayTime");
					String disposal = text(meta[i], "GraphicControlExtension", "disposalMethod");
					int left = number(meta[i], "ImageDescriptor", "imageLeftPosition");
					int top = number(meta[i], "ImageDescriptor", "imageTopPosition");
					// read(i) gives the frame's own rectangle; the transparent index reads as alpha 0.
					BufferedImage image = reader.read(i);
					int fw = image.getWidth();
					int fh = image.getHeight();
					int[] rgb = image.getRGB(0, 0, fw, fh, null, 0, fw);
					int[] previous = "restoreToPrevious".equals(disposal) ? canvas.clone() : null;
					for (int y = 0; y < fh; y++)
					{
						for (int x = 0; x < fw; x++)
						{
							if (rgb[y * fw + x] >>> 24 != 0)
							{
								canvas[(top + y) * w + left + x] = rgb[y * fw + x];
							}
						}
					}
					pixels[i] = canvas.clone();
					// Disposal prepares the canvas for the next frame.
					if ("restoreToBackgroundColor".equals(disposal))
					{
						for (int y = 0; y < fh; y++)
						{
							Arrays.fill(canvas, (top + y) * w + left, (top + y) * w + left + fw, 0);
						}
					}
					else if (previous != null)
					{
						canvas = previous;
					}
				}
			}
			finally
			{
				reader.dispose();
			}
		}

		/**
		 * The frame on show at a position: the first one ending after it, else the last.
		 */
		int frameAt(int position)
		{
			for (int f = 0; f < ends.length; f++)
			{
				if (position < ends[f])
				{
					return f;
				}
			}
			return ends.length - 1;
		}

		/**
		 * An attribute of the first node of that name, or "" when there is none.
		 */
		private static String text(IIOMetadataNode tree, String node, String attribute)
		{
			NodeList list = tree.getElementsByTagName(node);
			return list.getLength() == 0 ? "" : ((IIOMetadataNode) list.item(0)).getAttribute(attribute);
		}

		private static int number(IIOMetadataNode tree, String node, String attribute)
		{
			String text = text(tree, node, attribute);
			return text.isEmpty() ? 0 : Integer.parseInt(text);
		}
	}
}
