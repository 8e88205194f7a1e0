/*
 * A base drawable whose overrides do nothing and report translucent opacity, adding a reset hook
 * for subclasses.
 */
package com.dorvoro.tool.gifqr;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class QRDrawable extends Drawable{

	@Override
	public void draw(Canvas canvas) {
		
	}

	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
	/**
	 * Emitter overrides this to restore its starting radius.
	 */
	public void reset(){
		
	}
}
