/*
 * Draws a horizontal range bar with two draggable thumbs and reports the chosen low and high
 * values on a scale from 0 to max. Thumb positions are kept as pixel centres on a track of
 * mDistance pixels. onMeasure derives the track from the view width, touch handling and the
 * setProgress methods move the centres, and onDraw turns the centres back into integer progress
 * values and notifies the listener. All four drawables must be set before the bar is drawn, and
 * max must be set before setProgressLow or setProgressHigh.
 */
package com.dorvoro.tool.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.math.BigDecimal;

/**
 *
 * 双端拖动的seekBar
 */
public class DoubleSeekBar extends View {
    private static final String TAG = "SeekBarPressure";
    /**
     * Hit-test results from getAreaFlag. The value of the finished gesture is also passed to
     * onProgressAfter.
     */
    public final static int CLICK_INVAILD = 0;
    public final static int CLICK_ON_LOW = 1;
    public final static int CLICK_ON_HIGH = 2;
    public final static int CLICK_IN_LOW_AREA = 3;
    public final static int CLICK_IN_HIGH_AREA = 4;
    public final static int CLICK_OUT_AREA = 5;
    /**
     * Drawable state sets. The pressed set is applied to a thumb while it is grabbed, and the
     * empty set is applied on release.
     */
    public static final int[] STATE_NORMAL = new int[] {};
    public static final int[] STATE_PRESSED = new int[] {
        android.R.attr.state_pressed,
        android.R.attr.state_window_focused, };


    /**
     * Pixel x of each thumb's centre. Touch handling clamps them between mThumbWidth / 2 and
     * mThumbWidth / 2 + mDistance, and it pushes the other thumb along when one is dragged past
     * it.
     */
    double mOffsetLow = 0;
    double mOffsetHigh = 0;
    /**
     * Usable track length, which is the view width minus one thumb width. A centre at mThumbWidth
     * / 2 means 0 and a centre at mThumbWidth / 2 + mDistance means max. It stays 0 until the
     * first onMeasure.
     */
    int mDistance = 0;

    Drawable mThumbLow;
    Drawable mThumbHigh;
    Drawable notScrollBarBg;
    Drawable hasScrollBarBg;

    /**
     * Taken from the high thumb only, in sethigh. The low thumb is drawn at the same size.
     */
    int mThumbWidth;
    int mThumbHeight;
    int mThumbMarginTop =30;
    /**
     * Which thumb the current gesture drags, as one of the CLICK_ constants. On ACTION_DOWN an
     * area tap is turned into CLICK_ON_LOW or CLICK_ON_HIGH, and on ACTION_UP the value goes back
     * to CLICK_INVAILD.
     */
    int mFlag = 0;

    int mScollBarWidth;
    int mScollBarHeight;

    /**
     * Starting thumb positions as percentages of the track. onMeasure applies them only on its
     * first pass, and setProgressLow and setProgressHigh update them.
     */
    private double defaultScreenLow = 0;
    private double defaultScreenHigh = 100;

    int progressLow;
    int progressHigh;
    int max;
    /**
     * Set by setProgressLow and setProgressHigh so that onDraw stops reporting changes made from
     * code. It is cleared on the next ACTION_DOWN, but only when a listener is set.
     */
    boolean isEdit = false;
    boolean first = true;
    OnSeekBarChangeListener mBarChangeListener;
    Context mcontext;

    public DoubleSeekBar(Context context) {
        this(context, null);
    }

    public DoubleSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DoubleSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mcontext = context;
    }

    /**
     * The bitmap width is only provisional, because onMeasure overwrites mScollBarWidth with the
     * measured width. The bitmap height sets the drawn track thickness.
     */
    public void setnotScrollBarBg(Bitmap bitmap) {
        this.notScrollBarBg = new BitmapDrawable(bitmap);
        mScollBarWidth = bitmap.getWidth();
        mScollBarHeight = bitmap.getHeight();
    }

    public void sethasScrollBarBg(Bitmap bitmap) {
        this.hasScrollBarBg = new BitmapDrawable(bitmap);
    }

    public void setlow(Drawable low) {
        mThumbLow = low;
        mThumbLow.setState(STATE_NORMAL);
    }

    public void sethigh(Drawable high) {
        mThumbHigh = high;
        mThumbHigh.setState(STATE_NORMAL);
        mThumbWidth = high.getIntrinsicWidth();
        mThumbHeight = high.getIntrinsicHeight();
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getMax(){
       return this.max;
    }

    /**
     * Width is whatever size the parent offers. Example: a width of 500 and a thumb width of 40
     * give mDistance 460, and with the default 0 and 100 percent the centres land at 20 and 480.
     * Height is the thumb height plus the top margin, which holds the value labels, plus 2 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mScollBarWidth = measureWidth(widthMeasureSpec);
        mDistance = mScollBarWidth - mThumbWidth;
        if (first) {
            mOffsetHigh = mScollBarWidth - mThumbWidth / 2;
            mOffsetLow = mThumbWidth / 2;
            mOffsetLow = DoubleSeekBar.formatDouble(defaultScreenLow / 100 * mDistance) + mThumbWidth / 2;
            mOffsetHigh = DoubleSeekBar.formatDouble(defaultScreenHigh / 100 * mDistance) + mThumbWidth / 2;
            first = false;
        }

        setMeasuredDimension(mScollBarWidth, mThumbHeight + mThumbMarginTop + 2);

    }

    /**
     * Returns the spec size whatever the mode, so under wrap_content the bar takes all the width
     * it is offered.
     */
    private int measureWidth(int measureSpec) {
        int mod = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        return size;
    }

    private int measureHeight(int measureSpec) {
        int mod = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mod == MeasureSpec.AT_MOST) {
            return 100;
        } else if (mod == MeasureSpec.EXACTLY) {
            return size;
        }
        return 100;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

    }

    public static int sp2px(Context context, float spValue) {
        // The result is truncated to whole pixels.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, context.getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint mpaint = new Paint();
        mpaint.setTextAlign(Paint.Align.CENTER);
        mpaint.setColor(Color.RED);
        mpaint.setTextSize(sp2px(mcontext, 10));
        // Places the track so that it is centred vertically on the thumbs.
        int t = mThumbMarginTop + mThumbHeight / 2 - mScollBarHeight / 2;
        int b = t + mScollBarHeight;

        notScrollBarBg.setBounds(mThumbWidth / 2, t, mScollBarWidth - mThumbWidth / 2, b);// 上一个是开始x坐标，上面是开始y坐标，下面的是结束x坐标。。下面是结束y坐标
        notScrollBarBg.draw(canvas);

        // The filled part of the track spans from one thumb centre to the other.
        hasScrollBarBg.setBounds((int) mOffsetLow, t, (int) mOffsetHigh, b);// 上一个是开始x坐标，上面是开始y坐标，下面的是结束x坐标。。下面是结束y坐标
        hasScrollBarBg.draw(canvas);

        mThumbLow.setBounds((int) (mOffsetLow - mThumbWidth / 2), mThumbMarginTop, (int) (mOffsetLow + mThumbWidth / 2), mThumbHeight
                + mThumbMarginTop);
        mThumbLow.draw(canvas);
        mThumbHigh.setBounds((int) (mOffsetHigh - mThumbWidth / 2), mThumbMarginTop, (int) (mOffsetHigh + mThumbWidth / 2), mThumbHeight
                + mThumbMarginTop);
        mThumbHigh.draw(canvas);
        // Progress is read back from the centres. With mDistance 460, a low centre at 250 gives
        // (250 - 20) * 100 / 460 = 50 percent, so rate 0.5, and with max 200 the progress is 100.
        // The percentage is rounded to two decimals before it is scaled.
        double rateLow = DoubleSeekBar.formatDouble((mOffsetLow - mThumbWidth / 2) * 100 / mDistance) / 100;
        double rateHigh = DoubleSeekBar.formatDouble((mOffsetHigh - mThumbWidth / 2) * 100 / mDistance) / 100;
        this.progressLow = (int) Math.round(max * rateLow);
        this.progressHigh = (int) Math.round(max * rateHigh);
        // Labels are centred over each thumb at baseline y 25, inside the top margin.
        canvas.drawText(this.progressLow + "", (int) (mOffsetLow) - 2 - 2, 25, mpaint);
        canvas.drawText(this.progressHigh + "", (int) (mOffsetHigh) - 2, 25, mpaint);
        // The listener is called on every redraw, even when nothing changed, unless the last
        // change came from setProgressLow or setProgressHigh.
        if (mBarChangeListener != null&&!isEdit)
            mBarChangeListener.onProgressChanged(this, this.progressLow, this.progressHigh);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);// 请求父组件不要截取嘛，让我处理

            if (mBarChangeListener != null) {
                mBarChangeListener.onProgressBefore();
                isEdit = false;
            }
            // A tap on the track beside a thumb makes that thumb jump to the tap, clamped to the
            // track ends. From then on the gesture drags that thumb as if it had been grabbed
            // directly.
            mFlag = getAreaFlag(event);
            if (mFlag == CLICK_ON_LOW) {
                mThumbLow.setState(STATE_PRESSED);
            } else if (mFlag == CLICK_ON_HIGH) {
                mThumbHigh.setState(STATE_PRESSED);
            } else if (mFlag == CLICK_IN_LOW_AREA) {
                mThumbLow.setState(STATE_PRESSED);
                if (event.getX() < 0 || (event.getX() <= mThumbWidth / 2)) {
                    mOffsetLow = mThumbWidth / 2;
                } else if (event.getX() > mScollBarWidth - mThumbWidth / 2) {
                    mOffsetLow = mThumbWidth / 2 + mDistance;
                } else {
                    mOffsetLow = DoubleSeekBar.formatDouble(event.getX());
                }
                mFlag = CLICK_ON_LOW;
            } else if (mFlag == CLICK_IN_HIGH_AREA) {
                mThumbHigh.setState(STATE_PRESSED);
                if (event.getX() >= mScollBarWidth - mThumbWidth / 2) {
                    mOffsetHigh = mDistance + mThumbWidth / 2;
                } else {
                    mOffsetHigh = DoubleSeekBar.formatDouble(event.getX());
                }
                mFlag = CLICK_ON_HIGH;
            }
            refresh();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Dragging low past high carries high along with it, and dragging high past low
            // carries low, so the range does not invert. Both centres stay clamped to the track
            // ends.
            if (mFlag == CLICK_ON_LOW) {
                if (event.getX() < 0 || (event.getX() <= mThumbWidth / 2)) {
                    mOffsetLow = mThumbWidth / 2;
                } else if (event.getX() >= mScollBarWidth - mThumbWidth / 2) {
                    mOffsetLow = mThumbWidth / 2 + mDistance;
                    mOffsetHigh = mOffsetLow;
                } else {
                    mOffsetLow = DoubleSeekBar.formatDouble(event.getX());
                    if ((mOffsetHigh - mOffsetLow) <= 0) {
                        mOffsetHigh = (mOffsetLow <= (mDistance + mThumbWidth / 2) ? mOffsetLow : (mThumbWidth / 2 + mDistance));
                    }
                }

            } else if (mFlag == CLICK_ON_HIGH) {
                if (event.getX() < mThumbWidth / 2) {
                    mOffsetHigh = mThumbWidth / 2;
                    mOffsetLow = mThumbWidth / 2;
                } else if (event.getX() > mScollBarWidth - mThumbWidth / 2) {
                    mOffsetHigh = mThumbWidth / 2 + mDistance;
                } else {
                    mOffsetHigh = DoubleSeekBar.formatDouble(event.getX());
                    if ((mOffsetHigh - mOffsetLow) <= 0) {
                        mOffsetLow = (mOffsetHigh >= (mThumbWidth / 2) ? mOffsetHigh : (mThumbWidth / 2));
                    }
                }
            }
            refresh();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            mThumbLow.setState(STATE_NORMAL);
            mThumbHigh.setState(STATE_NORMAL);
            // mFlag here is CLICK_ON_LOW, CLICK_ON_HIGH, or the raw getAreaFlag result when no
            // thumb was taken. The progress values are the ones computed by the last onDraw.
            if (mBarChangeListener != null)
                mBarChangeListener.onProgressAfter(mFlag, progressLow, progressHigh);
            getParent().requestDisallowInterceptTouchEvent(false);
            mFlag = CLICK_INVAILD;
        }
        // Consuming every event keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }

    /**
     * Hit-tests a touch against the thumb row, the band from mThumbMarginTop down to the thumb
     * bottom. The low thumb is tested first, so it wins where the thumbs overlap. Track taps are
     * split at the midpoint between the centres: with centres at 100 and 300, x 150 goes to the
     * low area and x 250 to the high area. Points above or below the band give CLICK_OUT_AREA.
     */
    public int getAreaFlag(MotionEvent event) {
        int top = mThumbMarginTop;
        int bottom = mThumbHeight + mThumbMarginTop;
        if (event.getY() >= top && event.getY() <= bottom && event.getX() >= mOffsetLow - mThumbWidth / 2
                && event.getX() <= mOffsetLow + mThumbWidth / 2) {
            return CLICK_ON_LOW;
        } else if (event.getY() >= top && event.getY() <= bottom && event.getX() >= mOffsetHigh - mThumbWidth / 2
                && event.getX() <= mOffsetHigh + mThumbWidth / 2) {
            return CLICK_ON_HIGH;
        } else if (event.getY() >= top && event.getY() <= bottom
                && (((event.getX() >= 0 && !(event.getX() >= mOffsetLow - mThumbWidth / 2)) || (event.getX() > mOffsetLow + mThumbWidth / 2 && event
                        .getX() <= (mOffsetHigh + mOffsetLow) / 2)))) {
            return CLICK_IN_LOW_AREA;
        } else if (event.getY() >= top

                && event.getY() <= bottom && ((event.getX() > (mOffsetHigh + mOffsetLow) / 2 && !(event.getX() >= mOffsetHigh - mThumbWidth / 2)) || (event
                        .getX() > mOffsetHigh + mThumbWidth / 2 && event.getX() <= mScollBarWidth))) {
            return CLICK_IN_HIGH_AREA;
        } else if ((event.getX() >= 0 && event.getX() <= mScollBarWidth) && (event.getY() >= top && !(event.getY() > bottom))) {
            return CLICK_INVAILD;
        }
        return CLICK_OUT_AREA;
    }

    public void refresh() {
        invalidate();
    }

    /**
     * Converts the value to a percentage of max and then to a centre. With max 200, low 50 and
     * mDistance 460, that gives 25 percent, 115 px and a centre at 135. The percentage is also
     * stored, so a call made before the first onMeasure, while mDistance is 0, still takes effect
     * once the bar is measured.
     */
    public void setProgressLow(int low) {
        double temp = (double) 100 * low / max;
        this.defaultScreenLow = temp;
        mOffsetLow = DoubleSeekBar.formatDouble((temp / 100 * mDistance));
        mOffsetLow += mThumbWidth / 2;
        this.isEdit = true;
        // If low lands past high, high is moved to the same value. That call does not recurse
        // again, because the two centres are then equal.
        if (mOffsetLow > mOffsetHigh) {
            this.setProgressHigh(low);
        }
        refresh();
    }

    public void setProgressHigh(int high) {
        double temp = (double) 100 * high / max;
        this.defaultScreenHigh = temp;
        mOffsetHigh = DoubleSeekBar.formatDouble((temp / 100 * mDistance));
        mOffsetHigh += mThumbWidth / 2;
        this.isEdit = true;
        if (mOffsetLow > mOffsetHigh) {
            this.setProgressLow(high);
        }
        refresh();
    }

    public int getProgressLow() {
        return progressLow;
    }

    public int getProgressHigh() {
        return progressHigh;
    }

    /**
     * onProgressBefore fires on ACTION_DOWN, onProgressChanged fires from onDraw, and
     * onProgressAfter fires on ACTION_UP with the gesture's flag.
     */
    public interface OnSeekBarChangeListener {
        public void onProgressChanged(DoubleSeekBar seekBar, double progressLow, double progressHigh);

        public void onProgressBefore();

        public void onProgressAfter(int flag, double progressLow, double progressHigh);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener mListener) {
        this.mBarChangeListener = mListener;
    }

    /**
     * Rounds the exact binary value of d to two decimal places, with halves rounded away from
     * zero. For example, 3.14159 becomes 3.14.
     */
    public static double formatDouble(double d) {

        return (new BigDecimal(d)).setScale(2, java.math.BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
