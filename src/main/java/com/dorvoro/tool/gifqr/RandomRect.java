/*
 * Fills a size-by-size square with a grid of cells, painting each one black or white at random on
 * every draw, so repeated draws produce noise. Cell side is dsize divided by divide_rect, and
 * divide_rect is shared by all instances.
 */
package com.dorvoro.tool.gifqr;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

public class RandomRect extends QRDrawable{
	int size;
	float dsize;
	Paint pai_black;
	Paint pai_white;
	double rate_black=0.5;
	public static int divide_rect=3;
	public RandomRect(){
		pai_black=new Paint();
		pai_white=new Paint();
		pai_white.setColor(Color.WHITE);
	}
	public void draw(Canvas canvas) {
		float len=dsize/divide_rect;
		Log.v("size",len+"");
		// Cells step by len while below size, so the last row and column can overhang: size 100
		// with len 30 draws out to 120. A zero dsize makes len zero, so the loop never advances.
		for(float y=0;!(y>=size);y+=len)
			for(float x=0;!(x>=size);x+=len){
				// Each cell is white with probability 1 minus rate_black, which is 0.5 by default.
				canvas.drawRect(x, y, x+len, y+len,Math.random()>rate_black?pai_white:pai_black);
			}
	}
	public void setdsize(int size){
		this.dsize=size;
	}
	public void setsize(int size){
		this.size=size;
	}
	@Override
	public int getIntrinsicWidth() {
		return size;
	}
	@Override
	public int getIntrinsicHeight() {
		return size;
	}
}
