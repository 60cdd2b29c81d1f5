// Stand-in for the IdealRecorder over android.media.AudioRecord. A recording is written to the
// file as a WAV (44-byte header, then PCM s16le) on its own thread.
package tech.oom.idealrecorder;

import android.media.AudioRecord;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records on a background thread: start first stops any running recording, snapshots path, config,
 * listener and time limit, and the thread reads AudioRecord into the file until stop clears
 * recordThread or the byte limit is reached. It then writes the WAV header and reports success or
 * failure to the listener.
 */
public class IdealRecorder {

    /** Record config: audio source, sample rate, channel config, audio format. */
    public static class RecordConfig {
        final int audioSource;
        final int sampleRate;
        final int channelConfig;
        final int audioFormat;

        public RecordConfig(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
            this.audioSource = audioSource;
            this.sampleRate = sampleRate;
            this.channelConfig = channelConfig;
            this.audioFormat = audioFormat;
        }
    }

    private static final IdealRecorder instance = new IdealRecorder();

    private String path;
    private RecordConfig config = new RecordConfig(1, 16000, 16, 2);
    private long maxTime = Long.MAX_VALUE;
    private StatusListener listener;
    private volatile Thread recordThread;

    public static IdealRecorder getInstance() {
        return instance;
    }

    public void setRecordFilePath(String path) {
        this.path = path;
    }

    public IdealRecorder setRecordConfig(RecordConfig config) {
        this.config = config;
        return this;
    }

    public IdealRecorder setMaxRecordTime(long maxTime) {
        this.maxTime = maxTime;
        return this;
    }

    /**
     * The interval is ignored and onVoiceVolume is never called in this stub, whereas the library
     * reports volume to the listener at this interval.
     */
    public IdealRecorder setVolumeInterval(long volumeInterval) {
        return this;
    }

    public void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    /** Starts recording into the current path; a recording still running is stopped first. */
    public void start() {
        stop();
        final String file = path;
        final RecordConfig cfg = config;
        final StatusListener l = listener;
        final long max = maxTime;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(file, cfg, l, max);
            }
        }, "IdealRecorder");
        recordThread = thread;
        thread.start();
    }

    /** Stops recording and waits until the file is complete. */
    public void stop() {
        Thread thread = recordThread;
        recordThread = null;
        if (thread != null) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void record(String file, RecordConfig cfg, StatusListener l, long max) {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(cfg.sampleRate, cfg.channelConfig, cfg.audioFormat), 1280);
        AudioRecord audioRecord = null;
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
            out.write(new byte[44]);
            audioRecord = new AudioRecord(cfg.audioSource, cfg.sampleRate, cfg.channelConfig, cfg.audioFormat, bufferSize);
            audioRecord.startRecording();
            if (l != null) {
                l.onStartRecording();
            }
            long dataLength = 0;
            long maxBytes = max * cfg.sampleRate * 2 / 1000;
            while (recordThread == Thread.currentThread() && dataLength < maxBytes) {
                short[] samples = new short[bufferSize / 2];
                int count = audioRecord.read(samples, 0, samples.length);
                if (count < 0) {
                    throw new IllegalStateException("AudioRecord read " + count);
                }
                ByteBuffer bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
                bytes.asShortBuffer().put(samples, 0, count);
                out.write(bytes.array());
                dataLength += count * 2;
                if (l != null && count > 0) {
                    l.onRecordData(samples, count);
                }
            }
            out.seek(0);
            com.iflytts.codec.WavHeaderWriter.writeHeader(out, (int) dataLength, 1, cfg.sampleRate, 16);
            if (l != null) {
                l.onStopRecording();
                l.onFileSaveSuccess(file);
            }
        } catch (Exception e) {
            if (l != null) {
                l.onFileSaveFailed(String.valueOf(e.getMessage()));
            }
        } finally {
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (IllegalStateException e) {
                    // never started
                }
                audioRecord.release();
            }
        }
    }
}
