/*
 * Lets the user step through a GIF and save the frame on show as a still picture. onCreate loads
 * the GIF named by the "path" extra, paused at 0 ms, and sizes the seek bar to its duration in
 * milliseconds. It then starts the check thread, which posts the playback position to FrameHandler
 * every 100 ms so the label and bar follow playback. While the user drags the bar, isseeking
 * pauses those posts, and releasing the bar seeks the drawable. The arrow buttons step one frame
 * at a time, and the save button writes the current frame through tool.saveMyBitmap.
 */
package com.dorvoro.tool.gifs;

import adrt.ADRTLogCatReader;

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

import com.dorvoro.tool.R;
import com.dorvoro.tool.tool;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class FreezeFrame extends Activity
{
	ImageButton bu_left,bu_right;
	boolean isseeking;
	Button save;
	TextView tx_left,tx_right;
	SeekBar sk;
	ImageButton control;
	GifDrawable gd;
	GifImageView gim;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.freezeframe);
		gim = (GifImageView)findViewById(R.id.freezeframeGifImageView1);
		try
		{	
			gd=new GifDrawable(getIntent().getStringExtra("path"));
			gim.setImageDrawable(gd);
			// Paused at 0 ms, so the first frame stays on show and matches the label's 0.
			gd.pause();
			gd.seekTo(0);
		}
		catch (IOException e)
		{
			Toast.makeText(this,"文件无法打开",Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		tx_left = (TextView)findViewById( R.id.freezeframeTextView1);
		tx_right = (TextView)findViewById( R.id.freezeframeTextView2);
		tx_left.setText("0");
		tx_right.setText(""+gd.getDuration());
		sk = (SeekBar)findViewById( R.id.freezeframeSeekBar1);
		// The bar's progress uses the same milliseconds as getCurrentPosition and seekTo, so
		// values pass between them unconverted.
		sk.setMax(gd.getDuration());
		sk.setOnSeekBarChangeListener(new SeekBarListener());
		control = (ImageButton)findViewById(R.id.freezeframeImageButton1);
		control.setOnClickListener(new ControlClickListener());
		bu_right=(ImageButton)findViewById(R.id.freezeframeImageButton_right);
		bu_right.setOnClickListener(new RightClickListener());
		bu_left=(ImageButton)findViewById(R.id.freezeframeImageButton_left);
		bu_left.setOnClickListener(new LeftClickListener());
		save=(Button)findViewById(R.id.freezeframeButton_save);
		save.setOnClickListener(new SaveClickListener());
		// The poller reads gd on every pass, so it starts only after gd has loaded; a failed load
		// returns earlier and the poller never starts.
		if (!check.isAlive())
			check.start();
	}

	@Override
	protected void onDestroy()
	{
		// Interrupting ends the poller's sleep and its loop, so no further positions are posted.
		check.interrupt();
		super.onDestroy();
	}
	class SaveClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View p1)
		{
			// The saved frame is whatever the drawable last rendered, and the toast reports its
			// position in milliseconds.
			tool.saveMyBitmap(gd.getCurrentFrame(),"freeze");
			Toast.makeText(FreezeFrame.this,"图片保存在SD:dorvoro/目录下，截图时间:"+gd.getCurrentPosition(),3000).show();
		}
		
	}
	class RightClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View p1)
		{
			// Because the reported index is one past the frame on show, seeking to that index
			// moves one frame forward.
			gd.seekToFrame(gd.getCurrentFrameIndex());
		}
		
	}
	class LeftClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View p1)
		{
			// The reported index is one past the frame on show, so two below it is the previous
			// frame; from frame 0 it wraps to the second-to-last frame.
			gd.seekToFrame(gd.getCurrentFrameIndex() - 2 >= 0 ? gd.getCurrentFrameIndex() - 2:gd.getNumberOfFrames() - 2);
			
		}
		
	}
	class ControlClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View p1)
		{
			if (gd.isPlaying())
			{
				gd.pause();
				control.setImageResource(android.R.drawable.ic_media_pause);
			}
			else
			{

				gd.start();
				control.setImageResource(android.R.drawable.ic_media_play);
			}
		}
	}

	class FrameHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 0)
			{
				tx_left.setText(msg.obj+"");
				// obj is the Integer position in milliseconds posted by check. This runs on the UI
				// thread, so the widgets can be updated here.
				sk.setProgress((Integer)msg.obj);
			}
		}
	}
	class SeekBarListener implements SeekBar.OnSeekBarChangeListener
	{

		@Override
		public void onProgressChanged(SeekBar p1, int p2, boolean p3)
		{
			if (isseeking)
			{
				// The label follows the thumb only during a user drag, while the poller is holding
				// back its updates.
				tx_left.setText(p2+"");

			}
		}


		@Override
		public void onStartTrackingTouch(SeekBar p1)
		{
			isseeking = true;

		}

		@Override
		public void onStopTrackingTouch(SeekBar p1)
		{
			// The drawable jumps only when the thumb is released, not on every drag step.
			gd.seekTo(sk.getProgress());
			tx_left.setText(sk.getProgress()+"");
			isseeking = false;
		}
	}

	Handler handler = new FrameHandler();
	Thread check=new Thread()
	{
		@Override
		public void run()
		{
			// Every 100 ms the poller posts the playback position, clamped to at least 0. It skips
			// this while the user drags so the thumb is not pulled back, and ends when onDestroy
			// interrupts it.
			while (true)
			{
				if (!isseeking)
				handler.obtainMessage(0, new Integer(Math.max(0, gd.getCurrentPosition()))).sendToTarget();
				try
				{
					sleep(100);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}
	};
}
