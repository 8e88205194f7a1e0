/*
 * Overlays a QR code built from the entered text onto the picture named by the "path" intent
 * extra, and saves the result as a new file. onCreate shows the picture and, for a GIF, also reads
 * it into gifDecoder. The button then starts MixerTask on a worker thread. MixerTask writes either
 * an animated GIF with one mixed frame per decoded frame or a single PNG. It reports progress by
 * posting messages to MixStatusHandler, which sets statusText on the thread that created the
 * handler.
 */
package com.dorvoro.tool.gifs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvoro.tool.GifImageDecoder;
import com.dorvoro.tool.MainActivity;
import com.dorvoro.tool.QRCreater;
import com.dorvoro.tool.R;
import com.dorvoro.tool.tool;
import com.mgifhcq.tool.AnimatedGifEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class PictureQRActivity extends Activity
{
	GifImageView gifView;
	GifImageDecoder gifDecoder=new GifImageDecoder();
	TextView statusText;
	EditText editText;
	String res;
	/**
	 * Set in onCreate from the file extension; MixerTask reads it to choose GIF or PNG output.
	 */
	boolean isgif;
	FileOutputStream outputStream;
	Thread mixerThread;
	
	Handler handler=new MixStatusHandler();
	Runnable mixer=new MixerTask();
	
	class MixStatusHandler extends Handler
	{
        @Override
        public void handleMessage(Message msg) 
		{
			// Only messages with what 0 are shown, and every message MixerTask sends uses 0.
			if(msg.what==0)
            statusText.setText(msg.obj.toString());
			

        }
    }
	
	class ButtonClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View p1)
		{
			// A mix starts only when some text has been entered and no other mix is running, as
			// both would share outputStream.
			if(editText.length()>0&&(mixerThread==null||!mixerThread.isAlive()))
				(mixerThread=new Thread(mixer)).start();
		}
	}
	
	class MixerTask implements Runnable
	{
		@Override
		public void run()
		{
			String foutdir=MainActivity.dir+"/dorvoro/gifQR";
			File fout;
			int i=0;
			Bitmap bm;
			
			QRCreater qr=new QRCreater();
		
			handler.obtainMessage(0,"开始合成").sendToTarget(); 
			bm=qr.creatQRcode(editText.getText().toString());
			qr.transToPoint(bm);

			if(isgif)
			{
				// Probes gifQR0.gif, gifQR1.gif and so on in the dorvoro folder and takes the
				// first name not in use; with gifQR0 and gifQR1 present, i ends at 2.
				while(true)
				{
					fout=new File(foutdir+i+".gif");
					if(!fout.exists())
					{
						int c = gifDecoder.getFrameCount(); 
						AnimatedGifEncoder e = new AnimatedGifEncoder(); 
						  
						try
						{       
							outputStream=new FileOutputStream(fout,true);
							if (!e.start(outputStream))
							{
							    handler.obtainMessage(0,"start failed").sendToTarget(); 
								outputStream.close();
								return;
							}
						}
						catch (IOException f)
						{
						    f.printStackTrace(); 
							handler.obtainMessage(0,"保存失败").sendToTarget();
							return;
						}

						e.setQuality(100);

						// Each decoded frame gets the QR mixed in and keeps its own delay, so the
						// output has the input's frame count and timing.
						for (int j = 0; j < c; j++)
						{  
  
						    // Progress counts from 1, so the first of 10 frames shows as 1/10.
						    handler.obtainMessage(0,"正在合成:"+(j+1)+"/"+c).sendToTarget(); 
						    
							e.setDelay(gifDecoder.getDelay(j));
						
							e.addFrame(qr.mixQR(gifDecoder.getFrame(j)));
						}

						// The encoder writes into outputStream, so it is finished before that
						// stream is flushed and closed.
						e.finish();
						try{
							outputStream.flush();
							outputStream.close();
						}
						catch(IOException e_){}
						break;
					}
					i++;
				}
			
			}
			else
			{
				handler.obtainMessage(0,"正在合成").sendToTarget(); 

				while(true)
				{
					fout=new File(foutdir+i+".png");
					if(!fout.exists())
					{
						// The still picture is taken back from the view's drawable, which onCreate
						// filled from the decoded bitmap.
						if(!tool.saveMyBitmap_file(qr.mixQR(((BitmapDrawable)gifView.getDrawable()).getBitmap()),fout.toString()))
						{
							handler.obtainMessage(0,"保存失败").sendToTarget();
							return;
						}
						break;
					}
					i++;
				}

			}
		
            // fout holds the name chosen by whichever branch ran, since each leaves its loop only
            // after writing that file.
            handler.obtainMessage(0,"合成完毕，保存在:"+fout.toString()).sendToTarget(); 
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picqr);
		
		res=this.getIntent().getStringExtra("path");
		
		gifView=(GifImageView) this.findViewById(R.id.picqrGifImageView1);
		statusText=(TextView) this.findViewById(R.id.picqrTextView1);
		editText=(EditText) this.findViewById(R.id.picqrEditText1);
		
		try{
			// Only a ".gif" suffix takes the animated path; any other path is decoded as a still
			// picture.
			if(res.endsWith(".gif"))
			{
				gifView.setImageDrawable(new GifDrawable(res));
				gifDecoder.read(res);
				isgif=true;
			}
			else
			{
				Bitmap bm=BitmapFactory.decodeFile(res);
				// A picture that cannot be decoded fails as a GIF that cannot be read does.
				if(bm==null)
					throw new IOException(res);
				gifView.setImageBitmap(bm);
				isgif=false;
			}
		}
		catch(IOException e)
		{
			// Without a picture there is nothing to mix, so the button is left without a listener.
			statusText.setText("文件无法打开");
			return;
		}
		
		((Button)this.findViewById(R.id.picqrButton1))
		.setOnClickListener(new ButtonClickListener());
	}
}
