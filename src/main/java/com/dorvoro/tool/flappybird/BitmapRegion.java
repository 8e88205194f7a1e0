/*
 * Cuts rectangular sub-bitmaps out of a source bitmap, and slices a sprite sheet into an equal
 * grid of cells.
 */
package com.dorvoro.tool.flappybird;

import android.graphics.Bitmap;

public class BitmapRegion{
	public static Bitmap region(Bitmap bitmap,int x,int y,int w,int h){
		return Bitmap.createBitmap(bitmap, x, y, w, h, null, false);
	}
	public static Bitmap region(Bitmap bitmap,int w,int h){
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, null, false);
	}
	/**
	 * Cells are returned row by row. Cell size uses integer division, so edge pixels left over are
	 * dropped: width 100 with 3 columns gives 33-pixel cells at x 0, 33 and 66.
	 */
	public static Bitmap[] split(Bitmap bitmap,int columns,int rows){
		int w=bitmap.getWidth()/columns;
		int h=bitmap.getHeight()/rows;
		int count=0;
		Bitmap[] bmp1=new Bitmap[columns*rows];
		for(int y=0;y<rows;y++)
			for(int x=0;x<columns;x++){
				bmp1[count]=BitmapRegion.region(bitmap, x * w, y * h, w, h);	
				count++;
			}
		return bmp1;
	}
}
