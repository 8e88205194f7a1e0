/*
 * Encodes text into a 500x500 black-and-white QR bitmap with ZXing, and samples such a bitmap into
 * a grid of modules so it can be repainted over another picture. transToPoint must run before
 * either mixQR or iscorrect, because it sets colors, len, QR_w and QR_h, which they read. mixQR
 * scales the picture to QR_w by QR_h and paints one pixel per module. It then redraws the corner
 * finder patterns and, when iscorrect accepts the grid, the lower-right alignment pattern.
 */
package com.dorvoro.tool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class QRCreater 
{
	//访问时，第一个下标为x,二个为y
	boolean[][] colors;
	
	Paint paint;
	
	/**
	 * Module width in pixels, as measured by transToPoint.
	 */
	int len;
	int QR_w;
	int QR_h;
	
	
	public QRCreater()
	{
		 // No anti-aliasing, so a point fills just the module's centre pixel.
		 paint=new Paint(0);
	}
	
	public Bitmap creatQRcode(String s)
	{
		Bitmap bm;
		try{
		Hashtable<EncodeHintType,String> hints=new Hashtable<EncodeHintType,String>();
		// Characters outside ASCII are encoded as UTF-8.
		hints.put(EncodeHintType.CHARACTER_SET,"utf-8");
		QRCodeWriter writer=new QRCodeWriter();
		BitMatrix bmtrix=writer.encode(s,BarcodeFormat.QR_CODE,500,500,hints);
		bm=bitMatrix2Bitmap(bmtrix);
		}catch(Exception e){
			bm=null;
			e.printStackTrace();
		}
		return bm;
	}
	
	
	public Bitmap removeRim(Bitmap bm)
	{
		// Counts white pixels along the diagonal from the top-left corner. The first black one is
		// the finder pattern's corner, so rim ends as the width of the white margin.
		int rim=0;
		while(bm.getPixel(rim,rim)==Color.WHITE)rim++;
		if(rim!=0){
		bm=Bitmap.createBitmap(bm,rim,rim,bm.getWidth()-rim*2-1,bm.getHeight()-rim*2-1);
		}
		return bm;
	}
	
	

	public boolean[][] transToPoint(Bitmap bm)
	{
		bm=removeRim(bm);
		// Walks the diagonal across the finder pattern's black outer ring, which is one module
		// thick, so len2 ends as the module size in pixels.
		int len2=0;
		while(bm.getPixel(len2,len2)==Color.BLACK)len2++;
		// An even module size has no single centre pixel, so the bitmap is shrunk by one pixel per
		// module. For example, width 300 with len2 12 becomes 300 - 25 = 275, len2 becomes 11, and
		// 275 / 11 gives 25 modules.
		if(len2%2==0){
		
		bm=tool.ScaleTo(bm,bm.getWidth()-bm.getWidth()/len2,bm.getHeight()-bm.getHeight()/len2);
		len2--;
		}
		len=len2;
		QR_w=bm.getWidth();
		QR_h=bm.getHeight();
		colors=new boolean[QR_w/len2][QR_h/len2];
		
		for(int i=0;i<colors[0].length;i++)
		{
			for(int j=0;j<colors.length;j++)
			{
				// colors is indexed [x][y]; true means the module's centre pixel was not black.
				// With len2 11, module (2,3) reads pixel (27,38).
				colors[j][i]=bm.getPixel(j*len2+len2/2,i*len2+len2/2)!=Color.BLACK;
			}
		}
		
		return colors;
	}

	public Bitmap mixQR(Bitmap bm, Rect r)
	{
		// The picture is scaled to the sampled QR size so the module grid lines up with it.
		bm = tool.ScaleTo(bm, QR_w, QR_h);
		Canvas c = new Canvas(bm);

		for (int i = 0; i < colors[0].length; i++)
		{
			for (int j = 0; j < colors.length; j++)
			{
				paint.setColor(colors[j][i] ?Color.WHITE :Color.BLACK);
				// Only each module's centre pixel is painted, so the picture shows through
				// everywhere else.
				c.drawPoint(j *len + len / 2, i * len + len / 2, paint);
			}
		}
		paint.setColor(Color.BLACK);
		// Finder patterns are 7 modules square and are drawn solid in three corners instead of as
		// dots.
		dwk(c, new Rect(0, 0, len * 7, len * 7), len);
		dwk(c, new Rect(bm.getWidth() - len * 7, 0, bm.getWidth(), len * 7), len);
		dwk(c, new Rect(0, bm.getHeight() - len * 7, len * 7, bm.getHeight()), len);
		// The alignment pattern is 5 modules wide and starts 9 modules in from the right and
		// bottom edges.
		if (iscorrect())
			dwk(c, new Rect(bm.getWidth() - len * 9, bm.getHeight() - len * 9, bm.getWidth() -len * 4, bm.getHeight() - len * 4), len);
		
		return bm;
	}
	
	//获取填满整个二维码的绑定图片
	public Bitmap mixQR(Bitmap bm)
	{
		bm = tool.ScaleTo(bm, QR_w, QR_h);
		Canvas c = new Canvas(bm);

		for (int i = 0; i < colors[0].length; i++)
		{
			for (int j = 0; j < colors.length; j++)
			{
				paint.setColor(colors[j][i] ?Color.WHITE :Color.BLACK);
				c.drawPoint(j *len + len / 2, i * len + len / 2, paint);
			}
		}
		paint.setColor(Color.BLACK);
		dwk(c, new Rect(0, 0, len * 7, len * 7), len);
		dwk(c, new Rect(bm.getWidth() - len * 7, 0, bm.getWidth(), len * 7), len);
		dwk(c, new Rect(0, bm.getHeight() - len * 7, len * 7, bm.getHeight()), len);
		if (iscorrect())
			dwk(c, new Rect(bm.getWidth() - len * 9, bm.getHeight() - len * 9, bm.getWidth() -len * 4, bm.getHeight() - len * 4), len);
		
		return bm;
	}
	
	//画出黑白相间的定位图案
	public void dwk(Canvas c,Rect r,int len){
		// Draws three nested squares, each one module smaller per side: black, white, black. For a
		// 7-module box this gives the 7-5-3 rings of a finder pattern. r is shrunk in place, so
		// each call needs a fresh Rect.
		Paint pt=new Paint();
		for(int i=0;i<3;i++){
			if(i%2==0)pt.setColor(Color.BLACK);else pt.setColor(Color.WHITE);
			c.drawRect(r,pt);
			r.top+=len;
			r.bottom-=len;
			r.left+=len;
			r.right-=len;
		}
	}
	
	
	//判断二维码是否正确，即判断右下角的小识别图案是否和标准一致
	public boolean iscorrect()
	{
		int [][]s={
		{0,0,0,0,0},
		{0,1,1,1,0},
		{0,1,0,1,0},
		{0,1,1,1,0},
		{0,0,0,0,0}};
		// The offsets place the 5x5 template 9 modules in from the right and bottom. In the
		// template 1 means white (colors true), so it expects a black border, a white ring and a
		// black centre.
		int xmove=colors.length-9;
		int ymove=colors[0].length-9;
		for(int i=0;i<s.length;i++)
		{
			for(int j=0;j<s[i].length;j++)
			{
				// s is indexed [row][column] but colors is [x][y], hence j and i swap places.
				if((colors[j+xmove][i+ymove]?1:0)!=s[i][j])return false;
			}
		}
		return true;
	}
	
	
	//将矩阵转化为位图
	private Bitmap bitMatrix2Bitmap(BitMatrix matrix)
	{
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] rawData = new int[w * h];
		for (int i = 0; i < w; i++) {
			for (int j = 0; j < h; j++) {
				int color = Color.WHITE;
				if (matrix.get(i, j)) {
					color = Color.BLACK;
				}
				// Pixel (i,j) goes to index i + j*w, the row-major layout setPixels expects with
				// stride w.
				rawData[i + (j * w)] = color;
			}
		}
		// RGB_565 has no alpha; only opaque black and white are written.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		bitmap.setPixels(rawData, 0, w, 0, 0, w, h);
		return bitmap;
	}
	
	public int getdsize()
	{
		// Returns 0 until transToPoint has run.
		return len;
	}

}
