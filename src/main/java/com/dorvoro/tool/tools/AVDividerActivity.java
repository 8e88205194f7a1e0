/*
 * Splits a media file into a video-only and an audio-only MPEG-4 file on a background thread. The
 * user either picks a local file, whose chooser result onActivityResult turns into a path, or
 * types a network path. The start button then runs SplitRunnable, which picks unused output names
 * and calls exactorMedia. exactorMedia reads the duration with a MediaPlayer, then copies the
 * samples of one video track and one audio track through MediaExtractor into two MediaMuxer
 * outputs. Along the way it posts status text through handler, and StatusHandler shows each text
 * in tx.
 */
package com.dorvoro.tool.tools;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvoro.tool.MainActivity;
import com.dorvoro.tool.R;
import com.dorvoro.tool.tool;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;

public class AVDividerActivity extends Activity
{
	TextView tx;
	EditText et_video;
	LinearLayout ln_video;

	/**
	 * 0 until the radio choice changes, 1 for a local file and 2 for a network path; only the
	 * value 2 changes behaviour.
	 */
	int type;
	String inputpath;
	RadioGroup rgroup;
	DecimalFormat df = new DecimalFormat("0.00");
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avdivide);
		tx = (TextView) findViewById(R.id.avdivideTextView1);
		ln_video = (LinearLayout) findViewById(R.id.avdivide_video);
		et_video = (EditText) findViewById(R.id.avdivideEditText_net);
		et_video.setVisibility(LinearLayout.GONE);
		ln_video.setOnClickListener(new ChooseFileClick());
		rgroup = (RadioGroup) findViewById(R.id.avdivideRadioGroup1);
		// The button is checked before the listener is attached, so this does not set type; type
		// stays 0, which behaves like local.
		rgroup.check(R.id.avdivide_local);
		rgroup.setOnCheckedChangeListener(new SourceTypeListener());
		findViewById(R.id.avdivideButton_start).setOnClickListener(new StartClick());
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				// Request code 1 is treated as the file chooser's result: the chosen URI becomes
				// the input path and is shown in tx.
				case 1:
					try
					{
						inputpath = tool.uri2file(this, data.getData());
						tx.setText(inputpath);
					}
					catch (Exception e)
					{
						Toast.makeText(this, "文件选择错误，请更换文件选择器" + e.toString(), 10000).show();
						e.printStackTrace();
					}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The handler is created with the activity on the UI thread, so handleMessage runs there and
	 * may update tx even though messages come from the split thread.
	 */
	Handler handler = new StatusHandler();

	Runnable exactor = new SplitRunnable();
	private void exactorMedia(String inputpath, String outa, String outv)
	{
		MediaExtractor media = new MediaExtractor();
		try
		{
			handler.obtainMessage(1, "开始分离").sendToTarget();
			MediaPlayer mp = new MediaPlayer();
			mp.setDataSource(inputpath);
			if (type == 2)
			{
				handler.obtainMessage(1, "视频缓冲中").sendToTarget();

			}
			// The player is prepared only to read the duration in milliseconds, which the progress
			// figure uses. For a network source this call waits while the video buffers.
			mp.prepare();
			int duration = mp.getDuration();
			mp.release();
			media.setDataSource(inputpath);
			int trackcount = media.getTrackCount();

			int avideoformat = -1;
			int videoformat = -1;
			// When a file has several tracks of one kind, the last one scanned is kept.
			for (int i = 0; i < trackcount; ++i)
			{
				MediaFormat format = media.getTrackFormat(i);
				Log.e("fuck", format.toString());
				String mime = format.getString(MediaFormat.KEY_MIME);
				if (mime.startsWith("video/"))
				{
					videoformat = i;
				}
				if (mime.startsWith("audio/"))
				{
					avideoformat = i;
				}
			}

			Log.v("ind", videoformat + "");
			if (videoformat == -1 || avideoformat == -1)
			{
				handler.obtainMessage(1, "分离失败，文件中没有视频或音频").sendToTarget();
				return;
			}
			long videoSampleTime = 0;
			//导出视频部分
			media.selectTrack(videoformat);
			MediaFormat format = media.getTrackFormat(videoformat);
			MediaMuxer muxer = new MediaMuxer(outv, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			int vindex = muxer.addTrack(format);
			// Every sample, video and audio, is read into this single 500 KB buffer.
			ByteBuffer buffer = ByteBuffer.allocate(500 * 1024);
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			muxer.start();
			media.readSampleData(buffer, 0);
			//跳过关键帧
			if (media.getSampleFlags() == MediaExtractor.SAMPLE_FLAG_SYNC)
			{
				media.advance();
			}
			//记录第一帧时间戳
			media.readSampleData(buffer, 0);
			long firststamp = media.getSampleTime();
			media.advance();
			//记录第二帧时间戳
			media.readSampleData(buffer, 0);
			long secondstamp = media.getSampleTime();
			//两帧时间戳之差作为每帧的时间间隔
			videoSampleTime = Math.abs((secondstamp - firststamp));
			Log.d("fuck", "videoSampleTime is " + videoSampleTime);
			media.unselectTrack(videoformat);
			media.selectTrack(videoformat);
			while (true)
			{
				int csize = media.readSampleData(buffer, 0);
				if (csize < 0)
				{
					muxer.stop();
					muxer.release();
					break;
				}
				info.flags = media.getSampleFlags();
				media.advance();
				info.size = csize;
				info.offset = 0;
				// Output timestamps are rebuilt rather than copied. info starts at 0, so the
				// written samples get one, two, three times the interval, for example 33,333,
				// 66,666 and 99,999 us.
				info.presentationTimeUs += videoSampleTime;
				muxer.writeSampleData(vindex, buffer, info);
				// Progress is the next sample's time in microseconds divided by ten times the
				// duration in milliseconds, which gives a percentage. For example, 5,000,000 us
				// into a 10,000 ms file shows 50.00.
				handler.obtainMessage(1, "视频提取中 " + df.format(media.getSampleTime() / 10f / duration)).sendToTarget();
			}
			//导出视频部分完成

			//开始导出音频部分
			media.selectTrack(avideoformat);
			format = media.getTrackFormat(avideoformat);
			muxer = new MediaMuxer(outa, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			int aindex = muxer.addTrack(format);
			muxer.start();
			// A fresh BufferInfo restarts the audio timestamps at 0 rather than continuing from
			// the video's.
			info = new MediaCodec.BufferInfo();
			long absz = 0;
			media.readSampleData(buffer, 0);
			//跳过关键帧
			if (media.getSampleFlags() == MediaExtractor.SAMPLE_FLAG_SYNC)
			{
				media.advance();
			}
			//记录第一帧时间戳
			media.readSampleData(buffer, 0);
			firststamp = media.getSampleTime();
			media.advance();
			//记录第二帧时间戳
			media.readSampleData(buffer, 0);
			secondstamp = media.getSampleTime();
			//两帧时间戳之差作为每帧的时间间隔
			absz = Math.abs((secondstamp - firststamp));
			Log.e("fuck", absz + "");
			media.unselectTrack(avideoformat);
			media.selectTrack(avideoformat);

			while (true)
			{
				int csize = media.readSampleData(buffer, 0);
				if (csize < 0)
				{
					muxer.stop();
					muxer.release();
					break;
				}
				info.flags = media.getSampleFlags();
				media.advance();
				info.size = csize;
				info.offset = 0;
				info.presentationTimeUs += absz;
				muxer.writeSampleData(aindex, buffer, info);
				handler.obtainMessage(1, "音频提取中 " + df.format(media.getSampleTime() / 10f / duration)).sendToTarget();
			}
			//导出音频部分完成
			handler.obtainMessage(1, "分离完毕，视频音频保存在 SD卡/dorvoro目录下").sendToTarget();

		}
		catch (IOException e)
		{
			handler.obtainMessage(1, "分离失败").sendToTarget();
			e.printStackTrace();
		}
		finally
		{
			// The extractor is released on every path, including the early return when a track is
			// missing.
			media.release();
		}
	}
	class ChooseFileClick implements View.OnClickListener
	{

		@Override
		public void onClick(View view)
		{

			tool.choosefile(AVDividerActivity.this);
		}

	}
	class SplitRunnable implements Runnable
	{

		@Override
		public void run()
		{
			String path = MainActivity.dir + "/dorvoro/avdivide";
			int n = 0;
			String outputpathv = path + n + ".mp4";
			File v = new File(outputpathv);
			String outputpatha = path + n + ".aac";
			File a = new File(outputpatha);

			// 找到第一个视频和音频文件都不存在的序号
			while (true)
			{
				// If either file exists, the number moves on, so neither output replaces an
				// existing file. For example, with avdivide0.mp4 present and no avdivide1 files, n
				// ends at 1.
				if (v.exists() || a.exists())
				{
					n++;
					outputpathv = path + n + ".mp4";
					v = new File(outputpathv);
					outputpatha = path + n + ".aac";
					a = new File(outputpatha);
				}
				else
					break;
			}
			outputpatha = path + n + ".aac";
			outputpathv = path + n + ".mp4";
			exactorMedia(inputpath, outputpatha, outputpathv);
		}

	}
	class StatusHandler extends Handler
	{

		@Override
		public void handleMessage(Message ms)
		{
			tx.setText(ms.obj.toString());
		}
	}
	class SourceTypeListener implements RadioGroup.OnCheckedChangeListener
	{

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			switch (checkedId)
			{
				case R.id.avdivide_local:
					type = 1;
					ln_video.setVisibility(LinearLayout.VISIBLE);
					et_video.setVisibility(LinearLayout.GONE);
					break;
				case R.id.avdivide_net:
					type = 2;
					et_video.setVisibility(LinearLayout.VISIBLE);
					ln_video.setVisibility(LinearLayout.GONE);
					break;
			}
		}

	}
	class StartClick implements View.OnClickListener
	{

		@Override
		public void onClick(View view)
		{
			if (type == 2)
			{
				inputpath = et_video.getText().toString();
			}
			// In network mode the text field's value is used even when it is empty. Only a path
			// that has never been set stops the split here.
			if (inputpath == null)
			{
				Toast.makeText(AVDividerActivity.this, "请先选择视频", 2000).show();
				return;
			}
			// Each tap starts a new thread, so the split and its status messages run off the UI
			// thread.
			new Thread(exactor).start();

		}

	}
}
