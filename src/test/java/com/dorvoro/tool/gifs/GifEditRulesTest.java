package com.dorvoro.tool.gifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.dorvoro.tool.MainActivity;
import com.dorvoro.tool.R;
import com.dorvoro.tool.TestFiles;
import com.dorvoro.tool.editor.ImageDrawable;
import com.dorvoro.tool.editor.TextDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

/**
 * What the GIF editor's saving and stepping rest on. Two tests open an editor in one process, as a
 * user opening it twice does (the static base_gif still holds the first one's).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifEditRulesTest
{
	static final int WHITE = 0xffffffff, RED = 0xffff0000;

	static GifEditActivity editor(int[] delays) throws Exception
	{
		Robolectric.buildActivity(MainActivity.class).setup();
		int[] colors = new int[delays.length];
		Arrays.fill(colors, WHITE);
		String base = TestFiles.gif(MainActivity.dir + "/in/base.gif", 100, 80, colors, delays);
		return Robolectric.buildActivity(GifEditActivity.class, new Intent().putExtra("path", base)).setup().get();
	}

	/** A layer shows on the frames whose start lies in its window, both ends included; the crop's corner becomes (0,0). */
	@Test
	public void layerWindowsAndCrop() throws Exception
	{
		GifEditActivity a = editor(new int[]{100, 100, 100}); // frames start at 0, 100, 200 ms
		int[][] windows = {{100, 200}, {0, 99}, {101, 199}};
		for (int i = 0; i < 3; i++)
		{
			ImageDrawable layer = new ImageDrawable(TestFiles.solid(10, 10, RED));
			layer.drawrect.offsetTo(10 + 20 * i, 10);
			a.drawlist.add(layer.setstart(windows[i][0]).setend(windows[i][1]));
		}
		a.editorImage.clipRect.set(10, 5, 90, 45);
		a.findViewById(R.id.gifeditorImageButton_save).performClick();
		TestFiles.waitFor(() -> a.diatx.getText().toString().startsWith("处理完毕"));
		List<BufferedImage> f = TestFiles.frames(MainActivity.dir + "/dorvoro/edit0.gif");
		boolean[][] shown = {{false, true, true}, {true, false, false}, {false, false, false}};
		for (int i = 0; i < 3; i++)
		{
			assertEquals(80, f.get(i).getWidth());
			assertEquals(40, f.get(i).getHeight());
			for (int l = 0; l < 3; l++)
			{
				// layer l covers (20l,5)-(20l+9,14) of the output
				assertEquals("frame " + i + " layer " + l, shown[l][i] ? RED : WHITE, f.get(i).getRGB(20 * l, 5));
				assertEquals(shown[l][i] ? RED : WHITE, f.get(i).getRGB(20 * l + 9, 14));
				assertEquals(WHITE, f.get(i).getRGB(20 * l, 4));
				assertEquals(WHITE, f.get(i).getRGB(20 * l + 10, 14));
			}
		}
	}

	/** Next and previous frame put the range bar's thumb on the frame on show, the last one included. */
	@Test
	public void frameSteps() throws Exception
	{
		GifEditActivity a = editor(new int[]{100, 200, 100}); // frames start at 0, 100, 300 ms
		int[] low = {100, 300, 300, 100};
		for (int i = 0; i < low.length; i++)
		{
			a.findViewById(i < 3 ? R.id.gifeditorImageButton_up : R.id.gifeditorImageButton_down).performClick();
			// the bar works out its progress when drawn
			a.rangeSeekBar.draw(new Canvas(Bitmap.createBitmap(a.rangeSeekBar.getWidth(), a.rangeSeekBar.getHeight(), Bitmap.Config.ARGB_8888)));
			assertEquals("step " + i, low[i], a.rangeSeekBar.getProgressLow());
		}
	}

	/**
	 * Files that are no GIF or picture open no editor and add no layer; without the output folder
	 * saving says 保存失败 and its dialog can be closed.
	 */
	@Test
	public void failures() throws Exception
	{
		GifEditActivity a = editor(new int[]{100, 100});
		String bad = TestFiles.png(MainActivity.dir + "/in/no.gif", TestFiles.solid(4, 4, 0));
		java.nio.file.Files.write(new java.io.File(MainActivity.dir + "/in/no.png").toPath(), new byte[]{'n', 'o'});
		for (int i = 0; i < 2; i++)
		{
			GifEditJobTest.add(a, i);
			GifEditJobTest.pick(a, i == 0 ? MainActivity.dir + "/in/no.png" : bad);
			assertEquals("文件无法打开", ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
		assertEquals(1, a.drawlist.size());
		MainActivity.dir += "/gone";
		a.findViewById(R.id.gifeditorImageButton_save).performClick();
		TestFiles.waitFor(() -> a.diatx.getText().toString().equals("保存失败") && shadowOf(a.savedia).isCancelable());
		assertTrue(Robolectric.buildActivity(GifEditActivity.class, new Intent().putExtra("path", bad)).setup().get().isFinishing());
		assertEquals("文件无法打开", ShadowToast.getTextOfLatestToast());
	}

	/** A text layer's frame is its widest line by all its lines, and it holds what is drawn. */
	@Test
	public void textSizeFromLayout()
	{
		TextDrawable t = new TextDrawable("W\nWWW");
		t.setTextSize(40);
		float w = t.textPaint.measureText("WWW");
		assertEquals(w, t.drawrect.width(), 0.5f);
		assertEquals(t.layout.getHeight(), t.drawrect.height(), 0);
		assertTrue(t.drawrect.height() > 1.8f * (t.textPaint.descent() - t.textPaint.ascent()));
		t.setposition(5, 7);
		Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		t.draw(new Canvas(b), true, false);
		int minx = 999, miny = 999, maxx = -1, maxy = -1;
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 300; x++)
				if (b.getPixel(x, y) != 0)
				{
					minx = Math.min(minx, x);
					miny = Math.min(miny, y);
					maxx = Math.max(maxx, x);
					maxy = Math.max(maxy, y);
				}
		assertTrue(minx >= 5 && miny >= 7 && maxx < 5 + w && maxy < 7 + t.drawrect.height());
		assertTrue(maxx > 5 + w - 8 && maxy > 7 + t.drawrect.height() / 2);
		t.setText("WW");
		assertEquals(t.textPaint.measureText("WW"), t.drawrect.width(), 0.5f);
		assertEquals(1, t.layout.getLineCount());
		assertEquals((int) t.drawrect.width(), t.getIntrinsicWidth());
	}
}
