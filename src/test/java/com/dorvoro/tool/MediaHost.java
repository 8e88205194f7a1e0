package com.dorvoro.tool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's media for tests (use with @Config(shadows = {MediaHost.Extractor.class, MediaHost.Muxer.class})).
 * Codecs pass bytes through. Robolectric's MediaExtractor stand-in reads a track as one sample at
 * time 0, ignores the offset of readSampleData and allows one selected track; Extractor acts as a
 * device does instead: samples with times and flags, stored at the offset (position and limit around them),
 * several tracks selectable, a track selected again starts over, an unknown source throws.
 * Muxer writes as Robolectric's does and records every sample's time and flags.
 */
public class MediaHost
{
	static class Track
	{
		MediaFormat format;
		byte[] data;
		String file;
		int sampleSize;
		long sampleUs;
	}

	// Per file: {track, time, flags} of each sample written.
	static final Map<String, List<long[]>> written = new ConcurrentHashMap<String, List<long[]>>();
	static final Map<String, List<Track>> sources = new ConcurrentHashMap<String, List<Track>>();

	/** Pass-through H.264 and AAC encoders and an MP3 decoder with buffers of the given size. */
	public static void codecs(int bytes)
	{
		ShadowMediaCodec.CodecConfig c = new ShadowMediaCodec.CodecConfig(bytes, bytes, (in, out) -> out.put(in));
		ShadowMediaCodec.addEncoder("video/avc", c);
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", c);
		ShadowMediaCodec.addDecoder("audio/mpeg", c);
		sources.clear();
		written.clear();
	}

	/** Adds a track to path: samples of sampleSize bytes sampleUs apart; data null reads the file when it is opened. */
	public static void track(String path, MediaFormat format, byte[] data, int sampleSize, long sampleUs)
	{
		Track t = new Track();
		t.format = format;
		t.data = data;
		t.file = path;
		t.sampleSize = sampleSize;
		t.sampleUs = sampleUs;
		sources.computeIfAbsent(path, k -> new CopyOnWriteArrayList<Track>()).add(t);
	}

	public static MediaFormat mp3()
	{
		return MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
	}

	public static MediaFormat aac()
	{
		return MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
	}

	/** The length MediaPlayer reports for path. */
	public static void duration(String path, int ms)
	{
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	/** Bytes of n samples of size bytes, sample k filled with k+1. */
	public static byte[] samples(int n, int size)
	{
		byte[] b = new byte[n * size];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (i / size + 1);
		return b;
	}

	/** The times of the samples written to file's track. */
	public static List<Long> times(String file, int track)
	{
		return of(file, track, 1);
	}

	public static List<Long> flags(String file, int track)
	{
		return of(file, track, 2);
	}

	static List<Long> of(String file, int track, int field)
	{
		List<Long> l = new ArrayList<Long>();
		for (long[] s : written.getOrDefault(file, new ArrayList<long[]>()))
			if (s[0] == track)
				l.add(s[field]);
		return l;
	}

	public static byte[] bytes(String path) throws IOException
	{
		return Files.readAllBytes(new File(path).toPath());
	}

	/** Answers the system picker (tool.choosefile) with the file's Uri. */
	public static void pickFile(Activity a, String path)
	{
		ShadowActivity s = shadowOf(a);
		s.receiveResult(s.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
		TestFiles.idle();
	}

	/** Draws the view once, as the screen does; the seek bars take their progress from drawing. */
	public static void draw(View v)
	{
		v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)));
	}

	@Implements(MediaExtractor.class)
	public static class Extractor
	{
		List<Track> tracks;
		List<byte[]> data = new ArrayList<byte[]>();
		int[] next;
		boolean[] selected;

		@Implementation
		protected void setDataSource(String path) throws IOException
		{
			tracks = sources.get(path);
			if (tracks == null)
				throw new IOException("Failed to instantiate extractor.");
			for (Track t : tracks)
				data.add(t.data != null ? t.data : bytes(t.file));
			next = new int[tracks.size()];
			selected = new boolean[tracks.size()];
		}

		@Implementation
		protected final int getTrackCount()
		{
			return tracks.size();
		}

		@Implementation
		protected MediaFormat getTrackFormat(int i)
		{
			return tracks.get(i).format;
		}

		@Implementation
		protected void selectTrack(int i)
		{
			if (!selected[i])
				next[i] = 0;
			selected[i] = true;
		}

		@Implementation
		protected void unselectTrack(int i)
		{
			selected[i] = false;
		}

		int count(int i)
		{
			return (data.get(i).length + tracks.get(i).sampleSize - 1) / tracks.get(i).sampleSize;
		}

		long time(int i)
		{
			return next[i] * tracks.get(i).sampleUs;
		}

		// The selected track whose next sample comes first, -1 when none is left.
		@Implementation
		protected int getSampleTrackIndex()
		{
			int c = -1;
			for (int i = 0; i < next.length; i++)
				if (selected[i] && next[i] < count(i) && (c < 0 || time(i) < time(c)))
					c = i;
			return c;
		}

		@Implementation
		protected int readSampleData(ByteBuffer b, int offset)
		{
			int t = getSampleTrackIndex();
			if (t < 0)
				return -1;
			int from = next[t] * tracks.get(t).sampleSize;
			int n = Math.min(tracks.get(t).sampleSize, data.get(t).length - from);
			ByteBuffer d = b.duplicate();
			d.clear();
			d.position(offset);
			d.put(data.get(t), from, n);
			b.limit(offset + n);
			b.position(offset);
			return n;
		}

		@Implementation
		protected boolean advance()
		{
			int t = getSampleTrackIndex();
			if (t >= 0)
				next[t]++;
			return getSampleTrackIndex() >= 0;
		}

		@Implementation
		protected long getSampleTime()
		{
			int t = getSampleTrackIndex();
			return t < 0 ? -1 : time(t);
		}

		// A video track's first sample is its only key frame; every audio sample is a sync sample.
		@Implementation
		protected int getSampleFlags()
		{
			int t = getSampleTrackIndex();
			if (t < 0)
				return -1;
			return next[t] == 0 || !tracks.get(t).format.getString(MediaFormat.KEY_MIME).startsWith("video/") ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
		}

		// Goes to the sample at or before timeUs (the key frame a device would choose is not needed here).
		@Implementation
		protected void seekTo(long timeUs, int mode)
		{
			for (int i = 0; i < next.length; i++)
				if (selected[i])
					next[i] = (int) Math.min(count(i), timeUs / tracks.get(i).sampleUs);
		}

		@Implementation
		protected void release()
		{
		}
	}

	@Implements(MediaMuxer.class)
	public static class Muxer extends ShadowMediaMuxer
	{
		static final ThreadLocal<String> opening = new ThreadLocal<String>();
		static final Map<Long, String> files = new ConcurrentHashMap<Long, String>();

		@Override
		@Implementation
		protected void __constructor__(String path, int format) throws IOException
		{
			opening.set(path);
			super.__constructor__(path, format);
		}

		@Implementation
		protected static long nativeSetup(FileDescriptor fd, int format) throws IOException
		{
			long id = ShadowMediaMuxer.nativeSetup(fd, format);
			files.put(id, opening.get());
			return id;
		}

		@Implementation
		protected static void nativeWriteSampleData(long id, int track, ByteBuffer b, int offset, int size, long time, int flags)
		{
			written.computeIfAbsent(files.get(id), k -> new CopyOnWriteArrayList<long[]>()).add(new long[]{track, time, flags});
			ShadowMediaMuxer.nativeWriteSampleData(id, track, b, offset, size, time, flags);
		}
	}
}
