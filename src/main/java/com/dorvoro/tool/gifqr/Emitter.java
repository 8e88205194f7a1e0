/*
 * Renders an expanding radial wave, clipped to a circle of radius wavesize around a set position.
 * Each draw turns colors and positions into gradient stops measured against the current radius,
 * distance, and fills a circle of that radius. It then grows distance by wavespeed, so successive
 * frames spread the wave outward until reset puts the radius back to 1.
 */
package com.dorvoro.tool.gifqr;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.Log;

import java.util.ArrayList;

public class Emitter extends QRDrawable{
	float wavespeed=5;
	float wavesize=100;
	float distance=1;
	public Paint pai;
	/**
	 * The first colour has zero alpha, so by default the wave fades from transparent to opaque
	 * black.
	 */
	int[] colors={0xFFFFFF,0xFF000000};
	float[] positions=new float[]{0,wavesize};
	Path path;
	float x;
	float y;
	public void draw(Canvas canvas) {
		canvas.save();
		canvas.translate(x, y);
		canvas.clipPath(path);
		ArrayList<Integer> colorlist=new ArrayList<Integer>();
		ArrayList<Float> positionlist=new ArrayList<Float>();
		float position=0;
		// Bands are walked from the rim inward, and each colour's stop sits at the radius minus
		// the widths of the bands outside it. With distance 150 and positions {0,100}, black lands
		// at stop 1 and the transparent colour at (150-100)/150, about 0.33.
		for(int i=positions.length-1;i>=0;i--){
			float curpos=positions[i]-(i==0?0:positions[i-1]);
			int color=colors[i];
			colorlist.add(new Integer(color));
			// Once the bands already cover the radius, this colour is pinned to the centre and the
			// inner colours are dropped.
			if(position>=distance){
				positionlist.add(new Float(0));
				break;
			}
			float poskind=(distance-position)/distance;
			positionlist.add(new Float(poskind));
			Log.v("i", positionlist.get(positionlist.size()-1)+","+colorlist.get(colorlist.size()-1));
			position+=curpos;
		}
		// The lists were filled from the rim inward; vec2int and vec2float reverse them so the
		// stops ascend from the centre.
		Shader skader=new RadialGradient(0,0,distance,vec2int(colorlist),vec2float(positionlist),Shader.TileMode.CLAMP);
		pai.setShader(skader);
		canvas.drawCircle(0, 0, distance, pai);
		canvas.restore();
		// Growing the radius here ties wave speed to how often draw is called.
		poi();
	}
	public void poi(){
		distance+=wavespeed;
	}
	@Override
	public int getIntrinsicWidth() {
		return (int)wavesize;
	}
	@Override
	public int getIntrinsicHeight() {
		return (int)wavesize;
	}
	@Override
	public void setAlpha(int contrast) {
		pai.setAlpha(contrast);
	}
	@Override
	public void setColorFilter(ColorFilter cf) {
	}
	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
	public Emitter(){
		super();
		pai=new Paint();
		path=new Path();
		path.addCircle(0, 0, wavesize, Path.Direction.CCW);
	}
	/**
	 * Must match positions in length, since draw indexes both arrays with the same i.
	 */
	public void setcolors(int[] colors){
		this.colors=colors;
	}
	public void setpositions(float[] positions){
		this.positions=positions;
	}
	public void setwavespeed(float wavespeed){
		this.wavespeed=wavespeed;
	}
	/**
	 * Only the clip circle is rebuilt; the default positions keep the wavesize that was in force
	 * when the object was constructed.
	 */
	public void setwavesize(float wavesize){
		this.wavesize=wavesize;
		path=new Path();
		path.addCircle(0, 0, this.wavesize, Path.Direction.CCW);
	}
	public void reset(){
		distance=1;
	}
	public void setposition(float x,float y){
		this.x=x;
		this.y=y;
	}
	public int[] vec2int(ArrayList<Integer> list){
		int[] rect=new int[list.size()];
		for(int i=0;i<list.size();i++)
			rect[i]=list.get(list.size()-i-1).intValue();
		return rect;
	}
	public float[] vec2float(ArrayList<Float> list){
		float[] rect=new float[list.size()];
		for(int i=0;i<list.size();i++)
			rect[i]=list.get(list.size()-1-i).floatValue();
		return rect;
	}
}
