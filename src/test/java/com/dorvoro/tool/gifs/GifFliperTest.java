/*
 * Runs the reverse tool on the five-frame test GIF in both modes, checking that output frames come
 * out in reverse order with their delays, that normal mode's output has the input's length, and
 * that the tip dialog stays away once dismissed. The failure test covers a missing output folder
 * in both modes, the check thread ending with a destroyed screen, and an unopenable file closing
 * the screen.
 */
package com.dorvoro.tool.gifs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.dorvoro.tool.MainActivity;
import com.dorvoro.tool.R;
import com.dorvoro.tool.TestFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job: gif倒放 writes the frames in reverse with their delays, by byte copy or re-encoded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifFliperTest
{
	/**
	 * The same button is clicked in both modes; only MainActivity.compatible, set by the callers,
	 * differs. n must equal the number of outputs written so far, since the wait compares the
	 * exact path of flipN.gif.
	 */
	static String save(GifFliper a, int n) throws Exception
	{
		a.findViewById(R.id.gifflipButton_normal).performClick();
		String out = MainActivity.dir + "/dorvoro/flip" + n + ".gif";
		TestFiles.waitFor(() -> a.tx.getText().toString().equals("倒放完毕，保存在" + out));
		// Input frame i lasts 100 times (i+1) ms, so the reversed delays run from 500 down to 100.
		assertArrayEquals(new int[]{4, 3, 2, 1, 0}, GifCutTest.order(out));
		assertArrayEquals(new int[]{500, 400, 300, 200, 100}, TestFiles.delays(out));
		return out;
	}

	@Test
	public void reverses() throws Exception
	{
		GifFliper a = GifCutTest.open(7, GifFliper.class);
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("不再提示", tip.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Clicking 不再提示 stores fliptips, so a later screen on the same intent adds no shown
		// dialog, as checked at the end.
		tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// normal mode copies the frames' bytes: same length as the input
		assertEquals(new File(a.getIntent().getStringExtra("path")).length(), new File(save(a, 0)).length());
		MainActivity.compatible = true;
		save(a, 1);

		int shown = ShadowDialog.getShownDialogs().size();
		Robolectric.buildActivity(GifFliper.class, a.getIntent()).setup();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		assertTrue(MainActivity.fs.getBoolean("fliptips", false));
	}

	@Test
	public void failures() throws Exception
	{
		GifFliper a = GifCutTest.open(7, GifFliper.class);
		// no dorvoro folder to write into: both modes report the failure
		assertTrue(new File(MainActivity.dir + "/dorvoro").delete());
		fails(a);
		MainActivity.compatible = true;
		fails(a);
		// the poller ends with the screen
		Thread check = Robolectric.buildActivity(GifFliper.class, a.getIntent()).setup().destroy().get().check;
		check.join(2000);
		assertFalse(check.isAlive());
		// a file that cannot be opened closes the screen
		GifFliper b = Robolectric.buildActivity(GifFliper.class, new Intent().putExtra("path", MainActivity.dir + "/none.gif")).setup().get();
		assertTrue(b.isFinishing());
		assertEquals("文件无法打开", ShadowToast.getTextOfLatestToast());
	}

	static void fails(GifFliper a) throws Exception
	{
		// Clearing the text first keeps the second call from passing at once on the first call's
		// 倒放失败.
		a.tx.setText("");
		a.findViewById(R.id.gifflipButton_normal).performClick();
		TestFiles.waitFor(() -> a.tx.getText().toString().equals("倒放失败"));
	}
}
