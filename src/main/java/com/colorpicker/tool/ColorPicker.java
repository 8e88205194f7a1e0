package com.colorpicker.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour picker for dialogs: a saturation/value square on the left, a hue strip on the right and
 * the chosen colour in a bar below. A touch on the square or the strip picks the colour.
 */
public class ColorPicker extends View
{
	//色相,饱和度,明度
	float[] hsv={0,1,1};
	Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
	RectF svRect=new RectF(),hueRect=new RectF(),showRect=new RectF();
	//触摸开始时所在的区域
	RectF touching;

	public ColorPicker(Context context)
	{
		super(context);
	}

	public void setcolor(int color)
	{
		Color.colorToHSV(color,hsv);
		invalidate();
	}

	public int getcolor()
	{
		return Color.HSVToColor(hsv);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w=MeasureSpec.getSize(widthMeasureSpec);
		if(w==0)
			w=(int)(300*getResources().getDisplayMetrics().density);
		setMeasuredDimension(w,w*3/4);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		float gap=w/20f;
		svRect.set(gap,gap,w*3/4f,h*3/4f);
		hueRect.set(w*3/4f+gap,gap,w-gap,h*3/4f);
		showRect.set(gap,h*3/4f+gap,w-gap,h-gap);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		paint.setStyle(Paint.Style.FILL);
		//饱和度从左到右,明度从上到下
		paint.setShader(new LinearGradient(svRect.left,0,svRect.right,0,Color.WHITE,Color.HSVToColor(new float[]{hsv[0],1,1}),Shader.TileMode.CLAMP));
		canvas.drawRect(svRect,paint);
		paint.setShader(new LinearGradient(0,svRect.top,0,svRect.bottom,Color.TRANSPARENT,Color.BLACK,Shader.TileMode.CLAMP));
		canvas.drawRect(svRect,paint);
		int[] hues=new int[7];
		for(int i=0;i<7;i++)
			hues[i]=Color.HSVToColor(new float[]{i*60%360,1,1});
		paint.setShader(new LinearGradient(0,hueRect.top,0,hueRect.bottom,hues,null,Shader.TileMode.CLAMP));
		canvas.drawRect(hueRect,paint);
		paint.setShader(null);
		paint.setColor(getcolor());
		canvas.drawRect(showRect,paint);
		//标出当前位置
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(3);
		canvas.drawCircle(svRect.left+hsv[1]*svRect.width(),svRect.top+(1-hsv[2])*svRect.height(),svRect.width()/30,paint);
		float y=hueRect.top+hsv[0]/360*hueRect.height();
		canvas.drawLine(hueRect.left,y,hueRect.right,y,paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float x=event.getX(),y=event.getY();
		if(event.getAction()==MotionEvent.ACTION_DOWN)
			touching=svRect.contains(x,y)?svRect:hueRect.contains(x,y)?hueRect:null;
		if(touching==null)
			return false;
		float fx=Math.max(0,Math.min(1,(x-touching.left)/touching.width()));
		float fy=Math.max(0,Math.min(1,(y-touching.top)/touching.height()));
		if(touching==svRect)
		{
			hsv[1]=fx;
			hsv[2]=1-fy;
		}
		else
			hsv[0]=fy*359.9f;
		invalidate();
		return true;
	}
}
