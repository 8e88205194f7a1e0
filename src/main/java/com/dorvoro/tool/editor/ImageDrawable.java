/*
 * Draws a bitmap inside an editable rectangle that can be dragged, resized from eight handles and
 * rotated, and updates that rectangle from touch events. init sizes the source rectangle, drawrect
 * and rawrect from the bitmap, so the no-argument constructor needs a bitmap assigned and init
 * called before anything else is used. draw rotates the canvas by angle around a stored pivot and
 * can add a border with handles. onTouch picks a handle on down by mapping the touch back through
 * that rotation, moves the whole rectangle or the chosen edges on move, and moves the pivot on up.
 */
package com.dorvoro.tool.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.dorvoro.tool.tool;
import com.dorvoro.tool.widget.EditorImageView;

public class ImageDrawable extends BaseDrawable{
	Bitmap bitmap;
	private Paint bitmapPaint,borderPaint;
	private Rect srcRect;
	/**
	 * Bit flags combined in type, so a corner is two edges, e.g. LEFT|TOP = 3; type 0 means no
	 * handle was hit and the whole rectangle is dragged.
	 */
	public static final int TOP=1,LEFT=2,BOTTOM=4,RIGHT=8;
	public int type;
	/**
	 * Touch position and drawrect's top-left corner saved at ACTION_DOWN; drags are measured from
	 * these, so rounding does not build up over many move events.
	 */
	float downX,downY,originX,originY;
	/**
	 * rawrect stays at the bitmap's own size at the origin and is used when scale is false;
	 * drawrect is the rectangle that touches edit.
	 */
	public RectF rawrect,drawrect;
	public int angle;
	/**
	 * Pivot for the canvas rotation, kept apart from drawrect's centre so that resizing during a
	 * gesture does not swing the image around a moving point.
	 */
	float rotateCenterX,rotateCenterY;
	public ImageDrawable(){		
	}
	public ImageDrawable(Bitmap _bitmap){
		bitmap=_bitmap;
		init();
	}
	public void init(){
		srcRect=new Rect(0, 0,bitmap.getWidth(),bitmap.getHeight());
		drawrect=new RectF(srcRect);
		rawrect=new RectF(srcRect);
		rotateCenterX=drawrect.centerX();rotateCenterY=drawrect.centerY();
		bitmapPaint = new Paint();
		borderPaint=new Paint();
		borderPaint.setColor(Color.GRAY);
		borderPaint.setStyle(Style.STROKE);
		borderPaint.setStrokeWidth(3);
	}
	
	
	@Override
	public void draw(Canvas canvas,boolean scale,boolean control) {
		if(scale){
			canvas.save();
			canvas.rotate(angle, rotateCenterX, rotateCenterY);
		}
		// With scale false there is no rotation and the bitmap is drawn at its own size at (0,0).
		canvas.drawBitmap(bitmap, srcRect, scale?drawrect:rawrect, bitmapPaint);
		// The border and handles are drawn before restore, so they rotate together with the image.
		if(control)drawcontrol(canvas);
		if(scale)canvas.restore();
	}
	public void drawcontrol(Canvas canvas) {
		canvas.drawRect(drawrect, borderPaint);
		drawBitmap_center(canvas, EditorImageView.ball, drawrect.left, drawrect.top);
		drawBitmap_center(canvas, EditorImageView.ball, drawrect.centerX(), drawrect.top);
		drawBitmap_center(canvas, EditorImageView.ball, drawrect.right, drawrect.top);
		drawBitmap_center(canvas, EditorImageView.ball, drawrect.right, drawrect.centerY());
		drawBitmap_center(canvas, EditorImageView.ball, drawrect.right, drawrect.bottom);
		drawBitmap_center(canvas, EditorImageView.ball, drawrect.centerX(), drawrect.bottom);
		drawBitmap_center(canvas, EditorImageView.ball, drawrect.left, drawrect.bottom);
		drawBitmap_center(canvas, EditorImageView.ball, drawrect.left, drawrect.centerY());
	}
	private void drawBitmap_center(Canvas canvas,Bitmap icon,float c_x,float c_y){
		// Integer division halves the icon size, so a 25-pixel-wide icon is shifted left by 12.
		canvas.drawBitmap(icon, c_x-icon.getWidth()/2, c_y-icon.getHeight()/2, bitmapPaint);
	}
	@Override
	public void onTouch(MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			downX=getRealX(event);
			downY=getRealY(event);
			originX=drawrect.left;originY=drawrect.top;
			rotateCenterX=drawrect.centerX();rotateCenterY=drawrect.centerY();
			float[] realpos;
			// The touch is rotated by -angle about the pivot into the rectangle's unrotated frame,
			// so the handle tests below can compare it with drawrect's plain corners and
			// midpoints.
			realpos=getrealpos(new float[] {downX,downY},angle,new float[] {rotateCenterX,rotateCenterY});
			// Handles are tested in this order and the first match wins; if none matches, type
			// keeps the 0 left by the last ACTION_UP and the gesture becomes a drag.
			if(tool.cd(realpos[0],realpos[1], drawrect.left, drawrect.top)<25){
				type=LEFT|TOP;
			}else if(tool.cd(realpos[0],realpos[1], drawrect.centerX(), drawrect.top)<25){
				type=TOP;
			}else if(tool.cd(realpos[0],realpos[1], drawrect.right, drawrect.top)<25){
				type=RIGHT|TOP;
			}else if(tool.cd(realpos[0],realpos[1], drawrect.right, drawrect.centerY())<25){
				type=RIGHT;
			}else if(tool.cd(realpos[0],realpos[1], drawrect.right, drawrect.bottom)<25){
				type=RIGHT|BOTTOM;
			}else if(tool.cd(realpos[0],realpos[1], drawrect.centerX(), drawrect.bottom)<25){
				type=BOTTOM;
			}else if(tool.cd(realpos[0],realpos[1], drawrect.left, drawrect.bottom)<25){
				type=LEFT|BOTTOM;
			}else if(tool.cd(realpos[0],realpos[1], drawrect.left, drawrect.centerY())<25){
				type=LEFT;
			}
			break;
		case MotionEvent.ACTION_UP:
			// Resizing moves the centre away from the pivot. Rotating the new centre by angle
			// about the old pivot gives its place on screen; recentring drawrect there and making
			// that point the pivot keeps the image from jumping on the next draw.
			realpos=getrotatepos(new float[] {drawrect.centerX(),drawrect.centerY()},angle,new float[] {rotateCenterX,rotateCenterY});
			rotateCenterX=realpos[0];rotateCenterY=realpos[1];
			drawrect.offsetTo(rotateCenterX-drawrect.width()/2, rotateCenterY-drawrect.height()/2);
			if(type==0)break;
			type=0;
			break;
		case MotionEvent.ACTION_MOVE:
			float x=getRealX(event);
			float y=getRealY(event);
			if(type==0){
				rotateCenterX=drawrect.centerX();rotateCenterY=drawrect.centerY();
				// The offset is relative to the down values: down at (100,100) with the corner at
				// (20,30), then a move to (130,90), puts the corner at (50,20).
				drawrect.offsetTo(x-downX+originX, y-downY+originY);
			}else{
				// The pivot stays where ACTION_DOWN put it, so each edge follows the touch in the
				// unrotated frame; the edges are assigned with no check on their order.
				realpos=getrealpos(new float[] {x,y},angle,new float[] {rotateCenterX,rotateCenterY});
				if((type&TOP)!=0)drawrect.top=realpos[1];
				if((type&RIGHT)!=0)drawrect.right=realpos[0];
				if((type&BOTTOM)!=0)drawrect.bottom=realpos[1];
				if((type&LEFT)!=0)drawrect.left=realpos[0];
			}
			break;
		}
	}
	
	
	@Override
	public int getIntrinsicWidth() {
		return bitmap.getWidth();
	}
	@Override
	public int getIntrinsicHeight() {
		return bitmap.getHeight();
	}
	public void setAlpha(float alpha) {
		// Maps 0..1 onto 0..255, e.g. 0.5 gives Math.round(127.5) = 128.
		setAlpha(Math.round(alpha*255));
	}
	@Override
	public void setAlpha(int alpha) {
		bitmapPaint.setAlpha(alpha);
	}
	@Override
	public int getAlpha() {
		return bitmapPaint.getAlpha();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		bitmapPaint.setColorFilter(cf);
	}
	
	public void setDrawRect(RectF rect){
		// Stores the caller's RectF itself, so later touches change that same object.
		this.drawrect=rect;
	}
	public void setangle(int angle){
		this.angle=angle;
	}
	public int getangle(){
		return this.angle;
	}
	/**
	 * Rotates only the first point by +RotateAngle degrees about origin; getrealpos below applies
	 * the opposite rotation and undoes it.
	 */
	public float[] getrotatepos(float[] points,float RotateAngle,float[] origin)
	{
		float[] mappoints=new float[2];
		Matrix unrotate = new Matrix();
		unrotate.setRotate(RotateAngle,origin[0],origin[1]);
		unrotate.mapPoints(mappoints,points);
		return mappoints;
	}
	public float[] getrealpos(float[] points,float RotateAngle,float[] origin)
	{
		float[] mappoints=new float[2];
		Matrix unrotate = new Matrix();
		unrotate.setRotate(-RotateAngle,origin[0],origin[1]);
		unrotate.mapPoints(mappoints,points);
		return mappoints;
	}
}
