/*
 * Base for editor layers: each carries a draw rectangle and a start/end pair, and turns screen
 * touches into image coordinates. The platform draw(Canvas) forwards to a three-argument draw with
 * both flags false, which subclasses override. Intrinsic size truncates drawrect, so drawrect must
 * be set before any size query.
 */
package com.dorvoro.tool.editor;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.dorvoro.tool.tool;
import com.dorvoro.tool.widget.EditorImageView;

public class BaseDrawable extends Drawable{
    public RectF drawrect;
    public int start;
    public int end;

    public void onTouch(MotionEvent motionevent)
    {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorfilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return (int)drawrect.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return (int)drawrect.height();
    }
    @Override
    public void draw(Canvas canvas){
        draw(canvas,false,false);
    }

    public void draw(Canvas canvas,boolean issave,boolean ismodifing){

    }


    /**
     * Passes the touch x, half the gif width and the shared scale rate to tool.scalexy, then
     * subtracts the shared x offset; getRealY does the same with the height and the y offset.
     */
    public float getRealX(MotionEvent motionevent)
    {
        return tool.scalexy(motionevent.getX(),EditorImageView.gifw/2 ,EditorImageView.scale_rate)-EditorImageView.px;
    }
    public float getRealY(MotionEvent motionevent)
    {
        return tool.scalexy(motionevent.getY(),EditorImageView.gifh/2 ,EditorImageView.scale_rate)-EditorImageView.py;
    }



    public BaseDrawable setstart(int t){
        start=t;
        return this;
    }

    public BaseDrawable setend(int t){

        end=t;
        return this;
    }

}
