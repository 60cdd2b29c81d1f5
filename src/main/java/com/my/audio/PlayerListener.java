package com.my.audio;

/**
 * Playback events of {@link AudioPlayer}, delivered on the main thread.
 */
public interface PlayerListener {
	void onPlaybackStarted();

	void onPlaybackPaused();

	void onPlaybackStopped();

	void onPlaybackCompleted();

	void onError(int errCode, int extra);
}
