/*
 * Converts a 16 kHz mono 16-bit PCM file to MP3 on a background thread through the static
 * Mp3Encoder calls init, encodeBuffer, encodeFlush and unInit. convert stops and joins any earlier
 * thread before starting a new one. The worker reads PCM bytes, turns them into shorts, encodes
 * and writes each chunk, flushes the tail, closes both files and reports through EncodeListener on
 * the worker thread. A cancel seen right after init reports an error; one seen later returns
 * without a callback.
 */
package com.my.texttomp3.bl.mp3;

import com.iflytts.codec.Mp3Encoder;
import com.my.utils.BytesToShorts;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Mp3Converter {

	private EncodeThread encodeThread;
	
	private static class EncodeThread extends Thread {
		
		private String inputPath;
		private String outputPath;
		private EncodeListener listener;
		/**
		 * Set from the caller's thread and polled by the worker between steps, hence volatile.
		 */
		private volatile boolean cancelled;
		
		private void notifyError() {
			if (listener != null) {
				listener.onError();
			}
		}
		
		private void notifySuccess() {
			if (listener != null) {
				listener.onSuccess();
			}
		}
		
		public void cancel() {
			cancelled = true;
		}
		
		/**
		 * A Thread can start only once, so each instance serves one encoding; convert makes a new
		 * one each time.
		 */
		public void startEncoding(String input, String output, EncodeListener listener) {
        	this.inputPath = input;
        	this.outputPath = output;
        	this.listener = listener;
        	cancelled = false;
        	
        	start();
        }
        
		@Override
		public void run() {
			int sourceRate = 16000; // 16KHz
			int channel = 1; // 单声道
			int sample = 2; // 16位
			int pcmPerSize = 4*1024;
			
			// 开始编码
			int status = Mp3Encoder.init(channel, sourceRate,
					pcmPerSize, sample);
			if (cancelled) {
				notifyError();
				return;
			}
			if (status != 0) {
				notifyError();
				return;
			}

			FileInputStream fis = null;
			FileOutputStream fos = null;
			try {
				fis = new FileInputStream(inputPath);// 16位
				// available() is taken as the file's total byte count and bounds the loop; an
				// empty file is an error.
				int left = fis.available();
				if (left <= 0) {
					notifyError();
					fis.close();
					return;
				}

				Mp3FileUtils.deleteFile(this.outputPath); // 删除原有mp3文件
				fos = new FileOutputStream(outputPath);// 创建编码后保存的mp3文件
				
				int pcmBufferSize = Mp3Encoder.getPCMBufferSize();
				int mp3BufferSize = Mp3Encoder.getMP3BufferSize();
				if (pcmBufferSize < 0 || mp3BufferSize < 0 || cancelled) {
					Mp3FileUtils.closeQuietly(fis);
					Mp3FileUtils.closeQuietly(fos);
					if (!cancelled) {
						notifyError();
					}
					return;
				}
				
				// Two bytes per 16-bit sample: a PCM buffer of 4096 samples reads 8192 bytes at a
				// time.
				byte[] buffer = new byte[pcmBufferSize * 2];// 设置单次读取pcm文件的大小
				short[] inputBuffer = new short[pcmBufferSize];
				byte[] mp3buffer = new byte[mp3BufferSize]; 

				int readBytes = 0; // pcm文件当前已经读取的字节数
				while (readBytes < left && !cancelled && !Thread.interrupted()) {
					int bytes = Mp3FileUtils.read(fis, buffer);
					readBytes += bytes;
					// A short final read gets a matching smaller array; for example, 1000 bytes
					// become 500 samples.
					if (bytes < buffer.length) {
						inputBuffer = new short[bytes / 2];
					}
					short[] shortBuffer = BytesToShorts.convert(buffer, bytes, inputBuffer);
					
					if (cancelled) {
						break;
					}
					// The mono samples go in as both channels with a count of bytes / 2; a
					// non-negative result is the number of MP3 bytes to write.
					status = Mp3Encoder.encodeBuffer(shortBuffer, shortBuffer, bytes / 2, mp3buffer);
					if (status < 0) {
						break;
					}
					if (cancelled) {
						break;
					}
					Mp3FileUtils.write(fos, mp3buffer, status);
					if (cancelled) {
						break;
					}
				}
				// Flushes only after a clean loop; the trailing bytes are written below unless the
				// encoding was cancelled.
				if (status >= 0) {
					status = Mp3Encoder.encodeFlush(mp3buffer);
				}
				if (cancelled) {
					Mp3FileUtils.closeQuietly(fis);
					Mp3FileUtils.closeQuietly(fos);
					return;
				}
				if (status >= 0) {
					Mp3FileUtils.write(fos, mp3buffer, status);
				}

				fis.close();
				fos.close();
				Mp3Encoder.unInit();
				// an encoder error is reported as such, once the files are closed
				if (status < 0) {
					notifyError();
				} else {
					notifySuccess();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				notifyError();
			} catch (IOException e) {
				e.printStackTrace();
				notifyError();
			}
		}
	}

	public static interface EncodeListener {
		public void onSuccess();
		public void onError();
	}

	public void cancel() {
		encodeThread.cancel();
	}

    public void convert(String in, String out, EncodeListener listener) {
    	if (encodeThread != null) {
    		// the encoder is shared: the running encoding stops and ends before the new one starts
    		encodeThread.cancel();
    		encodeThread.interrupt();
    		try {
    			// Blocks the calling thread until the old run() returns at its next cancel or
    			// interrupt check.
    			encodeThread.join();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    		encodeThread = null;
    	}
    	encodeThread = new EncodeThread();
    	encodeThread.startEncoding(in, out, listener);
    }

}
