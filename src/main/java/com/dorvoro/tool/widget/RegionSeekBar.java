/*
 * Adds to a two-thumb seek bar a region of fixed length, has_size progress units long and starting
 * at the pixel offset has_low_offset, drawn as a translucent band. While dragging, each thumb
 * stays inside that region and inside the bar. A drag that starts on the band moves the band and
 * both thumbs together. The listener hears the start of each gesture, every move with both
 * progresses and the thumb positions measured from the region start, and the end of the gesture.
 */
package com.dorvoro.tool.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class RegionSeekBar extends DoubleSeekBar {
	/**
	 * Differs from the other flags that getAreaFlag also returns.
	 */
	public final static int CLICK_IN_AREA = 0x6;

	/**
	 * Pixel x of the region's start and end; has_high_offset is recomputed only in onDraw.
	 */
	float has_high_offset, has_low_offset;
	Paint pai = new Paint();
	/**
	 * has_size is the length of the region in progress units.
	 */
	int has_low, has_high, has_size;
	Paint pa_text = new Paint();

	public RegionSeekBar(Context context) {
		this(context, null);
	}

	public RegionSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RegionSeekBar(Context mcontext, AttributeSet attrs, int defStyle) {
		super(mcontext, attrs, defStyle);
		// Alpha 100 out of 255 makes the band's fill translucent.
		pai.setAlpha(100);
		this.mcontext = mcontext;
		pa_text.setColor(Color.BLUE);
		pa_text.setTextSize(30);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int has_y1, has_y2;
		// The band is as tall as the bar and centred on the thumbs' vertical middle.
		has_y1 = mThumbMarginTop + mThumbHeight / 2 - mScollBarHeight / 2;
		has_y2 = has_y1 + mScollBarHeight;
		// Converts progress units to pixels: with max 100, mDistance 400 and has_size 25, the end
		// lies 100 px after the start.
		has_high_offset = has_low_offset + (float) has_size / max * mDistance;
		canvas.drawRect(has_low_offset, has_y1, has_high_offset, has_y2, pai);
		// The labels show thumb positions relative to the region, clamped to 0..has_size, and are
		// drawn at baseline 55 centred on each thumb.
		String s1 = Math.max(getTo_has_low(), 0) + "";
		String s2 = Math.min(getTo_has_high(), has_size) + "";
		canvas.drawText(s1,
				(int) mOffsetLow - pa_text.measureText(s1) / 2 - 2, 55,
				pa_text);
		canvas.drawText(s2, (int) mOffsetHigh - pa_text.measureText(s2) / 2,
				55, pa_text);
	}

	double delta, lalow;
	float ax, ay;

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Keeps the parent from taking over the drag until ACTION_UP releases it.
			getParent().requestDisallowInterceptTouchEvent(true);
			if (changelisenter != null) {
				changelisenter.onProgressBefore();
			}

			mFlag = getAreaFlag(event);
			Log.v("===", mFlag + "");

			if (mFlag == CLICK_ON_LOW) {
				mThumbLow.setState(STATE_PRESSED);
			} else if (mFlag == CLICK_ON_HIGH) {
				mThumbHigh.setState(STATE_PRESSED);
			} else if (mFlag == CLICK_IN_AREA) {
				// Starting x for the region drag; each MOVE then adds only the change since the
				// previous event.
				ax = event.getX();
			}

			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

			// Keeps thumbs inside both the region and the bar; has_high_offset here is the value
			// from the last draw.
			float limitHigh = Math.min(has_high_offset, mThumbWidth / 2
					+ mDistance);
			float limitLow = Math.max(has_low_offset, +mThumbWidth / 2);
			if (mFlag == CLICK_ON_LOW) {
				mOffsetLow = formatDouble(Math.min(limitHigh,
						Math.max(limitLow, event.getX())));
				// If the low thumb reaches the high one, the high thumb is pushed to the same
				// spot, but not past the bar end.
				if (mOffsetHigh - mOffsetLow <= 0) {
					mOffsetHigh = mOffsetLow <= mDistance + mThumbWidth / 2 ? mOffsetLow
							: mDistance + mThumbWidth / 2;
				}
			} else if (mFlag == CLICK_ON_HIGH) {
				mOffsetHigh = formatDouble(Math.min(limitHigh,
						Math.max(limitLow, event.getX())));
				// Likewise the low thumb is pushed down along with the high one, but not below the
				// bar start.
				if (mOffsetHigh - mOffsetLow <= 0) {
					mOffsetLow = mOffsetHigh >= mThumbWidth / 2 ? mOffsetHigh
							: mThumbWidth / 2;
				}
			} else if (mFlag == CLICK_IN_AREA) {
				// drag the whole region, clamped to the bar
				delta = event.getX() - ax;
				ax = event.getX();
				// The clamp is checked against the thumbs, not the band: with the low thumb 10 px
				// from the bar start, a delta of -25 becomes -10.
				if (mOffsetLow - mThumbWidth / 2 + delta < 0) {
					delta = -(mOffsetLow - mThumbWidth / 2);
				}
				if (mOffsetHigh - mThumbWidth / 2 + delta > mDistance) {
					delta = mDistance - (mOffsetHigh - mThumbWidth / 2);
				}
				// Shifting the band and both thumbs by the same delta keeps their spacing.
				has_low_offset += delta;
				mOffsetLow += delta;
				mOffsetHigh += delta;
			}

			// Sent on every MOVE, whatever the flag, with both progresses and the positions
			// relative to the region.
			if (changelisenter != null) {
				changelisenter.onProgressChanged(this, getProgressLow(),
						getProgressHigh(), getTo_has_low(), getTo_has_high());
			}
			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			mThumbLow.setState(STATE_NORMAL);
			mThumbHigh.setState(STATE_NORMAL);

			if (changelisenter != null) {
				// Reports the flag of the gesture that is ending, before mFlag is cleared.
				changelisenter.onProgressAfter(mFlag, progressLow,
						progressHigh);
			}
			getParent().requestDisallowInterceptTouchEvent(false);
			// From here on, MOVE events match no drag branch until the next DOWN.
			mFlag = CLICK_INVAILD;
		}
		return true;
	}

	/**
	 * The low thumb wins where the thumbs overlap, then the high thumb, then the region. Returns
	 * CLICK_INVAILD on the bar row outside those, and CLICK_OUT_AREA anywhere else.
	 */
	@Override
	public int getAreaFlag(MotionEvent event) {
		int ymstart = mThumbMarginTop;
		int ymend = mThumbMarginTop + mThumbHeight;
		if ((event.getY() >= ymstart && event.getY() <= ymend)
				&& (event.getX() >= (mOffsetLow - mThumbWidth / 2) && event
						.getX() <= (mOffsetLow + mThumbWidth / 2))) {
			return CLICK_ON_LOW;
		} else if ((event.getY() >= ymstart && event.getY() <= ymend)
				&& (event.getX() >= (mOffsetHigh - mThumbWidth / 2) && event
						.getX() <= (mOffsetHigh + mThumbWidth / 2))) {
			return CLICK_ON_HIGH;
		}
		else if ((event.getY() >= ymstart && event.getY() <= ymend)
				&& (event.getX() <= has_high_offset && event.getX() >= has_low_offset)) {
			return CLICK_IN_AREA;
		} else if (event.getX() >= 0
				&& event.getX() <= mScollBarWidth && event.getY() >= ymstart
				&& !(event.getY() > ymend)) {
			return CLICK_INVAILD;
		} else {
			return CLICK_OUT_AREA;
		}
	}

	public static interface OnSeekBarChangeListener {
		public void onProgressBefore();

		public void onProgressChanged(RegionSeekBar seekBar,
				double progressbegin, double progressend, int has_low,
				int has_high);

		public void onProgressAfter(int flag, double pro_low, double pro_high);
	}

	OnSeekBarChangeListener changelisenter;

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		changelisenter = listener;
	}

	public void sethas_size(int len) {
		has_size = len;
	}

	public void sethasLow(int len) {
		// len*100/max/100 equals len/max: with max 100, mDistance 400 and len 20, the band starts
		// 80 px past half a thumb width, after formatDouble.
		has_low_offset = mThumbWidth / 2
				+ (float) formatDouble((double) len * 100 / max / 100 * mDistance);
		invalidate();
	}

	public int getTo_has_low() {
		// The pixels from the region start to the low thumb, in progress units and truncated: with
		// max 100 and mDistance 400, a gap of 60 px gives 15.
		return (int) (max * (mOffsetLow - has_low_offset) / mDistance);
	}

	public int getTo_has_high() {
		return (int) (max * (mOffsetHigh - has_low_offset) / mDistance);
	}

	@Override
	public void setProgressLow(int low) {
		super.setProgressLow(low);
		// The region start snaps to the low thumb, then the high thumb is placed has_size units
		// further on, so sethas_size must be called first to get the full span.
		has_low_offset = (float) mOffsetLow;

		setProgressHigh(low + has_size);
	}
}
