package com.my.texttomp3.tts;

import com.my.texttomp3.base.audio.PcmPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TtsDebugTmpTest {
	@Test
	public void play() throws Exception {
		File f = File.createTempFile("x", ".pcm");
		Files.write(f.toPath(), new byte[64000]);
		long[] played = new long[1];
		ShadowAudioTrack.addAudioDataListener((t, d, fm) -> played[0] += d.length);
		PcmPlayer p = new PcmPlayer(RuntimeEnvironment.getApplication(), new PcmPlayer.PlayListener() {
			public void onPlayStart() { System.out.println("START"); }
			public void onPlayError(String e) { System.out.println("ERROR " + e); }
			public void onPlayComplete() { System.out.println("COMPLETE " + played[0]); }
			public void onPlayStop() { System.out.println("STOP"); }
		});
		p.play(f.getPath());
		Thread.sleep(3000);
		System.out.println("played " + played[0]);
	}
}
