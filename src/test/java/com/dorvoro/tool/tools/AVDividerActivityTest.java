/*
 * Runs the audio/video splitter screen against MediaHost's shadowed extractor and muxer. Each test
 * registers a fake source with a video track and an audio track, starts the split from the screen
 * and reads the muxed outputs back through MediaHost. Outputs are named avdivide plus a number,
 * with .mp4 for video and .aac for audio, under the dorvoro folder.
 */
package com.dorvoro.tool.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorvoro.tool.MainActivity;
import com.dorvoro.tool.MediaHost;
import com.dorvoro.tool.R;
import com.dorvoro.tool.TestFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaHost.Extractor.class, MediaHost.Muxer.class})
public class AVDividerActivityTest
{
	AVDividerActivity a;
	String out;
	// The checks below count five video samples and six audio samples, and each output must hold
	// these bytes exactly.
	byte[] video = MediaHost.samples(5, 40), audio = MediaHost.samples(6, 25);

	@Before
	public void setUp()
	{
		MediaHost.codecs(1 << 12);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The screen is reached from the main menu, and it is built from the intent that the click
		// started.
		shadowOf(main).clickMenuItem(R.id.menu_avdivide);
		a = Robolectric.buildActivity(AVDividerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		out = MainActivity.dir + "/dorvoro/avdivide";
	}

	void source(String path)
	{
		MediaHost.track(path, MediaFormat.createVideoFormat("video/avc", 8, 8), video, 40, 40000);
		MediaHost.track(path, MediaHost.aac(), audio, 25, 23000);
		// Both tracks are registered on the same path, so one source holds both video and audio.
		MediaHost.duration(path, 200);
	}

	// n is the number both outputs are expected to share; the byte checks fail if either track
	// landed under another number.
	void split(int n) throws Exception
	{
		a.findViewById(R.id.avdivideButton_start).performClick();
		TextView tx = (TextView) a.findViewById(R.id.avdivideTextView1);
		TestFiles.waitFor(() -> tx.getText().toString().startsWith("分离完毕"));
		assertEquals("分离完毕，视频音频保存在 SD卡/dorvoro目录下", tx.getText().toString());
		assertArrayEquals(video, MediaHost.bytes(out + n + ".mp4"));
		assertArrayEquals(audio, MediaHost.bytes(out + n + ".aac"));
	}

	@Test
	public void videoSplitsIntoItsTracks() throws Exception
	{
		String in = MainActivity.dir + "/in/v.mp4";
		source(in);
		a.findViewById(R.id.avdivide_video).performClick();
		MediaHost.pickFile(a, in);
		split(0);
		// Samples follow one another at the interval of the source's first two after the key frame.
		assertEquals(Arrays.asList(40000L, 80000L, 120000L, 160000L, 200000L), MediaHost.times(out + "0.mp4", 0));
		// Each sample keeps its own flags: only the first is a key frame.
		assertEquals(Arrays.asList(1L, 0L, 0L, 0L, 0L), MediaHost.flags(out + "0.mp4", 0));
		assertEquals(Collections.nCopies(6, 1L), MediaHost.flags(out + "0.aac", 0));
	}

	// 网络: the typed address is the source; both outputs take the first number free for both.
	@Test
	public void networkAddressIsTheSource() throws Exception
	{
		String url = "http://example.com/v.mp4";
		source(url);
		// Only 0.aac exists, yet number 0 is skipped for the video too, so both outputs land at 1.
		new File(out + "0.aac").createNewFile();
		((RadioGroup) a.findViewById(R.id.avdivideRadioGroup1)).check(R.id.avdivide_net);
		((EditText) a.findViewById(R.id.avdivideEditText_net)).setText(url);
		split(1);
	}

	// Start with no file picked, or on a file without a video track, tells so and writes nothing.
	@Test
	public void splitNeedsVideoAndAudio() throws Exception
	{
		a.findViewById(R.id.avdivideButton_start).performClick();
		assertEquals("请先选择视频", ShadowToast.getTextOfLatestToast());
		String in = MainActivity.dir + "/in/a.mp4";
		// The source holds only an audio track, which is enough for the split to refuse.
		MediaHost.track(in, MediaHost.aac(), audio, 25, 23000);
		MediaHost.duration(in, 200);
		a.findViewById(R.id.avdivide_video).performClick();
		MediaHost.pickFile(a, in);
		a.findViewById(R.id.avdivideButton_start).performClick();
		TextView tx = (TextView) a.findViewById(R.id.avdivideTextView1);
		TestFiles.waitFor(() -> tx.getText().toString().startsWith("分离失败"));
		assertEquals("分离失败，文件中没有视频或音频", tx.getText().toString());
		// Nothing is muxed, so the video output at number 0 is never created.
		assertFalse(new File(out + "0.mp4").exists());
	}
}
