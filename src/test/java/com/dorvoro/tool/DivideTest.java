/*
 * Drives the Divide page, the third ViewPager page of MainActivity, and checks the files that
 * splitting a GIF writes. The first test picks GIFs through the picker, removes one through its
 * confirmation dialog, picks it again and starts the split. It waits for the status text, then
 * checks each dorvoro/<name>/i.png by size and colour, and checks the list thumbnails. The second
 * test writes a GIF with javax.imageio whose later frames are smaller rectangles at offsets. It
 * checks that every written PNG is a full-size picture with each frame drawn over the ones before
 * it.
 */
package com.dorvoro.tool;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/** The Divide page: pick GIFs, remove one, 分解 writes every frame as dorvoro/name/i.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DivideTest
{
	/**
	 * Opaque ARGB colours; getPixel returns alpha too, so 0xFF in the top byte is needed for the
	 * equality checks.
	 */
	static final int R_ = 0xFFFF0000, G_ = 0xFF00FF00, B_ = 0xFF0000FF;

	@Test
	public void divideTwoGifs() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String in = MainActivity.dir + "/in/";
		String a = TestFiles.gif(in + "aa.gif", 12, 8, new int[]{R_, G_, B_}, new int[]{100, 100, 100});
		String b = TestFiles.gif(in + "bb.gif", 6, 10, new int[]{B_, R_}, new int[]{50, 50});
		// Index 2 is the Divide page; idling lets the ViewPager create its fragment before
		// pages.get(2) is read.
		main.vp.setCurrentItem(2);
		TestFiles.idle();
		DivideFragment page = (DivideFragment) main.pages.get(2);
		main.findViewById(R.id.divideButton1).performClick();
		TestFiles.pick(main, a, b);
		assertEquals(2, page.mAdapter.getItemCount());

		// remove the first through the dialog, then pick it again
		page.linearLayoutManager.findViewByPosition(0).findViewById(R.id.galleryitemImageView1).performClick();
		// Tapping a row's image opens a confirmation dialog, and its positive button removes that
		// GIF from the list.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestFiles.idle();
		assertEquals(1, page.giffile.size());
		// With aa gone from index 0, bb shifts to the front of giffile.
		assertEquals(b, page.giffile.get(0));
		main.findViewById(R.id.divideButton1).performClick();
		TestFiles.pick(main, a);
		// The re-picked aa is appended after bb, so position 0 is now bb and position 1 is aa.
		assertEquals(2, page.mAdapter.getItemCount());

		main.findViewById(R.id.divideButton2).performClick();
		final TextView status = (TextView) main.findViewById(R.id.divideTextView1);
		// The split runs off the main thread, so the status text is polled until it starts with
		// the completion message.
		TestFiles.waitFor(() -> status.getText().toString().startsWith("gif分解完成"));

		// The folder name is the GIF's file name without .gif; aa is 12x8 with red, green and blue
		// frames.
		checkFrames(MainActivity.dir + "/dorvoro/aa/", 12, 8, new int[]{R_, G_, B_});
		checkFrames(MainActivity.dir + "/dorvoro/bb/", 6, 10, new int[]{B_, R_});
		// each thumbnail shows its GIF's last frame
		assertEquals(R_, thumb(page, 0).getPixel(3, 3));
		assertEquals(B_, thumb(page, 1).getPixel(3, 3));
	}

	/** A GIF written by javax.imageio: a full 10x8 red frame, then sub-frames at offsets. */
	@Test
	public void subFramesCompositedInOrder() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String path = MainActivity.dir + "/in/sub.gif";
		new File(path).getParentFile().mkdirs();
		ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
		ImageOutputStream out = ImageIO.createImageOutputStream(new File(path));
		w.setOutput(out);
		w.prepareWriteSequence(null);
		frame(w, 0, 0, 10, 8, R_);
		frame(w, 5, 4, 4, 3, B_);
		frame(w, 1, 1, 2, 2, G_);
		w.endWriteSequence();
		out.close();
		// Confirms the written GIF really stores frame 1 as a 4-pixel-wide sub-image, so the app
		// has to composite it rather than copy full frames.
		assertEquals(4, TestFiles.frames(path).get(1).getWidth());
		main.vp.setCurrentItem(2);
		TestFiles.idle();
		DivideFragment page = (DivideFragment) main.pages.get(2);
		// setgifs fills the list directly, bypassing the picker.
		page.setgifs(new String[]{path});
		main.findViewById(R.id.divideButton2).performClick();
		final TextView status = (TextView) main.findViewById(R.id.divideTextView1);
		TestFiles.waitFor(() -> status.getText().toString().startsWith("gif分解完成"));

		String dir = MainActivity.dir + "/dorvoro/sub/";
		// The bottom-right pixel (9,7) lies outside both sub-rectangles, so all three frames must
		// be red there and the full 10x8 size.
		checkFrames(dir, 10, 8, new int[]{R_, R_, R_});
		Bitmap f1 = BitmapFactory.decodeFile(dir + "1.png"), f2 = BitmapFactory.decodeFile(dir + "2.png");
		// Blue covers x 5..8 and y 4..6: (5,4) and (8,6) are its corners, and (4,4) just left of
		// it stays red.
		assertEquals(B_, f1.getPixel(5, 4));
		assertEquals(B_, f1.getPixel(8, 6));
		assertEquals(R_, f1.getPixel(4, 4));
		assertEquals(R_, f1.getPixel(0, 0));
		assertEquals(G_, f2.getPixel(1, 1));
		assertEquals(G_, f2.getPixel(2, 2));
		assertEquals(R_, f2.getPixel(3, 3));
		// Frame 2 still shows frame 1's blue at (5,4), so frames accumulate instead of being
		// cleared.
		assertEquals(B_, f2.getPixel(5, 4));
	}

	/**
	 * Writes one solid sub-frame of fw x fh at (x,y). Its metadata is merged into the writer's
	 * defaults. Disposal "none" leaves the earlier picture under the next frame, and no
	 * transparent colour means the whole rectangle is painted. delayTime is in hundredths of a
	 * second, so 10 means 100 ms.
	 */
	static void frame(ImageWriter w, int x, int y, int fw, int fh, int color) throws Exception
	{
		BufferedImage img = new BufferedImage(fw, fh, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < fw; i++)
			for (int j = 0; j < fh; j++)
				img.setRGB(i, j, color);
		ImageWriteParam p = w.getDefaultWriteParam();
		IIOMetadata m = w.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), p);
		IIOMetadataNode root = new IIOMetadataNode("javax_imageio_gif_image_1.0");
		IIOMetadataNode d = new IIOMetadataNode("ImageDescriptor");
		d.setAttribute("imageLeftPosition", "" + x);
		d.setAttribute("imageTopPosition", "" + y);
		d.setAttribute("imageWidth", "" + fw);
		d.setAttribute("imageHeight", "" + fh);
		d.setAttribute("interlaceFlag", "FALSE");
		IIOMetadataNode g = new IIOMetadataNode("GraphicControlExtension");
		g.setAttribute("disposalMethod", "none");
		g.setAttribute("userInputFlag", "FALSE");
		g.setAttribute("transparentColorFlag", "FALSE");
		g.setAttribute("delayTime", "10");
		g.setAttribute("transparentColorIndex", "0");
		root.appendChild(d);
		root.appendChild(g);
		m.mergeTree("javax_imageio_gif_image_1.0", root);
		w.writeToSequence(new IIOImage(img, null, m), p);
	}

	static void checkFrames(String dir, int w, int h, int[] colors)
	{
		// The file count must equal the frame count, so no extra or missing frames are written.
		assertEquals(colors.length, new File(dir).list().length);
		for (int i = 0; i < colors.length; i++)
		{
			Bitmap f = BitmapFactory.decodeFile(dir + i + ".png");
			assertEquals(w, f.getWidth());
			assertEquals(h, f.getHeight());
			// Only the bottom-right pixel of each frame is compared.
			assertEquals(colors[i], f.getPixel(w - 1, h - 1));
		}
	}

	static Bitmap thumb(DivideFragment page, int pos)
	{
		// findViewByPosition returns null for a row that is not laid out, so pos must be a visible
		// row.
		ImageView v = (ImageView) page.linearLayoutManager.findViewByPosition(pos).findViewById(R.id.galleryitemImageView1);
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}
}
