/*
 * Draws an expanding circular wave as an Android Drawable. Each draw clips to a circle of radius
 * wavesize at (x,y) and fills a circle of radius distance with a radial gradient built from colors
 * and positions. It then grows distance by wavespeed, so each repeated draw shows a larger ring
 * until reset() sets the radius back to 1.
 */
package com.dorvoro.tool;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;

public class Emitter extends Drawable {
	
	
	float wavespeed=5;
	float wavesize=2000;
	float distance=1;
	/**
	 * Parallel to positions: colors[i] paints the band that ends at positions[i].
	 */
	int[] colors={0xffffff,0xff000000};
	float[] positions;
	public Paint pai;
	float x,y;
	Path path;
	int color_switch;
	public Emitter(){
		  positions=new float[2];
		  positions[0]=0;
		  positions[1]=wavesize;
		  pai=new Paint();
		  path=new Path();
		  path.addCircle(0, 0, wavesize, Path.Direction.CCW);
		 
	}
	@Override
	public void draw(Canvas canvas) {
		 canvas.save(); 
		 canvas.translate(x, y);
         canvas.clipPath(path);
         
           ArrayList<Integer> c=new ArrayList<Integer>(); 
           float p=0;
          ArrayList<Float> pi=new ArrayList<Float>();
          // walk the bands from the outermost inwards, collecting colours and their relative stops
          for(int i=positions.length-1;i>=0;i--){
              float ct=positions[i]-(i==0?0:positions [i-1]);
              int j=colors[i];
              c.add(new Integer(j));
               if(p>=distance){
                 pi.add(new Float(0));
            	   break;
               }else{
            	   float pos=(distance-p)/distance;
            	   pi.add(new Float(pos));
            	   Log.v("i",""+pi.get(pi.size()-1)+","+c.get(c.size()-1));
            	   p+=ct; 
               }      		 
          }
          // Lists were filled outermost first, so both are reversed here to give ascending stops.
          RadialGradient mShaderRadialGradient = new RadialGradient(0, 0,distance , vec2int( c),vec2float(pi),Shader.TileMode.CLAMP);
 		  pai.setShader(mShaderRadialGradient);
          canvas.drawCircle(0, 0, distance, pai); 
 		  canvas.restore(); 
 		  // Advancing after drawing means the next frame uses a larger radius.
 		  poi();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setColorFilter(ColorFilter filter) {
		
	}
	public void poi(){
		distance+=wavespeed;
	}
	public int getIntrinsicWidth(){
		return (int)wavesize;
	}
	@Override
	public int getIntrinsicHeight(){
		return (int)wavesize;
	}
	@Override
	public void setAlpha(int alpha) {
		pai.setAlpha(alpha);
	}
	public void setcolors(int[] colors){
		 this.colors=colors;
	}
	public void setpositions(float[] positions){
		 this.positions=positions;
	}
	public void setwavespeed(float speed){
		this.wavespeed=speed;
	}
	/**
	 * The clip path must be rebuilt because draw clips to it, and the intrinsic size follows
	 * wavesize.
	 */
	public void setwavesize(float wavesize){
		  this.wavesize=wavesize;
		  path=new Path();
		  path.addCircle(0, 0, wavesize, Path.Direction.CCW);
	}
	public void reset(){ 
		distance=1;
	}
	public void setposition(float x,float y){
		this.x=x;
		this.y=y;
	}
	/**
	 * Copies in reverse order, so the last element added becomes index 0.
	 */
	public int[] vec2int(ArrayList<Integer> v){
		int[] beans=new int[v.size()];
	    for(int i=0;i<v.size();i++){
	    	beans[i]=v.get(v.size()-i-1);
	    }
		return beans;
	}
	public float[] vec2float(ArrayList<Float> v){
		float[] beans=new float[v.size()];
	    for(int i=0;i<v.size();i++){
	    	beans[i]=v.get(v.size()-1-i);
	    }
		return beans;
	}
}
