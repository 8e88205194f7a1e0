/*
 * Edits the color stops of a horizontal gradient: each stop has a color and a position from 0 to
 * 1, kept sorted by position. onDraw paints the gradient bar plus a marker line, percentage label
 * and color swatch for each stop. Drawing and touch both work in a 1080x1920 design space scaled
 * to the real screen. Touching the bar grabs a nearby stop or adds one, dragging moves it, and
 * releasing re-sorts. Touching the swatch row opens a color picker dialog that recolors or deletes
 * the stop. The pos array is rebuilt in each onDraw and read by onTouchEvent for hit tests.
 */
package com.dorvoro.tool.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.colorpicker.tool.ColorPicker;
import com.dorvoro.tool.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class ColorBar extends View
{
	
	/**
	 * Kept in ascending index order by sort(), because onDraw hands the positions in list order to
	 * LinearGradient.
	 */
	Vector<ColorItem> colors = new Vector<ColorItem>();
	
	Paint pai = new Paint();
	Paint pai_shade = new Paint();
	Paint pai_text = new Paint();
	Paint pai_rect = new Paint();
	/**
	 * Real screen width and height in pixels; dividing them by 1080 and 1920 gives the scale
	 * between design units and pixels.
	 */
	float fblx,fbly;
	boolean ismove;
	/**
	 * Position in colors of the stop being dragged or edited; the move case and both dialog
	 * listeners read it.
	 */
	int nowindex;
	float pos[];
	Context context;
	
	/**
	 * Bar size in design units; the bar starts at off_h/2 = 50 across and off_v/2 = 30 down.
	 */
	final float width = 850;
	final float height = 100;
	final float off_v = 60;
	final float off_h = 100;
	
	public ColorBar(Context context)
	{
		super(context);
		init(context);
	}
	public ColorBar(Context context,AttributeSet att)
	{
		super(context,att);
		init(context);
	}
	
	/**
	 * Starts with two stops, at positions 0 and 1, so the gradient always has the two colors it
	 * needs.
	 */
	public void init(Context context)
	{
		this.context = context;
		colors.add(new ColorItem(0xffffff,0));
		colors.add(new ColorItem(0xff000000,1));
		DisplayMetrics dp = context.getResources().getDisplayMetrics();
		fblx = dp.widthPixels;
		fbly = dp.heightPixels;
		pai.setStyle(Paint.Style.STROKE);
		pai.setStrokeWidth(2);
		pai_text.setTextSize(22);
	}
	
	/**
	 * On a 720x1280 screen the view measures (850+100)*720/1080 = 633 by (100+60)*1280/1920 = 106
	 * pixels.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec)
	{
		// sizes are laid out for a 1080x1920 screen and scaled to the real one
		setMeasuredDimension((int)((width+100)*(fblx/1080)),(int)((height+60)*(fbly/1920)));
	}
	
	@Override
	protected void onDraw(Canvas cv)
	{
		super.onDraw(cv);
		cv.save();
		cv.scale(fblx/1080,fbly/1920);
		int color[] = new int[colors.size()];
		pos = new float[colors.size()];
		float po[] = new float[color.length];
		synchronized(colors)
		{
		for(int i = 0;i<pos.length;i++)
		{
			// Stop x in design units, e.g. index 0.5 gives 50 + 850*0.5 = 475.
			pos[i] = off_h/2+width*colors.get(i).index;
			po[i] = colors.get(i).index;
			color[i] = colors.get(i).color;
		}
		}
		LinearGradient lg = new LinearGradient(off_h/2,0,off_h/2+ width,0, color,po, Shader.TileMode.MIRROR);
		pai_shade.setShader(lg);
		cv.drawRect(off_h/2,off_v/2,off_h/2+width,off_v/2+height,pai_shade);
		for(int i = 0;i<pos.length;i++)
		{
			cv.drawLine(pos[i],off_v/2,pos[i],off_v/2+height,pai);
			// Label truncates toward zero, e.g. index 0.256 shows "25%".
			String p = (int)(colors.get(i).index*100)+"%";
			cv.drawText(p,pos[i] - pai_text.measureText(p)/2,22,pai_text);
			// A 21-unit-wide swatch is centered under each stop, outlined, filled with the stop
			// color, and topped with a black triangle pointer.
			cv.drawRect((float)(pos[i]-10.5),off_v/2+height+
						7.5f,(float)(pos[i]+10.5),off_v/2+height+28.5f,pai);
			pai_rect.setColor(color[i]);
			cv.drawRect((float)(pos[i]-10.5),off_v/2+height+
						7.5f,(float)(pos[i]+10.5),off_v/2+height+28.5f,pai_rect);
			Path path = new Path();
			path.moveTo((float)(pos[i]-10.5),off_v/2+height+7.2f);
			path.lineTo(pos[i],off_v/2+height+1.5f);
			path.lineTo((float)(pos[i]+10.5),off_v/2+height+7.2f);
			path.close();
			pai_rect.setColor(0xff000000);
			cv.drawPath(path,pai_rect);
		}
		cv.restore();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch(event.getAction())
		{
			case MotionEvent.ACTION_UP:
				ismove = false;
				sort();
				invalidate();
				break;
			case MotionEvent.ACTION_DOWN:
				float ex = getX(event),ey = getY(event);
				// Bar band: y between 30 and 130 design units.
				if(ey>off_v/2&&ey<off_h+off_v/2)
				{
					// A stop whose x lies within 15 units of the touch is grabbed for dragging
					// instead of adding a new one.
					for(int i = 0;i<pos.length;i++)
					{
						if(pos[i]>(ex-15)&&pos[i]<(ex+15))
						{
							ismove = true;
							nowindex = i;
							return true;
						}
					}
					// Adds a stop at the touch point, e.g. ex 475 gives (475-50)/850 = 0.5;
					// addItem returns its sorted position so the drag moves that stop.
					nowindex = addItem(new ColorItem(0xff66ccff,(ex-off_h/2)/width));
					if(nowindex!=-1)
						ismove = true;
				}
				else if(ey>off_v/2+off_h&&ey<off_v+off_h)
				{
					// Swatch band: y between 130 and 160 design units; the matching stop's color
					// opens in the picker.
					for(int i = 0;i<pos.length;i++)
					{
						if(pos[i]>(ex-15)&&pos[i]<(ex+15))
						{
							nowindex = i;
							showcolordia(colors.get(i).color);
							break;
						}
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(ismove){
					// Clamped to 0..1, e.g. x 1000 gives 1.12, kept as 1. The list isn't re-sorted
					// until ACTION_UP, so nowindex keeps pointing at the same stop during the
					// drag.
					colors.get(nowindex).index = Math.max(0,Math.min(1,(getX(event)-off_h/2)/width));
					invalidate();}
				break;
		}
		return true;
	}
	
	public float getX(MotionEvent event)
	{
		// Converts view pixels to design units, e.g. on a 720-wide screen x 360 becomes 540.
		return event.getX()*(1080/fblx);
	}
	
	public float getY(MotionEvent event)
	{
		return event.getY()*(1920/fbly);
	}
	
	public int addItem(ColorItem item)
	{
		colors.add(item);
		sort();
		// ColorItem doesn't override equals, so indexOf finds this exact object at its position
		// after sorting.
		return colors.indexOf(item);
	}
	
	public void showcolordia(int color)
	{
		ColorPicker cp = new ColorPicker(context);
		cp.setcolor(color);
		new AlertDialog.Builder(context)
			.setTitle("选择颜色")
			.setIcon(R.drawable.ic_launcher)
			.setView(cp)
			.setPositiveButton("确定",new ColorPickConfirmListener(cp))
			.setNeutralButton("删除",new ColorDeleteListener())
			.setNegativeButton("取消",null)
			.show();
	}
	
	public void sort()
	{
		// Collections.sort is stable, so stops at equal positions keep their order.
		Collections.sort(colors,new ColorIndexComparator());
	}
	
	public Vector<ColorItem> getcolors()
	{
		return colors;
	}
	
	class ColorIndexComparator implements Comparator<ColorItem>
	{

		@Override
		public int compare(ColorItem p1, ColorItem p2)
		{
			return p1.index<p2.index?-1:p1.index>p2.index?1:0;
		}
	}
	
	class ColorPickConfirmListener implements AlertDialog.OnClickListener
	{

		private final ColorPicker colorPicker;
		public ColorPickConfirmListener(ColorPicker cp)
		{
			colorPicker = cp;
		}
		@Override
		public void onClick(DialogInterface p1, int p2)
		{
			// Recolors the stop whose swatch opened the dialog.
			colors.get(nowindex).color = colorPicker.getcolor();
			invalidate();
		}
	}
	
	class ColorDeleteListener implements AlertDialog.OnClickListener
	{

		public ColorDeleteListener()
		{}
		@Override
		public void onClick(DialogInterface p1, int p2)
		{
			// LinearGradient needs two colors, so the last two stops stay.
			if(colors.size()>2)
				colors.removeElementAt(nowindex);
			invalidate();
		}
	}
	
	public class ColorItem
	{
		/**
		 * Fraction along the bar from 0 to 1; drags clamp it to that range.
		 */
		public float index;;
		public int color;
		public ColorItem(int color,float index)
		{
			this.color = color;
			this.index = index;
		}
	}
}
