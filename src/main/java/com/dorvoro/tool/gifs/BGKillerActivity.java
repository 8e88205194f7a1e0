/*
 * Removes a chosen background colour from a picture or from each frame of a GIF and turns it into
 * per-pixel transparency, then saves the result under MainActivity.dir/dorvoro. onCreate loads the
 * file named by the intent extra "path" and shows it in a PickerGifView; for a GIF it also decodes
 * the frames and delays with gid. Tapping a pixel or typing a hex code sets bgcolor. The export
 * button shows a progress dialog and runs removebg on a new thread, which passes pixels through qd
 * and writes a GIF, a folder of PNG frames (pngxl) or a single PNG. The worker reports progress
 * only through handler, which writes into the dialog's tx_di on the UI thread.
 */
package com.dorvoro.tool.gifs;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvoro.tool.GifImageDecoder;
import com.dorvoro.tool.MainActivity;
import com.dorvoro.tool.R;
import com.dorvoro.tool.tool;
import com.dorvoro.tool.widget.PickerGifView;
import com.mgifhcq.tool.AnimatedGifEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

public class BGKillerActivity extends Activity
{
	boolean pngxl;
	int bgcolor;
	GifImageDecoder gid = new GifImageDecoder();
	PickerGifView giv;
	boolean isgif;
	ImageButton imb;
	FloatingActionButton fab;

	View view_col;
	EditText et;
	String res;
	View layout;
	TextView tx_di;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bgkiller);
		layout = getLayoutInflater().inflate(R.layout.di_bgkiller, (ViewGroup)findViewById(R.id.di_bgkiller));
		tx_di = (TextView)layout.findViewById(R.id.di_bgkillerTextView1);
		fab = (FloatingActionButton) findViewById(R.id.bgkiller_fab);
		Drawable d = getResources().getDrawable(R.drawable.ok);
		// Multiplying by white keeps each channel, and adding 0xFFFFFF then saturates red, green
		// and blue at 255, so the tick icon becomes solid white while keeping its alpha shape.
		d.setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0x00FFFFFF));  
		fab.setImageDrawable(d);
		fab.setOnClickListener(new ExportClickListener());
		res = getIntent().getStringExtra("path");
		giv = (PickerGifView)findViewById(R.id.bgkillerGifView_pic);
		view_col = findViewById(R.id.bgkillerView_col);
		et=(EditText)findViewById(R.id.bgkillerEditText_col);
		imb=(ImageButton)findViewById(R.id.bgkillerImageButton1);
		try
		{
			if (res.endsWith(".gif"))
			{
					
				GifDrawable gd=new GifDrawable(res);
				giv.setImageDrawable(gd);
				// GifDrawable only plays the animation; the frames and delays that removebg
				// exports come from gid.
				gid.read(res);
				isgif = true;
			}
			else
			{
				Bitmap b = BitmapFactory.decodeFile(res);
				// A picture that cannot be decoded fails as a GIF that cannot be read does.
				if (b == null)
					throw new IOException(res);
				giv.setImageBitmap(b);
				isgif = false;
				// A still picture has nothing to play, so the play/pause button is hidden.
				imb.setVisibility(View.GONE);
			}
		}
		catch (IOException e)
		{
			// Nothing to remove a colour from: the screen closes.
			Toast.makeText(this, "文件无法打开", 2000).show();
			finish();
			return;
		}
		// Listeners are attached only after a successful load, because a failed load has already
		// returned.
		et.addTextChangedListener(new ColorTextWatcher());
		giv.setOnPixelChangeListener(new BgPixelChangeListener());
		imb.setOnClickListener(new PlayPauseClickListener());
	}
	// 按底色反算每个像素的透明度和原色，纯黑像素直接变透明
	public Bitmap qd(Bitmap bmp,int rgb)
	{
		int rgbint;
		// The background's alpha byte is ignored; only its red, green and blue bytes are used.
		int bgr=(rgb>>16)&0xff;
		int bgg=(rgb>>8)&0xff;
		int bgb=(rgb)&0xff;
		
		int width = bmp.getWidth();
        int height = bmp.getHeight();
		
		int[] pixels = new int[width * height];     
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		
		for (int y = 0;y < height;y++)
		{
			for (int x = 0;x < width;x++)
			{
				// Only opaque black (0xFF000000) matches here; otherwise the source pixel's own
				// alpha is ignored and the pixel is treated as opaque.
				int pixel = pixels[width * y + x];
			if(pixel == Color.BLACK){
				 pixels[width * y + x] = Color.TRANSPARENT; 
			}else{
				int pr = (pixel >> 16) & 255;
                int pg = (pixel >> 8) & 255;
                int pb = pixel & 255;
				
				float alphaR=getalphaa(pr,bgr);
				float alphaG=getalphaa(pg,bgg);
				float alphaB=getalphaa(pb,bgb);
				// The pixel is modelled as one colour laid over the background with a single
				// opacity, so the largest channel alpha is the smallest opacity that explains all
				// three channels. Example on a white background with pixel (128,255,255): red
				// gives 127/255 ≈ 0.498, and green and blue give 0, so alpha ≈ 0.498.
				float alpha=Math.max(alphaR,Math.max(alphaG,alphaB));
				
				// The cast truncates, so alpha 0.498 gives A = 127.
				rgbint=((int)(alpha*255))<<24;
				// Each channel is unblended as (p − bg·(1−a))/a. In the example, red is (128 −
				// 255·0.502)/0.498 ≈ 0, and green and blue are (255 − 128)/0.498 ≈ 255, giving
				// half-transparent cyan. A pixel equal to the background gets alpha 0 and keeps
				// its colour, fully transparent.
				rgbint|=((alpha==0)?
				(pr):
				(Math.abs(Math.round((pr-(bgr*(1-alpha)))/alpha))))<<16;
				rgbint|=((alpha==0)?
				(pg):
				(Math.abs(Math.round((pg-(bgg*(1-alpha)))/alpha))))<<8;
				rgbint|=(alpha==0)?
				(pb):
				(Math.abs(Math.round((pb-(bgb*(1-alpha)))/alpha)));
		    	pixels[width * y + x] =rgbint;
					
				
				}

			}
		}
		
		// A new ARGB_8888 bitmap holds the computed alpha; the input bitmap is only read.
		Bitmap outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); 
		outBitmap.setPixels(pixels, 0, width, 0, 0, width, height); 

		return outBitmap;  
			  
	}
	public float getalphaa(int c,int b)
	{
		// A channel darker than the background is measured towards 0 and a lighter one towards 255,
		// so alpha stays within 0..1. A background channel of 255 would make the denominator zero,
		// so that channel contributes alpha 0.
		return c<b?(((float)(b-c))/b):b==255?(0):(((float)(c-b))/(255-b));
	}
	/**
	 * Created as a field, so it is bound to the UI thread the activity is built on. removebg posts
	 * what=0 messages carrying status text, and only this handler writes to tx_di.
	 */
	Handler handler=new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 0)
				tx_di.setText((String)msg.obj);
		}};
		/**
		 * Runs on a worker thread started by the export dialogs. It reads isgif, pngxl and bgcolor
		 * when it runs, so these must be set before the thread starts.
		 */
		Runnable removebg=new Runnable(){
			
			@Override
			public void run()
			{
				int i = 0;
				File f = new File(MainActivity.dir + "/dorvoro/qd" + i);
				FileOutputStream fos = null;  
				handler.obtainMessage(0, "开始处理").sendToTarget();
				if (isgif)
				{
					if (pngxl)
					{
						// Probing qd0, qd1 and so on until a name is free keeps earlier exports
						// from being overwritten. The same scheme is repeated below with .gif and
						// .png suffixes.
						while (f.exists())
						{
							i++;
							f = new File(MainActivity.dir + "/dorvoro/qd" + i);

						}
						// A folder that cannot be made is told here.
						if (!f.mkdir())
						{
							handler.obtainMessage(0, "保存失败").sendToTarget();
							return;
						}
						// Each frame is unblended and written as its index plus .png inside the
						// new folder, so frame 0 becomes 0.png.
						int count=gid.getFrameCount();
						for (int j=0;j < count;j++)
						{
							handler.obtainMessage(0, "正在处理:" + (j + 1) + "/" + count).sendToTarget();
							Bitmap b=qd(gid.getFrame(j),bgcolor);
							// 文件 
							String fileName =j + ".png";
							tool.saveMyBitmap_file(b, new File(f, fileName).toString());
						}
					}
					else
					{
						f = new File(MainActivity.dir + "/dorvoro/qd" + i + ".gif");
						while (f.exists())
						{
							i++;
							f = new File(MainActivity.dir + "/dorvoro/qd" + i + ".gif");

						}
						int count=gid.getFrameCount();
						AnimatedGifEncoder en = new AnimatedGifEncoder();  
						try {  
							// The file was just found not to exist, so append mode starts it
							// empty.
							fos = new FileOutputStream(f, true);
                            if (!en.start(fos)) {  
								handler.obtainMessage(0, "start failed").sendToTarget();
								fos.close();
								return;
                            }  
                        } catch (IOException e) {  
                            e.printStackTrace();  
							handler.obtainMessage(0, "保存失败").sendToTarget();
							return;
                        }  
                        en.setQuality(100);  
						for (int j=0;j < count;j++)
						{
							handler.obtainMessage(0, "正在处理:" + (j + 1) + "/" + count).sendToTarget();
							// 增加一帧  
							en.setDelay(gid.getDelay(j));
                            en.addFrame(qd(gid.getFrame(j),bgcolor));    
						}
						en.finish();
						try
						{
							fos.flush();
							fos.close();
						}
						catch (IOException e)
						{}
					}
				}
				else
				{
					handler.obtainMessage(0, "正在处理").sendToTarget();
					f = new File(MainActivity.dir + "/dorvoro/qd" + i + ".png");
					while (f.exists())
					{
						i++;
						f = new File(MainActivity.dir + "/dorvoro/qd" + i + ".png");

					}
					// The still picture is read back from the view's drawable rather than from the
					// file, so the cast relies on giv still holding the bitmap set in onCreate.
					if (!tool.saveMyBitmap_file(qd(((BitmapDrawable)giv.getDrawable()).getBitmap(),bgcolor), f.toString()))
					{
						handler.obtainMessage(0, "保存失败").sendToTarget();
						return;
					}
				}
				// Reached only when no branch returned early; f is then the folder or file just
				// written.
				handler.obtainMessage(0, "已保存到:" + f).sendToTarget();

			}
		};
	class BgPixelChangeListener implements PickerGifView.OnPixelChangeListener
	{

		@Override
		public void pixelchange(int c)
		{
			view_col.setBackgroundColor(c);
			bgcolor = c;
			// toHexString of an opaque colour gives eight digits, such as ff336699. Keeping the
			// last six drops the alpha and shows #336699, and setting the text fires
			// ColorTextWatcher.
			String s = Integer.toHexString(c);
			et.setText("#" + s.substring(Math.max(0, s.length() - 6)));
		}
	}
	class ColorTextWatcher implements TextWatcher
	{

		@Override
		public void beforeTextChanged(CharSequence s, int start, int after, int count)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			try
			{
				// Text is parsed only while giv.onchange is false.
				if (giv.onchange == false)
				try
				{
					// Color.parseColor takes #rrggbb, #aarrggbb or a colour name. Anything else,
					// including a half-typed code, throws and shows the format toast.
					bgcolor = Color.parseColor(s.toString());
					view_col.setBackgroundColor(bgcolor);
				}
				catch (Exception e)
				{
					Toast.makeText(BGKillerActivity.this, "格式错误", 2000).show();
				}
			}
			catch (Exception e)
			{}
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	}
	class PlayPauseClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View p1)
		{
			if (giv.isplaying())
			{
				giv.pause();
			}
			else
			{
				giv.start();
			}
			// The icon is picked from the state after the toggle: it shows the play symbol while
			// playing and the pause symbol while paused.
			imb.setImageResource(giv.isplaying() ?android.R.drawable.ic_media_play: android.R.drawable.ic_media_pause);
		}
	}
	class ExportClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View p1)
		{
			// A fresh view is inflated for each export because a view already placed in an earlier
			// dialog has a parent and cannot be set into another. tx_di is repointed so that
			// handler writes into the new dialog.
			layout = getLayoutInflater().inflate(R.layout.di_bgkiller, (ViewGroup)findViewById(R.id.di_bgkiller));
			tx_di = (TextView)layout.findViewById(R.id.di_bgkillerTextView1);
			// A GIF first asks for the output format; a still picture goes straight to processing.
			if (isgif)
			{

				AlertDialog dia= new AlertDialog.Builder(BGKillerActivity.this)
					.setTitle("选择模式")
					.setIcon(R.drawable.ic_launcher)
					.setItems(new String[]{"保存为gif", "保存为png序列"}, new ExportFormatListener())
					.setNegativeButton("取消", null).show();
			}
			else
			{
				AlertDialog dia=new AlertDialog.Builder(BGKillerActivity.this)
					.setTitle("去除底色")
					.setView(layout)
					.setIcon(R.drawable.ic_launcher)
					.show();			
				new Thread(removebg).start();
			}
		}
		class ExportFormatListener implements DialogInterface.OnClickListener
		{
			@Override
			public void onClick(DialogInterface p1, int p2)
			{
				// Item 0 is GIF output and item 1 the PNG sequence. pngxl must be set here, before
				// removebg starts, because the worker reads it.
				switch (p2)
				{
					case 0:
						pngxl = false;
						break;
					case 1:
						pngxl = true;
						break;
				}
				AlertDialog dia=new AlertDialog.Builder(BGKillerActivity.this)
					.setTitle("去除底色")
					.setView(layout)
					.setIcon(R.drawable.ic_launcher)
					.show();			
				new Thread(removebg).start();
			}

		}
	}

}
