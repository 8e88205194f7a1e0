/*
 * Drives the Mix page of MainActivity: files are added by tapping a button and answering the
 * picker, frames are inserted, deleted and retimed through each frame's dialog, and the generate
 * button writes a GIF under MainActivity.dir + "/dorvoro/" that is read back with javax.imageio
 * through TestFiles. Each test calls open first, because it sets main and f, which tapFrame, add
 * and order all use. add blocks until the fragment's bitmaps list reaches the expected size, since
 * picked files are loaded by workers that post back to the main looper. order compares the
 * fragment's two parallel lists, bitmaps and paths, so a mismatch shows up in the expected string.
 */
package com.dorvoro.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** J2: the Mix page (MainActivity page 1) joins images and GIFs into one GIF. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MixFragmentTest
{
	/**
	 * Set by open and null before it, so every helper below depends on open having run.
	 */
	MainActivity main;
	/**
	 * The page at index 1 of main.pages, cast to MixFragment.
	 */
	MixFragment f;

	void open()
	{
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Selecting page 1 attaches the Mix fragment so its view exists; the idle at the end lets
		// posted work finish.
		main.vp.setCurrentItem(1);
		f = (MixFragment) main.pages.get(1);
		TestFiles.idle();
	}

	/** Taps frame i of the list and returns the dialog it opens. */
	AlertDialog tapFrame(int i)
	{
		RecyclerView rv = f.getView().findViewById(R.id.id_recyclerview_bmp);
		// The list is measured and laid out by hand in a 2000x400 box, because a RecyclerView
		// holds no view holders until it has been laid out, and findViewHolderForAdapterPosition
		// would return null.
		rv.measure(0, 0);
		rv.layout(0, 0, 2000, 400);
		rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.galleryitemImageView1).performClick();
		// ShadowAlertDialog keeps the most recently shown dialog, which is returned so callers can
		// pick an item by index.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * action must start a picker for result, which is then answered with paths; count is the list
	 * size expected after adding, not the number added.
	 */
	void add(Runnable action, int count, String... paths) throws Exception
	{
		action.run();
		TestFiles.pick(main, paths);
		// waitFor idles the main looper every 20 ms for up to 60 s, so a wrong count ends in a
		// timeout rather than an assertion failure.
		TestFiles.waitFor(() -> f.bitmaps.size() == count);
	}

	/** First letters of the listed files; "!" where paths (what 生成 writes) disagrees with the list. */
	String order()
	{
		StringBuilder s = new StringBuilder();
		// Example: red, blue, gif with matching paths gives "rbg"; if paths held another file at
		// index 1 it would give "rb!g".
		for (int i = 0; i < f.bitmaps.size(); i++)
			s.append(new File(f.bitmaps.get(i).bmp).getName().charAt(0)).append(f.paths.get(i).equals(f.bitmaps.get(i).bmp) ? "" : "!");
		return s.toString();
	}

	@Test
	public void mixesImagesAndGifIntoOneGif() throws Exception
	{
		open();
		// Each test writes its own inputs under dir/in; red is 21x11 and comes first, so its size
		// sets the output size.
		String d = MainActivity.dir + "/in/";
		String red = TestFiles.png(d + "red.png", TestFiles.solid(21, 11, Color.RED));
		String blue = TestFiles.png(d + "blue.png", TestFiles.solid(8, 8, Color.BLUE));
		String gif = TestFiles.gif(d + "gif.gif", 6, 6, new int[]{Color.GREEN, Color.YELLOW}, new int[]{70, 130});
		// The two-frame GIF is one list entry, so three files give a count of 3.
		add(() -> f.getView().findViewById(R.id.mixButton1).performClick(), 3, red, blue, gif);
		assertEquals("rbg", order());
		// insert blue before the first frame, then delete the old blue (now at 2)
		add(() -> shadowOf(tapFrame(0)).clickOnItem(0), 4, blue);
		assertEquals("brbg", order());
		// Item 1 deletes the tapped frame; the idle lets the removal post through before order
		// reads the lists.
		shadowOf(tapFrame(2)).clickOnItem(1);
		TestFiles.idle();
		assertEquals("brg", order());
		// delay to all, then red's own delay through the dialog; an empty field then changes nothing
		EditText all = f.getView().findViewById(R.id.mixEditText1);
		all.setText("200");
		// mixButton3 applies the delay in mixEditText1 to the listed frames.
		f.getView().findViewById(R.id.mixButton3).performClick();
		// Item 3 on red, now at index 1, opens a second dialog with a text field for that frame's
		// own delay.
		shadowOf(tapFrame(1)).clickOnItem(3);
		AlertDialog dia = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dia).getView()).setText("300");
		dia.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestFiles.idle();
		// Pressing mixButton3 again with an empty field must leave 200 and red's 300 in place,
		// which the delays check at the end confirms.
		all.setText("");
		f.getView().findViewById(R.id.mixButton3).performClick();
		((SeekBar) f.getView().findViewById(R.id.mixSeekBar1)).setProgress(40);
		((EditText) f.getView().findViewById(R.id.mixEditText_repeat)).setText("3");
		TextView status = f.getView().findViewById(R.id.mixTextView1);
		// mixButton2 generates; the status starts with "完成" when done and ends with the output
		// path.
		f.getView().findViewById(R.id.mixButton2).performClick();
		TestFiles.waitFor(() -> status.getText().toString().startsWith("完成"));

		// The first generation into the empty dorvoro folder is named 0.gif.
		String out = MainActivity.dir + "/dorvoro/0.gif";
		assertTrue(status.getText().toString().endsWith("/dorvoro/0.gif"));
		List<BufferedImage> fr = TestFiles.frames(out);
		// Blue, red, then the GIF's two frames: each GIF frame becomes its own output frame, so 3
		// entries give 4 frames.
		int[] want = {Color.BLUE, Color.RED, Color.GREEN, Color.YELLOW};
		assertEquals(4, fr.size());
		for (int i = 0; i < 4; i++)
		{
			// 21x11 at 50% truncates to 10x5
			assertEquals(10, fr.get(i).getWidth());
			assertEquals(5, fr.get(i).getHeight());
			assertEquals(want[i], fr.get(i).getRGB(4, 2));
		}
		// Blue has 200 from the apply-to-all, red its dialog value 300, and the GIF frames keep
		// their own 70 and 130, so applying to all leaves GIF frames untouched.
		assertArrayEquals(new int[]{200, 300, 70, 130}, TestFiles.delays(out));
		// The repeat field's 3 is written as the loop count.
		assertEquals(3, loops(out));
	}

	@Test
	public void insertsSeveralAfterAFrameInOrderAndEachGenerationScalesTheFirstSize() throws Exception
	{
		open();
		String d = MainActivity.dir + "/in/";
		String red = TestFiles.png(d + "red.png", TestFiles.solid(21, 11, Color.RED));
		String blue = TestFiles.png(d + "blue.png", TestFiles.solid(8, 8, Color.BLUE));
		String yel = TestFiles.png(d + "yel.png", TestFiles.solid(8, 8, Color.YELLOW));
		String gif = TestFiles.gif(d + "gif.gif", 6, 6, new int[]{Color.GREEN}, new int[]{70});
		add(() -> f.getView().findViewById(R.id.mixButton1).performClick(), 2, red, blue);
		// Item 2 inserts after the tapped frame and keeps the picked order: gif then yel go after
		// red and push blue to the end, giving "rgyb".
		add(() -> shadowOf(tapFrame(0)).clickOnItem(2), 4, gif, yel);
		assertEquals("rgyb", order());
		// a GIF frame keeps its own delays: its dialog has no 设置持续时间
		assertEquals(3, shadowOf(tapFrame(1)).getItems().length);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// each generation scales the first file's 21x11: at 50% 10x5, then at 30% 6x3
		TextView status = f.getView().findViewById(R.id.mixTextView1);
		SeekBar rate = f.getView().findViewById(R.id.mixSeekBar1);
		// Each row is progress, width, height; the 50% and 30% fit a scale of progress + 10
		// percent: 21x11 at 0.5 is 10.5x5.5, truncated to 10x5, and at 0.3 is 6.3x3.3, truncated
		// to 6x3.
		int[][] sizes = {{40, 10, 5}, {20, 6, 3}};
		for (int n = 0; n < 2; n++)
		{
			rate.setProgress(sizes[n][0]);
			// Clearing status makes waitFor wait for this run's "完成" instead of passing on the
			// previous run's text.
			status.setText("");
			f.getView().findViewById(R.id.mixButton2).performClick();
			TestFiles.waitFor(() -> status.getText().toString().startsWith("完成"));
			// Frame 3 is blue, an 8x8 file, so its size shows every frame is scaled to the first
			// file's size; run n writes n.gif.
			BufferedImage b = TestFiles.frames(MainActivity.dir + "/dorvoro/" + n + ".gif").get(3);
			assertEquals(sizes[n][1], b.getWidth());
			assertEquals(sizes[n][2], b.getHeight());
		}
	}

	@Test
	public void gifRowLabelDelayEntryRemovalByPathAndFailedSave() throws Exception
	{
		open();
		String d = MainActivity.dir + "/in/";
		String red = TestFiles.png(d + "red.png", TestFiles.solid(8, 8, Color.RED));
		String gif = TestFiles.gif(d + "gif.gif", 6, 6, new int[]{Color.GREEN}, new int[]{70});
		add(() -> f.getView().findViewById(R.id.mixButton1).performClick(), 2, red, gif);
		// a row that showed the image's delay shows no label once rebound to the GIF
		MixAdapter.ViewHolder h = f.mAdapter.onCreateViewHolder(f.bitlist, 0);
		// Both bind overloads are checked: first the payload form with an empty list, then the
		// plain form.
		f.mAdapter.onBindViewHolder(h, 0, Collections.emptyList());
		f.mAdapter.onBindViewHolder(h, 1, Collections.emptyList());
		assertEquals("", h.tx.getText().toString());
		f.mAdapter.onBindViewHolder(h, 0);
		f.mAdapter.onBindViewHolder(h, 1);
		assertEquals("", h.tx.getText().toString());
		// a delay that is no number changes nothing
		shadowOf(tapFrame(0)).clickOnItem(3);
		AlertDialog dia = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dia).getView()).setText("1s");
		dia.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(100, f.bitmaps.get(0).delay);
		// removeItem finds the entry by its file path; removing the GIF leaves red alone at index
		// 0.
		f.mAdapter.removeItem(gif);
		assertEquals(red, f.bitmaps.get(0).bmp);
		assertEquals(1, f.bitmaps.size());
		// with the dorvoro folder gone, 生成 reports the failed save
		new File(MainActivity.dir, "dorvoro").renameTo(new File(MainActivity.dir, "moved"));
		TextView status = f.getView().findViewById(R.id.mixTextView1);
		f.getView().findViewById(R.id.mixButton2).performClick();
		TestFiles.waitFor(() -> status.getText().toString().matches("完成.*|保存失败"));
		assertEquals("保存失败", status.getText().toString());
	}

	/** The NETSCAPE2.0 loop count. */
	static int loops(String path) throws Exception
	{
		byte[] b = Files.readAllBytes(new File(path).toPath());
		// ISO-8859-1 maps each byte to one char, so string indices equal byte offsets.
		String s = new String(b, "ISO-8859-1");
		// Past the 11-byte NETSCAPE2.0 marker come the sub-block size and the sub-block id, then
		// the 16-bit loop count, low byte first.
		int i = s.indexOf("NETSCAPE2.0") + 13;
		return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8;
	}
}
