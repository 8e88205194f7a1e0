/*
 * Builds the screen that turns a GIF into an MP4 video, optionally with a cut of an audio track
 * muxed in. onActivityCreated wires views and listeners; the seek-bar listeners write the shared
 * fields fps, rate, bitrate, speed and bitrate_audio, and the rotate button advances angle. setGif
 * and setAudio, called with paths from the pickers, load the GIF into gid and record audiopath. A
 * convert click runs giftovideo on a new thread, which encodes frames sampled from gid, then, if
 * audio was chosen, transcodes it and muxes the two with mixVideoAudio. Progress text and preview
 * frames reach the views only through messages to handler.
 */
package com.dorvoro.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvoro.tool.audio.AACTransformer;
import com.dorvoro.tool.widget.DoubleSeekBar;
import com.dorvoro.tool.widget.RegionSeekBar;
import com.imagetovideo.tool.MediaEncoder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;

//将gif转换成视频
public class GtoVFragment extends Fragment{
	View content;
	ImageView im;
	ImageView im_audio;//video和audio前面的上下箭头
	ImageView im_video;
	LinearLayout ln_audiobar;//audio总title
	LinearLayout ln_videobar;
	LinearLayout ln_audio;//audio内容
	LinearLayout ln_video;
	TextView tx;
	Button bu_trans;
	Button bu_select_gif;
	Button bu_select_audio;
	DoubleSeekBar dsb;
	boolean chogif;//标识选择gif或者声音
	
	SeekBar seek_fps;
	SeekBar seek_rate;
	SeekBar seek_bitrate;
	SeekBar seek_speed;
	SeekBar sk_bitrate_audio;

	RegionSeekBar rsb;
	TextView tx_audio;
	TextView tx_fps;
	TextView tx_rate;
	TextView tx_bitrate;
	TextView tx_speed;
	TextView tx_bitrate_audio;
	/**
	 * Encoding settings read by giftovideo when a conversion starts; each seek-bar listener
	 * rewrites one of them and its label.
	 */
	int fps=25;
	float rate=1;
	float speed=1;
	//单位:kbps
	int bitrate=2000;
	int bitrate_audio=128;
	int angle=0;//当前图片角度，顺时针
	/**
	 * Holds the loaded GIF; frames are fetched from it by time in milliseconds, both for previews
	 * and for every encoded frame.
	 */
	GifImageDecoder gid=new GifImageDecoder();
	String audiopath=null;
	/**
	 * Set true by a convert click and cleared on every way giftovideo can finish: no audio, audio
	 * success or audio failure.
	 */
	volatile boolean converting;//转换中，再点转换不另起线程
	
	DecimalFormat df = new DecimalFormat("0.00");
	
	//音频比特率可选择值	
	final int[] bitrates_audio=new int[] {
		    32, 48, 56, 64, 80,96,112,128,160,192,224, 256, 320
		};
	

	/**
	 * The worker thread only posts TEXT and IMG messages here; handleMessage applies them to tx
	 * and im.
	 */
	Handler handler = new MSProcHandler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		content = inflater.inflate(R.layout.gtov, container, false);
		
		return content;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		dsb=(DoubleSeekBar) content.findViewById(R.id.gtovDoubleSeekBar1);
		dsb.setnotScrollBarBg(tool.loadbitmap(MainActivity.ma, "back.png"));
		dsb.sethasScrollBarBg(tool.loadbitmap(MainActivity.ma, "front.png"));
		dsb.setlow(this.getResources().getDrawable(R.drawable.thumb));// 设置低端滑块的图片
		dsb.sethigh(this.getResources().getDrawable(R.drawable.thumb));// 设置高端滑块的图片
		dsb.setOnSeekBarChangeListener(new DoubleSeekBarListener());
		
		im=(ImageView)content.findViewById(R.id.gtovImageView1);
		im_audio=(ImageView)content.findViewById(R.id.gtovImageView_audio);
		im_video=(ImageView)content.findViewById(R.id.gtovImageView_video);
		tx=(TextView)content.findViewById(R.id.gtovTextView1);
		bu_trans=(Button) content.findViewById(R.id.gtovButton_trans);
		bu_select_gif=(Button) content.findViewById(R.id.gtovButton_select);
		bu_select_audio=(Button) content.findViewById(R.id.gtovButton_audio);
		
		bu_select_gif.setOnClickListener(new SelectGifClickListener());
		bu_trans.setOnClickListener(new ConvertClickListener());
		bu_select_audio.setOnClickListener(new SelectAudioClickListener());
		
		seek_fps=(SeekBar) content.findViewById(R.id.gtovSeekBar_fps);
		seek_rate=(SeekBar) content.findViewById(R.id.gtovSeekBar_rate);
		seek_bitrate=(SeekBar) content.findViewById(R.id.gtovSeekBar_bitrate);
		seek_speed=(SeekBar) content.findViewById(R.id.gtovSeekBar_speed);
		
		seek_fps.setMax(45);//帧率最小15，最大60
		seek_rate.setMax(90);
		seek_bitrate.setMax(149);
		seek_speed.setMax(48);
		
		tx_fps=(TextView) content.findViewById(R.id.gtovTextView_fps);
		tx_rate=(TextView) content.findViewById(R.id.gtovTextView_rate);
		tx_bitrate=(TextView) content.findViewById(R.id.gtovTextView_bitrate);
		tx_speed=(TextView) content.findViewById(R.id.gtovTextView_speed);
		
		// Each progress is the inverse of its listener's mapping, so the bars open on the
		// defaults: fps 25 → 10, rate 1 → 90, bitrate 2000 → 19, speed 1 → 8.
		seek_fps.setProgress(fps-15);
		seek_rate.setProgress((int)(rate*100)-10);
		seek_bitrate.setProgress(bitrate/100-1);
		seek_speed.setProgress((int)(speed*10)-2);
		
		tx_fps.setText("帧率:"+fps);
		tx_rate.setText("视频尺寸:"+((int)(rate*100))+"%");
		tx_bitrate.setText("比特率:"+bitrate+"kbps");
		tx_speed.setText("速率:"+((int)(speed*100))+"%");
		
		seek_fps.setOnSeekBarChangeListener(new FpsSeekListener());
		seek_rate.setOnSeekBarChangeListener(new RateSeekListener());
		seek_bitrate.setOnSeekBarChangeListener(new BitrateSeekListener());
		seek_speed.setOnSeekBarChangeListener(new SpeedSeekListener());
		
		tx_audio=(TextView) content.findViewById(R.id.gtovTextView_audio);
		rsb=(RegionSeekBar) content.findViewById(R.id.gtovRegionSeekBar_time);
		rsb.setnotScrollBarBg(tool.loadbitmap(MainActivity.ma, "back.png"));
		rsb.sethasScrollBarBg(tool.loadbitmap(MainActivity.ma, "front.png"));
		rsb.setlow(MainActivity.ma.getResources().getDrawable(R.drawable.thumb));// 设置低端滑块的图片
		rsb.sethigh(MainActivity.ma.getResources().getDrawable(R.drawable.thumb));// 设置高端滑块的图片
		
		
		tx_bitrate_audio=(TextView) content.findViewById(R.id.gtovTextView_bitrate_audio);
		tx_bitrate_audio.setText("比特率:"+bitrate_audio);
		sk_bitrate_audio=(SeekBar) content.findViewById(R.id.gtovSeekBar_bitrate_audio);
		sk_bitrate_audio.setMax(bitrates_audio.length-1);
		// Index 7 of bitrates_audio is 128, matching the initial bitrate_audio.
		sk_bitrate_audio.setProgress(7);	
		sk_bitrate_audio.setOnSeekBarChangeListener(new AudioBitrateSeekListener());
		
		ln_audiobar=(LinearLayout) content.findViewById(R.id.gtov_audiobar);
		ln_videobar=(LinearLayout) content.findViewById(R.id.gtov_videobar);
		ln_audio=(LinearLayout) content.findViewById(R.id.gtovLinearLayout_audio);
		ln_video=(LinearLayout) content.findViewById(R.id.gtovLinearLayout_video);
		// The audio section stays hidden until setAudio succeeds in showing it.
		ln_audiobar.setVisibility(View.GONE);
		ln_audio.setVisibility(View.GONE);
		ln_audiobar.setOnClickListener(new AudioBarClickListener());
		ln_videobar.setOnClickListener(new VideoBarClickListener());
		
		((ImageButton) content.findViewById(R.id.gtovImageButton1)).setOnClickListener(new RotateClickListener());
	}
	/**
	 * Expands or collapses the audio options and flips the arrow to match; AudioBarClickListener
	 * passes true when the section is currently hidden.
	 */
	public void showaudio(boolean is){
		if(is){
			ln_audio.setVisibility(View.VISIBLE);
			im_audio.setImageResource(android.R.drawable.arrow_up_float);
		}
		else{
			ln_audio.setVisibility(View.GONE);
			im_audio.setImageResource(android.R.drawable.arrow_down_float);
		}	
	}
	public void showvideo(boolean is){
		if(is){
			ln_video.setVisibility(View.VISIBLE);
			im_video.setImageResource(android.R.drawable.arrow_up_float);
		}
		else{
			ln_video.setVisibility(View.GONE);
			im_video.setImageResource(android.R.drawable.arrow_down_float);
		}	
	}
	/**
	 * Reads the GIF, shows its first image, sets the range bar to the GIF duration and selects the
	 * whole range, so a conversion right after loading covers every frame.
	 */
	public void setGif(String path) throws IOException{
		gid.read(path);
		im.setImageBitmap(BitmapFactory.decodeFile(path));
		dsb.setMax(gid.getDuration());
		dsb.setProgressHigh(gid.getDuration());
		tx.setText(path);
	}
	/**
	 * Stores the audio path and sets up rsb from the audio length and the GIF length; if
	 * MediaPlayer cannot prepare the file, it is released and the path is cleared so giftovideo
	 * encodes video only.
	 */
	public void setAudio(String path){
		audiopath=path;
		tx_audio.setText(path);
		ln_audiobar.setVisibility(View.VISIBLE);
		ln_audio.setVisibility(View.VISIBLE);
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(path);
			mp.prepare();
		} catch (Exception e) {
			// An audio file that cannot be opened is not kept for the conversion.
			mp.release();
			audiopath=null;
			tx_audio.setText("音频无法打开");
			return;
		} 
				
		// The audio duration is read before the player is released, since it is only available
		// from a prepared player.
		rsb.sethas_size(mp.getDuration());
		mp.release();
		// The region bar spans the GIF duration and starts with the full span selected, placing
		// the audio at offset 0.
		rsb.setMax(gid.getDuration());
		rsb.setProgressLow(0);
		rsb.setProgressHigh(gid.getDuration());
		rsb.sethasLow(0);
		
	}
	class ConvertClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// The flag is set before the thread starts, so a second click arriving in the meantime
			// is ignored.
			if(gid!=null&&!converting){
				// A click starts a conversion thread unless one is still running.
				converting=true;
				new Thread(giftovideo).start();
			}
		}
		
	}
	
	Runnable giftovideo=new Runnable() {
		
		@Override
		public void run() {
			int i;
			int from=dsb.getProgressLow();
			int to=dsb.getProgressHigh();
			// Milliseconds of GIF time per output frame; speed stretches it, so with fps 25 and
			// speed 2 each frame advances 80 ms and the GIF plays twice as fast.
			float interval=1000/(float)fps*speed;
			// Frames needed for the selected range, truncated: a 0–2000 ms range at 40 ms per
			// frame gives 50 frames.
			final int totalframe=(int) ((to-from)/interval);
			// The start expressed in whole frames; frame index i is later taken at
			// interval*(startframe+i), so from 1000 ms at 40 ms gives 25 and index 0 samples 1000
			// ms.
			int startframe=(int) ((float)from/interval);
			handler.obtainMessage(MSProcHandler.TEXT,"开始转换，总共"+totalframe+"帧").sendToTarget();
			
			
			MediaEncoder m=new MediaEncoder(MainActivity.ma.getAssets());
			final String s=MainActivity.dir+"/dorvoro/gtov";
			i=0;
			// Picks the first unused name: if gtov0.mp4 and gtov1.mp4 exist, the output becomes
			// gtov2.mp4.
			while(true){
				File file=new File(s+i+".mp4");
				if(file.exists())
					i++;
				else
					break;
			}	
			File file=new File(s+i+".mp4");
			// With audio, the video is first written to the name plus "_temp" so the muxed file
			// can take the plain name.
			final String outFile=file.toString()+(audiopath==null?"":"_temp");
			m.setFPS(fps);
			m.setBitRate(bitrate*1000);
			m.setFrameCount(totalframe);
			// At 90 or 270 degrees the frames are turned sideways, so width and height swap before
			// scaling.
			int swidth=angle%180==0?gid.getWidth():gid.getHeight();//获取图片原始大小
			int sheight=angle%180==0?gid.getHeight():gid.getWidth();
			//视频宽高必须是偶数否则会有问题
			
			swidth=(int) (swidth*rate);
			// The scaled size is truncated, e.g. 301 wide at rate 0.5 gives 150, then passed
			// through toEvenNumber.
			sheight=(int) (sheight*rate);
			int dwidth=tool.toEvenNumber(swidth);
			int dheight=tool.toEvenNumber(sheight);
			m.setSize(dwidth,dheight);
			m.setOutFile(outFile);
			final int startframe0=startframe;//为了满足内部类的使用
			final int totalframe0=totalframe;
			final float interval0=interval;
			// The encoder pulls frames by index through this callback; each call reports progress
			// and posts the frame for preview before returning it.
			m.setFrameRander(new MediaEncoder.FrameRander() {
				
				@Override
				public Bitmap getFrame(int index) {
					handler.obtainMessage(MSProcHandler.TEXT,("正在转换"+index)
							+"/"+(totalframe0)).sendToTarget();
					// Every frame is rotated by the full current angle, since gid holds the
					// unrotated GIF.
					Bitmap b=tool.rotateToFit(gid.getFrameAtTime((int)(interval0*(startframe0+index))), angle);
					handler.obtainMessage(MSProcHandler.IMG, b).sendToTarget();
					return b;
				}
			});
			m.testEncodeVideoToMp4();
			// The audio work is asynchronous: converting is cleared and the final message is sent
			// from onSuccess or onFail rather than here.
			if(audiopath!=null){
				handler.obtainMessage(MSProcHandler.TEXT,"准备转换音频格式").sendToTarget();
                String audioSource = audiopath; 	//需要裁剪的音频地址
                // The transcoded cut shares the base name without an index, e.g. gtov.aac.
                String audioDestination = s+".aac";	//目标音频地址
                long startTime = rsb.getTo_has_low(); 						//开始时间
                long endTime = rsb.getTo_has_high();							//结束时间

                AACTransformer aacTransformer = new AACTransformer(audioSource, audioDestination,
                        startTime, endTime, new AACTransformer.OnProgressListener() {
                            @Override
                            public void onStart() {
                                handler.obtainMessage(MSProcHandler.TEXT,"开始转码音频").sendToTarget();
                            }

                            @Override
                            public void onProgress(int max, int progress) {
                                // Percent with two decimals: progress 37 of max 200 shows 18.50%.
                                handler.obtainMessage(MSProcHandler.TEXT,"音频转码中"+df.format(100*((double)progress/max))+"%").sendToTarget();
                            }

                            @Override
                            public void onSuccess() {
                                handler.obtainMessage(MSProcHandler.TEXT,"转换完毕，正在合成音频与视频").sendToTarget();
                                // The muxed output is the temp path with "_temp" stripped, and
                                // rsb's low end is passed as the audio offset in milliseconds.
                                boolean mixed=mixVideoAudio(outFile, s+".aac", outFile.substring(0, outFile.lastIndexOf("_temp")),rsb.getProgressLow());
                                // The audio is removed once the mux call returns; the video only if
                                // the mux succeeded, else it stays as the result.
                                if(mixed)new File(outFile).delete();
                                new File(s+".aac").delete();
                                converting=false;
                                handler.obtainMessage(MSProcHandler.TEXT,mixed?"合成完毕，视频保存在:"+outFile.substring(0, outFile.lastIndexOf("_temp")):"音视频合成失败，视频保存在:"+outFile).sendToTarget();
                            }

                            @Override
                            public void onFail() {
                                converting=false;
                                handler.obtainMessage(MSProcHandler.TEXT,"音频转码失败").sendToTarget();
                            }
                        });

                aacTransformer.setBitrate(bitrate_audio);
                aacTransformer.start();
			}else{
				// Without audio the encoded file is already the final output.
				converting=false;
				handler.obtainMessage(MSProcHandler.TEXT,"合成完毕，视频保存在:"+outFile).sendToTarget();
			}
		}
	};

	/**
	 * Copies track 0 of the video file and track 0 of the audio file into one MP4. offset is in ms
	 * and shifts every audio timestamp later. Returns whether the MP4 was written.
	 */
	public static boolean mixVideoAudio(String videoPath,String audioPath,String outPath, int offset){
        MediaExtractor videoExtractor = null, audioExtractor = null;
        MediaMuxer mediaMuxer = null;
        try {
            //视频轨道
            videoExtractor = new MediaExtractor();
            videoExtractor.setDataSource(videoPath);
            //音频轨道
            audioExtractor= new MediaExtractor();
            audioExtractor.setDataSource(audioPath);

            mediaMuxer = new MediaMuxer(outPath,MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Only track 0 of each input is copied; both tracks must be added before start, as
            // MediaMuxer requires.
            videoExtractor.selectTrack(0);
            int videoTrack = mediaMuxer.addTrack(videoExtractor.getTrackFormat(0));
            audioExtractor.selectTrack(0);
            int audioTrack =  mediaMuxer.addTrack(audioExtractor.getTrackFormat(0));
            boolean finishedVideo = false;
            boolean finishedAudio = false;
            int index = 0;

            // Each sample is read into a 256 KB buffer.
            ByteBuffer byteBuffer = ByteBuffer.allocate(256 * 1024); //最大256K
            ByteBuffer byteBuffer2 = ByteBuffer.allocate(256 * 1024); //最大256K
            MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
            videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            Thread.sleep(1000);
            // After start no more tracks can be added; every sample below goes through
            // writeSampleData.
            mediaMuxer.start();
            // 逐帧写入视频数据
            while (!finishedVideo) {
                videoBufferInfo.offset = 100;
                videoBufferInfo.size = videoExtractor.readSampleData(byteBuffer, 100);
                if (videoBufferInfo.size < 0 || audioBufferInfo.size < 0) {
                    finishedVideo = true;
                    videoBufferInfo.size = 0;

                } else {
                    index++;
                    videoBufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
                    videoBufferInfo.flags = videoExtractor.getSampleFlags();
                    //根据pts将每一帧有效数据写入到输出文件中
                    mediaMuxer.writeSampleData(videoTrack, byteBuffer, videoBufferInfo);
                    //指向下一帧
                    videoExtractor.advance();
                }
            }

            index = 0;
            while (!finishedAudio) {
                index++;
                audioBufferInfo.offset = 100;
                audioBufferInfo.size = audioExtractor.readSampleData(byteBuffer2, 100);
                if (videoBufferInfo.size < 0 || audioBufferInfo.size < 0) {
                    finishedAudio = true;
                    audioBufferInfo.size = 0;

                } else {
                    // The offset is converted from milliseconds to microseconds: offset 1500 adds
                    // 1,500,000 to each audio timestamp.
                    audioBufferInfo.presentationTimeUs = audioExtractor.getSampleTime()+offset*1000;
                    audioBufferInfo.flags = audioExtractor.getSampleFlags();
                    mediaMuxer.writeSampleData(audioTrack, byteBuffer2, audioBufferInfo);
                    audioExtractor.advance();
                }
            }

            // Stopping finalizes the MP4; only reaching this point returns true.
            mediaMuxer.stop();  // 停止混流
            return true;
        } catch (IOException e) {
        	Log.e("gtov", "Mixer Error 1 " + e.getMessage());
        } catch (Exception e) {
        	Log.e("gtov", "Mixer Error 2 " + e.getMessage());
        	e.printStackTrace();
        } finally {
            // Runs on success and on failure, so extractors and muxer are released in every case
            // and failures return false.
            if (videoExtractor != null) videoExtractor.release();
            if (audioExtractor != null) audioExtractor.release();
            if (mediaMuxer != null) mediaMuxer.release();
        }
        return false;
    }
	//处理双滑块的滑动时间
	class DoubleSeekBarListener implements DoubleSeekBar.OnSeekBarChangeListener{


		/**
		 * Previews the frame at the dragged thumb: the bar values are multiplied by 1000 into the
		 * milliseconds gid uses, rotated by the current angle; any error clears the preview
		 * instead.
		 */
		@Override
		public void onProgressAfter(int handle, double lowest, double highest) {
			try {
				if(gid!=null){
					if(handle==DoubleSeekBar.CLICK_ON_LOW)
						im.setImageBitmap(tool.rotateToFit(gid.getFrameAtTime((int) (lowest*1000)),angle));
					else if(handle==DoubleSeekBar.CLICK_ON_HIGH)
						im.setImageBitmap(tool.rotateToFit(gid.getFrameAtTime((int) (highest*1000)),angle));
				}
			} catch (Exception e) {
				im.setImageBitmap(null);
			}
			
		}

		@Override
		public void onProgressBefore() {
			
		}

		@Override
		public void onProgressChanged(DoubleSeekBar seekBar, double lowest,
				double highest) {
			
		}

	}
	/**
	 * Runs on the thread whose looper the handler was created with; TEXT carries a String for tx
	 * and IMG a Bitmap for im.
	 */
	public class MSProcHandler extends Handler {
		public static final int IMG = 1;
		public static final int TEXT = 0;

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == TEXT) {
				tx.setText((String) msg.obj);
			} else if (msg.what == IMG) {
				im.setImageBitmap((Bitmap) msg.obj);
			}
		}
	}

	class SelectGifClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// The chosen path comes back asynchronously through MainActivity, and chogif tells
			// which picker that result belongs to.
			MainActivity.ma.choosebitmap(new String[] {"gif"});
			chogif=true;
		}
		
	}
	class SelectAudioClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			MainActivity.ma.chooseaudio();
			chogif=false;
		}
		
	}
	class FpsSeekListener implements SeekBar.OnSeekBarChangeListener{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Progress 0–45 maps to 15–60 fps.
			fps=progress+15;
			tx_fps.setText("帧率:"+fps);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
	}
	class RateSeekListener implements SeekBar.OnSeekBarChangeListener{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Progress 0–90 maps to a scale of 0.10–1.00; progress 40 gives 0.5, shown as 50%.
			rate=(progress+10)/100.0f;
			tx_rate.setText("视频尺寸:"+(int)(rate*100)+"%");
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
	}
	class BitrateSeekListener implements SeekBar.OnSeekBarChangeListener{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Progress 0–149 maps to 100–15000 kbps in steps of 100; giftovideo multiplies by 1000
			// for bits per second.
			bitrate=(progress+1)*100;
			tx_bitrate.setText("比特率:"+bitrate+"kbps");
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
	}
	class SpeedSeekListener implements SeekBar.OnSeekBarChangeListener{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Progress 0–48 maps to 0.2–5.0 in steps of 0.1; round is used so a speed like 0.3
			// shows 30% instead of a truncated 29%.
			speed=(progress+2)/10.0f;
			tx_speed.setText("速率:"+Math.round(speed*100)+"%");
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
	}
	class AudioBitrateSeekListener implements SeekBar.OnSeekBarChangeListener{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Progress is an index into bitrates_audio, whose length set the bar maximum, so it
			// stays in range.
			bitrate_audio=bitrates_audio[progress];
			tx_bitrate_audio.setText("比特率:"+bitrate_audio);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
	}
	class AudioBarClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Toggles the section: hidden becomes shown and shown becomes hidden.
			showaudio(ln_audio.getVisibility()==View.GONE);
		}
		
	}
	
	class VideoBarClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Same toggle for the video options.
			showvideo(ln_video.getVisibility()==View.GONE);
		}
		
	}	
	class RotateClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Angle cycles 0, 90, 180, 270, 0 and is used for later frames and sizes.
			angle+=90;
			angle%=360;
			
			//对显示的图像进行顺时针旋转
			try{Drawable d=im.getDrawable();
			// The shown bitmap already carries the previous rotation, so it is turned by only 90
			// more; a missing or non-bitmap drawable leaves the view untouched.
			if(d!=null&&d instanceof BitmapDrawable)
				im.setImageBitmap(tool.rotateToFit(((BitmapDrawable) d).getBitmap(),90));
			}catch (Exception e) {
			}
			
			
			
		}	
	}
}
