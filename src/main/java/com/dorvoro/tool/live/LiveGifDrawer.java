/*
 * Plays a GifDrawable onto a wallpaper SurfaceHolder from its own thread, stretching each frame to
 * the screen size read from the display metrics. The owner passes the holder through
 * surfaceCreated and the drawable through setgif, then toggles playback with startrander and
 * stoprander. RenderLoop calls Draw, which locks the canvas, paints it white and lets the drawable
 * draw, while DrawTransform replaces the drawable's own frame drawing. The volatile flags rander
 * and alive carry the caller's commands to the render thread.
 */
package com.dorvoro.tool.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.transforms.Transform;

public class LiveGifDrawer
{
	Paint paint = new Paint();
	public int fblx;
	public int fbly;
	public int gifw;
	public int gifh;
	private SurfaceHolder sfh;
	public volatile boolean rander;
	public volatile boolean alive = true;
	public GifDrawable gif;
	public Canvas canvas;
	/**
	 * Minimum time in milliseconds from the start of one frame to the start of the next.
	 */
	final int delay = 25;
	Transform trans = new DrawTransform();
	Thread th_rander;
	Runnable randerth = new RenderLoop();
	public LiveGifDrawer(Context ct)
	{
		super();
		init(ct);
	}
	public void init(Context ct)
	{
		DisplayMetrics di=	ct.getResources().getDisplayMetrics();
		fblx = di.widthPixels;
		fbly = di.heightPixels;
		// The render thread starts at construction and loops until alive is cleared. It draws
		// only while rander is true.
		th_rander = new Thread(randerth);
		th_rander.start();
	}
	public void surfaceCreated(SurfaceHolder sfh)
	{
		this.sfh = sfh;
	}
	int randertime;
	public void Draw()
	{
		try
		{
			// The finally block posts the canvas only when one was obtained, so a failed lock
			// posts nothing.
			canvas = sfh.lockCanvas();
			if (canvas != null)
			{
				if (gif != null)
				{
					canvas.drawColor(Color.WHITE);
					canvas.save();
					gif.draw(canvas);
					canvas.restore();
				}
			}
		}
		catch (Exception e)
		{

			Log.e("绘制错误", e.toString());
			e.printStackTrace();
		}
		finally
		{

			if (canvas != null)
			{

				sfh.unlockCanvasAndPost(canvas);

			}
		}
	}

	public void startrander()
	{
		// Without a drawable from setgif nothing plays or draws.
		if (gif == null)
			return;
		gif.start();
		rander = true;
	}
	public void stoprander()
	{
		if (gif == null)
			return;
		gif.pause();
		rander = false;
	}
	public void setgif(GifDrawable gi)
	{
		gif = gi;
		gifw = gif.getIntrinsicWidth();
		gifh = gif.getIntrinsicHeight();
		// The bounds equal the intrinsic size, matching the source rectangle DrawTransform uses
		// for the whole frame.
		gif.setBounds(0, 0, gifw, gifh);
		gif.setTransform(trans);
	}
	// 将GIF帧拉伸绘制到整个屏幕
	class DrawTransform implements Transform
	{
		@Override
		public void onDraw(Canvas canvas, Paint paint, Bitmap bitmap)
		{
			// The whole frame, gifw by gifh, is scaled onto fblx by fbly without keeping the
			// aspect ratio. For example, a 200x100 GIF on a 1080x1920 screen is stretched 5.4
			// times wide and 19.2 times tall.
			canvas.drawBitmap(bitmap, new Rect(0, 0, gifw, gifh), new RectF(0, 0, fblx, fbly), LiveGifDrawer.this.paint);
		}
		@Override
		public void onBoundsChange(Rect rect)
		{
		}
	}
	class RenderLoop implements Runnable
	{
		@Override
		public void run()
		{
			while (alive)
			{
				if (rander)
				{
					long st = System.currentTimeMillis();
					Draw();
					try
					{
						long et = System.currentTimeMillis();
						randertime = (int) (et - st);
						// Pads each frame out to delay. A 10 ms Draw is followed by a 15 ms sleep,
						// while a 30 ms Draw gets no sleep.
						if (randertime < delay)
							Thread.sleep(delay - randertime);

					}
					catch (InterruptedException E)
					{
					}
				}
			}
		}
	}
}
