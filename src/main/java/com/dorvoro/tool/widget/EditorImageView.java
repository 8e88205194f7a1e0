/*
 * Shows a GIF in a SurfaceView and lets the user pan and pinch-zoom it, drag the edges of a crop
 * rectangle, and layer timed drawables over it. A thread started from init redraws roughly every
 * 25 ms while rander is true. The surface callbacks turn rander on and off, and detaching from the
 * window interrupts the thread. Touch handling on the UI thread writes the pan, scale and crop
 * fields that Draw reads on the render thread. Pan, scale, image size and screen size are static,
 * so every instance shares them, and setgif must be called before any item is drawn.
 */
package com.dorvoro.tool.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorvoro.tool.editor.BaseDrawable;
import com.dorvoro.tool.editor.GIFImageDrawable;
import com.dorvoro.tool.tool;

import java.util.Vector;

import pl.droidsonroids.gif.GifDrawable;

public class EditorImageView extends SurfaceView implements SurfaceHolder.Callback {
	final int delay = 25;
	int randertime;
	private SurfaceHolder surfaceHolder;
	public GifDrawable gif;
	public Vector<BaseDrawable> drawlist = new Vector<>();
	public static Bitmap ball;
	public Canvas canvas;
	/**
	 * Written by the UI thread through startrander and stoprander and read by the render loop.
	 * volatile makes each change visible to the render thread.
	 */
	public volatile boolean rander;
	public static float px;// 图片的平移偏移量
	public static float py;
	public static float fblx;
	public static float fbly;
	BaseDrawable cover;
	/**
	 * Intrinsic GIF size, set by setgif. The image is laid out at this size and centred on the
	 * screen.
	 */
	public static int gifw;
	public static int gifh;
	public RectF clipRect = new RectF();
	/**
	 * Touch position, pan and scale captured at the start of a drag or pinch. Each move is
	 * measured against these values.
	 */
	float X, Y, start_cd;
	float px_temp, py_temp, scale_temp;
	/**
	 * Bitmask of the crop edges being dragged: 1 top, 2 left, 4 bottom, 8 right. A corner grab
	 * sets two bits.
	 */
	int change_type = 0;
	Paint paint = new Paint();
	Paint rimBgPaint = new Paint();
	Paint rimPaint = new Paint();
	final int clicksize = 20;
	Thread th_rander;
	public boolean showclipRect;
	int mod = 0;// 0为正常模式，1为单指拖动,2为双指缩放

	public static float scale_rate = 1;

	public EditorImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
	}

	public EditorImageView(Context context) {
		super(context);
		this.init(context);
	}

	public void init(Context context) {

		surfaceHolder = this.getHolder();
		surfaceHolder.addCallback(this);
		setFocusableInTouchMode(true);
		setFocusable(true);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		fblx = dm.widthPixels;
		fbly = dm.heightPixels;
		ball = tool.loadbitmap(context, "ball.png");

		paint.setColor(0x66000000);
		
		rimBgPaint.setStyle(Paint.Style.STROKE);
		rimBgPaint.setStrokeWidth(4);
		rimBgPaint.setColor(0xffffffff);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(2);
		// 创建渲染线程
		th_rander = new Thread(randerth);
		th_rander.start();
	}

	Runnable randerth = new Runnable() {

		@Override
		public void run() {
			// The thread runs until onDetachedFromWindow interrupts it. rander, toggled by the
			// surface callbacks, decides whether it draws. Each frame sleeps out the rest of 25 ms,
			// so at most about 40 frames per second; slower frames do not sleep.
			while (!Thread.currentThread().isInterrupted()) {
				if (rander) {
					long c = System.currentTimeMillis();
					Draw();
					try {
						long s = System.currentTimeMillis();
						randertime = (int) (s - c);
						if (randertime < delay) {
							Thread.sleep(delay - randertime);
						}
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}
	};

	public void Draw() {

		try {
			canvas = surfaceHolder.lockCanvas();
			if (canvas != null) {
				// 在这里以下可以进行绘图操作
				canvas.drawColor(0xffffffff);
				canvas.drawText("" + scale_rate, 100, 100, paint);
				canvas.save();
				// Transforms apply in this order: centre the image on the display (display size,
				// not view size), scale about the image centre, then pan. As a result the crop
				// rectangle, the GIF and the items all share image coordinates.
				canvas.translate((fblx - gifw) / 2, (fbly - gifh) / 2);
				canvas.save();
				canvas.scale(scale_rate, scale_rate, gifw / 2, gifh / 2);
				canvas.translate(px, py);

				// The GIF itself is drawn only while no items are listed. It is clipped to the
				// crop unless the crop is being edited.
				if (gif != null && drawlist.size() == 0) {
					canvas.save();
					if (!showclipRect)
						canvas.clipRect(clipRect);
					gif.draw(canvas);
					canvas.restore();
				}
				if (cover != null) {
					cover.draw(canvas, true,true);
				}

				if (showclipRect) {
					canvas.save();
					// The XOR clip leaves only the area outside the crop, which the translucent
					// black paint darkens. The two outlines draw a white 4 px edge under a 2 px
					// line in rimPaint's default colour.
					canvas.clipRect(clipRect, Region.Op.XOR);
					canvas.drawRect(0, 0, gifw, gifh, paint);
					canvas.restore();
					canvas.drawRect(clipRect, rimBgPaint);
					canvas.drawRect(clipRect, rimPaint);
				}
				canvas.save();
				canvas.clipRect(clipRect);
				for (int i = 0; i < drawlist.size(); i++) {
					BaseDrawable temp = drawlist.get(i);
					// An item is shown only while the GIF's current position lies between its
					// start and end, both inclusive. An animated item is started when it is due
					// and not already playing.
					if (temp.start <= gif.getCurrentPosition() && temp.end >= gif.getCurrentPosition()) {
						if (temp instanceof GIFImageDrawable) {
							GIFImageDrawable gd = (GIFImageDrawable) temp;
							if (!gd.gd.isPlaying()) {
								gd.gd.start();
							}
						}

						temp.draw(canvas,true,false);
					}

				}
				// These undo the three outer saves above. The inner saves are restored in place.
				canvas.restore();
				canvas.restore();
				canvas.restore();

			}

		} catch (Exception e) {
			Log.e("绘制错误", e.toString());
			e.printStackTrace();
		} finally {
			// The surface is posted even after an exception, so it is not left locked.
			if (canvas != null)
				surfaceHolder.unlockCanvasAndPost(canvas);
		}

	}


	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		th_rander.interrupt();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Enables the loop and also draws one frame straight away on the UI thread.
		startrander();
		Draw();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stoprander();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Shifts the event into image space by undoing the screen centring. The matching shift at
		// the end restores the event for any later handler.
		event.offsetLocation(-(fblx - gifw) / 2, -(fbly - gifh) / 2);

		if (cover != null) {
			cover.onTouch(event);
		}

		if (showclipRect) {
			float x, y;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				x = getRealX(event);
				y = getRealY(event);
				// Each edge within 20 px of the touch is grabbed, so a touch near a corner grabs
				// two edges.
				if (x < clipRect.left + 20 && x > clipRect.left - 20) {
					change_type |= 2;
				}
				if (x < clipRect.right + 20 && x > clipRect.right - 20) {
					change_type |= 8;
				}
				if (y < clipRect.top + 20 && y > clipRect.top - 20) {
					change_type |= 1;
				}
				if (y < clipRect.bottom + 20 && y > clipRect.bottom - 20) {
					change_type |= 4;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				x = getRealX(event);
				y = getRealY(event);
				// Edges follow the finger, but opposite edges are kept more than 40 px apart. For
				// example, with the bottom at 300 the top can only move to a y below 260.
				if ((change_type & 1) != 0 && clipRect.bottom - y > 40) {
					clipRect.top = y;
				}
				if ((change_type & 8) != 0 && x - clipRect.left > 40) {
					clipRect.right = x;
				}
				if ((change_type & 4) != 0 && y - clipRect.top > 40) {
					clipRect.bottom = y;
				}
				if ((change_type & 2) != 0 && clipRect.right - x > 40) {
					clipRect.left = x;
				}

				break;
			case MotionEvent.ACTION_UP:
				x = getRealX(event);
				y = getRealY(event);
				if ((change_type & 1) != 0 && clipRect.bottom - y > 40) {
					clipRect.top = y;
				}
				if ((change_type & 8) != 0 && x - clipRect.left > 40) {
					clipRect.right = x;
				}
				if ((change_type & 4) != 0 && y - clipRect.top > 40) {
					clipRect.bottom = y;
				}
				if ((change_type & 2) != 0 && clipRect.right - x > 40) {
					clipRect.left = x;
				}
				// ACTION_UP applies the final position once more and then releases all edges.
				change_type = 0;
				break;
			}

		} else if (cover == null) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_DOWN:// 主点按下
				mod = 1;
				// The start point is mapped through tool.scalexy around the screen centre and
				// truncated to int. Each move sets the pan to the start pan plus the difference of
				// the mapped points: a start at 100 and a move to 150 add 50 to px.
				X = (int) tool.scalexy(event.getX(), fblx / 2, scale_rate);
				Y = (int) tool.scalexy(event.getY(), fbly / 2, scale_rate); // 设置拖拉图片动作的初始位置
				px_temp = px;
				py_temp = py;
				scale_temp = scale_rate;
				break;

			case MotionEvent.ACTION_MOVE:

				if (mod == 2) {
					// Pinch scale is the start scale plus the change in finger distance over the
					// screen width, clamped to 0.1..10. Spreading 540 px on a 1080 px screen adds
					// 0.5.
					scale_rate = Math.max(0.1f, (Math.min(10,
							scale_temp + ((int)tool.cd((int)event.getX(0),(int) event.getY(0), (int)event.getX(1), (int)event.getY(1)) - start_cd) / fblx)));
				} else if (mod == 1) {
					int x = (int) tool.scalexy(event.getX(), fblx / 2, scale_rate);
					int y = (int) tool.scalexy(event.getY(), fbly / 2, scale_rate);
					px = (px_temp + x) - X;// 更新图片坐标
					py = (py_temp + y) - Y;
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:// 副点抬起

				mod = 0;

				break;
			case MotionEvent.ACTION_UP:

				mod = 0;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:// 副点按下

				// A second finger switches to pinch and records the tool.cd value of the first two
				// pointers as the start. Lifting any finger ends both pan and pinch until the next
				// ACTION_DOWN.
				mod = 2;

				start_cd = (float) tool.cd(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
				break;
			}
		}
		event.offsetLocation((fblx - gifw) / 2, ( fbly -gifh) / 2);
		return true;
	}

	/**
	 * Maps the touch through tool.scalexy about the image centre at the current scale, then
	 * removes the pan. This gives the coordinate that clipRect is compared against.
	 */
	public float getRealX(MotionEvent event) {
		float x = tool.scalexy(event.getX(), gifw / 2, scale_rate) - px;
		return x;
	}

	public float getRealY(MotionEvent event) {
		float y = tool.scalexy(event.getY(), gifh / 2, scale_rate) - py;
		return y;
	}

	/**
	 * drawlist is a Vector, so this call and addItem are synchronized with the render thread's
	 * size and get calls.
	 */
	public void removeallItem() {
		drawlist.removeAllElements();
	}

	public void addItem(BaseDrawable bd) {
		drawlist.add(bd);
	}

	public void startrander() {
		rander = true;
	}

	public void stoprander() {
		rander = false;
	}

	/**
	 * Also resets the crop to cover the whole image.
	 */
	public void setgif(GifDrawable gif) {
		this.gif = gif;
		gifw = this.gif.getIntrinsicWidth();
		gifh = this.gif.getIntrinsicHeight();
		this.gif.setBounds(0, 0, gifw, gifh);
		clipRect = new RectF(0, 0, gifw, gifh);
	}

	/**
	 * While a cover is set it receives every touch and pan/zoom is off. Crop editing still runs
	 * while the crop is shown.
	 */
	public void setcover(BaseDrawable draw) {
		cover = draw;
	}
}
