/*
 * Lets the user pick a time range and a rate for a GIF, previews the effect and writes a re-timed
 * copy. onCreate loads the file into processor for conversion and into gifDrawable for the
 * preview, then sizes the range bar to the animation's duration. While the preview plays,
 * PlaybackWatcher polls the drawable and switches its speed as playback enters or leaves the
 * selected range. The change button runs SpeedChangeTask on a worker, which passes the range
 * bounds and rate to processor.changeSpeed and reports through the handler. The UI thread writes
 * rate and the range, both threads read them, and changing lets only one conversion run at a time.
 */
package com.dorvoro.tool.gifs;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvoro.tool.MainActivity;
import com.dorvoro.tool.R;
import com.dorvoro.tool.tool;
import com.dorvoro.tool.widget.DoubleSeekBar;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class SpeedChanger extends Activity
{
	/**
	 * Holds the input and output paths and performs the conversion; onCreate also checks its
	 * loaded data to tell whether the file opened.
	 */
	GifProcessor processor=new GifProcessor();
	ImageButton playButton;
	GifImageView gifView;
	TextView statusText;
	DoubleSeekBar rangeBar;
	SeekBar rateSeekBar;
	TextView seekText;
	
	Handler handler=new SpeedStatusHandler();
	Thread playbackThread=new PlaybackWatcher();
	Runnable changer=new SpeedChangeTask(); 
	
	/**
	 * Starts at 1 to match the rate bar's initial progress of 8, because that progress is set
	 * before the listener is attached and so never updates rate.
	 */
	float rate=1;
	GifDrawable gifDrawable;
	boolean ischange;
	// Set while a speed change runs; taps on the button meanwhile are ignored.
	volatile boolean changing;
	
	class SpeedStatusHandler extends Handler
	{
        @Override
        public void handleMessage(Message msg) 
		{
			if(msg.what==0)
            statusText.setText((String) msg.obj);
        }
    }
	
	// Applies the chosen speed only while playback is inside the selected range.
	class PlaybackWatcher extends Thread
	{
		@Override
		public void run()
		{
			// Polls until the activity is destroyed; ischange makes setSpeed run only when playback
			// enters or leaves the range, not on every pass.
			while(!isInterrupted())
			{
				// Bounds are compared strictly, so playback exactly at a bound counts as outside
				// the range and runs at normal speed.
				if(gifDrawable.isPlaying())
				{
					if(gifDrawable.getCurrentPosition()>rangeBar.getProgressLow()
					   &&gifDrawable.getCurrentPosition()<rangeBar.getProgressHigh())
					{
						if(!ischange)
						{
							gifDrawable.setSpeed(rate);
							ischange=true;
						}
					}
					else
					{
						if(ischange)
						{
							gifDrawable.setSpeed(1);
							ischange=false;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Restarts from the first frame rather than resuming, so each preview passes through the whole
	 * range.
	 */
	public void start()
	{
		gifDrawable.seekToFrame(0);
		gifDrawable.start();
		playButton.setImageResource(android.R.drawable.ic_media_play);
	}
	
	public void pause()
	{
		gifDrawable.pause();
		playButton.setImageResource(android.R.drawable.ic_media_pause);
	}

	class RateSeekListener implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar p1, int p2, boolean p3) 
		{
			// Maps progress 0..48 to rate 0.2..5.0; for example, progress 8 gives (2+8)/10 = 1.0,
			// shown as 100%.
			rate=(2+p2)/(float)10;
			seekText.setText(Math.round(rate*100)+"%");
			
		}

		@Override
		public void onStartTrackingTouch(SeekBar p1) 
		{
			// A new rate reaches the preview only when the watcher next sees playback enter the
			// range, since it calls setSpeed only on a change of ischange.
			pause();
		}

		@Override
		public void onStopTrackingTouch(SeekBar p1)
		{
		}
	}
			
	class RangeSeekListener implements DoubleSeekBar.OnSeekBarChangeListener
	{
			
		@Override  
		public void onProgressBefore(){
			pause();
		}  
		
		@Override  
		public void onProgressChanged(DoubleSeekBar seekBar, double progressLow,double progressHigh){  
		}  
		
		@Override  
		public void onProgressAfter(int state, double progressLow,double progressHigh){
			// After a thumb is released, the preview jumps to the bound that moved: the low thumb
			// goes to the low value, the high thumb to the high value, and other states leave the
			// position unchanged.
			if(state==DoubleSeekBar.CLICK_ON_LOW)
			gifDrawable.seekTo((int)progressLow);
			else if(state==DoubleSeekBar.CLICK_ON_HIGH)
			gifDrawable.seekTo((int)progressHigh);
		}  		
			
	}
	
	class SpeedChangeTask implements Runnable
	{
		@Override
		public void run()
		{
		    handler.obtainMessage(0,"开始变速").sendToTarget();
			// Output names run sc0.gif, sc1.gif and so on; the first missing one is used.
			String frontname=MainActivity.dir+"/dorvoro/sc";
			String filename;
			int i=0;
			while(true)
			{
				filename=frontname+i+".gif";
				File file=new File(filename);
				if(!file.exists())
				{
					processor.setoutputfile(file.toString());

					handler.obtainMessage(0,"变速中").sendToTarget();
					try
					{
						// Range and rate are read from the UI fields when this line runs, not when
						// the button was tapped.
						processor.changeSpeed(rangeBar.getProgressLow(),rangeBar.getProgressHigh(),rate);
					}
					catch(IOException e)
					{
						handler.obtainMessage(0,"变速失败").sendToTarget();
						// changing is cleared on both the failure and success paths, so the change
						// button works again afterwards.
						changing=false;
						return;
					}
		            handler.obtainMessage(0,"变速完毕，保存在"+file).sendToTarget();
					changing=false;
		            return;
				}
				i++;
			}
		}
	}
	
	class PlayToggleListener implements View.OnClickListener
	{
		@Override
		public void onClick(View p1)
		{
		if(gifDrawable.isPlaying())
			
			pause();
			else
			start();
		}
	}
	
	class ChangeStartListener implements View.OnClickListener
	{
		@Override
		public void onClick(View p1)
		{
			// Both the test and the set run on the UI thread, so quick repeated taps start at most
			// one task.
			if(changing)return;
			changing=true;
			new Thread(changer).start();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.speedchange);
		
		
		
		processor.setintputfile(this.getIntent().getStringExtra("path"));
		// A null here means the input could not be read; the activity then closes before any view
		// or thread is set up.
		if(processor.gid.gd==null)
		{
			Toast.makeText(this,"文件无法打开",2000).show();
			finish();
			return;
		}
		
		playButton=(ImageButton) this.findViewById(R.id.speedchangeImageButton1);
		playButton.setOnClickListener(new PlayToggleListener());
		
		statusText=(TextView) this.findViewById(R.id.speedchangeTextView1);
		
		rangeBar=(DoubleSeekBar) this.findViewById(R.id.speedchangeDoubleSeekBar1);
		rangeBar.setnotScrollBarBg(tool.loadbitmap(this,"back.png"));
		rangeBar.sethasScrollBarBg(tool.loadbitmap(this,"front.png"));
        rangeBar.setlow(this.getResources().getDrawable(R.drawable.thumb));
        rangeBar.sethigh(this.getResources().getDrawable(R.drawable.thumb));
		// The maximum and the high thumb both take the input's duration, so the initial range
		// spans the whole animation.
		rangeBar.setMax(processor.gid.gd.getDuration());
		rangeBar.setProgressHigh(processor.gid.gd.getDuration());
			
		gifView=(GifImageView)this.findViewById(R.id.speedchangeGifImageView1);
		
		try
		{
			gifDrawable=new GifDrawable(processor.infile);
			gifView.setImageDrawable(gifDrawable);
			gifDrawable.pause();
			// The preview opens paused on the first frame; playback starts only through the play
			// button.
			gifDrawable.seekToFrame(0);
		}
		catch(IOException e)
		{

		}
		
		((Button)this.findViewById(R.id.speedchangeButton1)).setOnClickListener(new ChangeStartListener());
		rangeBar.setOnSeekBarChangeListener(new RangeSeekListener());
		
		seekText=(TextView) this.findViewById(R.id.speedchangeTextView_seek);
		seekText.setText("100%");
		
		rateSeekBar=(SeekBar) this.findViewById(R.id.speedchangeSeekBar1);
		rateSeekBar.setMax(48);
		rateSeekBar.setProgress(8);
		rateSeekBar.setOnSeekBarChangeListener(new RateSeekListener());
		
		// The watcher is created with the activity and started here once; onDestroy interrupts it,
		// which ends its polling loop.
		if(!playbackThread.isAlive())
		playbackThread.start();
	}
	
	@Override
	protected void onDestroy()
	{
		playbackThread.interrupt();
		super.onDestroy();
	}
}
