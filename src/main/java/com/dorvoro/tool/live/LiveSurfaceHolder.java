/*
 * Wraps another SurfaceHolder and forwards calls to it, except for two. setKeepScreenOn does
 * nothing, and setType always asks for push buffers, whatever type is passed. LiveWallService
 * hands this wrapper to MediaPlayer.setDisplay, so the player draws into the wallpaper's surface
 * while its keep-screen-on requests never reach the real holder.
 */
package com.dorvoro.tool.live;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

// 静态代理：调用转发给被包装的SurfaceHolder
public class LiveSurfaceHolder implements SurfaceHolder
{

	private SurfaceHolder surfaceHolder;

	public LiveSurfaceHolder(SurfaceHolder s)
	{
		surfaceHolder = s;
	}
	@Override
	public void addCallback(Callback callback)
	{
		surfaceHolder.addCallback(callback);
	}
	@Override
	public Surface getSurface()
	{
		return surfaceHolder.getSurface();
	}
	@Override
	public Rect getSurfaceFrame()
	{
		return surfaceHolder.getSurfaceFrame();
	}
	@Override
	public boolean isCreating()
	{
		return surfaceHolder.isCreating();
	}
	@Override
	public Canvas lockCanvas()
	{
		return surfaceHolder.lockCanvas();
	}
	@Override
	public Canvas lockCanvas(Rect dirty)
	{
		return surfaceHolder.lockCanvas(dirty);
	}
	@Override
	public void removeCallback(Callback callback)
	{
		surfaceHolder.removeCallback(callback);
	}
	@Override
	public void setFixedSize(int width, int height)
	{
		surfaceHolder.setFixedSize(width, height);
	}
	@Override
	public void setFormat(int format)
	{
		surfaceHolder.setFormat(format);
	}
	/**
	 * Drops the request, so the wrapped holder's keep-screen-on state is never changed through
	 * this wrapper.
	 */
	@Override
	public void setKeepScreenOn(boolean screenOn)
	{
	}
	@Override
	public void setSizeFromLayout()
	{
		surfaceHolder.setSizeFromLayout();
	}
	@Override
	public void setType(int type)
	{
		// 始终使用推送缓冲类型，忽略传入的类型
		surfaceHolder.setType(SURFACE_TYPE_PUSH_BUFFERS);
	}
	@Override
	public void unlockCanvasAndPost(Canvas canvas)
	{
		surfaceHolder.unlockCanvasAndPost(canvas);
	}

}
