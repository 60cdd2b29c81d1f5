package com.my.texttomp3.tts;

import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Reads PCM s16le levels and LRC times for the TTS tests. */
final class TtsAudio {
	private TtsAudio() {
	}

	static double rms(byte[] pcm) {
		ByteBuffer b = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
		double sum = 0;
		int n = pcm.length / 2;
		for (int i = 0; i < n; i++) {
			double s = b.getShort();
			sum += s * s;
		}
		return n == 0 ? 0 : Math.sqrt(sum / n);
	}

	/** An AudioTrack write is the app's PcmPlayer's, not another screen's player (those may still run from earlier tests). */
	static boolean byPcmPlayer() {
		return "PcmPlayer".equals(Thread.currentThread().getName());
	}

	/** Adds the bytes the app's PcmPlayer writes to played[0]; the caller removes the returned listener. */
	static ShadowAudioTrack.OnAudioDataWrittenListener countPlayed(long[] played) {
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			if (byPcmPlayer()) {
				played[0] += data.length;
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		return listener;
	}

	/** "[mm:ss.cc]text" to milliseconds. */
	static long lrcMillis(String line) {
		String[] t = line.substring(1, line.indexOf(']')).split("[:.]");
		return Long.parseLong(t[0]) * 60000 + Long.parseLong(t[1]) * 1000 + Long.parseLong(t[2]) * 10;
	}
}
