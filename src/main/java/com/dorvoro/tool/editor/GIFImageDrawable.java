package com.dorvoro.tool.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.transforms.Transform;

/**
 * Layer backed by a GifDrawable, with all times in milliseconds. start and end place the clip on
 * the base gif's timeline. gif_start and gif_end are the span of this gif that plays.
 */
public class GIFImageDrawable extends ImageDrawable {

    public GIFImageDrawable(String path)
    {
        thispath=path;
        try {
            gd=new GifDrawable(path);
            first=gd.seekToFrameAndGet(0);
            bitmap=first;

        } catch (IOException e) {
            // gd stays null; callers check it and do not use the layer
            return;
        }

        // Initially the whole gif is used on both timelines.
        setstart(0);
        setend(gd.getDuration());

        setgif_start(0);
        setgif_end(gd.getDuration());
        init();
        resetTransForm();


    }

    public void draw(Canvas canvas,boolean issave,boolean ismodifing){


        // loop back to the start of the selected range once past its end
        if(gd.getCurrentPosition()>gif_end)
        {
            gd.seekTo(gif_start);
        }

        // Preview keeps the first frame. When saving or modifying, gd.draw runs first so
        // BitmapTransform can refresh bitmap before super draws it.
        if(!issave&&!ismodifing)
        {
            bitmap=first;
        }
        else {
            gd.draw(canvas);
        }
        super.draw(canvas, issave, ismodifing);
    }
    public void draw(Canvas canvas,boolean issave,boolean ismodifing, int frame){


        // frame is a position in milliseconds, not a frame index.
        bitmap=gd.seekToPositionAndGet(frame);
        super.draw(canvas, issave, ismodifing);
    }

    Bitmap first;

    public String thispath;


    public void setgif_start(int t){
        gif_start=t;
    }
    public void setgif_end(int t){
        gif_end=t;
    }

    public int gif_start;
    public int gif_end;


    public GifDrawable gd;

    public void seekto_next(){
        gd.seekToFrame(Math.min(gd.getCurrentFrameIndex(),gd.getNumberOfFrames()-1));
    }
    public void seekto_before(){
        int t=gd.getCurrentFrameIndex()-2;
        gd.seekToFrame(t>=0?t:gd.getNumberOfFrames()-1);
    }


    public void resetTransForm(){
        // onDraw here only stores the bitmap, so gd.draw paints nothing itself and only refreshes
        // bitmap.
        gd.setTransform(new BitmapTransform());
    }

    // captures each rendered frame bitmap into this drawable
    class BitmapTransform implements Transform{

        public void onDraw(Canvas canvas, Paint paint, Bitmap bitmap){
            GIFImageDrawable.this.bitmap=bitmap;
        }

        public void onBoundsChange(Rect bounds){

        }
    }

}
