// Stand-in for the IdealRecorder (scrambled names) over android.media.AudioRecord: b() the shared
// recorder, a(path) record file, a(config) record config, a(long) max record time (ms), b(long)
// volume interval, a(listener) status listener, e() start, f() stop. A recording is written to the
// file as a WAV (44-byte header, then PCM s16le) on its own thread.
package tech.oom.idealrecorder;

import android.media.AudioRecord;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class a_2 {

    /** Record config: audio source, sample rate, channel config, audio format. */
    public static class b_2 {
        final int audioSource;
        final int sampleRate;
        final int channelConfig;
        final int audioFormat;

        public b_2(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
            this.audioSource = audioSource;
            this.sampleRate = sampleRate;
            this.channelConfig = channelConfig;
            this.audioFormat = audioFormat;
        }
    }

    private static final a_2 instance = new a_2();

    private String path;
    private b_2 config = new b_2(1, 16000, 16, 2);
    private long maxTime = Long.MAX_VALUE;
    private tech.oom.idealrecorder.b_2 listener;
    private volatile Thread recordThread;

    public static a_2 b() {
        return instance;
    }

    public void a(String path) {
        this.path = path;
    }

    public a_2 a(b_2 config) {
        this.config = config;
        return this;
    }

    public a_2 a(long maxTime) {
        this.maxTime = maxTime;
        return this;
    }

    public a_2 b(long volumeInterval) {
        return this;
    }

    public void a(tech.oom.idealrecorder.b_2 listener) {
        this.listener = listener;
    }

    /** Starts recording into the current path; a recording still running is stopped first. */
    public void e() {
        f();
        final String file = path;
        final b_2 cfg = config;
        final tech.oom.idealrecorder.b_2 l = listener;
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
    public void f() {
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

    private void record(String file, b_2 cfg, tech.oom.idealrecorder.b_2 l, long max) {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(cfg.sampleRate, cfg.channelConfig, cfg.audioFormat), 1280);
        AudioRecord audioRecord = null;
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
            out.write(new byte[44]);
            audioRecord = new AudioRecord(cfg.audioSource, cfg.sampleRate, cfg.channelConfig, cfg.audioFormat, bufferSize);
            audioRecord.startRecording();
            if (l != null) {
                l.a();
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
                    l.a(samples, count);
                }
            }
            out.seek(0);
            com.iflytts.codec.WavHeaderWriter.writeHeader(out, (int) dataLength, 1, cfg.sampleRate, 16);
            if (l != null) {
                l.b();
                l.b(file);
            }
        } catch (Exception e) {
            if (l != null) {
                l.a(String.valueOf(e.getMessage()));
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
