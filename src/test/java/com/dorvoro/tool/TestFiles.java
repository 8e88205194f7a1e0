package com.dorvoro.tool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.mgifhcq.tool.AnimatedGifEncoder;

import org.robolectric.shadows.ShadowActivity;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

/** Test helpers: makes input files, answers pickers, waits for workers and reads GIFs back. */
public class TestFiles
{
	/** A GIF of solid frames, one colour and delay (ms) each, written with the app's encoder. */
	public static String gif(String path, int w, int h, int[] colors, int[] delays) throws Exception
	{
		new File(path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path);
		AnimatedGifEncoder e = new AnimatedGifEncoder();
		e.start(out);
		e.setRepeat(0);
		for (int i = 0; i < colors.length; i++)
		{
			e.setDelay(delays[i]);
			e.addFrame(solid(w, h, colors[i]));
		}
		e.finish();
		out.close();
		return path;
	}

	public static String png(String path, Bitmap b) throws Exception
	{
		new File(path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return path;
	}

	public static Bitmap solid(int w, int h, int color)
	{
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/** Answers the activity's last startActivityForResult with RESULT_OK and the "path" array. */
	public static void pick(Activity a, String... paths)
	{
		ShadowActivity s = shadowOf(a);
		ShadowActivity.IntentForResult it = s.getNextStartedActivityForResult();
		s.receiveResult(it.intent, Activity.RESULT_OK, new Intent().putExtra("path", paths));
		idle();
	}

	/** Shows the tool grid (page 3) and taps its item. */
	public static void tapTool(MainActivity main, int item)
	{
		main.vp.setCurrentItem(3);
		idle();
		RecyclerView grid = (RecyclerView) main.findViewById(R.id.id_recyclerview_other);
		grid.findViewHolderForAdapterPosition(item).itemView.findViewById(R.id.griditemImageView1).performClick();
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (workers post to it), failing after 60 s. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
			idle();
		}
	}

	/** The frames of a GIF as stored (not composited), read with javax.imageio. */
	public static List<BufferedImage> frames(String path) throws Exception
	{
		List<BufferedImage> l = new ArrayList<BufferedImage>();
		ImageReader r = reader(path);
		for (int i = 0; i < r.getNumImages(true); i++)
			l.add(r.read(i));
		return l;
	}

	/** Each frame's delay in ms. */
	public static int[] delays(String path) throws Exception
	{
		ImageReader r = reader(path);
		int[] d = new int[r.getNumImages(true)];
		for (int i = 0; i < d.length; i++)
		{
			IIOMetadata m = r.getImageMetadata(i);
			Node n = ((Node) m.getAsTree("javax_imageio_gif_image_1.0")).getFirstChild();
			for (; n != null; n = n.getNextSibling())
				if (n.getNodeName().equals("GraphicControlExtension"))
					d[i] = 10 * Integer.parseInt(n.getAttributes().getNamedItem("delayTime").getNodeValue());
		}
		return d;
	}

	static ImageReader reader(String path) throws Exception
	{
		ImageInputStream in = ImageIO.createImageInputStream(new File(path));
		ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
		r.setInput(in);
		return r;
	}
}
