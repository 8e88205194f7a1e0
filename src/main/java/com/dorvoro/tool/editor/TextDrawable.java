/*
 * Draws a string as a StaticLayout, moved by the offset (x, y) that touch drags change. drawrect
 * is the layout's bounding box at the origin; resetrect rebuilds both the layout and drawrect
 * whenever the text or text size changes. When scale is true, draw translates the canvas by the
 * offset, so the border drawn from drawrect lines up with the text.
 */
package com.dorvoro.tool.editor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;

public class TextDrawable extends BaseDrawable{
	public TextPaint textPaint;
	public StaticLayout layout;
	private String text="";
	Paint paint;
	float downX,downY,lastX,lastY;
	/**
	 * Integer offset of the text; the float sums from dragging are cut off when stored here.
	 */
	public int x,y;
	public TextDrawable(String text) {
		textPaint=new TextPaint();
		paint=new Paint();
		this.text=text;
		paint.setColor(Color.GRAY);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(3);
		setTextSize(50);
		resetrect();
	}
	@Override
	public void draw(Canvas canvas,boolean scale,boolean control) {
		if(scale){
			canvas.save();
			canvas.translate(x, y);
		}
		layout.draw(canvas);
		if(control)canvas.drawRect(drawrect, paint);
		if(scale)canvas.restore();
	}
	@Override
	public void onTouch(MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			downX=getRealX(event);
			downY=getRealY(event);
			// The starting offset is saved so that each move adds the total movement since down.
			// Down at (200,200) with the offset at (10,10), then a touch at (260,180), gives
			// (70,-10).
			lastX=x;
			lastY=y;
			break;
		case MotionEvent.ACTION_MOVE:
		// ACTION_UP takes the same path, so the final touch position is also applied.
		case MotionEvent.ACTION_UP:
			float curX=getRealX(event);
			float curY=getRealY(event);
			x=(int) (lastX+curX-downX);
			y=(int) (lastY+curY-downY);
			break;
		}
	}
	public void setAlpha(float alpha) {
		// Maps 0..1 onto 0..255, the same way ImageDrawable does.
		setAlpha(Math.round(alpha*255));
	}
	@Override
	public void setAlpha(int alpha) {
		textPaint.setAlpha(alpha);
	}
	@Override
	public int getAlpha() {
		return textPaint.getAlpha();
	}
	@Override
	public void setColorFilter(ColorFilter cf) {
		textPaint.setColorFilter(cf);
	}
	public void setText(String text){
		this.text=text;
		resetrect();
	}
	public void setTextSize(float textSize){
		textPaint.setTextSize(textSize);
		resetrect();
	}
	public float getTextSize(){
		return textPaint.getTextSize();
	}
	public void resetrect(){
		// The width is the measured text width rounded up, so single-line text does not wrap;
		// embedded newlines still start new lines.
		layout=new StaticLayout(text, textPaint, (int)Math.ceil(textPaint.measureText(text, 0, text.length()))/*WRAP_CONTENT*/, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
		int num=layout.getLineCount();
		// The box width is the widest line, taken over every line the layout produced.
		float w=layout.getLineWidth(0);
		for(int i=1;i<num;i++){
			w=Math.max(w, layout.getLineWidth(i));
		}
		// drawrect stays at the origin; draw moves it into place by translating the canvas.
		drawrect=new RectF(0, 0, w, layout.getHeight());
	}
	public void setposition(int x,int y){
		this.x=x;
		this.y=y;
	}
	public String getText(){
		return text;
	}
}
