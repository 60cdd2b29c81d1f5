package com.my.texttomp3.base.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.File;
import java.io.FileInputStream;

/**
 * Plays a raw PCM file (s16le, 16 kHz, mono) through AudioTrack on its own thread. The file may
 * still be growing: at its end the player waits for more data, and ends once the file has been
 * moved away or has not grown for GROW_WAIT_MS. Listener calls arrive on the player thread, except
 * onPlayStop, which arrives on the thread calling stop().
 */
public class PcmPlayer {

    public interface PlayListener {
        void onPlayStart();

        void onPlayError(String error);

        void onPlayComplete();

        void onPlayStop();
    }

    public interface PcmCallback {
        void onPcmData(byte[] data);
    }

    private static final int SAMPLE_RATE = 16000;
    private static final long GROW_WAIT_MS = 1000;

    private final PlayListener listener;
    private volatile Thread playThread;

    public PcmPlayer(Context context, PlayListener listener) {
        this.listener = listener;
    }

    public void play(String path) {
        play(path, null);
    }

    public void play(final String path, final PcmCallback callback) {
        stopThread();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                playFile(path, callback);
            }
        }, "PcmPlayer");
        playThread = thread;
        thread.start();
    }

    public boolean isPlaying() {
        return playThread != null;
    }

    public void stop() {
        if (stopThread()) {
            listener.onPlayStop();
        }
    }

    private boolean stopThread() {
        Thread thread = playThread;
        playThread = null;
        if (thread == null) {
            return false;
        }
        thread.interrupt();
        try {
            thread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    private boolean isCurrent() {
        return playThread == Thread.currentThread();
    }

    private void playFile(String path, PcmCallback callback) {
        File file = new File(path);
        int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = null;
        try (FileInputStream in = new FileInputStream(file)) {
            track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            track.play();
            listener.onPlayStart();
            byte[] buffer = new byte[bufferSize];
            long idleSince = 0;
            boolean moved = false;
            while (isCurrent()) {
                int count = in.read(buffer);
                if (count > 0) {
                    idleSince = 0;
                    track.write(buffer, 0, count);
                    if (callback != null) {
                        byte[] data = new byte[count];
                        System.arraycopy(buffer, 0, data, 0, count);
                        callback.onPcmData(data);
                    }
                    continue;
                }
                // At the end of the data: a file still in place may grow further; a moved file
                // is read once more to its end.
                if (moved) {
                    break;
                }
                moved = !file.exists();
                long now = System.currentTimeMillis();
                if (idleSince == 0) {
                    idleSince = now;
                }
                if (moved) {
                    continue;
                }
                if (now - idleSince >= GROW_WAIT_MS) {
                    break;
                }
                Thread.sleep(20);
            }
            if (isCurrent()) {
                playThread = null;
                listener.onPlayComplete();
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (Exception e) {
            if (isCurrent()) {
                playThread = null;
                listener.onPlayError(e.getMessage());
            }
        } finally {
            if (track != null) {
                try {
                    track.stop();
                } catch (IllegalStateException e) {
                    // not started
                }
                track.release();
            }
        }
    }
}
