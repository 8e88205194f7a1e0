package com.dorvoro.tool.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.dorvoro.tool.MainActivity;
import com.dorvoro.tool.R;
import com.dorvoro.tool.TestFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** J14/J15: the tool grid's GIF and video live wallpapers, from the pick to the running engine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallTest
{
	@Test
	public void gifWallpaper() throws Exception
	{
		MainActivity main = tapTool(5);
		String gif = TestFiles.gif(MainActivity.dir + "/in/a.gif", 20, 10, new int[]{Color.RED, Color.BLUE}, new int[]{100, 100});
		TestFiles.pick(main, gif);
		assertEquals(LiveWallService.GIF, MainActivity.fs.getInt("livetype", 0));
		assertEquals(gif, MainActivity.fs.getString("gifpath", null));
		WallpaperService.Engine e = preview(main);
		Holder h = new Holder();
		e.onCreate(h);
		e.onSurfaceCreated(h);
		// the 20x10 frames fill the whole screen, first red, then blue once its 100 ms are over
		h.waitFor(Color.RED);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		h.waitFor(Color.BLUE);
		// hidden for a while (long enough for the idle render loop to be compiled) the frame holds,
		// and shown again it draws on from there
		e.onVisibilityChanged(false);
		Thread.sleep(2000);
		h.posted = null;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		e.onVisibilityChanged(true);
		h.waitFor(Color.BLUE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		h.waitFor(Color.RED);
		// destroyed, it ends its render thread; an unreadable GIF shows nothing and does not crash
		Thread th = ((LiveWallService.GifLiveEngine) e).gif.th_rander;
		e.onDestroy();
		th.join(5000);
		assertFalse(th.isAlive());
		MainActivity.fs.edit().putString("gifpath", MainActivity.dir + "/in/none.gif").commit();
		unreadable();
	}

	@Test
	public void videoWallpaper() throws Exception
	{
		MainActivity main = tapTool(6);
		String path = MainActivity.dir + "/in/v.mp4";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(5000, 0));
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("video/*", pick.getType());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
		assertEquals(LiveWallService.VIDEO, MainActivity.fs.getInt("livetype", 0));
		assertEquals(path, MainActivity.fs.getString("videopath", null));
		LiveWallService.VideoLiveEngine e = (LiveWallService.VideoLiveEngine) preview(main);
		Holder h = new Holder();
		e.onCreate(h);
		// invalid calls put the player in its error state, as on a device
		shadowOf(e.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		e.onSurfaceCreated(h);
		// shown while still preparing
		e.onVisibilityChanged(true);
		TestFiles.idle();
		ShadowMediaPlayer p = shadowOf(e.player);
		assertEquals(ShadowMediaPlayer.State.STARTED, p.getState());
		assertTrue(e.player.isLooping());
		e.onVisibilityChanged(false);
		assertEquals(ShadowMediaPlayer.State.PAUSED, p.getState());
		e.onVisibilityChanged(true);
		assertEquals(ShadowMediaPlayer.State.STARTED, p.getState());
		e.onDestroy();
		assertEquals(ShadowMediaPlayer.State.END, p.getState());
		MainActivity.fs.edit().putString("videopath", MainActivity.dir + "/in/none.mp4").commit();
		unreadable();
	}

	/** An engine for a file that cannot be read goes through its life without a crash. */
	static void unreadable()
	{
		WallpaperService.Engine e = Robolectric.setupService(LiveWallService.class).onCreateEngine();
		Holder h = new Holder();
		e.onCreate(h);
		e.onSurfaceCreated(h);
		e.onVisibilityChanged(true);
		e.onVisibilityChanged(false);
		e.onDestroy();
	}

	/** Opens the 其他 page and taps the grid item at position i. */
	static MainActivity tapTool(int i)
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestFiles.tapTool(main, i);
		return main;
	}

	/** Checks that the live-wallpaper preview was asked for this service and starts its engine. */
	static WallpaperService.Engine preview(MainActivity main)
	{
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, it.getAction());
		ComponentName c = it.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
		assertEquals(new ComponentName(main, LiveWallService.class), c);
		return Robolectric.setupService(LiveWallService.class).onCreateEngine();
	}

	/** A surface whose canvas draws into a screen-sized bitmap; keeps the last posted picture. */
	static class Holder implements SurfaceHolder
	{
		final int w = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
		final int h = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
		final Bitmap surface = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		volatile int[] posted;

		/** Waits until a posted picture is all this colour, corner to corner. */
		void waitFor(int color) throws InterruptedException
		{
			long end = System.currentTimeMillis() + 20000;
			while (true)
			{
				int[] p = posted;
				if (p != null && p[0] == color && p[w * h - 1] == color && p[w * h / 2 + w / 2] == color)
					return;
				assertTrue("picture never turned " + Integer.toHexString(color), System.currentTimeMillis() < end);
				Thread.sleep(10);
			}
		}

		public Canvas lockCanvas()
		{
			return new Canvas(surface);
		}

		public void unlockCanvasAndPost(Canvas canvas)
		{
			int[] p = new int[w * h];
			surface.getPixels(p, 0, w, 0, 0, w, h);
			posted = p;
		}

		public Canvas lockCanvas(Rect dirty)
		{
			return lockCanvas();
		}

		public Rect getSurfaceFrame()
		{
			return new Rect(0, 0, w, h);
		}

		public Surface getSurface()
		{
			return null;
		}

		public boolean isCreating()
		{
			return false;
		}

		public void addCallback(Callback callback)
		{
		}

		public void removeCallback(Callback callback)
		{
		}

		public void setFixedSize(int width, int height)
		{
		}

		public void setSizeFromLayout()
		{
		}

		public void setFormat(int format)
		{
		}

		public void setType(int type)
		{
		}

		public void setKeepScreenOn(boolean screenOn)
		{
		}
	}
}
