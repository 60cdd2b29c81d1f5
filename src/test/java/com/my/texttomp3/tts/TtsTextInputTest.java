/*
 * Checks text entry on the text-to-speech screen: a clipboard paste, typed text and pause markers
 * inserted at the cursor. The same text then round-trips through the full-screen editor, which
 * adds a marker at the start and returns the text as an activity result that the test hands back
 * by hand.
 */
package com.my.texttomp3.tts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.my.texttomp3.R;
import com.my.texttomp3.TestServer;
import com.my.texttomp3.ui.tts.TTSActivity;
import com.my.texttomp3.ui.tts.TextInputActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Text job: paste and type text, insert the pause markers, edit in the text-input screen. */
@RunWith(RobolectricTestRunner.class)
public class TtsTextInputTest {

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	@Test
	public void pasteTypeInsertPausesAndEditInTheTextScreen() {
		TTSActivity tts = Robolectric.buildActivity(TTSActivity.class).setup().get();
		EditText content = tts.findViewById(R.id.content);
		content.setText("");
		ClipboardManager clipboard = (ClipboardManager) tts.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("text", "Hello world."));
		// Pasting through the context-menu action reads the primary clip set just above.
		content.onTextContextMenuItem(android.R.id.paste);
		content.append(" Bye.");
		// Offset 6 is just after "Hello ", so the half-second marker lands before "world.".
		content.setSelection(6);
		tts.findViewById(R.id.delay_0_5).performClick();
		content.setSelection(content.length());
		tts.findViewById(R.id.delay_1).performClick();
		assertEquals("Hello [0.5S]world. Bye.[1S]", content.getText().toString());

		content.performClick();
		Intent edit = shadowOf(tts).getNextStartedActivityForResult().intent;
		assertEquals(TextInputActivity.class.getName(), edit.getComponent().getClassName());
		TextInputActivity input = Robolectric.buildActivity(TextInputActivity.class, edit).setup().get();
		EditText field = input.findViewById(R.id.content);
		assertEquals(content.getText().toString(), field.getText().toString());
		field.setSelection(0);
		input.findViewById(R.id.delay_1).performClick();
		input.findViewById(R.id.ok).performClick();
		ShadowActivity result = shadowOf(input);
		assertEquals(101, result.getResultCode());
		// The editor's own result code and intent are delivered back to the first screen, as the
		// framework would on return.
		shadowOf(tts).receiveResult(edit, 101, result.getResultIntent());
		assertEquals("[1S]Hello [0.5S]world. Bye.[1S]", content.getText().toString());
		// Offset 4 is the length of "[1S]", so the cursor sits just after the marker added in the
		// editor.
		assertEquals(4, content.getSelectionStart());
	}
}
