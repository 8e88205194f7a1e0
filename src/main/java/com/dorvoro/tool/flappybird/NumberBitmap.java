/*
 * Draws a decimal digit string using glyphs cut from a horizontal strip of equal-width images,
 * centred on x.
 */
package com.dorvoro.tool.flappybird;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class NumberBitmap {
	Bitmap[] bmp;
	Paint pai;
	public NumberBitmap(Bitmap bitmap,int count){
		pai=new Paint();
		bmp=BitmapRegion.split(bitmap, count, 1);
	}
	public void draw(Canvas canvas,String str,float x,float y){
		// Centring assumes every glyph is as wide as the first. Each character must be 0-9, since
		// it indexes the glyph array directly.
		float xstart=x-str.length()*bmp[0].getWidth()/2;
		for(int i=0;i<str.length();i++){
			canvas.drawBitmap(bmp[str.charAt(i)-'0'], xstart, y, pai);
			xstart+=bmp[str.charAt(i)-'0'].getWidth();
		}
	}
}
