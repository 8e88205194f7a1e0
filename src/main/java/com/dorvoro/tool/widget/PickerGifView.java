/*
 * Lets the user touch a GIF or a still bitmap to sample the colour under the finger, and draws a
 * crosshair while the finger is down. setImageDrawable keeps the source. onTouchEvent clamps the
 * touch point and passes getPixel's result to the listener on each event. getPixel scales the
 * point from the view's size to the source's size.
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
import android.view.MotionEvent;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class PickerGifView extends GifImageView {
    float X, Y;
    GifDrawable gd;
    OnPixelChangeListener pcl;
    Paint pai = new Paint();
    /**
     * True from ACTION_DOWN to ACTION_UP; only while it is true is the crosshair drawn.
     */
    public boolean onchange;
    /**
     * setImageDrawable sets at most one of gd and bmp.
     */
    Bitmap bmp;

    public PickerGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pai.setColor(Color.parseColor("#66ccff"));
        pai.setStrokeWidth(3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (onchange) {
            // The crosshair runs through the last clamped touch point and spans the whole view.
            canvas.drawLine(0, Y, getMeasuredWidth(), Y, pai);
            canvas.drawLine(X, 0, X, getMeasuredHeight(), pai);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clamping to the width minus one keeps the scaled column in getPixel below the source
        // width.
        X = Math.min(Math.max(0, event.getX()), getMeasuredWidth() - 1);
        Y = Math.min(Math.max(0, event.getY()), getMeasuredHeight() - 1);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            onchange = true;
        }
        if (pcl != null) {
            // The listener gets a colour on every event, including the final ACTION_UP.
            pcl.pixelchange(getPixel());
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onchange = false;
            // One more redraw, so the crosshair disappears.
            invalidate();
        }
        if (onchange) {
            invalidate();
        }
        // Returning true on ACTION_DOWN is what lets the MOVE and UP events that follow reach this
        // view.
        return true;

    }

    /**
     * Keeps the source so getPixel can sample it; a new drawable drops the previous source.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        gd = null;
        bmp = null;
        if (drawable instanceof GifDrawable) {
            gd = (GifDrawable) drawable;
        } else if (drawable instanceof BitmapDrawable) {
            bmp = ((BitmapDrawable) drawable).getBitmap();
        }

        super.setImageDrawable(drawable);
    }

    public boolean isplaying() {
        return gd == null ? false : gd.isPlaying();
    }

    public void start() {
        if (gd != null) {
            gd.start();
        }
    }

    public void pause() {
        if (gd != null) {
            gd.pause();
        }
    }

    public int getPixel() {
        // Scales the view point to source pixels: over a 250-wide GIF, a 500-wide view turns X 499
        // into column 249. Returns 0 when neither a GIF nor a bitmap is held.
        return gd != null ? gd.getPixel((int) (X * gd.getIntrinsicWidth() / getMeasuredWidth()),
                (int) (Y * gd.getIntrinsicHeight() / getMeasuredHeight())) : bmp != null ? bmp
                .getPixel((int) (X * bmp.getWidth() / getMeasuredWidth()),
                        (int) (Y * bmp.getHeight() / getMeasuredHeight())) : 0;
    }

    public void setOnPixelChangeListener(OnPixelChangeListener pcl) {
        this.pcl = pcl;
    }

    public interface OnPixelChangeListener {
        void pixelchange(int color);
    }


}
