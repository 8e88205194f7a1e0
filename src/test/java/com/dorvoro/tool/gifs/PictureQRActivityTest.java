package com.dorvoro.tool.gifs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvoro.tool.MainActivity;
import com.dorvoro.tool.QRCreaterTest;
import com.dorvoro.tool.R;
import com.dorvoro.tool.TestFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

/** J10: the picture QR tool draws the code's modules over a PNG and over every frame of a GIF. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureQRActivityTest
{
	static final String TEXT = "dorvoro 图二维码 42";

	MainActivity main;

	/** Taps 图二维码, answers the picker with path, types the text and starts; returns the status view. */
	TextView run(String path, String text) throws Exception
	{
		TestFiles.tapTool(main, 8);
		TestFiles.pick(main, path);
		PictureQRActivity a = Robolectric.buildActivity(PictureQRActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((EditText) a.findViewById(R.id.picqrEditText1)).setText(text);
		a.findViewById(R.id.picqrButton1).performClick();
		return (TextView) a.findViewById(R.id.picqrTextView1);
	}

	/** The module size: the top-left finder pattern's black edge along the diagonal. */
	static int module(BufferedImage b)
	{
		int len = 0;
		while ((b.getRGB(len, len) & 0xffffff) == 0)
			len++;
		return len;
	}

	/** Colour within 12 per channel (GIF palettes). */
	static void near(int want, int got)
	{
		for (int s = 0; s < 24; s += 8)
			assertTrue(Integer.toHexString(got), Math.abs((want >> s & 0xff) - (got >> s & 0xff)) <= 12);
	}

	@Test
	public void pngAndGif() throws Exception
	{
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String out = MainActivity.dir + "/dorvoro/gifQR";
		// a picture wider than high, blue on the left, yellow on the right
		Bitmap pic = TestFiles.solid(240, 160, 0xff3060c0);
		Paint yellow = new Paint();
		yellow.setColor(0xffe0c040);
		new Canvas(pic).drawRect(120, 0, 240, 160, yellow);
		String png = TestFiles.png(MainActivity.dir + "/in/p.png", pic);

		// empty text starts nothing
		TextView status = run(png, "");
		String before = status.getText().toString();
		Thread.sleep(300);
		TestFiles.idle();
		assertEquals(before, status.getText().toString());

		saved(run(png, TEXT), out + "0.png");
		BufferedImage b = ImageIO.read(new File(out + "0.png"));
		int w = b.getWidth(), len = module(b);
		assertEquals(w, b.getHeight());
		assertEquals(TEXT, QRCreaterTest.decode(b));
		// beside the module centres the picture shows, scaled to the code
		assertEquals(0xff3060c0, b.getRGB(8 * len + 1, w / 2));
		assertEquals(0xffe0c040, b.getRGB(w - 8 * len - 2, w / 2));

		int[] colors = {0xffc03030, 0xff30a030, 0xff3030c0};
		String gif = TestFiles.gif(MainActivity.dir + "/in/g.gif", 60, 40, colors, new int[]{100, 200, 300});
		saved(run(gif, TEXT), out + "0.gif");
		assertArrayEquals(new int[]{100, 200, 300}, TestFiles.delays(out + "0.gif"));
		List<BufferedImage> fr = TestFiles.frames(out + "0.gif");
		assertEquals(3, fr.size());
		for (int i = 0; i < 3; i++)
		{
			BufferedImage f = fr.get(i);
			assertEquals(w, f.getWidth());
			assertEquals(TEXT, QRCreaterTest.decode(f));
			near(colors[i], f.getRGB(8 * len + 1, w / 2));
		}
	}

	/** A file that is no GIF, a second tap while mixing, no output folder. */
	@Test
	public void failures() throws Exception
	{
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String out = MainActivity.dir + "/dorvoro/gifQR", in = MainActivity.dir + "/in/";
		String png = TestFiles.png(in + "p.png", TestFiles.solid(60, 40, 0xff3060c0));
		String gif = TestFiles.gif(in + "g.gif", 60, 40, new int[]{0xffc03030, 0xff30a030}, new int[]{100, 200});
		assertEquals("文件无法打开", run(TestFiles.png(in + "no.gif", TestFiles.solid(4, 4, 0)), TEXT).getText().toString());
		TextView status = run(gif, TEXT);
		status.getRootView().findViewById(R.id.picqrButton1).performClick();
		saved(status, out + "0.gif");
		assertFalse(new File(out + "1.gif").exists());
		assertEquals(2, TestFiles.frames(out + "0.gif").size());
		MainActivity.dir += "/gone";
		for (String p : new String[]{gif, png})
		{
			TextView s = run(p, TEXT);
			TestFiles.waitFor(() -> s.getText().toString().equals("保存失败"));
		}
	}

	static void saved(TextView status, String file) throws Exception
	{
		TestFiles.waitFor(() -> status.getText().toString().equals("合成完毕，保存在:" + file));
	}
}
