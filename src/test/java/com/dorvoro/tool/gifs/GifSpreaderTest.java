package com.dorvoro.tool.gifs;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvoro.tool.MainActivity;
import com.dorvoro.tool.R;
import com.dorvoro.tool.TestFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Spread (tool grid gif展开): 6 frames, 4 per row (vertical) and 4 per column (horizontal). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifSpreaderTest
{
	static final int[] C = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF};

	@Test
	public void spread() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String gif = TestFiles.gif(MainActivity.dir + "/in/six.gif", 5, 3, C, new int[]{100, 100, 100, 100, 100, 100});
		String d = MainActivity.dir + "/dorvoro/";

		GifSpreader a = BGKillerTest.open(main, 10, gif, GifSpreader.class);
		a.et.setText("4");
		run(a, "图片已保存至");
		// rows of 4: 4 x 2 tiles, frame i at column i%4, row i/4; the last two cells stay empty
		Bitmap b = BitmapFactory.decodeFile(d + "spr0.png");
		assertEquals(20, b.getWidth());
		assertEquals(6, b.getHeight());
		for (int i = 0; i < 6; i++)
			assertEquals(C[i], b.getPixel(i % 4 * 5 + 2, i / 4 * 3 + 1));
		assertEquals(0, b.getPixel(17, 4) >>> 24);

		a.findViewById(R.id.gifspread_horizon).performClick();
		assertEquals("每列图片数:", a.tx.getText().toString());
		run(a, "图片已保存至");
		// columns of 4: 2 x 4 tiles, frame i at column i/4, row i%4
		b = BitmapFactory.decodeFile(d + "spr1.png");
		assertEquals(10, b.getWidth());
		assertEquals(12, b.getHeight());
		for (int i = 0; i < 6; i++)
			assertEquals(C[i], b.getPixel(i / 4 * 5 + 2, i % 4 * 3 + 1));
		assertEquals(0, b.getPixel(7, 10) >>> 24);

		// an empty or zero count, or a GIF that is gone, is reported
		a.et.setText("");
		run(a, "请输入正整数");
		a.et.setText("0");
		run(a, "请输入正整数");
		new File(gif).delete();
		a.et.setText("4");
		run(a, "读取失败");
	}

	static void run(GifSpreader a, String done) throws Exception
	{
		a.findViewById(R.id.gifspread_fab).performClick();
		TestFiles.waitFor(() -> a.tx_di.getText().toString().startsWith(done));
	}
}
