/*
 * Checks MainActivity's start state and toolbar menu, the settings screen and its persistence
 * across restarts, the built-in file picker and the system picker, a picker Uri reaching the
 * divide page, that every screen can be set up, and static helpers of the class tool. Settings
 * live in static fields (AnimatedGifEncoder.transparent, MainActivity.compatible,
 * tool.SELECTOR_TYPE) that a new start reads back from stored preferences, so settingsRoundTrip
 * resets them before starting again to show the values come from storage. start builds
 * MainActivity through its whole setup; screen does the same for any other activity with a given
 * intent.
 */
package com.dorvoro.tool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;

import com.dorvoro.tool.gifs.*;
import com.dorvoro.tool.tools.AVDividerActivity;
import com.dorvoro.tool.tools.AVMixActivity;
import com.mgifhcq.tool.AnimatedGifEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** J1 start, menu and settings; a picker result reaching the page on show; every screen once; tool's rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	static MainActivity start()
	{
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * The intent may be null for screens that take no extras, as with Setting and the AV tools.
	 */
	static <T extends Activity> T screen(Class<T> c, Intent it)
	{
		return Robolectric.buildActivity(c, it).setup().get();
	}

	@Test
	public void startAndMenu()
	{
		MainActivity m = start();
		// The pager has four pages, page 1 is the Mix page, and it opens on page 0.
		FragmentPagerAdapter a = (FragmentPagerAdapter) m.vp.getAdapter();
		assertEquals(4, a.getCount());
		assertTrue(a.getItem(1) instanceof MixFragment);
		assertEquals(0, m.vp.getCurrentItem());
		// Tool item 1 switches the pager to page 1 instead of starting an activity, so nothing is
		// queued.
		TestFiles.tapTool(m, 1);
		assertEquals(1, m.vp.getCurrentItem());
		assertNull(shadowOf(m).getNextStartedActivity());
		// Each menu action's intent is taken off the queue before the next item is tried, so the
		// three checks match Setting, AVDividerActivity and AVMixActivity in menu order.
		Menu menu = ((Toolbar) m.findViewById(R.id.action_bar)).getMenu();
		Class<?>[] screens = {Setting.class, AVDividerActivity.class, AVMixActivity.class};
		assertEquals(3, menu.size());
		for (int i = 0; i < 3; i++)
		{
			menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
			assertEquals(screens[i].getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void settingsRoundTrip() throws Exception
	{
		MainActivity m = start();
		// Defaults on a fresh start: transparency -1, compatible off, selector type 1.
		assertEquals(-1, AnimatedGifEncoder.transparent);
		assertFalse(MainActivity.compatible);
		assertEquals(1, tool.SELECTOR_TYPE);
		Setting s = screen(Setting.class, null);
		((Switch) s.findViewById(R.id.settingSwitch1)).performClick();
		((Switch) s.findViewById(R.id.settingSwitch_jr)).performClick();
		((RadioButton) s.findViewById(R.id.settingRadioButton_in)).performClick();
		// The three clicks take effect at once: transparent becomes 1, compatible true and
		// SELECTOR_TYPE 2.
		assertEquals(1, AnimatedGifEncoder.transparent);
		assertTrue(MainActivity.compatible);
		assertEquals(2, tool.SELECTOR_TYPE);
		//下次启动读回
		AnimatedGifEncoder.transparent = -1;
		MainActivity.compatible = false;
		tool.SELECTOR_TYPE = 1;
		m = start();
		assertEquals(1, AnimatedGifEncoder.transparent);
		assertTrue(MainActivity.compatible);
		assertEquals(2, tool.SELECTOR_TYPE);
		// A new Setting screen shows the stored state in its controls.
		s = screen(Setting.class, null);
		assertTrue(((Switch) s.findViewById(R.id.settingSwitch1)).isChecked());
		assertTrue(((RadioButton) s.findViewById(R.id.settingRadioButton_in)).isChecked());

		//内置选择器：只列出gif，返回勾选的文件
		String d = MainActivity.dir + "/in/";
		// Inputs of mixed types, two GIFs, a .png, a .jpeg and a .jpg, so each tool's picker
		// filter can be checked.
		TestFiles.gif(d + "a.gif", 4, 4, new int[]{Color.RED}, new int[]{100});
		TestFiles.png(d + "b.png", TestFiles.solid(4, 4, Color.RED));
		String c = TestFiles.gif(d + "c.gif", 4, 4, new int[]{Color.BLUE}, new int[]{100});
		String b = TestFiles.png(d + "b.jpeg", TestFiles.solid(4, 4, Color.RED));
		String e = TestFiles.png(d + "e.jpg", TestFiles.solid(4, 4, Color.RED));
		// With the built-in selector, tool item 0 starts FilePicker for a result.
		TestFiles.tapTool(m, 0);
		Intent req = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(FilePicker.class.getName(), req.getComponent().getClassName());
		FilePicker p = screen(FilePicker.class, req);
		ListView l = p.findViewById(R.id.pickerListView1);
		// Only the two GIFs are listed, and row 1 is c.gif, the only path in the result.
		assertEquals(2, l.getCount());
		l.performItemClick(l.getChildAt(1), 1, 1);
		p.findViewById(R.id.pickerButton_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		Intent res = shadowOf(p).getResultIntent();
		assertArrayEquals(new String[]{c}, res.getStringArrayExtra("path"));
		// Feeding the result back to MainActivity starts GifCutActivity with that single path as a
		// string extra.
		shadowOf(m).receiveResult(req, Activity.RESULT_OK, res);
		Intent cut = shadowOf(m).getNextStartedActivity();
		assertEquals(GifCutActivity.class.getName(), cut.getComponent().getClassName());
		assertEquals(c, cut.getStringExtra("path"));
		//jpeg也列出.jpg照片
		TestFiles.tapTool(m, 8);
		p = screen(FilePicker.class, shadowOf(m).getNextStartedActivityForResult().intent);
		l = p.findViewById(R.id.pickerListView1);
		// Tool item 8's picker lists all five files; rows 1 and 4 are b.jpeg and e.jpg.
		assertEquals(5, l.getCount());
		l.performItemClick(l.getChildAt(1), 1, 1);
		l.performItemClick(l.getChildAt(4), 4, 4);
		p.findViewById(R.id.pickerButton_ok).performClick();
		assertArrayEquals(new String[]{b, e}, shadowOf(p).getResultIntent().getStringArrayExtra("path"));

		//切回系统选择器
		((RadioButton) s.findViewById(R.id.settingRadioButton_other)).performClick();
		// The other radio stores 1 under "selector" in MainActivity.fs, and tool item 0 then sends
		// ACTION_GET_CONTENT instead of starting FilePicker.
		assertEquals(1, MainActivity.fs.getInt("selector", 0));
		TestFiles.tapTool(m, 0);
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(m).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void pickerUriReachesDividePage() throws Exception
	{
		MainActivity m = start();
		// Page 2 is the divide page; its button asks the system picker for a file.
		m.vp.setCurrentItem(2);
		String gif = TestFiles.gif(MainActivity.dir + "/d.gif", 4, 4, new int[]{Color.RED}, new int[]{100});
		m.findViewById(R.id.divideButton1).performClick();
		Intent req = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, req.getAction());
		// The result carries a file Uri in the data field rather than a "path" extra, and the page
		// turns it into the file's path in giffile.
		shadowOf(m).receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(gif))));
		DivideFragment f = (DivideFragment) ((FragmentPagerAdapter) m.vp.getAdapter()).getItem(2);
		assertEquals(Arrays.asList(gif), f.giffile);
	}

	@Test
	public void everyScreenSetsUp() throws Exception
	{
		MainActivity m = start();
		// All four pages have views straight after start.
		for (int i = 0; i < 4; i++)
			assertNotNull(((FragmentPagerAdapter) m.vp.getAdapter()).getItem(i).getView());
		String gif = TestFiles.gif(MainActivity.dir + "/s.gif", 8, 8, new int[]{Color.RED, Color.BLUE}, new int[]{100, 100});
		String png = TestFiles.png(MainActivity.dir + "/s.png", TestFiles.solid(8, 8, Color.GREEN));
		// Each of these tools takes a "path" extra and is built once with a two-frame GIF.
		List<Class<? extends Activity>> withPath = Arrays.asList(GifCutActivity.class, FreezeFrame.class,
				GifEditActivity.class, SpeedChanger.class, GifFliper.class, PictureQRActivity.class,
				BGKillerActivity.class, GifSpreader.class);
		for (Class<? extends Activity> c : withPath)
			screen(c, new Intent().putExtra("path", gif));
		// PictureQRActivity and BGKillerActivity are built a second time with a still PNG.
		screen(PictureQRActivity.class, new Intent().putExtra("path", png));
		screen(BGKillerActivity.class, new Intent().putExtra("path", png));
		screen(Setting.class, null);
		screen(FilePicker.class, new Intent().putExtra("types", new String[]{"gif"}));
		screen(AVDividerActivity.class, null);
		screen(AVMixActivity.class, null);
		// GifViewer takes an ACTION_VIEW Uri and is tried with both a GIF and a PNG.
		screen(GifViewer.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(gif))));
		screen(GifViewer.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(png))));
		GifQRActivity q = screen(GifQRActivity.class, null);
		// Every fragment GifQRActivity holds must have a view once set up.
		for (android.support.v4.app.Fragment f : q.getSupportFragmentManager().getFragments())
			assertNotNull(f.getView());
		// showpop is anchored on the floating button; the idle runs whatever it posts.
		q.showpop(q.findViewById(R.id.gifqr_fab));
		TestFiles.idle();
	}

	@Test
	public void toolRules() throws Exception
	{
		// This test builds no MainActivity, so dir and the dorvoro folder are set up here.
		MainActivity.dir = Environment.getExternalStorageDirectory().getPath();
		new File(MainActivity.dir + "/dorvoro").mkdirs();
		//编号：第一个未用的
		Bitmap b = TestFiles.solid(3, 2, Color.RED);
		String o = MainActivity.dir + "/dorvoro/";
		tool.saveMyBitmap(b, "r");
		tool.saveMyBitmap(b, "r");
		// After r0 and r1 are saved, deleting r0 makes the third save take r0 again, and no r2 is
		// written.
		new File(o + "r0.png").delete();
		tool.saveMyBitmap(b, "r");
		assertTrue(new File(o + "r0.png").exists() && new File(o + "r1.png").exists());
		assertFalse(new File(o + "r2.png").exists());
		// The saved PNG decodes back to the 3x2 bitmap's height of 2.
		assertEquals(2, BitmapFactory.decodeFile(o + "r0.png").getHeight());
		//画布绕中心缩放后的触点还原
		assertEquals(75f, tool.scalexy(150, 50, 4), 1e-4);
		assertEquals(10f, tool.scalexy(30, 50, 0.5f), 1e-4);
		// A quarter turn swaps 30x10 to 10x30, while a half turn keeps the width.
		Bitmap r = tool.rotateToFit(TestFiles.solid(30, 10, Color.RED), 90);
		assertEquals(10, r.getWidth());
		assertEquals(30, r.getHeight());
		r = tool.rotateToFit(TestFiles.solid(30, 10, Color.RED), 180);
		assertEquals(30, r.getWidth());
		// Odd values go one down, 7 to 6 and -3 to -4, and an even 6 stays.
		assertEquals(6, tool.toEvenNumber(7));
		assertEquals(6, tool.toEvenNumber(6));
		assertEquals(-4, tool.toEvenNumber(-3));
		assertTrue(tool.isintstr("12") && tool.isintstr("-3"));
		assertFalse(tool.isintstr("1.5") || tool.isintstr("a") || tool.isintstr(""));
		// A number with no digit before the point passes, while a lone point or a second point
		// fails.
		assertTrue(tool.isfloatstr("1.5") && tool.isfloatstr("-0.5") && tool.isfloatstr("7") && tool.isfloatstr(".5"));
		assertFalse(tool.isfloatstr("1.2.3") || tool.isfloatstr("x") || tool.isfloatstr("."));
		//content: Uri 取 _data 列
		Uri u = Uri.parse("content://files.test/7");
		RoboCursor cur = new RoboCursor();
		cur.setColumnNames(Arrays.asList("_data"));
		cur.setResults(new Object[][]{{"/sdcard/x.gif"}});
		// setCursor binds the one-row cursor to this exact Uri, so uri2file gets its path from the
		// shadow resolver with no real provider.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(u, cur);
		assertEquals("/sdcard/x.gif", tool.uri2file(RuntimeEnvironment.getApplication(), u));
	}
}
