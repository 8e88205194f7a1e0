/*
 * Shows a QR bitmap and repaints an animated overlay on it from a background thread. setqrcode
 * turns the bitmap into a module grid and a module size. setDrawable picks the drawing mode from
 * the drawable's class. The thread invalidates the view every GifQRActivity.delay ms and resets
 * the drawable once GifQRActivity.time ms have passed. pauserander stops the repaints, the overlay
 * and the resets, and detaching the view interrupts the thread.
 */
package com.dorvoro.tool.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dorvoro.tool.QRCreater;
import com.dorvoro.tool.gifqr.Emitter;
import com.dorvoro.tool.gifqr.QRDrawable;
import com.dorvoro.tool.gifqr.RandomRect;
import com.dorvoro.tool.gifqr.Rippler;
import com.dorvoro.tool.gifs.GifQRActivity;

public class GifQRView extends ImageView {
	public Bitmap qrcode;
	public static final int WAVE = 1;
	public static final int RANDOM = 2;
	public static final int RIPPLE = 3;
	/**
	 * Drawing mode set by setDrawable; it stays 0 until then, so onDraw adds nothing over the
	 * bitmap.
	 */
	int type = 0;
	/**
	 * Milliseconds the animation thread has counted since the last reset.
	 */
	int timecount;
	/**
	 * Volatile because both the animation thread and the UI thread read it.
	 */
	volatile boolean flag = true;
	float itemsize;
	QRCreater qrc = new QRCreater();
	QRDrawable drawer;
	Paint pai = new Paint();
	Paint pa_black = new Paint();
	Paint pa_white = new Paint();
	/**
	 * Module grid from setqrcode, indexed [column][row]; true cells are drawn white.
	 */
	boolean[][] qritems;
	Thread th = new AnimationThread();

	class AnimationThread extends Thread {
		@Override
		public void run() {
			while (true) {
				if (flag) {
					postInvalidate();
				}
				try {
					// An interrupt during sleep ends the loop; an interrupt that arrives at
					// another point stays pending, so the next sleep throws at once.
					sleep(GifQRActivity.delay);
				} catch (InterruptedException e) {
					// interrupted by onDetachedFromWindow: the view is gone
					return;
				}
				// With delay 40 and time 2000, reset runs on every 50th tick.
				timecount += GifQRActivity.delay;
				if (timecount >= GifQRActivity.time) {
					timecount = 0;
					if (flag) {
						reset();
					}
				}
			}
		}
	}

	public GifQRView(Context context) {
		super(context);
		init();
	}

	public GifQRView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		// Thread.start throws if it is called twice, so init must run only once; both constructors
		// already call it.
		th.start();
		pa_white.setColor(Color.WHITE);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		th.interrupt();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (flag) {
			DrawQR(canvas);
		}

	}

	public void DrawQR(Canvas canvas) {
		// Type 0 matches no case, so only the bitmap shows.
		switch (type) {
		case WAVE:
			drawer.draw(canvas);
			break;
		case RANDOM:
			drawer.draw(canvas);
			// Overlays every module as a smaller square with side itemsize /
			// RandomRect.divide_rect; this needs setqrcode to have run.
			drawReligion(canvas, new Rect(0, 0, qritems[0].length,
					qritems.length), itemsize / RandomRect.divide_rect);
			// qrc.dwk then draws over the three 7-module corner squares: top left, top right and
			// bottom left.
			qrc.dwk(canvas, new Rect(0, 0,
					(int) (itemsize * 7), (int) (itemsize * 7)),
					(int) itemsize);
			qrc.dwk(
					canvas,
					new Rect(qrcode.getWidth() - (int) (itemsize * 7), 0,
							qrcode.getWidth(), (int) (itemsize * 7)),
					(int) itemsize);
			qrc.dwk(
					canvas,
					new Rect(0, qrcode.getHeight() - (int) (itemsize * 7),
							(int) (itemsize * 7), qrcode.getHeight()),
					(int) itemsize);

			// When qrc.iscorrect holds, it also draws a 5-module square that lies 9 to 4 modules
			// in from the bottom-right corner.
			if (qrc.iscorrect()) {
				qrc.dwk(
						canvas,
						new Rect(qrcode.getWidth() - (int) (itemsize * 9),
								qrcode.getHeight() - (int) (itemsize * 9),
								qrcode.getWidth() - (int) (itemsize * 4),
								qrcode.getHeight() - (int) (itemsize * 4)),
						(int) itemsize);
			}
			break;
		case RIPPLE:
			drawer.draw(canvas);
			break;
		}

	}

	public void drawReligion(Canvas canvas, Rect rect, float size) {
		// Centres a square of side size in each itemsize cell: itemsize 10 and size 4 give start 3
		// and stop 7.
		float start = itemsize / 2 - size / 2;
		float stop = itemsize / 2 + size / 2;
		for (int i = rect.top; i < rect.bottom; i++) {
			for (int j = rect.left; j < rect.right; j++) {
				// pa_black keeps Paint's default colour, black.
				canvas.drawRect(j * itemsize + start, i * itemsize + start, j
						* itemsize + stop, i * itemsize + stop,
						qritems[j][i] ? pa_white : pa_black);
			}
		}
	}

	public void setqrcode(Bitmap bitmap) {
		qrcode = bitmap;
		// RANDOM drawing reads qritems and itemsize, so this must run before a RandomRect is
		// drawn.
		qritems = qrc.transToPoint(bitmap);
		itemsize = qrc.getdsize();
		setImageBitmap(bitmap);
	}

	public void setDrawable(QRDrawable drawable) {
		drawer = drawable;
		// Any other class still replaces drawer but keeps the previous type.
		if (drawer instanceof Emitter) {
			type = WAVE;
		} else if (drawer instanceof RandomRect) {
			type = RANDOM;
		} else if (drawer instanceof Rippler) {
			type = RIPPLE;
		}
	}

	public void pauserander() {
		// The thread keeps running; only its repaint and reset steps are skipped.
		flag = false;
	}

	public void reset() {
		if (drawer != null) {
			drawer.reset();
		}
		timecount = 0;
	}

	public int getQRwidth() {
		// Throws until setqrcode has supplied a bitmap.
		return qrcode.getWidth();
	}

	public int getQRheight() {
		return qrcode.getHeight();
	}

	public float getitemsize() {
		return itemsize;
	}

}
