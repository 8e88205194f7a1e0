/*
 * Loads bitmaps from MainActivity's asset manager, optionally rescaled to a target size, and
 * provides two float comparison helpers.
 */
package com.dorvoro.tool.flappybird;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.dorvoro.tool.MainActivity;

import java.io.IOException;
import java.io.InputStream;

public class tool {
	/**
	 * Returns null if the asset cannot be opened.
	 */
	public static Bitmap loadbitmap(String path){
		Bitmap bmp=null;
		try {
			InputStream open = MainActivity.am.open(path);
			bmp = BitmapFactory.decodeStream(open);
			open.close();
		} catch (IOException e) {
		}
		return bmp;
	}
	
	public static Bitmap loadbitmap(String path,float xzd,float yzd){
		Bitmap bmp=null;
		try {
			InputStream open = MainActivity.am.open(path);
			bmp = BitmapFactory.decodeStream(open);
			open.close();
		} catch (IOException e) {
		}
		return bigzd(bmp,xzd,yzd);
	}
	
	public static Bitmap bigzd(Bitmap bitmap, float width, float height) {
		Matrix matrix = new Matrix();
		// Scale factors map the source size onto the requested size: a 50x20 bitmap with width 100
		// and height 10 is scaled by 2 and 0.5.
		matrix.postScale(width / bitmap.getWidth(), height / bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}
	
	/**
	 * As written, max returns the smaller argument and min returns the larger.
	 */
	public static float max(float x, float y) {
		return x > y ? y : x;
	}

	public static float min(float x, float y) {
		return x < y ? y : x;
	}
}
