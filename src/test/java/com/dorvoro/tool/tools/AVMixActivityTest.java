/*
 * Drives the audio-video mix screen end to end under Robolectric, with MediaHost shadowing the
 * extractor and muxer so the tests can register fake tracks and durations. Each test picks a
 * video, then an audio file, presses start, and waits on the status text. It then checks the saved
 * file name, the muxed bytes and timestamps, and which input files remain. The picker order
 * matters: the video must come before the audio.
 */
package com.dorvoro.tool.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.widget.TextView;

import com.dorvoro.tool.MainActivity;
import com.dorvoro.tool.MediaHost;
import com.dorvoro.tool.R;
import com.dorvoro.tool.TestFiles;
import com.dorvoro.tool.widget.RegionSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaHost.Extractor.class, MediaHost.Muxer.class})
public class AVMixActivityTest
{
	@Test
	public void videoAndAudioBecomeOneFile() throws Exception
	{
		MediaHost.codecs(1 << 12);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String in = MainActivity.dir + "/", out = MainActivity.dir + "/dorvoro/avmix";
		byte[] video = MediaHost.samples(4, 50);
		MediaHost.track(in + "v.mp4", MediaFormat.createVideoFormat("video/avc", 8, 8), video, 50, 40000);
		MediaHost.duration(in + "v.mp4", 1000);
		MediaHost.track(in + "a.mp3", MediaHost.mp3(), MediaHost.samples(3, 30), 30, 100000);
		MediaHost.duration(in + "a.mp3", 300);
		MediaHost.track(in + "a.mp3.aac", MediaHost.aac(), null, 37, 20000);
		// An existing 0.mp4 makes the result go to the next free name, 1.mp4.
		new File(out + "0.mp4").createNewFile();

		shadowOf(main).clickMenuItem(R.id.menu_avmix);
		Intent it = shadowOf(main).getNextStartedActivity();
		AVMixActivity a = (AVMixActivity) Robolectric.buildActivity(AVMixActivity.class, it).setup().get();
		a.findViewById(R.id.avmix_audio).performClick();
		// Asking for audio before any video only shows a toast, and no picker is started.
		assertEquals("请先选择视频", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).peekNextStartedActivity());
		a.findViewById(R.id.avmix_video).performClick();
		MediaHost.pickFile(a, in + "v.mp4");
		a.findViewById(R.id.avmix_audio).performClick();
		MediaHost.pickFile(a, in + "a.mp3");
		RegionSeekBar region = (RegionSeekBar) a.findViewById(R.id.avmixRegionSeekBar1);
		region.setProgressLow(400);
		MediaHost.draw(region);
		a.findViewById(R.id.avmixButton1).performClick();
		TextView tx = (TextView) a.findViewById(R.id.avmixTextView1);
		// Success and transcode failure both end the wait, so a failure reaches the assertion
		// below with its text shown.
		TestFiles.waitFor(() -> tx.getText().toString().matches("合成完毕.*|音频转码失败"));

		assertEquals("合成完毕，视频保存在:" + out + "1.mp4", tx.getText().toString());
		byte[] mp4 = MediaHost.bytes(out + "1.mp4");
		// The first 200 bytes are the four 50-byte video samples, copied unchanged.
		assertArrayEquals(video, Arrays.copyOf(mp4, 200));
		// Three ADTS frames of 7 + 30 bytes, the audio starting 400 ms into the video.
		assertEquals(200 + 3 * 37, mp4.length);
		assertEquals(3, mp4[200 + 2 * 37 + 7]);
		// The audio times begin at 400000 µs and step by the 20000 given for the .aac track.
		assertEquals(Arrays.asList(400000L, 420000L, 440000L), MediaHost.times(out + "1.mp4", 1));
		// The transcoded copy of an mp3 is removed once it has been mixed.
		assertFalse(new File(in + "a.mp3.aac").exists());
	}

	// Start asks for the audio until one is picked; audio named without an extension, or .aac, mixes and stays.
	@Test
	public void audioOfAnyNameMixes() throws Exception
	{
		MediaHost.codecs(1 << 12);
		Robolectric.buildActivity(MainActivity.class).setup();
		String in = MainActivity.dir + "/", out = MainActivity.dir + "/dorvoro/avmix";
		MediaHost.track(in + "v.mp4", MediaFormat.createVideoFormat("video/avc", 8, 8), MediaHost.samples(4, 50), 50, 40000);
		MediaHost.duration(in + "v.mp4", 1000);
		// Built without an intent from MainActivity, which is only set up so the app's directory
		// exists.
		AVMixActivity a = Robolectric.buildActivity(AVMixActivity.class).setup().get();
		a.findViewById(R.id.avmix_video).performClick();
		MediaHost.pickFile(a, in + "v.mp4");
		a.findViewById(R.id.avmixButton1).performClick();
		assertEquals("请先选择音频", ShadowToast.getTextOfLatestToast());
		TextView tx = (TextView) a.findViewById(R.id.avmixTextView1);
		// No output file exists yet, so the results are numbered 0.mp4, then 1.mp4.
		int n = 0;
		for (String name : new String[]{"b", "c.aac"})
		{
			byte[] audio = MediaHost.samples(3, 30);
			Files.write(new File(in + name).toPath(), audio);
			MediaHost.track(in + name, MediaHost.aac(), audio, 30, 100000);
			MediaHost.duration(in + name, 300);
			// The mixer reads a track named by appending .aac, even to a name that already ends in
			// .aac.
			MediaHost.track(in + name + ".aac", MediaHost.aac(), null, 37, 20000);
			a.findViewById(R.id.avmix_audio).performClick();
			MediaHost.pickFile(a, in + name);
			// Clearing the status stops the wait from matching the previous round's success text.
			tx.setText("");
			a.findViewById(R.id.avmixButton1).performClick();
			TestFiles.waitFor(() -> tx.getText().toString().matches("合成完毕.*|音频转码失败"));
			assertEquals("合成完毕，视频保存在:" + out + n++ + ".mp4", tx.getText().toString());
			// The picked audio itself is left byte for byte as written.
			assertArrayEquals(audio, MediaHost.bytes(in + name));
		}
		// A mux that cannot read the transcoded audio (the host knows no d.aac) says so.
		MediaHost.track(in + "d", MediaHost.aac(), MediaHost.samples(3, 30), 30, 100000);
		MediaHost.duration(in + "d", 300);
		a.findViewById(R.id.avmix_audio).performClick();
		MediaHost.pickFile(a, in + "d");
		tx.setText("");
		a.findViewById(R.id.avmixButton1).performClick();
		// Any failure text ends the wait, not just a transcode failure.
		TestFiles.waitFor(() -> tx.getText().toString().matches("合成完毕.*|.*失败"));
		assertEquals("音视频合成失败", tx.getText().toString());
	}
}
