/*
 * Decodes the audio at sourcePath into outputPath and, when the decoded format is not 16000 Hz
 * mono, rewrites the output at 16000 Hz. The decoder's success callback reads the format, reports
 * 5 percent and calls resample. For stereo, resample splits the data into left and right raw
 * files, gives each a WAV header with convertToWav, and hands both to the resampler. Once stopped
 * is set, the listener gets no further callbacks and resample deletes its outputs.
 */
package com.my.texttomp3.ui.tts;

import android.os.Environment;
import android.os.Handler;

import com.iflytts.codec.AudioDecoder;
import com.iflytts.codec.AudioResample;
import com.iflytts.codec.WavFormat;
import com.iflytts.codec.WavHeaderWriter;
import com.iflytts.codec.WavReader;
import com.my.utils.AppUtils;
import com.my.utils.FileNames;
import com.my.utils.FileUtils2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioConvertTask implements Runnable {

    private String sourcePath;
    private String outputPath;
    private String expectedName;
    private ConvertListener listener;
    /**
     * Set in onSuccess from the file's header; resample and convertToWav read it, so they cannot
     * run before decoding succeeds.
     */
    private WavFormat sourceFormat;
    private int progress;
    private boolean running = false;
    private Handler handler = null;
    /**
     * Once true, the copy and split loops end early, every notify call is dropped, and resample
     * deletes its output files.
     */
    private boolean stopped = false;

    public AudioConvertTask(String sourcePath, String outputPath, ConvertListener listener, String expectedName) {
        this.sourcePath = sourcePath;
        this.outputPath = outputPath;
        this.listener = listener;
        this.expectedName = expectedName;
    }

    /**
     * Gives a raw 16-bit mono PCM file a WAV header in place: the data is copied into file +
     * ".wav", and that file then takes the original name. The sample rate comes from sourceFormat.
     */
    private void convertToWav(String file) throws Exception {
        // 文件格式为：PCM整型单声道音频
        int bufSize = 1024 * 40;
        byte[] buffer = new byte[bufSize];
        long availableSize = AppUtils.getAvailableSize( Environment.getExternalStorageDirectory().getAbsolutePath());
        File fin = new File(file);
        // For a 100000-byte input, 100044 bytes must be free, and free space exactly equal to that
        // still fails.
        long needSize = fin.length() + 44;  // wav头为44个字节

        // 判断存储空间是否足够
        if (availableSize <= needSize) {
            notifyError(-2);
            // Setting stopped after notifyError lets this -2 error through but silences everything
            // reported after it.
            stopped = true;
            return;
        }
        try (FileInputStream fis = new FileInputStream(file);
             RandomAccessFile rndFile = new RandomAccessFile(file + ".wav","rw")) {
            // The header's data size is the raw file length, with 1 channel and 16 bits per sample
            // fixed.
            WavHeaderWriter.writeHeader(rndFile, (int)fin.length(), 1, this.sourceFormat.getSampleRate(), 16);
            int len = fis.read( buffer );
            while (len > 0 && !stopped ) {
                rndFile.seek( rndFile.length() );
                rndFile.write( buffer, 0, len);
                if ( stopped ) {
                    break;
                }
                len = fis.read( buffer );
            }
        }
        File wavFile = new File(file+".wav");
        // Deleting first lets renameTo put the WAV at the original path, so callers keep using the
        // same name.
        fin.delete();
        wavFile.renameTo(fin);
    }

    private void startDecode() {
        AudioDecoder.decode( sourcePath, outputPath, new AudioDecoder.DecodeListener() {
            @Override
            public void onSuccess() {
                int resampleResult = 0;
                File source = new File( sourcePath );
                WavReader reader = new WavReader();
                WavFormat format = reader.read( source );
                sourceFormat = format;
                notifyProgress(5);
                // Output that is already 16000 Hz mono is kept as decoded; any other rate or
                // channel count goes through resample.
                if( format.getSampleRate() != 16000 || format.getChannels() != 1 ) {
                    resampleResult = resample();
                }
                // A non-zero result discards the decoded output and reports -4. With stopped set,
                // notifyComplete reports nothing.
                if( 0 == resampleResult ) {
                    notifyComplete();
                } else {
                    FileUtils2.deleteFile( outputPath );
                    notifyError( -4 );
                }
            }

            @Override
            public void onFailure() {
                notifyError( -3 );
            }
        } );
    }

    /**
     * Returns the resampler's result, or 0 when nothing ran. Exceptions are logged and return -1.
     * On success the resampled file replaces outputPath.
     */
    private int resample() {
        int result = 0;
        // The resampler writes to a sibling file, which is renamed over outputPath only on
        // success.
        String resamplePath = outputPath + ".resample";
        FileOutputStream out1 = null, out2 = null;
        FileInputStream input = null;
        try {
            if( sourceFormat.getChannels() == 1 ) {
                convertToWav( outputPath );
                result = AudioResample.resampleMono( outputPath, 16000, resamplePath );
            } else {
                String tempPath1 = outputPath + ".left", tempPath2 = outputPath + ".right";
                // The channel buffer is half the size of the stereo buffer because each read is
                // split into two halves, one per channel.
                byte[] stereoBuffer = new byte[0xa000];
                byte[] channelBuffer = new byte[0x5000];
                input = new FileInputStream( outputPath );
                out1 = new FileOutputStream( tempPath1 );
                out2 = new FileOutputStream( tempPath2 );
                int len = input.read( stereoBuffer );
                // 将交错的立体声数据拆分为左右两个声道
                do {
                    // Each 4-byte frame holds a 2-byte left sample and then a 2-byte right sample.
                    // A full read of 40960 bytes gives len 20480 bytes per channel and dstLen
                    // 10240 samples.
                    len /= 2;
                    int dstLen = len / 2;
                    for (int i = 0; i < dstLen; i++) {
                        channelBuffer[i * 2] = stereoBuffer[i * 4];
                        channelBuffer[i * 2 + 1] = stereoBuffer[i * 4 + 1];
                    }
                    out1.write( channelBuffer, 0, len );
                    for (int i = 0; i < dstLen; ++i) {
                        channelBuffer[i * 2] = stereoBuffer[i * 4 + 2];
                        channelBuffer[i * 2 + 1] = stereoBuffer[i * 4 + 3];
                    }
                    out2.write( channelBuffer, 0, len );
                    len = input.read( stereoBuffer );
                } while (len > 0 && !stopped);
                convertToWav( tempPath1 );
                convertToWav( tempPath2 );
                // A stop during splitting or in convertToWav skips the stereo resampler and leaves
                // result at 0; the rename below then also checks stopped.
                if( !stopped ) {
                    result = AudioResample.resampleStereo( tempPath1, tempPath2, 16000, resamplePath );
                }
                out1.close();
                out2.close();
                input.close();
                File tempWavFile = new File( tempPath1 );
                if( tempWavFile.exists() ) {
                    tempWavFile.delete();
                }
                tempWavFile = new File( tempPath2 );
                if( tempWavFile.exists() ) {
                    tempWavFile.delete();
                }
            }
            if( 0 == result && !stopped ) {
                File resampleFile = new File( resamplePath );
                File sourceFile = new File( outputPath );
                sourceFile.delete();
                resampleFile.renameTo( sourceFile );
            }
        } catch( FileNotFoundException e ) {
            e.printStackTrace();
            result = -1;
        } catch( IOException e ) {
            e.printStackTrace();
            result = -1;
        } catch( Exception e ) {
            e.printStackTrace();
            result = -1;
        } finally {
            // Closing again here releases the streams when an exception cuts the split short;
            // closing an already closed stream has no effect.
            try {
                if( null != input ) {
                    input.close();
                }
                if( null != out1 ) {
                    out1.close();
                }
                if( null != out2 ) {
                    out2.close();
                }
                if( stopped ) {
                    File sourceFile = new File( outputPath );
                    if( sourceFile.exists() ) {
                        sourceFile.delete();
                    }
                    sourceFile = new File( resamplePath );
                    if( sourceFile.exists() ) {
                        sourceFile.delete();
                    }
                }
            } catch( IOException e ) {
                e.printStackTrace();
            }
        }
        return result;
    }

    protected void notifyComplete() {
        // A call reaches the listener only when one is set and the task has not stopped; progress
        // is passed along unchanged.
        if( !stopped && null != listener) {
            listener.onComplete( outputPath, progress );
        }
    }

    protected void notifyProgress(int percent) {
        if( null != listener && !stopped) {
            listener.onProgress(percent, 100, progress );
        }
    }

    protected void notifyError(int err) {
        if( null != listener && !stopped) {
            listener.onError( err, progress );
        }
    }

    @Override
    public void run() {
        // The file name taken from sourcePath must match expectedName, ignoring case. A null
        // expectedName skips the check, and a null name fails with -3 before any decoding.
        String actualName = FileNames.getFileName( sourcePath );
        if( actualName == null || ( expectedName != null
                && !actualName.equalsIgnoreCase( expectedName ) ) ) {
            notifyError( -3 );
            return;
        }
        startDecode();
    }

    public interface ConvertListener {
        void onError(int errorCode, int progress);
        void onProgress(int percent, int total, int progress);
        void onComplete(String outputPath, int progress);
    }
}
