/*
 * Mixes background music into a synthesized voice recording and writes the result as 16 kHz,
 * 16-bit mono PCM on a worker thread, reporting the outcome through the listener. run first totals
 * the target length with computeDuration. padToDuration may then point musicPath at a temporary
 * file holding the music repeated enough times to cover that length, and openSource opens
 * whichever music source is current. Output is written in 16000-byte (0.5 s) chunks: a music-only
 * intro ending in a fade-out, each repetition of the voice mixed over quieter or full music, faded
 * music gaps between repetitions, then an outro or the rest of the music. Music comes from one
 * stream that is opened once in run and never rewound, so each part continues where the previous
 * one stopped.
 */
package com.my.texttomp3.ui.tts;

import com.my.texttomp3.MyApplication;
import com.my.utils.BytesToShorts;
import com.my.utils.audio.PcmUtils;
import com.my.utils.audio.ShortsToBytes;
import com.my.utils.audio.TaskThread;
import com.my.utils.text.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 将音乐混合到文字合成的音频中
 */
public class BgmMixer extends TaskThread
{
	// 源文字合成音频路径
	private String sourcePath;
	// 音乐路径
	private String musicPath;
	// 音乐样本id
	private int rawResId;
	// 输出路径
	private String outputPath;
	// 每段全程播放次数
	private int segmentCount;
	// 每段音乐间隔[混音]，单位秒
	private int gapSeconds;
	// 开头独奏[全音]，单位秒
	private int introSeconds;
	// 结尾独奏[全音]，单位秒
	private int outroSeconds;
	// 音乐音量
	private float volume;
	// 文字音频音量
	private float voiceVolume;
	// 文字播放时的音乐音量
	private float startVolume;
	// 总时长
	private double durationMillis;

	// 文字合成音频时长
	private double segmentMillis;
	// 文字播放时是否降低音乐音量
	private boolean lowerMusicUnderVoice;
	// 无结尾独奏时是否播放完剩余音乐
	private boolean playToEnd;

	/**
	 * Receives onFinished or onFailed at the end of run; null means nobody is notified.
	 * startWithListener replaces the one given to the constructor.
	 */
	private TaskListener callback;
	/**
	 * Checked before each pass of the mixing loop; when true at the end of run, the output is
	 * scheduled for deletion and no listener method is called.
	 */
	private boolean stopped;

	/**
	 * Only stores settings; no file is touched until run. textDuration becomes segmentMillis and
	 * is summed with the second-based settings after they are converted to milliseconds.
	 */
	public BgmMixer(String sourcePath, String musicPath, int musicResId, int segmentCount,
			int gapSeconds, int introSeconds, int outroSeconds,  String outputPath,
			float volume, float voiceVolume, TaskListener callback, double textDuration,
			boolean lowerMusicUnderVoice, boolean playToEnd)
	{
		super();
		this.sourcePath = sourcePath;
		this.segmentCount = segmentCount;
		this.gapSeconds = gapSeconds;
		this.introSeconds = introSeconds;
		this.outroSeconds = outroSeconds;
		this.rawResId = musicResId;
		this.outputPath = outputPath;
		this.volume = volume;
		this.voiceVolume = voiceVolume;
		this.musicPath = musicPath;
		this.callback = callback;
		this.segmentMillis = textDuration;
		this.lowerMusicUnderVoice = lowerMusicUnderVoice;
		this.playToEnd = playToEnd;
		if (lowerMusicUnderVoice)
		{
			// While voice plays, the music drops to 30% of its level, e.g. volume 0.8 gives 0.24;
			// intro, gaps and ending always use the full volume.
			startVolume = volume * 0.3f;
		} else
		{
			startVolume = volume;
		}
	}

	/**
	 * Each call returns a new stream positioned 44 bytes in, which the caller must close. After
	 * padToDuration switches musicPath to the temporary file, the same 44-byte skip applies to
	 * that file.
	 */
	private InputStream openSource() throws IOException
	{
		InputStream is = null;
		if (StringUtils.isEmpty(musicPath))
		{
			is = MyApplication.getInstance().getResources().openRawResource(rawResId);
			// skip header
			is.skip(44);
		} else
		{
			is = new FileInputStream(musicPath);
			// skip header
			is.skip(44);
		}
		return is;
	}
	
	/**
	 * Scales a chunk in place by a gain that falls linearly from about 1.5 at the first sample to
	 * 0.45 at the last (fade 1 down to 0.3, times 1.5). For 8000 samples, sample 0 gets 1.4999 and
	 * sample 7999 gets 0.45.
	 */
	private void fadeOut(short[] shorts)
	{
		int length = shorts.length;
		for (int i = 0; i < length; i++)
		{
			int value = shorts[i];
			float fade = 1 - (i + 1) * 0.7f / length;
			int scaled = (int) (value * fade * 1.5f);
			// The product is kept as an int so the boost can be clamped: 30000 * 1.5 = 45000
			// becomes 32767, whereas a direct cast to short would wrap to -20536.
			if (scaled > Short.MAX_VALUE)
			{
				scaled = Short.MAX_VALUE;
			}
			if (scaled < Short.MIN_VALUE)
			{
				scaled = Short.MIN_VALUE;
			}
			shorts[i] = (short) scaled;
		}
	}

	/**
	 * Total output length in milliseconds: intro, every voice repetition, one gap between each
	 * pair of repetitions, and the outro. Example: intro 3 s, voice 10000 ms, 2 repetitions, gap 2
	 * s, outro 4 s gives 3000 + 20000 + 2000 + 4000 = 29000 ms.
	 */
	private void computeDuration()
	{
		durationMillis = (introSeconds * 1000) + segmentMillis * segmentCount
				+ (segmentCount - 1) * gapSeconds * 1000 + outroSeconds * 1000;
	}

	/**
	 * Mirror of fadeOut, with the gain rising from about 0.45 to 1.5 and the same clamping; used
	 * for the first chunk of a gap and for the chunk after the last repetition.
	 */
	private void fadeIn(short[] shorts)
	{
		int length = shorts.length;
		for (int i = 0; i < length; i++)
		{
			int value = shorts[i];
			float fade = 1 - (length - i - 1) * 0.7f / length;
			int scaled = (int) (value * fade * 1.5f);
			if (scaled > Short.MAX_VALUE)
			{
				scaled = Short.MAX_VALUE;
			}
			if (scaled < Short.MIN_VALUE)
			{
				scaled = Short.MIN_VALUE;
			}
			shorts[i] = (short) scaled;
		}
	}

	/**
	 * Measures the music from the bytes available after the header skip and compares it with
	 * durationMillis. When the music is shorter, it writes ceil(durationMillis / duration)
	 * back-to-back copies to sourcePath + ".bgmtmp" and makes that the music path. Example: 60000
	 * ms of music for a 150000 ms target gives ceil(2.5) = 3 copies.
	 */
	private void padToDuration() throws IOException
	{
		InputStream is = openSource();
		int size = is.available();
		is.close();
		double duration = PcmUtils.calcDuration(size, 16, 16000);
		// 音频长度不一定大于此时长
		if (duration < durationMillis)
		{
			int count = (int) Math.ceil(durationMillis / duration);
			if (count > 1)
			{
				String dest = sourcePath + ".bgmtmp";
				File tmp = new File(dest);
				// Deletion is only scheduled for JVM exit; run's finally block schedules it again.
				tmp.deleteOnExit();
				FileOutputStream fos = new FileOutputStream(tmp);
				byte[] bs = new byte[16000];
				for (int k = 0; k < count; k++)
				{
					// Each copy comes from a fresh openSource stream, so each one contributes its
					// data without the first 44 bytes.
					InputStream mis = openSource();
					int n = 0;
					while ((n = mis.read(bs)) > 0)
					{
						fos.write(bs, 0, n);
					}
					mis.close();
				}
				fos.close();
				musicPath = dest;
			}
		}
	}

	/**
	 * Replaces the listener and clears stopped before start(), so run begins with a false flag.
	 */
	public void startWithListener(TaskListener callback)
	{
		this.callback = callback;
		stopped = false;
		start();
	}

	@Override
	public void run()
	{
		FileInputStream sourceInput = null;
		InputStream musicInput = null;
		FileOutputStream fos = null;
		try
		{
			// Opened before the output is deleted or created, so a missing voice file ends in
			// onFailed and leaves any existing output untouched.
			sourceInput = new FileInputStream(sourcePath);
			computeDuration();
			// Must follow computeDuration, which sets durationMillis, and must precede openSource
			// below, because it may change musicPath.
			padToDuration();
			// 16kHz、16位单声道，每毫秒32字节
			int expectBytes = (int) (durationMillis * 32.0);
			File output = new File(outputPath);
			if (output.exists())
			{
				output.delete();
			}
			musicInput = openSource();
			fos = new FileOutputStream(outputPath, false);
			byte[] bsText = new byte[16000];
			byte[] bsMusic = new byte[16000];
			short[] musicSamples = new short[8000];
			short[] voiceSamples = new short[8000];
			byte[] empty = new byte[16000];
			short[] empty16 = new short[8000];
			int pos = 0;
			for (int i = 0; i < empty.length; i++)
			{
				empty[i] = 0;
			}
			// One pass writes the intro, every repetition and the ending. If fewer than
			// expectBytes have been written by then, the whole sequence, intro included, runs
			// again on the continuing music stream.
			while (!stopped && pos < expectBytes)
			{
				if (introSeconds > 0)
				{
					// Each 16000-byte chunk is 0.5 s. For example, a 3 s intro writes 5 chunks and
					// a sixth, the fade chunk.
					int c = introSeconds * 2 - 1;
					for (int k = 0; k < c; k++)
					{
						// 静音
						musicInput.read(bsMusic);
						musicSamples = BytesToShorts.convert(bsMusic, 16000, musicSamples);
						voiceSamples = BytesToShorts.convert(empty, 16000, voiceSamples);
						short[] mixed = ShortsToBytes.mix(
								musicSamples, volume, voiceSamples, voiceVolume, voiceSamples.length);
						byte[] mix = ShortsToBytes.toBytes(mixed);
						fos.write(mix);
						pos += 16000;
					}
					// 文本开始前音乐渐弱
					musicInput.read(bsMusic);
					musicSamples = BytesToShorts.convert(bsMusic, 16000, musicSamples);
					fadeOut(musicSamples);
					fos.write(ShortsToBytes.toBytes(ShortsToBytes.mix(musicSamples, volume, empty16, voiceVolume, musicSamples.length)));
					pos += 16000;
				}
				for (int i = 0; i < segmentCount; i++)
				{
					// reset file pos
					if (sourceInput != null)
					{
						sourceInput.close();
						sourceInput = null;
					}
					sourceInput = new FileInputStream(sourcePath);
					int available = 0;
					while ((available = sourceInput.read(bsText)) > 0)
					{
						// The final short read is mixed with a music read of the same length over
						// available / 2 samples, so each repetition adds exactly the voice file's
						// byte count to pos.
						if (available < 16000)
						{
							byte[] musicBytes = new byte[available];
							musicInput.read(musicBytes);
							musicSamples = BytesToShorts.convert(musicBytes, available, musicSamples);
							voiceSamples = BytesToShorts.convert(bsText, available, voiceSamples);
							short[] mixed = ShortsToBytes.mix(
									musicSamples, startVolume, voiceSamples, voiceVolume, available / 2);
							byte[] mix = ShortsToBytes.toBytes(mixed);
							fos.write(mix);
							pos += available;
						} else
						{
							musicInput.read(bsMusic);
							musicSamples = BytesToShorts.convert(bsMusic, 16000, musicSamples);
							voiceSamples = BytesToShorts.convert(bsText, 16000, voiceSamples);
							short[] mixed = ShortsToBytes.mix(
									musicSamples, startVolume, voiceSamples, voiceVolume, voiceSamples.length);
							byte[] mix = ShortsToBytes.toBytes(mixed);
							fos.write(mix);
							pos += 16000;
						}
					}
					// 段间间隔：每块0.5秒，首块渐强，末块渐弱
					if (i < segmentCount - 1)
					{
						if (gapSeconds > 0)
						{
							musicInput.read(bsMusic);
							musicSamples = BytesToShorts.convert(bsMusic, 16000, musicSamples);
							fadeIn(musicSamples);
							short[] mixed = ShortsToBytes.mix(musicSamples, volume, empty16, voiceVolume, musicSamples.length);
							byte[] mix = ShortsToBytes.toBytes(mixed);
							fos.write(mix);
							pos += 16000;

							// Together with the fade-in and fade-out chunks, a gap totals
							// gapSeconds * 2 chunks; for example, 2 s gives 1 + 2 + 1 = 4 chunks,
							// and a gap of 0 writes nothing.
							int c = gapSeconds * 2 - 2;
							for (int k = 0; k < c; k++)
							{
								musicInput.read(bsMusic);
								musicSamples = BytesToShorts.convert(bsMusic, 16000, musicSamples);
								voiceSamples = BytesToShorts.convert(empty, 16000, voiceSamples);
								mixed = ShortsToBytes.mix(musicSamples, volume, voiceSamples, voiceVolume, voiceSamples.length);
								mix = ShortsToBytes.toBytes(mixed);
								fos.write(mix);
								pos += 16000;
							}
							musicInput.read(bsMusic);
							musicSamples = BytesToShorts.convert(bsMusic, 16000, musicSamples);
							fadeOut(musicSamples);
							fos.write(ShortsToBytes.toBytes(ShortsToBytes.mix(musicSamples, volume, empty16, voiceVolume, musicSamples.length)));
							pos += 16000;
						}
					} else
					{
						// After the last repetition, one 0.5 s fade-in chunk of music alone is
						// written whatever the ending settings are. A 4 s outro then adds 7 more
						// chunks, making 8 in all.
						musicInput.read(bsMusic);
						musicSamples = BytesToShorts.convert(bsMusic, 16000, musicSamples);
						fadeIn(musicSamples);
						fos.write(ShortsToBytes.toBytes(ShortsToBytes.mix(musicSamples, volume, empty16, voiceVolume, musicSamples.length)));
						pos += 16000;
					}
				}
				if (outroSeconds > 0)
				{
					int c = outroSeconds * 2 - 1;
					// Stops early once the music stream returns nothing, so the outro can come out
					// shorter than set.
					for (int k = 0; k < c && musicInput.read(bsMusic) > 0; k++)
					{
						musicSamples = BytesToShorts.convert(bsMusic, 16000, musicSamples);
						voiceSamples = BytesToShorts.convert(empty, 16000, voiceSamples);
						short[] mixed = ShortsToBytes.mix(
								musicSamples, volume, voiceSamples, voiceVolume, voiceSamples.length);
						byte[] mix = ShortsToBytes.toBytes(mixed);
						fos.write(mix);
						pos += 16000;
					}
				} else if (playToEnd)
				{
					// Without an outro, all remaining music is written at full volume; the last
					// partial read is mixed over available / 2 samples.
					int available = musicInput.read(bsMusic);
					while (available > 0)
					{
						musicSamples = BytesToShorts.convert(bsMusic, available, musicSamples);
						voiceSamples = BytesToShorts.convert(empty, 16000, voiceSamples);
						short[] mixed = ShortsToBytes.mix(
								musicSamples, volume, voiceSamples, voiceVolume, available / 2);
						byte[] mix = ShortsToBytes.toBytes(mixed);
						fos.write(mix);
						pos += available;
						available = musicInput.read(bsMusic);
					}
				}
			}
			// A stopped run gets no listener call, and its partial output is only scheduled for
			// deletion at JVM exit.
			if (stopped)
			{
				new File(outputPath).deleteOnExit();
			} else
			{
				if (callback != null)
				{
					callback.onFinished();
				}
			}
		} catch (FileNotFoundException e)
		{
			// Both exception paths print the trace and call onFailed; output written before the
			// failure is left in place.
			e.printStackTrace();
			if (callback != null)
			{
				callback.onFailed();
			}
		} catch (IOException e)
		{
			e.printStackTrace();
			if (callback != null)
			{
				callback.onFailed();
			}
		} finally
		{
			try
			{
				if (sourceInput != null)
				{
					sourceInput.close();
				}
				if (musicInput != null)
				{
					musicInput.close();
				}
				if (fos != null)
				{
					fos.close();
				}
				// Runs after success, failure and stop alike; a temporary music file from
				// padToDuration is recognized by its .bgmtmp suffix.
				if (StringUtils.isNotEmpty(musicPath))
				{
					if (musicPath.endsWith(".bgmtmp"))
					{
						new File(musicPath).deleteOnExit();
					}
				}
			} catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
	}
}
