/*
 * Draws a QR bitmap warped by an expanding circular ripple. Each draw call first runs poi, which
 * rebuilds a grid of mesh vertices. Points within a quarter wavelength of the current ripple
 * radius are pushed outward or inward. poi then grows the radius by the speed, so drawing also
 * advances the animation. The warped mesh is clipped to a circle of waveSize around the center;
 * setQRcode must run before draw, and reset sets the radius back to 1.
 */
package com.dorvoro.tool.gifqr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;

import com.dorvoro.tool.tool;

public class Rippler extends QRDrawable{

    public static final int SQUARE=1;
    public static final int COS=0;
	public int MESH_WIDTH = 40;
	public int MESH_HEIGHT = 40;

	public Rippler()
	{
		
	}
    /**
     * Sized from the mesh counts when the object is built; changing MESH_WIDTH or MESH_HEIGHT
     * later does not resize the array. Vertex (wstep, hstep) sits at index
     * 2*(hstep*(MESH_WIDTH+1)+wstep), x first, then y.
     */
    private final int VERTS_COUNT = (MESH_WIDTH + 1) * (MESH_HEIGHT + 1);
    private final float[] targetVerts = new float[VERTS_COUNT * 2];
    float waveSize,rippleSpeed=5f,wavelength=40f;//尺寸 速度 波长
    
    int width,height;
    public float rippleRadius;
    public int type_cul;
    float x,y;

    private Bitmap bitmap;
	@Override
	public void draw(Canvas canvas) {
        poi();
	    Path myPath = new Path(); 
	    myPath.addCircle(x,y,waveSize,Path.Direction.CCW);
	    canvas.save();
	    canvas.clipPath(myPath);
        canvas.drawBitmapMesh(bitmap, MESH_WIDTH, MESH_HEIGHT, targetVerts, 0, null, 0, null);
	    canvas.restore();
	}
	public void poi()
	{
		float width_unit = (float) width / MESH_WIDTH;
		float height_unit = (float) height / MESH_HEIGHT;

		for(int hstep=0;hstep<=MESH_HEIGHT;hstep++)
			for(int wstep=0;wstep<=MESH_WIDTH;wstep++){
				// dist is the signed gap between this grid point and the ripple ring: positive
				// outside it, negative inside.
				double dist=tool.cd(wstep*width_unit, hstep*height_unit, x, y)-rippleRadius;
				if(dist>0&&dist<wavelength/4){
					// Example with the sine shape, wavelength 40 and dist 5: the argument is
					// 1-5/10=0.5, the rate is acos(0.5)/(2π)=1/6, so bias is 40/6-5, about 1.67.
					double bias=wavelength*getoffset_rate(1-dist/(wavelength/4))-dist;
					targetVerts[2*hstep*(MESH_WIDTH+1)+wstep*2]=(float) (wstep*width_unit+bias*tool.cos(wstep*width_unit, hstep*height_unit, x, y));
					targetVerts[2*hstep*(MESH_WIDTH+1)+wstep*2+1]=(float) (hstep*height_unit+bias*tool.sin(wstep*width_unit, hstep*height_unit, x, y));
				}
				else if(dist<0&&-dist<wavelength/4){
					double bias=wavelength*getoffset_rate(1+dist/(wavelength/4))+dist;
					targetVerts[2*hstep*(MESH_WIDTH+1)+wstep*2]=(float) (wstep*width_unit-bias*tool.cos(wstep*width_unit, hstep*height_unit, x, y));
					targetVerts[2*hstep*(MESH_WIDTH+1)+wstep*2+1]=(float) (hstep*height_unit-bias*tool.sin(wstep*width_unit, hstep*height_unit, x, y));
				}
				else{
					targetVerts[2*hstep*(MESH_WIDTH+1)+wstep*2]=wstep*width_unit;
					targetVerts[2*hstep*(MESH_WIDTH+1)+wstep*2+1]=hstep*height_unit;
				}
			}
		// Growing the radius here ties the ripple's speed to the number of draw calls.
		rippleRadius+=rippleSpeed;
	}
	/**
	 * For x from 0 to 1, COS gives 0.25 falling to 0 and SQUARE gives 0.25 falling to about 0.177;
	 * any other type_cul gives 0.
	 */
	public double getoffset_rate(double x)
	{
	    double rate_offset=0;
	    switch(type_cul)
	    {
	    case COS:
            rate_offset=(Math.acos(x)/(2*Math.PI));
            break;
	    case SQUARE:
            rate_offset=Math.sqrt(4-2*x)/8;
            break;
	    }
        return rate_offset;
	}
	@Override
	public void reset(){
		rippleRadius=1;
	}
	public void setQRcode(Bitmap qr){
		bitmap=qr;
		width=bitmap.getWidth();
		height=bitmap.getHeight();
	}
    public void setwavesize(float f)
    {
    	waveSize=f;
    }
    public void setwavespeed(float f)
    {
    	rippleSpeed=f;
    }
    public void setwavelength(float f)
    {
    	wavelength=f;
    }
    public void setposition(float ax,float ay)
    {
    	x=ax;y=ay;
    }
}
