package com.dorvoro.tool.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Decodes the first audio track of a file from startMs to endMs and writes it again as AAC LC in
 * an ADTS stream (.aac), on the caller's thread.
 */
public class AACTransformer
{
	private static final String AAC = "audio/mp4a-latm";
	private static final long TIMEOUT_US = 10000;
	// ADTS sampling frequency index is the position in this table.
	private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	private String src;
	private String dst;
	private long startMs;
	private long endMs;
	private OnProgressListener listener;
	// In kbps.
	private int bitrate = 128;

	public interface OnProgressListener
	{
		void onStart();

		// Both in ms of the chosen region.
		void onProgress(int max, int progress);

		void onSuccess();

		void onFail();
	}

	public AACTransformer(String src, String dst, long startMs, long endMs, OnProgressListener listener)
	{
		this.src = src;
		this.dst = dst;
		this.startMs = startMs;
		this.endMs = endMs;
		this.listener = listener;
	}

	public void setBitrate(int kbps)
	{
		this.bitrate = kbps;
	}

	public void start()
	{
		listener.onStart();
		boolean ok = false;
		try
		{
			transcode();
			ok = true;
		}
		catch (Exception e)
		{
			Log.e("AACTransformer", "transcode failed", e);
		}
		if (ok)
			listener.onSuccess();
		else
		{
			new File(dst).delete();
			listener.onFail();
		}
	}

	private void transcode() throws IOException
	{
		MediaExtractor extractor = new MediaExtractor();
		MediaCodec decoder = null;
		MediaCodec encoder = null;
		OutputStream out = null;
		try
		{
			extractor.setDataSource(src);
			int track = -1;
			for (int i = 0; i < extractor.getTrackCount(); i++)
			{
				String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
				if (mime != null && mime.startsWith("audio/"))
				{
					track = i;
					break;
				}
			}
			if (track < 0)
				throw new IOException("no audio track in " + src);
			MediaFormat inFormat = extractor.getTrackFormat(track);
			extractor.selectTrack(track);
			long startUs = startMs * 1000;
			long endUs = endMs * 1000;
			extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			int sampleRate = inFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			int channels = inFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			decoder = MediaCodec.createDecoderByType(inFormat.getString(MediaFormat.KEY_MIME));
			decoder.configure(inFormat, null, null, 0);
			decoder.start();
			out = new BufferedOutputStream(new FileOutputStream(dst));

			int max = (int) (endMs - startMs);
			MediaCodec.BufferInfo decInfo = new MediaCodec.BufferInfo();
			MediaCodec.BufferInfo encInfo = new MediaCodec.BufferInfo();
			boolean inputDone = false;
			boolean decodeDone = false;
			boolean encodeDone = false;
			// A decoded buffer not yet wholly handed to the encoder.
			ByteBuffer pcm = null;
			int pcmIndex = -1;
			boolean pcmLast = false;
			long pcmBytes = 0;
			int frequency = -1;
			while (!encodeDone)
			{
				if (!inputDone)
				{
					int index = decoder.dequeueInputBuffer(TIMEOUT_US);
					if (index >= 0)
					{
						ByteBuffer buffer = decoder.getInputBuffer(index);
						int size = extractor.readSampleData(buffer, 0);
						long time = extractor.getSampleTime();
						if (size < 0 || time > endUs)
						{
							decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							inputDone = true;
						}
						else
						{
							decoder.queueInputBuffer(index, 0, size, time, 0);
							listener.onProgress(max, (int) Math.max(0, Math.min(max, time / 1000 - startMs)));
							extractor.advance();
						}
					}
				}
				if (pcm == null && !decodeDone)
				{
					int index = decoder.dequeueOutputBuffer(decInfo, TIMEOUT_US);
					if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
					{
						// The decoder may output another rate or channel count than the source states.
						MediaFormat f = decoder.getOutputFormat();
						if (f.containsKey(MediaFormat.KEY_SAMPLE_RATE))
							sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
						if (f.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
							channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
					}
					else if (index >= 0)
					{
						if (encoder == null)
						{
							frequency = frequencyIndex(sampleRate);
							MediaFormat f = MediaFormat.createAudioFormat(AAC, sampleRate, channels);
							f.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
							f.setInteger(MediaFormat.KEY_BIT_RATE, bitrate * 1000);
							encoder = MediaCodec.createEncoderByType(AAC);
							encoder.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
							encoder.start();
						}
						pcm = decoder.getOutputBuffer(index);
						pcm.position(decInfo.offset);
						pcm.limit(decInfo.offset + decInfo.size);
						pcmIndex = index;
						pcmLast = (decInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
					}
				}
				if (pcm != null)
				{
					int index = encoder.dequeueInputBuffer(TIMEOUT_US);
					if (index >= 0)
					{
						ByteBuffer buffer = encoder.getInputBuffer(index);
						buffer.clear();
						int n = Math.min(pcm.remaining(), buffer.remaining());
						ByteBuffer part = pcm.duplicate();
						part.limit(pcm.position() + n);
						buffer.put(part);
						pcm.position(pcm.position() + n);
						// 16-bit PCM: the time follows from the bytes already fed.
						long time = pcmBytes * 1000000L / (sampleRate * channels * 2);
						pcmBytes += n;
						boolean done = !pcm.hasRemaining();
						encoder.queueInputBuffer(index, 0, n, time, done && pcmLast ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
						if (done)
						{
							decoder.releaseOutputBuffer(pcmIndex, false);
							pcm = null;
							decodeDone = pcmLast;
						}
					}
				}
				while (encoder != null)
				{
					int index = encoder.dequeueOutputBuffer(encInfo, TIMEOUT_US);
					if (index == MediaCodec.INFO_TRY_AGAIN_LATER)
						break;
					if (index < 0)
						continue;
					ByteBuffer buffer = encoder.getOutputBuffer(index);
					// The codec config (AudioSpecificConfig) has no place in an ADTS stream.
					if ((encInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && encInfo.size > 0)
					{
						byte[] frame = new byte[encInfo.size];
						buffer.position(encInfo.offset);
						buffer.limit(encInfo.offset + encInfo.size);
						buffer.get(frame);
						out.write(adtsHeader(frame.length + 7, frequency, channels));
						out.write(frame);
					}
					encoder.releaseOutputBuffer(index, false);
					if ((encInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					{
						encodeDone = true;
						break;
					}
				}
			}
			listener.onProgress(max, max);
		}
		finally
		{
			if (out != null)
				out.close();
			if (encoder != null)
				encoder.release();
			if (decoder != null)
				decoder.release();
			extractor.release();
		}
	}

	private static int frequencyIndex(int sampleRate) throws IOException
	{
		for (int i = 0; i < SAMPLE_RATES.length; i++)
		{
			if (SAMPLE_RATES[i] == sampleRate)
				return i;
		}
		throw new IOException("no ADTS index for sample rate " + sampleRate);
	}

	// 7-byte ADTS header without CRC for one AAC LC frame; length counts the header too.
	private static byte[] adtsHeader(int length, int frequency, int channels)
	{
		byte[] h = new byte[7];
		h[0] = (byte) 0xFF;
		h[1] = (byte) 0xF1;
		h[2] = (byte) (((MediaCodecInfo.CodecProfileLevel.AACObjectLC - 1) << 6) | (frequency << 2) | (channels >> 2));
		h[3] = (byte) (((channels & 3) << 6) | ((length >> 11) & 3));
		h[4] = (byte) ((length >> 3) & 0xFF);
		h[5] = (byte) (((length & 7) << 5) | 0x1F);
		h[6] = (byte) 0xFC;
		return h;
	}
}
