/*
 * Tiles every frame of a GIF into one large bitmap and saves it. The path comes from the launching
 * intent. The radio group sets type, which decides whether the typed number counts pictures per
 * row (VERTICAL) or per column (HORIZON). Tapping the button opens a progress dialog and runs
 * SpreadTask on a new thread. The task decodes the file, draws each frame into its grid cell and
 * reports progress through handler into the dialog's text view.
 */
package com.dorvoro.tool.gifs;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorvoro.tool.GifImageDecoder;
import com.dorvoro.tool.R;
import com.dorvoro.tool.tool;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifSpreader extends Activity {
/*
动图展开器，将动图各帧平铺排成若干行或列，各行或列图片数量可自定义
 */
	public static final int VERTICAL=0,HORIZON=1;

	TextView tx,tx_di;
	/**
	 * Starts at 0, which is VERTICAL, so onCreate checks the vertical button on first show.
	 */
	public int type;
	EditText et;
	FloatingActionButton fab;
	RadioGroup rgroup;
	GifImageView giv;
	String gifpath;
	View layout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gifspread);
		tx = (TextView)findViewById(R.id.gifspreadTextView1);
		et = (EditText)findViewById(R.id.gifspreadEditText1);
		et.setText("4");
		giv = (GifImageView)findViewById(R.id.gifspreadGifImageView1);
		gifpath = getIntent().getStringExtra("path");
		// The preview is optional: if the GIF can't be loaded the view stays empty, and the spread
		// can still be attempted.
		try {
			giv.setImageDrawable(new GifDrawable(gifpath));
		} catch (IOException e) {
		}
		rgroup =  (RadioGroup)findViewById(R.id.gifspreadRadioGroup1);
		// Set before the check below, so that check also runs through the listener.
		rgroup.setOnCheckedChangeListener(new TypeChangeListener());
		switch (type) {
			case VERTICAL:
				rgroup.check(R.id.gifspread_vertical);
				tx.setText("每行图片数:");
				break;
			case HORIZON:
				rgroup.check(R.id.gifspread_horizon);
				tx.setText("每列图片数:");
				break;
		}
		
		fab = (FloatingActionButton)findViewById(R.id.gifspread_fab);
		Drawable dr = getResources().getDrawable(R.drawable.ok); 
		dr.setColorFilter(new LightingColorFilter(Color.WHITE, 0x00FFFFFF));
		fab.setImageDrawable(dr);
		fab.setOnClickListener(new SpreadClickListener());
	}
	
	class SpreadClickListener implements View.OnClickListener{

		@Override
		public void onClick(View p1){
			// tx_di must be assigned before the task starts, since handler writes progress into
			// it.
			layout = getLayoutInflater().inflate(R.layout.di_bgkiller,(ViewGroup)findViewById(R.id.di_bgkiller));
			tx_di = (TextView)layout.findViewById(R.id.di_bgkillerTextView1);
			new AlertDialog.Builder(GifSpreader.this).setTitle("gif展开").setView(layout).setIcon(R.drawable.ic_launcher).show();
			new Thread(mixer).start();
		}
	}

	class TypeChangeListener implements RadioGroup.OnCheckedChangeListener{

		@Override
		public void onCheckedChanged(RadioGroup p1, int p2){
			switch (p2) {
				case R.id.gifspread_vertical:
					type = VERTICAL;
					tx.setText("每行图片数:");
					break;
				case R.id.gifspread_horizon:
					type = HORIZON;
					tx.setText("每列图片数:");
					break;
			}
		}
	}

	Handler handler = new ProgressHandler();
	/**
	 * Created as a field, so it runs on the thread that built the activity, and posts from
	 * SpreadTask update the dialog text there.
	 */
	class ProgressHandler extends Handler {
		@Override
		public void handleMessage(Message msg){
			if (msg.what == 0) {
				tx_di.setText((String) msg.obj);
			}
		}
	}
	Runnable mixer = new SpreadTask();
	class SpreadTask implements Runnable{
		
		@Override
		public void run(){
			handler.obtainMessage(0,"开始处理").sendToTarget();
			GifImageDecoder d = new GifImageDecoder();
			try {
				d.read(gifpath);
			} catch (IOException e) {
				handler.obtainMessage(0,"读取失败").sendToTarget();
				return;
			}
			int n = d.getFrameCount();
			// Empty, non-numeric or below-one input is reported, and nothing is saved.
			int per;
			try {
				per = Integer.parseInt(et.getText().toString());
			} catch (NumberFormatException e) {
				per = 0;
			}
			if (per < 1) {
				handler.obtainMessage(0,"请输入正整数").sendToTarget();
				return;
			}
			
			// Grid is x columns by y rows. With 10 frames and 4 typed, VERTICAL gives 4 by 3 and
			// HORIZON gives 3 by 4; unused cells stay transparent.
			int x = type==VERTICAL?per:(int)Math.ceil(n/(float)per);
			int y = type==HORIZON?per:(int)Math.ceil(n/(float)per);
			//假定图片大小一致
			int w = d.getWidth(),h = d.getHeight();
			
			// The canvas is x times the decoder's width by y times its height.
			Bitmap bitmap = Bitmap.createBitmap(x*d.getWidth(),y*d.getHeight(),Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			int i=0;
			 if(type == VERTICAL){
				while(i<n){
					handler.obtainMessage(0,"正在处理:"+(i+1) + "/" + n).sendToTarget();
					// Row-major: frame i goes to column i%x, row i/x, so frame 9 of the example
					// lands at column 1, row 2.
					canvas.drawBitmap(d.getFrame(i),(i%x)*w,(i/x)*h,paint);
					i++;
				}
			}else{
				while(i<n){
					handler.obtainMessage(0,"正在处理:"+(i+1) + "/" + n).sendToTarget();
					// Column-major: frame i goes to column i/y, row i%y, so frame 9 lands at
					// column 2, row 1.
					canvas.drawBitmap(d.getFrame(i),(i/y)*w,(i%y)*h,paint);
					i++;
				}}
			handler.obtainMessage(0,"保存中……").sendToTarget();
			// The whole tiled bitmap is passed to tool.saveMyBitmap with the argument spr.
			tool.saveMyBitmap(bitmap,"spr");
			handler.obtainMessage(0,"图片已保存至 SD卡/dorvoro目录下").sendToTarget();
		}
	}
}
