/*
 * Lets the user pick a video and then an audio file, transcodes a region of the audio to AAC on a
 * worker thread, and muxes that AAC into the video as a new numbered mp4. The picker result comes
 * back through onActivityResult, where the select field decides whether setVideo or setAudio gets
 * the path. A video must open first (videotime other than -1) before audio can be picked, and
 * audio must be set before mixing starts. The worker thread reads videopath, audiopath and the
 * region bar, and reports progress as strings through the handler into tx.
 */
package com.dorvoro.tool.tools;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvoro.tool.GtoVFragment;
import com.dorvoro.tool.MainActivity;
import com.dorvoro.tool.R;
import com.dorvoro.tool.audio.AACTransformer;
import com.dorvoro.tool.tool;
import com.dorvoro.tool.widget.RegionSeekBar;

import java.io.File;
import java.text.DecimalFormat;

public class AVMixActivity extends Activity{

	/**
	 * Video duration in ms from MediaPlayer; -1 means no video has opened, which makes
	 * AudioPickListener refuse to pick audio.
	 */
	int videotime = -1;
	TextView tx;
	public static int AUDIO = 1,VIDEO = 2;
	/**
	 * select holds VIDEO or AUDIO, set when a picker is launched, so onActivityResult knows which
	 * setter gets the returned path.
	 */
	int select,type;
	DecimalFormat df = new DecimalFormat("0.00");
	RegionSeekBar rsb;
	/**
	 * Built while the activity is constructed on the main thread, so messages posted from the mix
	 * thread are handled there and may touch tx.
	 */
	Handler handler = new StatusHandler();
	String videopath,audiopath;
	Runnable runmix = new AudioMixRunnable();
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avmix);
		tx = (TextView)findViewById(R.id.avmixTextView1);
		findViewById(R.id.avmix_video).setOnClickListener(new VideoPickListener());
		findViewById(R.id.avmix_audio).setOnClickListener(new AudioPickListener());
		findViewById(R.id.avmixButton1).setOnClickListener(new StartMixListener());
		rsb = (RegionSeekBar)findViewById(R.id.avmixRegionSeekBar1);
		rsb.setnotScrollBarBg(tool.loadbitmap(this,"back.png"));
		rsb.sethasScrollBarBg(tool.loadbitmap(this,"front.png"));
		rsb.setlow(getResources().getDrawable(R.drawable.thumb));
		rsb.sethigh(getResources().getDrawable(R.drawable.thumb));
	}
	
	/**
	 * Opens the file only to read its duration; on any failure videotime goes back to -1, so the
	 * audio button stays blocked.
	 */
	public void setVideo(String videopath)
	{
		this.videopath = videopath;
		MediaPlayer mp = new MediaPlayer();
		try{
			mp.setDataSource(videopath);
			mp.prepare();
		}catch(Exception e){
			mp.release();
			videotime = -1;
			Toast.makeText(this,"视频无法打开",2000).show();
			return;
		}
		videotime = mp.getDuration();
		mp.release();
	}
	
	/**
	 * Gives the region bar the audio's duration and spans its range over the whole video, e.g. a
	 * 30000 ms video gives max 30000, low 0, high 30000.
	 */
	public void setAudio(String audiopath)
	{
		this.audiopath = audiopath;
		tx.setText(audiopath);
		MediaPlayer mp = new MediaPlayer();
		try{
			mp.setDataSource(audiopath);
			mp.prepare();
		}catch(Exception e){}
		rsb.sethas_size(mp.getDuration());
		mp.release();
		rsb.setMax(videotime);
		rsb.setProgressLow(0);
		rsb.setProgressHigh(videotime);
		rsb.sethasLow(0);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with RESULT_OK is handled; other results fall through to the
		// superclass untouched.
		if(resultCode==Activity.RESULT_OK&&requestCode==1)
		{
			try{
				String path = tool.uri2file(this,data.getData());
				tx.setText(path);
				if(select==VIDEO)
				{
					setVideo(path);
				}
				else if(select==AUDIO)
				{
					setAudio(path);
				}
			}catch(Exception e)
			{
				Toast.makeText(this,"文件选择错误，请更换文件选择器"+e.toString(),10000).show();
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	class VideoPickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View p1)
		{
			tool.choosefile(AVMixActivity.this);
			select = VIDEO;
		}
	}
	
	class AudioPickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View p1)
		{
			// The audio setup needs videotime as the bar's maximum, so a video has to be chosen
			// first.
			if(videotime==-1)
				Toast.makeText(AVMixActivity.this,"请先选择视频",2000).show();
			else
			{
				tool.choosefile(AVMixActivity.this);
				select = AUDIO;
			}
		}
	}
	
	class StartMixListener implements View.OnClickListener
	{
		@Override
		public void onClick(View p1) {
			if(audiopath==null)
			{
				Toast.makeText(AVMixActivity.this,"请先选择音频",2000).show();
				return;
			}
			// Each press starts a new thread running the same runnable, keeping transcoding and
			// muxing off the UI thread.
			new Thread(runmix).start();
		}
	}
	
	class AudioMixRunnable implements Runnable {

		@Override
		public void run() {
			// Keeps the whole name so the intermediate file sits beside the source without replacing
			// it or another file, e.g. "/s/song.mp3" gives "/s/song.mp3.aac".
			String basepath = audiopath;

			handler.obtainMessage(0, "准备转换音频格式").sendToTarget();
			String srcfile = audiopath;
			String destfile = basepath + ".aac";
			// The region bounds come from the bar and are passed to AACTransformer as start and
			// end.
			long start = rsb.getTo_has_low();
			long end = rsb.getTo_has_high();
			// The listener keeps basepath so onSuccess can find and later delete the intermediate
			// ".aac" file.
			TranscodeProgressListener tpl = new TranscodeProgressListener(basepath);
			AACTransformer at = new AACTransformer(srcfile, destfile, start, end, tpl);
			at.setBitrate(192);
			at.start();
		}

		class TranscodeProgressListener implements AACTransformer.OnProgressListener {
			private final String basePath;

			@Override
			public void onStart() {
				handler.obtainMessage(0, "开始转码音频").sendToTarget();
			}

			@Override
			public void onProgress(int total, int current) {
				// Percentage with two decimals, e.g. current 50 of total 200 gives 0.25*100, shown
				// as "25.00%".
				handler.obtainMessage(
											   0,
											   "音频转码中" + df.format((double) current / total * 100) + "%").sendToTarget();
			}

			@Override
			public void onSuccess() {
				handler.obtainMessage(0, "转换完毕，正在合成音频与视频").sendToTarget();
				String tmp = MainActivity.dir + "/dorvoro/avmix";
				int num = 0;
				// find the first unused output file name
				while (true) {
					if (!new File(tmp + num + ".mp4").exists()) {
						boolean mixed = GtoVFragment.mixVideoAudio(videopath, basePath
												   + ".aac", tmp + num + ".mp4", rsb
												   .getProgressLow());
						String aac = basePath + ".aac";
						// The intermediate AAC is deleted whether or not the mix succeeded, and
						// only the status text tells the two apart.
						new File(aac).delete();
						handler.obtainMessage(0, mixed ? "合成完毕，视频保存在:" + tmp + num
													   + ".mp4" : "音视频合成失败").sendToTarget();
						break;
					}
					else
						num++;
				}
			}

			@Override
			public void onFail() {
				handler.obtainMessage(0, "音频转码失败").sendToTarget();
			}

			TranscodeProgressListener(String basePath) {
				this.basePath = basePath;
			}
		}
	}
	
	class StatusHandler extends Handler
	{

		@Override
		public void handleMessage(Message msg)
		{
			// Every message sent here carries a String in obj, which replaces the status text.
			tx.setText(msg.obj.toString());
		}
	}
}
