/*
 * Shares a saved 1 s work from the more sheet against the local TestServer. It first polls the
 * remote config until the share prefix ends in "/share". It then clicks share and polls the
 * database until the row has a share URL. The page at that URL must embed the uploaded MP3's URL
 * in an audio tag. That MP3 must decode to about one second, and the uploaded lyrics must match
 * the local lrc file byte for byte.
 */
package com.my.texttomp3.works;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.my.texttomp3.R;
import com.my.texttomp3.TestServer;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.database.TtsDatabaseHelper;
import com.my.texttomp3.bl.remote.RemoteConfig;
import com.my.texttomp3.ui.main.MoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Share from the more sheet: MP3 and lyrics go to the replacement, 1015 gives a share URL whose page serves the audio. */
@RunWith(RobolectricTestRunner.class)
public class WorksShareTest {

	/**
	 * Returns the whole response body. Only an exception from openStream or the read would fail
	 * it.
	 */
	private static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void shareReturnsAUrlTheReplacementServesTheAudioFrom() throws Exception {
		TestServer.start();
		WorksSupport.dirs();
		RemoteConfig config = RemoteConfig.getInstance(RuntimeEnvironment.getApplication());
		// refresh is called on every poll, so the prefix is fetched again until the server's value
		// arrives.
		WorksSupport.waitFor(() -> {
			config.refresh();
			return config.getPrefixShareUrl().endsWith("/share");
		});
		TtsData data = WorksSupport.saved("Shared work", 1000);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreActivity.class).putExtra("key_tts_data", data);
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class, intent).setup().get();
		more.findViewById(R.id.share).performClick();

		TtsData[] stored = new TtsData[1];
		WorksSupport.waitFor(() -> {
			// orElse(null) keeps the poll waiting while the row or its share URL is still missing.
			stored[0] = TtsDatabaseHelper.getInstance(more).queryRecords().stream().filter(d -> data.time.equals(d.time)).findFirst().orElse(null);
			return stored[0] != null && stored[0].shareUrl != null;
		});
		String page = new String(get(stored[0].shareUrl), "UTF-8");
		// The captured group is the src value up to the next double quote.
		Matcher m = Pattern.compile("<audio controls src=\"([^\"]+)\"").matcher(page);
		assertTrue(page, m.find());
		assertEquals(stored[0].ossMp3Url, m.group(1));
		File mp3 = File.createTempFile("shared", ".mp3");
		Files.write(mp3.toPath(), get(m.group(1)));
		// The 0.15 s tolerance allows for MP3 framing around the 1000 ms tone.
		assertEquals(1.0, WorksSupport.decodedSeconds(mp3), 0.15);
		assertArrayEquals(Files.readAllBytes(new File(data.lrcFileName).toPath()), get(stored[0].ossLrcUrl));
	}
}
