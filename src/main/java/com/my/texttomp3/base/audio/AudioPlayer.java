/*
 * Uses a fresh MediaPlayer for each play() call: the previous one is reset and released, the new
 * one gets the stored volume and three listeners, is prepared asynchronously and starts itself
 * once prepared. Setup failures and playback errors are both reported as onCompleted, and pause()
 * and stop() both report onPaused, so the four callbacks cover more outcomes than their names
 * suggest.
 */
package com.my.texttomp3.base.audio;

import android.media.MediaPlayer;

/**
 * Plays one audio file or URL at a time through MediaPlayer (voice samples, background music).
 * Listener calls arrive on the thread that created the player.
 */
public class AudioPlayer {

    public interface PlayerListener {
        void onLoading();

        void onReady();

        void onCompleted();

        void onPaused();
    }

    private MediaPlayer mediaPlayer;
    private PlayerListener listener;
    /**
     * Kept so a volume set between plays applies to the next player.
     */
    private float volume = 1.0f;

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public void play(String path) {
        release();
        if (listener != null) {
            listener.onLoading();
        }
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setVolume(volume, volume);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                if (listener != null) {
                    listener.onReady();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (listener != null) {
                    listener.onCompleted();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (listener != null) {
                    listener.onCompleted();
                }
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener and onCompleted fires once.
                return true;
            }
        });
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (Exception e) {
            // A failed setDataSource or prepareAsync leaves no player behind.
            release();
            if (listener != null) {
                listener.onCompleted();
            }
        }
    }

    public boolean isPlaying() {
        try {
            // MediaPlayer.isPlaying throws IllegalStateException in some states; that counts as
            // not playing.
            return mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
        }
        // onPaused is reported even when nothing was playing.
        if (listener != null) {
            listener.onPaused();
        }
    }

    public void stop() {
        release();
        if (listener != null) {
            listener.onPaused();
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            try {
                // mediaPlayer is nulled even if reset or release throws, so the next play starts
                // clean.
                mediaPlayer.reset();
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer = null;
        }
    }
}
