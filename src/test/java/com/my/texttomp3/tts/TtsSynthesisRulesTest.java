/*
 * Checks the synthesis rules directly on AmazonSynthesizer, BaseSynthesizer and LyricExporter. The
 * TTS endpoint points at a local HttpServer that serves /v1/speech through SpeechHandler. The
 * server records each request's VoiceId and answers 503 while failing is set. The server starts
 * before each test and stops after it, and the default voice is restored afterwards. synthesize
 * runs one fresh engine until its end callback and returns the status and the raw.pcm length.
 */
package com.my.texttomp3.tts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.my.texttomp3.AppConfig;
import com.my.texttomp3.R;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.lyric.LyricExporter;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.texttomp3.bl.tts.AmazonSynthesizer;
import com.my.texttomp3.bl.tts.BaseSynthesizer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import replacement.SpeechHandler;

/** Rules the TTS jobs rest on: chunking, pause markers, lyric times, speed, voice, and a failed download. */
@RunWith(RobolectricTestRunner.class)
public class TtsSynthesisRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Synchronized, because the server's handler threads add to it while the test thread reads it.
	 */
	private final List<String> voiceIds = Collections.synchronizedList(new ArrayList<>());
	private HttpServer polly;
	private boolean failing;

	@Before
	public void startPolly() throws Exception {
		// Port 0 binds any free port, which is read back below to build the endpoint.
		polly = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		SpeechHandler speech = new SpeechHandler();
		polly.createContext("/v1/speech", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			// Pulls the VoiceId value out of the raw query and URL-decodes it; without a VoiceId,
			// replaceAll leaves the whole query unchanged.
			voiceIds.add(URLDecoder.decode(query.replaceAll(".*VoiceId=([^&]*).*", "$1"), "UTF-8"));
			if (failing) {
				// Length -1 sends the 503 with no body.
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
			} else {
				speech.handle(exchange);
			}
		});
		polly.start();
		AppConfig.getInstance().endpoint = "http://127.0.0.1:" + polly.getAddress().getPort();
	}

	@After
	public void stopPolly() {
		polly.stop(0);
		// Restores the default voice that longerTextSlowerSpeedAndOtherVoice changes.
		TtsWait.defaultVoice();
	}

	/** Runs one synthesis with a fresh engine and returns {end code, raw.pcm length}. */
	private long[] synthesize(String text) {
		AmazonSynthesizer synthesizer = new AmazonSynthesizer(context);
		// Long.MIN_VALUE in end[0] means the synthesis has not ended yet.
		long[] end = {Long.MIN_VALUE, 0};
		synthesizer.setSynthesizerManageListener(new BaseSynthesizer.SynthesizerManageListener() {
			public void onSynthesizeRange(int startIndex, int endIndex) {
			}

			public void onSynthesizeBufferProgress(int progress) {
			}

			public void onSynthesizePlaying() {
			}

			public void onSynthesizePause() {
			}

			public void onSynthesizePlayProgress(int progress) {
			}

			public void onSynthesizeEnd(int status, String errorMessage) {
				// The length is stored before the status, so it is already in place when the wait
				// sees the status change.
				end[1] = new File(synthesizer.getRawPcmFilePath()).length();
				end[0] = status;
			}
		});
		TtsData data = new TtsData();
		data.text = text;
		synthesizer.start(data);
		TtsWait.until(() -> end[0] != Long.MIN_VALUE, 60000);
		return end;
	}

	@Test
	public void chunksEndAtASentenceOrBeforeAPauseMarker() {
		BaseSynthesizer s = new AmazonSynthesizer(context);
		String text = "One two three.[0.5S]Four five.";
		// "One two three." is 14 characters, so the first chunk stops after its period, just
		// before "[0.5S]".
		assertEquals(14, s.findSynthesizerLength(text, 0, 100));
		// The remaining 16 characters, the marker plus "Four five.", form one chunk because they
		// fit within 100.
		assertEquals(text.length() - 14, s.findSynthesizerLength(text, 14, 100));
		String longText = TtsSynthesizeTest.TEXT;
		int first = s.findSynthesizerLength(longText, 0, 100);
		// A long text is cut at or under the limit, and the cut lands right after a period.
		assertTrue(first <= 100 && longText.charAt(first - 1) == '.');
	}

	@Test
	public void pauseMarkersBecomeSilence() throws Exception {
		BaseSynthesizer s = new AmazonSynthesizer(context);
		File speech = File.createTempFile("chunk", ".pcm");
		Files.write(speech.toPath(), new byte[] {1, 2, 3, 4});
		File out = new File(speech.getPath() + ".out");
		s.appendSyncFile(speech, out, "[0.5S][1S]Hello", false);
		byte[] written = Files.readAllBytes(out.toPath());
		// "[0.5S]" becomes 16000 bytes and "[1S]" 32000, at 32000 bytes per second, followed by
		// the four speech bytes.
		assertEquals(16000 + 32000 + 4, written.length);
		// All 48000 bytes of silence are zero, so their RMS is exactly 0.
		assertEquals(0, TtsAudio.rms(java.util.Arrays.copyOf(written, 48000)), 0);
		assertArrayEquals(new byte[] {1, 2, 3, 4}, java.util.Arrays.copyOfRange(written, 48000, 48004));
	}

	@Test
	public void lyricTimesFollowTheCharactersAndThePauses() throws Exception {
		File lrc = File.createTempFile("lyric", ".lrc");
		LyricExporter.writeLyrics(lrc.getPath(), "Hello there.[1S]How are you?", 10500);
		List<String> lines = Files.readAllLines(lrc.toPath());
		// Second line: 10500 - 1000 = 9500 ms of speech, 12/24 of that is 4750, and adding the
		// 1000 ms pause gives 5750, shown as 05.75.
		assertEquals("[00:00.00]Hello there.", lines.get(0));
		// "[1S]" counts 1000 ms (as its silence): 12 of the 24 spoken characters of 9500 ms of speech, then the pause
		assertEquals("[00:05.75]How are you?", lines.get(1));
		// three lines with a pause before each later one: 12 and 24 of the 40 spoken characters of 14000 ms, plus the pauses so far
		LyricExporter.writeTimedLyrics(lrc.getPath(), 1, 0, 0, "Hello there.[1S]How are you?[0.5S]Fine, thank you.", 15500);
		lines = Files.readAllLines(lrc.toPath());
		// 15500 - 1500 = 14000 ms of speech; 12/40 × 14000 = 4200, and the 1000 ms pause makes
		// 5200.
		assertEquals("[00:05.20]How are you?", lines.get(1));
		// 24/40 × 14000 = 8400, and both pauses (1500 ms) make 9900.
		assertEquals("[00:09.90]Fine, thank you.", lines.get(2));
	}

	@Test
	public void longerTextSlowerSpeedAndOtherVoice() {
		AppPreferences prefs = AppPreferences.getInstance(context);
		prefs.setVoicePersonName("Joanna");
		prefs.setVoiceSpeed(50);
		long[] shortText = synthesize("Good morning. See you soon.");
		long[] longText = synthesize(TtsSynthesizeTest.TEXT);
		assertEquals(0, shortText[0]);
		// More than four times the characters must give more than twice the audio bytes.
		assertTrue(longText[1] > 2 * shortText[1]);
		prefs.setVoiceSpeed(10);
		long[] slow = synthesize("Good morning. See you soon.");
		// Speed 10 must make the same text at least 20% longer in bytes than speed 50.
		assertTrue(slow[1] > shortText[1] * 1.2);
		// The voice setting reaches the server as the VoiceId of the latest request.
		assertEquals("Joanna", voiceIds.get(voiceIds.size() - 1));
		prefs.setVoicePersonName("Hans");
		synthesize("Guten Morgen.");
		assertEquals("Hans", voiceIds.get(voiceIds.size() - 1));
	}

	@Test
	public void failedDownloadEndsWithTheNetworkError() {
		failing = true;
		long[] end = synthesize("Good morning.");
		// A 503 from the speech endpoint ends synthesis with NetWorkError as its status.
		assertEquals(BaseSynthesizer.NetWorkError, end[0]);
	}

	/** Whether this process still holds a file at or under path open (Linux /proc). */
	private static boolean held(String path) throws Exception {
		// The canonical path is used because the /proc fd links point at resolved paths.
		String canonical = new File(path).getCanonicalPath();
		// Each entry is a link to a file this process has open; startsWith also matches any file
		// under a directory.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					if (Files.readSymbolicLink(fd).toString().startsWith(canonical)) {
						return true;
					}
				} catch (Exception gone) {
				}
			}
		}
		return false;
	}

	@Test
	public void combiningTheChunksLeavesNoFileOpen() throws Exception {
		BaseSynthesizer s = new AmazonSynthesizer(context);
		// Starts from an empty state, then recreates the voice data dir that raw.pcm is written
		// into.
		s.clearPcmFile();
		new File(AppDirs.getVoiceDataDir()).mkdirs();
		// the chunk is missing: raw.pcm must not stay open
		s.combineWithPcmFile();
		assertTrue(!held(s.getRawPcmFilePath()));
		// Chunk 0 is 0.pcm in the tmp dir; combining must copy its bytes into raw.pcm.
		Files.write(Paths.get(AppDirs.getTmpDir() + "0.pcm"), new byte[] {1, 2, 3, 4});
		s.combineWithPcmFile();
		assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(Paths.get(s.getRawPcmFilePath())));
		// After combining, neither raw.pcm nor any file in the tmp dir is still open.
		assertTrue(!held(s.getRawPcmFilePath()) && !held(AppDirs.getTmpDir()));
	}
}
