// Stand-in for RecMicToMp3, the microphone recorder and MP3 (LAME) encoder the app's AudioRecorder uses.
package com.jalbelia.dailycouple;

import java.io.FileOutputStream;
import java.io.IOException;

import android.util.Log;

/**
 * A recorder with no microphone: between start() and stop() it hears silence, and stop() leaves
 * that silence at the file path as MPEG Layer III frames (mono, lowest bit rate), about as many
 * as the time recorded, at most MAX_SECONDS.
 */
public class RecMicToMp3 {
	private static final int MAX_SECONDS = 30;
	private static final int MIN_FRAMES = 3;
	// Sample rates by MPEG version (header bits 11 = MPEG-1, 10 = MPEG-2, 00 = MPEG-2.5), in header index order.
	private static final int[][] SAMPLE_RATES = { { 44100, 48000, 32000 }, { 22050, 24000, 16000 }, { 11025, 12000, 8000 } };
	private static final int[] VERSION_BITS = { 3, 2, 0 };

	private final String mFilePath;
	private final int mSampleRate;
	private final byte[] mFrame;
	private final int mSamplesPerFrame;
	private long mStartTime = -1;

	public RecMicToMp3(String filePath, int sampleRate) {
		int version = -1;
		int rateIndex = -1;
		for (int v = 0; v < SAMPLE_RATES.length; v++) {
			for (int r = 0; r < 3; r++) {
				if (SAMPLE_RATES[v][r] == sampleRate) {
					version = v;
					rateIndex = r;
				}
			}
		}
		if (version < 0)
			throw new IllegalArgumentException("Unsupported sample rate " + sampleRate);
		mFilePath = filePath;
		mSampleRate = sampleRate;

		// Bit rate index 1: 32 kbit/s for MPEG-1, 8 kbit/s for MPEG-2 and 2.5.
		boolean mpeg1 = version == 0;
		int bitRate = mpeg1 ? 32000 : 8000;
		mSamplesPerFrame = mpeg1 ? 1152 : 576;
		mFrame = new byte[(mSamplesPerFrame / 8) * bitRate / sampleRate];
		mFrame[0] = (byte) 0xFF;
		// sync, version, layer III (01), no CRC
		mFrame[1] = (byte) (0xE0 | (VERSION_BITS[version] << 3) | (1 << 1) | 1);
		// bit rate index 1, sample rate index, no padding
		mFrame[2] = (byte) ((1 << 4) | (rateIndex << 2));
		// mono, no emphasis
		mFrame[3] = (byte) 0xC0;
		// The side information and main data stay zero: every granule is silence.
	}

	/** Starts a recording; ignored while one is running. */
	public synchronized void start() {
		if (mStartTime < 0)
			mStartTime = System.currentTimeMillis();
	}

	/** Ends the recording and writes the file; does nothing when not recording. */
	public synchronized void stop() {
		if (mStartTime < 0)
			return;
		long millis = Math.min(System.currentTimeMillis() - mStartTime, MAX_SECONDS * 1000L);
		mStartTime = -1;
		long frames = Math.max(MIN_FRAMES, millis * mSampleRate / 1000 / mSamplesPerFrame);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(mFilePath);
			for (long i = 0; i < frames; i++)
				out.write(mFrame);
		} catch (IOException e) {
			Log.w("RecMicToMp3", "Cannot write " + mFilePath, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
