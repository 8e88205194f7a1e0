/*
 * Drives the GIF-to-video page of MainActivity with MediaHost's pass-through codecs, extractor and
 * muxer. Each test picks a generated GIF and may pick an MP3, sets the range, time region, fps,
 * speed, scale and rotation controls, then starts conversion and waits for the status text. The
 * checks read the sample times the muxer recorded, the first luma byte of each video sample, and
 * the ADTS-framed audio after the video. They also cover temp-file cleanup, the message and kept
 * file when muxing cannot read the video, and the choice of the next free output name when there
 * is no audio.
 */
package com.dorvoro.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvoro.tool.widget.DoubleSeekBar;
import com.dorvoro.tool.widget.RegionSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {MediaHost.Extractor.class, MediaHost.Muxer.class})
public class GtoVFragmentTest
{
	MainActivity main;
	String d;

	@Before
	public void setUp()
	{
		// Codec buffers of 65536 bytes; this call also clears the registered sources and recorded
		// samples, so every test starts empty.
		MediaHost.codecs(1 << 16);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		d = MainActivity.dir + "/dorvoro/";
	}

	void click(int id)
	{
		main.findViewById(id).performClick();
	}

	void progress(int id, int p)
	{
		((SeekBar) main.findViewById(id)).setProgress(p);
	}

	String text()
	{
		return ((TextView) main.findViewById(R.id.gtovTextView1)).getText().toString();
	}

	void pickGif(int w, int h, int... colors) throws Exception
	{
		int[] delays = new int[colors.length];
		Arrays.fill(delays, 100);
		click(R.id.gtovButton_select);
		TestFiles.pick(main, TestFiles.gif(MainActivity.dir + "/in.gif", w, h, colors, delays));
	}

	// Red, green, blue and white frames of 100 ms; their luma (BT.601) is about 82, 144, 41 and 235.
	@Test
	public void gifWithAudioBecomesVideo() throws Exception
	{
		String mp3 = MainActivity.dir + "/song.mp3";
		// The MP3 holds five 100-byte samples 60 ms apart, filled with 1..5, and MediaPlayer
		// reports its length as 300 ms.
		MediaHost.track(mp3, MediaHost.mp3(), MediaHost.samples(5, 100), 100, 60000);
		MediaHost.duration(mp3, 300);
		// These describe what the extractor reads back from files the app writes: 10x14 AVC
		// samples of 10*14*3/2 = 210 bytes 40 ms apart, and 107-byte AAC frames 20 ms apart.
		MediaHost.track(d + "gtov0.mp4_temp", MediaFormat.createVideoFormat("video/avc", 10, 14), null, 210, 40000);
		MediaHost.track(d + "gtov.aac", MediaHost.aac(), null, 107, 20000);
		pickGif(30, 21, 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff);
		click(R.id.gtovButton_audio);
		TestFiles.pick(main, mp3);
		DoubleSeekBar range = (DoubleSeekBar) main.findViewById(R.id.gtovDoubleSeekBar1);
		range.setProgressLow(50);
		range.setProgressHigh(380);
		// The seek bars take their progress from drawing, so each must be drawn after its values
		// are set.
		MediaHost.draw(range);
		RegionSeekBar region = (RegionSeekBar) main.findViewById(R.id.gtovRegionSeekBar_time);
		region.setProgressLow(100);
		region.setProgressHigh(300);
		MediaHost.draw(region);
		progress(R.id.gtovSeekBar_fps, 10); // 25 fps
		progress(R.id.gtovSeekBar_speed, 13); // 1.5: 60 ms of GIF per frame
		progress(R.id.gtovSeekBar_rate, 40); // 50 %
		click(R.id.gtovImageButton1); // 90°
		click(R.id.gtovButton_trans);
		TestFiles.waitFor(() -> text().matches("合成完毕.*|音频转码失败"));

		String out = d + "gtov0.mp4";
		assertEquals("合成完毕，视频保存在:" + out, text());
		// (380-50)/60 = 5 frames sampled at 0, 60, 120, 180, 240 ms; 21x30 turned and halved: 10x15 → 10x14.
		assertEquals(Arrays.asList(0L, 40000L, 80000L, 120000L, 160000L), MediaHost.times(d + "gtov0.mp4_temp", 0));
		byte[] mp4 = MediaHost.bytes(out);
		// Samples at 0 and 60 ms fall in the red frame, 120 and 180 ms in the green one, and 240
		// ms in the blue one.
		int[] luma = {82, 82, 144, 144, 41};
		for (int i = 0; i < 5; i++)
			assertEquals(luma[i], mp4[i * 210] & 0xff, 4);
		// The region 100..300 of the GIF's time holds the audio's first 200 ms: samples at 0..180 ms,
		// each an ADTS frame of 7 + 100 bytes, placed 100 ms into the video.
		assertEquals(1050 + 4 * 107, mp4.length);
		// The first audio frame starts with the 7-byte ADTS header the app writes ahead of each
		// 100-byte payload.
		assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xf1, 0x50, (byte) 0x80, 0x0d, 0x7f, (byte) 0xfc}, Arrays.copyOfRange(mp4, 1050, 1057));
		// Byte 7 of the fourth frame is its first payload byte; 4 means it carries MP3 sample 3,
		// because both codecs pass bytes through.
		assertEquals(4, mp4[1050 + 3 * 107 + 7]);
		// Audio times start at 100 ms, the region's low end, and step by the AAC track's 20 ms.
		assertEquals(Arrays.asList(100000L, 120000L, 140000L, 160000L), MediaHost.times(out, 1));
		// A successful mux removes both intermediate files.
		assertFalse(new File(d + "gtov0.mp4_temp").exists());
		assertFalse(new File(d + "gtov.aac").exists());
	}

	// A mux that cannot read the video (the host knows no gtov0.mp4_temp) keeps it and says so.
	@Test
	public void failedMuxKeepsTheVideo() throws Exception
	{
		// No track is registered for gtov0.mp4_temp here, so the extractor's setDataSource throws
		// when the mux tries to read it.
		pickGif(20, 20, 0xff000000, 0xffffffff);
		String mp3 = MainActivity.dir + "/song.mp3";
		MediaHost.track(mp3, MediaHost.mp3(), MediaHost.samples(5, 100), 100, 60000);
		MediaHost.duration(mp3, 300);
		click(R.id.gtovButton_audio);
		TestFiles.pick(main, mp3);
		// Drawn with default progress, so the range and region get their initial values.
		MediaHost.draw(main.findViewById(R.id.gtovDoubleSeekBar1));
		MediaHost.draw(main.findViewById(R.id.gtovRegionSeekBar_time));
		click(R.id.gtovButton_trans);
		TestFiles.waitFor(() -> text().matches("合成完毕.*|音.*失败.*"));
		assertEquals("音视频合成失败，视频保存在:" + d + "gtov0.mp4_temp", text());
		assertTrue(new File(d + "gtov0.mp4_temp").length() > 0);
	}

	// Without audio the encoder writes the first free name itself; odd sizes are made even.
	@Test
	public void withoutAudioWritesNextFreeName() throws Exception
	{
		// Occupying gtov0.mp4 makes the encoder move on to gtov1.mp4.
		new File(d + "gtov0.mp4").createNewFile();
		pickGif(31, 21, 0xff000000, 0xffffffff);
		MediaHost.draw(main.findViewById(R.id.gtovDoubleSeekBar1));
		click(R.id.gtovButton_trans);
		String out = d + "gtov1.mp4";
		TestFiles.waitFor(() -> text().equals("合成完毕，视频保存在:" + out));
		// 31x21 becomes 30x20, and five frames of 30*20*3/2 = 900 bytes make 4500 bytes.
		assertEquals(5 * 30 * 20 * 3 / 2, new File(out).length());
		// The two 100 ms frames last 200 ms, and at 40 ms per frame they give samples at 0 through
		// 160 ms.
		assertEquals(Arrays.asList(0L, 40000L, 80000L, 120000L, 160000L), MediaHost.times(out, 0));
	}
}
