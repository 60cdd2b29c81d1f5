/*
 * Streams a raw PCM file to an AudioTrack from a worker thread, starting at a clamped millisecond
 * offset. play() halts any earlier thread, derives the byte rate and duration from the config and
 * the file length, then starts run(), which writes 100 ms chunks and publishes the position.
 * Ownership of playback rests on playThread: halt() clears it and interrupts the old thread, and
 * the worker compares playThread with itself, so a superseded thread stops without posting
 * completion or error. Events go through notify(), which checks the listener only when the posted
 * task runs, so events still queued after release() are dropped.
 */
package com.my.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.my.audio.config.AudioConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays a raw PCM file through AudioTrack on its own thread. Positions and durations are in ms;
 * listener calls arrive on the main thread.
 */
public class AudioPlayer {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private PlayerListener listener;
	private volatile PlayState state = PlayState.IDLE;
	private volatile int position;
	private int duration;
	private Thread playThread;

	public void setPlayerListener(PlayerListener listener) {
		this.listener = listener;
	}

	public synchronized void play(final AudioConfig config) {
		halt(PlayState.STOPPED);
		// Integer byte rate per ms, truncated: 16 kHz mono 16-bit gives 16000 * 1 * 16 / 8 / 1000
		// = 32.
		final int bytesPerMs = config.getSampleRate() * config.getChannels() * config.getBitsPerSample() / 8 / 1000;
		File file = new File(String.valueOf(config.getSource()));
		if (!file.isFile()) {
			notify(() -> listener.onError(-1, 0));
			return;
		}
		duration = (int) (file.length() / bytesPerMs);
		// Clamped into 0..duration, so a start of 5000 on a 3000 ms file begins at 3000 and a
		// negative start begins at 0.
		position = Math.max(0, Math.min(config.getStartPosition(), duration));
		state = PlayState.PLAYING;
		playThread = new Thread(() -> run(config, bytesPerMs), "AudioPlayer");
		playThread.start();
		notify(() -> listener.onPlaybackStarted());
	}

	private void run(AudioConfig config, int bytesPerMs) {
		Thread self = Thread.currentThread();
		int channelMask = config.getChannels() == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int encoding = config.getBitsPerSample() == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		int minSize = AudioTrack.getMinBufferSize(config.getSampleRate(), channelMask, encoding);
		// With 32 bytes/ms a chunk is 3200 bytes, and the track buffer is at least one chunk.
		int chunk = bytesPerMs * 100; // 100 ms per write
		AudioTrack track = null;
		try (FileInputStream in = new FileInputStream(config.getSource())) {
			track = new AudioTrack(AudioManager.STREAM_MUSIC, config.getSampleRate(), channelMask, encoding,
					Math.max(minSize, chunk), AudioTrack.MODE_STREAM);
			track.play();
			int startMs = position;
			// The cast to long keeps startMs * bytesPerMs from overflowing int on long offsets.
			in.skip((long) startMs * bytesPerMs);
			long startClock = System.nanoTime() / 1000000;
			byte[] buf = new byte[chunk];
			int n;
			long written = 0;
			// Ends at end of file or as soon as halt() has replaced playThread.
			while (playThread == self && (n = in.read(buf)) > 0) {
				track.write(buf, 0, n);
				written += n;
				// keep the position in step with the clock where write() does not block
				long ahead = written / bytesPerMs - (System.nanoTime() / 1000000 - startClock);
				// ahead is audio written minus wall time since start; at 400 ms written and 150 ms
				// elapsed it is 250, so the thread sleeps 150 ms and stays 100 ms ahead.
				if (ahead > 100) {
					Thread.sleep(ahead - 100);
				}
				// Assumes up to 100 ms is still buffered: 400 ms written reports startMs + 300,
				// never less than startMs.
				position = startMs + (int) Math.max(0, written / bytesPerMs - 100);
			}
			// Only the thread that still owns playback reports completion.
			if (playThread == self) {
				position = duration;
				state = PlayState.STOPPED;
				notify(() -> listener.onPlaybackCompleted());
			}
		} catch (IOException | RuntimeException e) {
			if (playThread == self) {
				state = PlayState.STOPPED;
				notify(() -> listener.onError(-3, 0));
			}
		} catch (InterruptedException e) {
			// stopped or paused
		} finally {
			if (track != null) {
				try {
					track.stop();
				} catch (IllegalStateException ignored) {
				}
				track.release();
			}
		}
	}

	private void notify(final Runnable event) {
		mainHandler.post(() -> {
			if (listener != null) {
				event.run();
			}
		});
	}

	/** Ends the playing thread, if any, and enters newState. */
	private synchronized boolean halt(PlayState newState) {
		Thread t = playThread;
		// Cleared before the interrupt, so the old thread's ownership check already fails when it
		// wakes.
		playThread = null;
		if (t != null) {
			t.interrupt();
		}
		// A player still IDLE stays IDLE; the return value lets pause() report only a real pause.
		boolean wasPlaying = state == PlayState.PLAYING;
		if (state != PlayState.IDLE) {
			state = newState;
		}
		return wasPlaying;
	}

	public void pause() {
		if (halt(PlayState.PAUSED)) {
			notify(() -> listener.onPlaybackPaused());
		}
	}

	public void stop() {
		halt(PlayState.STOPPED);
		// Posts onPlaybackStopped even when nothing was playing.
		position = 0;
		notify(() -> listener.onPlaybackStopped());
	}

	public void release() {
		halt(PlayState.STOPPED);
		// Clearing the listener makes notify() drop events already posted.
		listener = null;
	}

	public boolean isPlaying() {
		return state == PlayState.PLAYING;
	}

	public PlayState getState() {
		return state;
	}

	/** Length of the current file in ms. */
	public int getDuration() {
		return duration;
	}

	/** Played position in ms. */
	public int getPosition() {
		return position;
	}
}
