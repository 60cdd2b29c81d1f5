// Stand-in for the SoundTouch JNI wrapper: changes the tempo of a WAV file (pitch kept) by handing
// the work to Debian's `soundstretch` (-tempo=).
package com.my.texttomp3.base.soundtouch;

public class SoundTouch {
    private float speed = 1.0f;

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /** Returns 0 on success, -1 on failure. */
    public int processFile(String inputFile, String outputFile) {
        try {
            Process process = new ProcessBuilder("soundstretch", inputFile, outputFile,
                    "-tempo=" + Math.round((speed - 1.0f) * 100), "-speech")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return process.waitFor() == 0 ? 0 : -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
