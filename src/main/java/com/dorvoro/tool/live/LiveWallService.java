/*
 * Runs a live wallpaper that plays either a GIF or a video. The choice is made when each engine is
 * created, from the livetype value in MainActivity.fs, and the file path comes from gifpath or
 * videopath. The GIF engine drives a LiveGifDrawer, starting its drawing once the surface exists
 * and pausing or resuming it as visibility changes. The video engine drives a looping MediaPlayer
 * whose display is a LiveSurfaceHolder around the engine's holder. In onDestroy the GIF engine
 * ends the render thread and the video engine releases its player.
 */
package com.dorvoro.tool.live;

import adrt.ADRTLogCatReader;

import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import com.dorvoro.tool.MainActivity;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

public class LiveWallService extends WallpaperService
{
	float fblx;
	float fbly;

	public static final int GIF = 1;
	public static final int VIDEO = 2;

	public LiveWallService()
	{

	}
	@Override
	public void onCreate()
	{
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate();
	}
	@Override
	public Engine onCreateEngine()
	{
		// Type 1 gives the GIF engine and type 2 the video engine; any other value, including the
		// default 0, makes this method return null.
		Engine engine = null;
		int t = MainActivity.fs.getInt("livetype", 0);
		switch (t)
		{
			case GIF:
				engine = new GifLiveEngine();
				break;
			case VIDEO:
				engine = new VideoLiveEngine();
				break;
		}
		return engine;
	}

	class GifLiveEngine extends Engine
{
	SurfaceHolder sfh;

	boolean pause;
	LiveGifDrawer gif;

	@Override
	public void onCreate(SurfaceHolder surfaceHolder)
	{
		super.onCreate(surfaceHolder);
		// Constructing the drawer already starts its render thread, which draws nothing until
		// startrander.
		gif = new LiveGifDrawer(LiveWallService.this);
		setTouchEventsEnabled(true);
		sfh = surfaceHolder;
		sfh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		gif.surfaceCreated(sfh);
		Log.v(";;", "初始化");
		try
		{
			// The drawable is held paused at frame 0 until the surface exists. If loading throws
			// IOException, the drawer keeps no drawable and startrander returns without playing.
			GifDrawable gifd = new GifDrawable(MainActivity.fs.getString("gifpath", ""));
			gifd.pause();
			gifd.seekTo(0);
			gif.setgif(gifd);
		}
		catch (IOException e)
		{
		}
	}
	@Override
	public void onSurfaceCreated(SurfaceHolder holder)
	{
		super.onSurfaceCreated(holder);
		Log.v(";;", "准备播放");
		gif.startrander();

	}

	@Override
	public void onVisibilityChanged(boolean visible)
	{
		super.onVisibilityChanged(visible);
		if (!visible)
		{
			gif.stoprander();
		}
		else
		{
			gif.startrander();
		}
	}
	@Override
	public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset)
	{
		super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Ends the drawer's render thread.
		gif.alive = false;
	}

}

class VideoLiveEngine extends Engine implements MediaPlayer.OnPreparedListener
{
	SurfaceHolder sfh;
	boolean pause;
	MediaPlayer player;
	// Set once the video opens and once the player is prepared.
	boolean opened, prepared;

	@Override
	public void onCreate(SurfaceHolder surfaceHolder)
	{
		super.onCreate(surfaceHolder);
		setTouchEventsEnabled(true);
		sfh = surfaceHolder;
		sfh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		Log.v(";;", "初始化");
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		try
		{
			player.setDataSource(MainActivity.fs.getString("videopath", ""));
			opened = true;
		}
		catch (IllegalStateException e)
		{}
		catch (IllegalArgumentException e)
		{}
		catch (IOException e)
		{}
		catch (SecurityException e)
		{}
		// The video repeats without end, and the screen is not kept on while it plays.
		player.setLooping(true);
		player.setScreenOnWhilePlaying(false);
	}
	@Override
	public void onSurfaceCreated(SurfaceHolder holder)
	{
		super.onSurfaceCreated(holder);
		Log.v(";;", "准备播放");
		player.setScreenOnWhilePlaying(false);
		// The player gets the wrapper rather than the raw holder, so any keep-screen-on calls it
		// makes on the holder have no effect.
		player.setDisplay(new LiveSurfaceHolder(sfh));
		// Preparation runs asynchronously, and playback begins in onPrepared. A video that did not
		// open is not prepared, and nothing plays.
		if (opened)
			player.prepareAsync();
	}

	@Override
	public void onVisibilityChanged(boolean visible)
	{
		super.onVisibilityChanged(visible);
		// Until onPrepared the player can neither pause nor start.
		if (!prepared)
			return;
		if (!visible)
		{
			player.pause();
		}
		else
		{
			if(!player.isPlaying())
			   player.start();
		}
	}
	@Override
	public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset)
	{
		super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
		Log.v("移动", "step" + xOffset);
    }
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		// Playback starts as soon as preparation finishes, whatever the engine's visibility is at
		// that moment.
		player.start();
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// After release the player cannot be used again; the engine makes no further calls on it
		// after this point.
		player.release();
	}

}

	}
