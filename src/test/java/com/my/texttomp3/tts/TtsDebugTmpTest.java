package com.my.texttomp3.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.my.texttomp3.R;
import com.my.texttomp3.TestServer;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.texttomp3.ui.tts.TTSActivity;
import com.my.texttomp3.ui.tts.TTsSettingsActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Next job: the text is synthesized chunk by chunk into voicedata/<time>raw.pcm with its lrc, then settings open. */
@RunWith(RobolectricTestRunner.class)
public class TtsDebugTmpTest {

	static final String TEXT = "The first sentence is about the weather, which is fine today. "
			+ "The second sentence talks about a walk in the park near the river. "
			+ "The third one ends the story with a cup of tea at home.";

	@BeforeClass
	public static void server() {
		TestServer.start(); org.robolectric.shadows.ShadowLog.stream = System.out;
	}

	@Before
	public void storage() {
		TtsWait.mountStorage();
	}

	@Test
	public void nextSynthesizesTheTextAndOpensSettings() throws Exception {
		TTSActivity tts = Robolectric.buildActivity(TTSActivity.class).setup().get();
		((EditText) tts.findViewById(R.id.content)).setText(TEXT);
		tts.findViewById(R.id.next).performClick();
		Intent[] next = new Intent[1];
		TtsWait.until(() -> (next[0] = shadowOf(tts).getNextStartedActivity()) != null, 15000);
		assertEquals(TTsSettingsActivity.class.getName(), next[0].getComponent().getClassName());

		TtsData data = (TtsData) next[0].getSerializableExtra("key_tts_data");
		File raw = new File(data.rawPcmFileName);
		assertEquals(new File(AppDirs.getVoiceDataDir(), data.filetime + "raw.pcm"), raw);
		byte[] pcm = Files.readAllBytes(raw.toPath());
		assertTrue("several seconds of speech", pcm.length > 32000 * 5);
		assertTrue("speech, not silence", TtsAudio.rms(pcm) > 500);
		assertEquals(pcm.length / 32, (int) data.duration);

		List<String> lines = Files.readAllLines(new File(data.lrcFileName).toPath());
		assertTrue(lines.get(0).startsWith("[00:00.00]The first sentence"));
		assertTrue(lines.size() >= 3);
		long last = -1;
		for (String line : lines) {
			long time = TtsAudio.lrcMillis(line);
			assertTrue(line, time > last && time < data.duration);
			last = time;
		}
	}

	@Test
	public void emptyTextIsRefused() {
		TTSActivity tts = Robolectric.buildActivity(TTSActivity.class).setup().get();
		((EditText) tts.findViewById(R.id.content)).setText("   ");
		tts.findViewById(R.id.next).performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tts).getNextStartedActivity());
	}
}
