package com.dorvoro.tool.gifs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvoro.tool.MainActivity;
import com.dorvoro.tool.R;
import com.dorvoro.tool.TestFiles;
import com.dorvoro.tool.widget.EditorImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

/** J7: the GIF editor from the tool grid to editN.gif. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifEditJobTest
{
	static final int BLACK = 0xff000000, WHITE = 0xffffffff, GREY = 0xff808080, RED = 0xff800000, BLUE = 0xff0000ff;
	static final int MAGENTA = 0xffff00ff, CYAN = 0xff00ffff, ORANGE = 0xffff8000, GREEN = 0xff00ff00;

	@Test
	public void editGif() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String in = MainActivity.dir + "/in/";
		// base 200x150: frames start at 0, 100, 300, 400 ms
		String base = TestFiles.gif(in + "base.gif", 200, 150, new int[]{BLACK, WHITE, GREY, RED}, new int[]{100, 200, 100, 200});
		String png = TestFiles.png(in + "pic.png", TestFiles.solid(80, 60, MAGENTA));
		String layer = TestFiles.gif(in + "layer.gif", 60, 60, new int[]{CYAN, ORANGE, GREEN}, new int[]{100, 100, 100});
		TestFiles.tapTool(main, 3);
		TestFiles.pick(main, base);
		ActivityController<GifEditActivity> c = Robolectric.buildActivity(GifEditActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		GifEditActivity a = c.get();
		View editor = a.findViewById(R.id.gifeditorEditorImageView1);
		View range = a.findViewById(R.id.gifeditorDoubleSeekBar1);
		screen(a);

		// text layer over the whole range: typed, size 40, colour blue, alpha 50%, moved to (30,20)
		add(a, 2);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("WW");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestFiles.idle();
		((SeekBar) a.findViewById(R.id.texteditorSeekBar1)).setProgress(40);
		a.findViewById(R.id.texteditor_colorview).performClick();
		TestFiles.idle();
		d = ShadowAlertDialog.getLatestAlertDialog();
		View picker = shadowOf(d).getView();
		// blue: two thirds down the hue strip (right of the saturation/value square)
		float w = picker.getWidth(), h = picker.getHeight(), hue = w / 20 + (h * 3 / 4 - w / 20) * 240 / 359.9f;
		drag(picker, w * 0.9f, hue, w * 0.9f, hue);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestFiles.idle();
		((SeekBar) a.findViewById(R.id.texteditorSeekBar_alpha)).setProgress(500);
		dragEditor(editor, 10, 10, 40, 30);
		// its window in the list: the whole base GIF
		assertEquals("0-600", ((TextView) ((View) row(a, 1).getParent()).findViewById(R.id.gifeditoritemTextView1)).getText().toString());
		// base refused: move the text above the base, so the selection marks the base
		move(a, 1, 0);
		a.findViewById(R.id.gifeditorImageView_remove).performClick();
		assertEquals("基准gif不能删除", ShadowToast.getTextOfLatestToast());
		assertEquals(2, a.drawlist.size());
		move(a, 0, 1);
		row(a, 1).performClick(); // deselect: the range bar again

		// image layer shown 51..351 ms, moved to (60,40) and turned 90 degrees
		int tw = a.getResources().getDrawable(R.drawable.thumb).getIntrinsicWidth();
		float dist = range.getWidth() - tw, y = 30 + tw / 2;
		drag(range, tw / 2, y, tw / 2 + 50 * dist / 600, y);
		drag(range, tw / 2 + dist, y, tw / 2 + 350 * dist / 600, y);
		add(a, 0);
		pick(a, png);
		dragEditor(editor, 40, 30, 100, 70);
		((SeekBar) a.findViewById(R.id.imageeditorSeekBar1)).setProgress(90);

		// gif layer: its region dragged to start at 250 ms, its end to 450 ms; moved to (100,80)
		add(a, 1);
		pick(a, layer);
		screen(a);
		View rsb = a.findViewById(R.id.gifimageeditorRegionSeekBar1);
		dist = rsb.getWidth() - tw;
		drag(rsb, tw / 2 + 150 * dist / 600, y, tw / 2 + 400 * dist / 600, y);
		drag(rsb, tw / 2 + 550 * dist / 600, y, tw / 2 + 450 * dist / 600, y);
		dragEditor(editor, 30, 30, 130, 110);
		move(a, 3, 2); // gif under the image
		// crop: the top-left corner to (20,10)
		a.findViewById(R.id.gifeditorImageButton_cut).performClick();
		dragEditor(editor, 0, 0, 20, 10);
		a.findViewById(R.id.gifeditorImageButton_cut).performClick();

		// play hides the panel, stop brings it back
		View panel = a.findViewById(R.id.gifeditorLinearLayout1);
		a.findViewById(R.id.gifeditorImageButton_play).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		a.findViewById(R.id.gifeditorImageButton_play).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		a.findViewById(R.id.gifeditorImageButton_save).performClick();
		TestFiles.waitFor(() -> a.diatx.getText().toString().startsWith("处理完毕"));

		String out = MainActivity.dir + "/dorvoro/edit0.gif";
		assertArrayEquals(new int[]{100, 200, 100, 200}, TestFiles.delays(out));
		List<BufferedImage> f = TestFiles.frames(out);
		assertEquals(4, f.size());
		int[] bases = {BLACK, WHITE, GREY, RED};
		// the crop (20,10)-(200,150) moves editor point (x,y) to (x-20,y-10)
		int[][] at = {{105, 95}, {115, 35}, {130, 120}};
		int[][] want = {
				{BLACK, MAGENTA, MAGENTA, ORANGE}, // image (51..351 ms) over the gif layer
				bases, // inside the unturned image only
				{BLACK, WHITE, CYAN, ORANGE}}; // gif layer only: its frame 0 at 300 ms, 1 at 400 ms
		int[] text = null;
		for (int i = 0; i < 4; i++)
		{
			assertEquals(180, f.get(i).getWidth());
			assertEquals(140, f.get(i).getHeight());
			for (int p = 0; p < at.length; p++)
				assertTrue("frame " + i + " point " + p, near(want[p][i], f.get(i).getRGB(at[p][0], at[p][1])));
			if (i % 3 == 0)
			{
				// the text alone: half-transparent blue, size 40, from (30,20) of the editor
				int[] box = box(f.get(i), mix(bases[i], BLUE));
				assertTrue(box[0] > 200 && box[1] >= 10 && box[1] <= 13 && box[3] - box[1] > 55 && box[3] - box[1] < 72);
				box[0] = 0;
				assertTrue(text == null || Arrays.equals(text, box)); // the same place on every frame
				text = box;
			}
		}

		// two fingers 2 screen widths apart pinched together: the scale stays above 0
		touch(editor, MotionEvent.ACTION_DOWN, 0, 0);
		editor.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 2 * EditorImageView.fblx));
		editor.dispatchTouchEvent(two(MotionEvent.ACTION_MOVE, 0, 0));
		assertTrue(EditorImageView.scale_rate > 0);
		// the render thread ends with the screen
		java.lang.reflect.Field th = EditorImageView.class.getDeclaredField("th_rander");
		th.setAccessible(true);
		Thread t = (Thread) th.get(editor);
		c.destroy();
		t.join(5000);
		assertFalse(t.isAlive());
	}

	/** Two fingers on the top edge, at x0 and x1. */
	static MotionEvent two(int action, float x0, float x1)
	{
		MotionEvent.PointerCoords p = new MotionEvent.PointerCoords(), q = new MotionEvent.PointerCoords();
		p.x = x0;
		q.x = x1;
		return MotionEvent.obtain(0, 0, action, 2, new int[]{0, 1}, new MotionEvent.PointerCoords[]{p, q}, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Count and bounds of the pixels of one colour in the text's corner, left of x 80 and above y 70. */
	static int[] box(BufferedImage b, int c)
	{
		int[] r = {0, 999, 999, -1, -1};
		for (int y = 0; y < 70; y++)
			for (int x = 0; x < 80; x++)
				if (near(c, b.getRGB(x, y)))
					r = new int[]{r[0] + 1, Math.min(r[1], x), Math.min(r[2], y), Math.max(r[3], x), Math.max(r[4], y)};
		return r;
	}

	/** Half of each. */
	static int mix(int a, int b)
	{
		return 0xff000000 | (((a & 0xfefefe) >> 1) + ((b & 0xfefefe) >> 1));
	}

	static boolean near(int a, int b)
	{
		for (int s = 0; s < 24; s += 8)
			if (Math.abs((a >> s & 255) - (b >> s & 255)) > 12)
				return false;
		return true;
	}

	/** The screen is drawn: the seek bars work out their progress while drawing. */
	static void screen(Activity a)
	{
		View v = a.getWindow().getDecorView();
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** One touch event, then the view redraws as the screen would. */
	static void touch(View v, int action, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		if (v.getWidth() > 0)
			v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** A finger put down, moved and held still a moment, then lifted. */
	static void drag(View v, float x0, float y0, float x1, float y1)
	{
		touch(v, MotionEvent.ACTION_DOWN, x0, y0);
		touch(v, MotionEvent.ACTION_MOVE, x1, y1);
		touch(v, MotionEvent.ACTION_MOVE, x1, y1);
		touch(v, MotionEvent.ACTION_UP, x1, y1);
	}

	/** A drag on the editor view between two points of the GIF, which the view shows centred. */
	static void dragEditor(View v, float x0, float y0, float x1, float y1)
	{
		float ox = (EditorImageView.fblx - EditorImageView.gifw) / 2, oy = (EditorImageView.fbly - EditorImageView.gifh) / 2;
		drag(v, x0 + ox, y0 + oy, x1 + ox, y1 + oy);
	}

	static void add(GifEditActivity a, int item)
	{
		a.findViewById(R.id.gifeditorImageView_add).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		TestFiles.idle();
	}

	/** Answers the editor's picker as the system picker does, with the file's Uri. */
	static void pick(GifEditActivity a, String path)
	{
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
		TestFiles.idle();
	}

	static View row(GifEditActivity a, int pos)
	{
		RecyclerView list = (RecyclerView) a.findViewById(R.id.id_recyclerview_editlist);
		list.scrollToPosition(pos);
		TestFiles.idle();
		return list.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.gifeditoritemImageView1);
	}

	/** Long click on a row, then 向上移 or 向下移. */
	static void move(GifEditActivity a, int from, int to)
	{
		row(a, from).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(to < from ? 0 : 1);
		TestFiles.idle();
	}
}
