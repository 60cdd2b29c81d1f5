/*
 * Builds one output audio file from a single source file on a worker thread: optional leading
 * silence, then the source bytes repeated repeatCount times with silence blocks between copies.
 * The write loop is bounded by a byte budget derived from the expected total duration at 32 bytes
 * per millisecond, and it also stops when the cancelled flag is set. On success the listener gets
 * onFinished, on an I/O error onFailed, and both streams are closed in the finally block.
 */
package com.my.texttomp3.ui.tts;

import com.my.utils.audio.TaskThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 将音频重复repeatCount次，每次之间停顿silenceSeconds秒，开头停顿leadSeconds秒
 */

public class AudioConcatTask extends TaskThread {

    private String sourcePath, outputPath;
    private int repeatCount, silenceSeconds, leadSeconds;
    private TaskListener listener;
    /**
     * Set by computeDuration at the start of run and used only to derive the byte budget.
     */
    private double totalDurationMs;//只计算跟音频拼接相关的时间
    private double audioDurationMs;//音频本身的时长，后面做拼接用
    private boolean cancelled;

    public AudioConcatTask(String sourcePath, int repeatCount ,int silenceSeconds, int leadSeconds, String outputPath, TaskListener listener,double audioDurationMs) {
        this.sourcePath = sourcePath;
        this.repeatCount = repeatCount;
        this.silenceSeconds = silenceSeconds;
        this.leadSeconds = leadSeconds;
        this.outputPath = outputPath;
        this.listener = listener;
        this.audioDurationMs = audioDurationMs;
    }

    /**
     * With leadSeconds 2, audioDurationMs 3000, repeatCount 3 and silenceSeconds 1, this gives
     * 2000 + 9000 + 1000*2 = 13000 ms; the silence term is negative when repeatCount is 0.
     */
    private void computeDuration() {
        //总时长=leadSeconds*1000+audioDurationMs*repeatCount+(silenceSeconds*1000)*(repeatCount-1)
        totalDurationMs = leadSeconds * 1000 + audioDurationMs * repeatCount + (silenceSeconds * 1000) * (repeatCount - 1);
    }

    /**
     * Replaces any listener given to the constructor and clears the cancel flag before starting
     * the thread.
     */
    public void startWithListener(TaskListener listener) {
        this.listener = listener;
        cancelled = false;
        start();
    }

    @Override
    public void run() {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(sourcePath);
            computeDuration();
            // For the 13000 ms example this is 416000 bytes; the cast drops any fraction.
            int totalBytes = (int) (32 * totalDurationMs);//ms * 16000Hz * 16bits / 8 = ms * 32
            int streamTotalRead = 0;
            File output = new File(outputPath);
            if (output.exists()) {
                output.delete();
            }
            // Opened with append false, so even if the delete above fails the file is truncated.
            fos = new FileOutputStream(outputPath, false);
            // 16000 bytes is 500 ms of audio, so each silence block also covers half a second.
            byte[] buffer = new byte[32 * 500];
            int segLength = buffer.length;
            byte[] silence = new byte[segLength];
            for (int i = 0; i < silence.length; i++) {
                silence[i] = 0;
            }
            // The whole lead, repeat and gap sequence is written again if the counter is still
            // below the budget after a pass.
            while (!cancelled && streamTotalRead < totalBytes) {
                if (leadSeconds > 0) {
                    // Whole seconds are multiples of 32000 bytes, so the division has no
                    // remainder; for example 2 seconds gives 64000 / 16000 = 4 blocks.
                    int cycle = leadSeconds * 1000 * 32 / segLength;
                    for (int i = 0; i < cycle; i++) {
                        fos.write(silence);
                        streamTotalRead += segLength;
                    }
                }
                for (int i = 0; i < repeatCount; i++) {
                    // The source is reopened for each copy so that reading starts again from its
                    // first byte.
                    if (fis != null) {
                        fis.close();
                        fis = null;
                    }
                    fis = new FileInputStream(sourcePath);
                    int k = fis.read(buffer);
                    while (k > 0) {
                        fos.write(buffer, 0, k);
                        streamTotalRead += buffer.length;
                        k = fis.read(buffer);
                    }
                    // Gaps go only between copies, so none follows the last one.
                    if (i < repeatCount - 1 && silenceSeconds > 0) {
                        int cycle = silenceSeconds * 1000 * 32 / segLength;//1秒钟16000个采样，每个采样是两个字节,故每秒32000个字节
                        for (int j = 0; j < cycle; j++) {
                            fos.write(silence);
                            streamTotalRead += segLength;
                        }
                    }
                }
            }
            if (cancelled) {
                // On cancel, the partial file is only marked for deletion when the JVM exits, and
                // onFinished is not called.
                new File(outputPath).deleteOnExit();
            } else if (listener != null) {
                listener.onFinished();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if(listener != null) {
                listener.onFailed();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if(listener != null) {
                listener.onFailed();
            }
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
