/*
 * Robolectric tests of app start-up in a 720 x 1280 xhdpi window, with the local test server
 * started once for the class. openHome grants permissions and lets SplashActivity run until it
 * starts HomeActivity, then builds HomeActivity from that intent; both tests start there. The
 * first test walks the tabs, checking the pager page and fragment class, prints the visible texts,
 * saves a PNG screenshot and checks the bundled music file. The second checks one home shortcut.
 */
package com.my.texttomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.texttomp3.base.ui.CustomViewPager;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.texttomp3.ui.main.HomeActivity;
import com.my.texttomp3.ui.main.SplashActivity;
import com.my.texttomp3.ui.tts.TTSActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The start: SplashActivity leads to HomeActivity, whose tabs show their fragments. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // a 720 x 1280 window, the size the screen is laid out and drawn at
public class AppStartTest {

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	private HomeActivity openHome() {
		// Granted before the splash screen is built, so permission checks during start-up pass.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET,
				Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.WRITE_SETTINGS, Manifest.permission.ACCESS_WIFI_STATE);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Moves the main looper's clock on three seconds, so posts the splash delays by up to that
		// long run, including the start of the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// Built from the captured intent, so HomeActivity gets whatever splash put in it.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		// Runs work HomeActivity posted during setup, such as fragment transactions, before the
		// test reads its views.
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	@Test
	public void splashLeadsToHomeAndEachTabShowsItsFragment() throws Exception {
		HomeActivity home = openHome();
		CustomViewPager pager = home.findViewById(R.id.viewpager);
		int[] tabs = { R.id.tab_home, R.id.tab_anchor, R.id.tab_user };
		String[] fragments = { "HomeFragment", "AnchorFragment", "UserFragment" };
		for (int i = 0; i < tabs.length; i++) {
			home.findViewById(tabs[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(i, pager.getCurrentItem());
			// instantiateItem returns the fragment of that page, compared by simple class name.
			assertEquals(fragments[i], pager.getAdapter().instantiateItem(pager, i).getClass().getSimpleName());
		}
		// Goes back to the first tab, so the text list and the screenshot show the home page.
		home.findViewById(R.id.tab_home).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View root = home.getWindow().getDecorView();
		// Measuring and laying out at exactly 720 x 1280 gives every view real bounds before
		// collectTexts and the drawing read them.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("Home screen shows:\n" + texts);
		for (int tab : tabs) {
			// The two-space prefix and the newline match the lines collectTexts writes, so a tab
			// label counts only as a whole line, not inside a longer text.
			assertTrue(texts.toString().contains("  " + ((TextView) home.findViewById(tab)).getText() + "\n"));
		}
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		// In native graphics mode the draw produces real pixels, so the PNG shows the actual
		// screen.
		root.draw(new Canvas(bitmap));
		File png = new File("target/home.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		assertTrue(png.length() > 0);
		// the bundled music is copied for the mixer at start
		assertTrue(new File(AppDirs.getMusicDir() + "diamond.wav").length() > 44);
	}

	@Test
	public void homeShortcutOpensTextToSpeech() {
		HomeActivity home = openHome();
		// The click must start TTSActivity directly; the shadow records the intent without
		// launching it.
		home.findViewById(R.id.text_sync).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(TTSActivity.class.getName(), next.getComponent().getClassName());
	}

	private static void collectTexts(View view, StringBuilder out) {
		// A hidden or off-window view is skipped with its whole subtree, so only texts actually in
		// the window are collected.
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
			return;
		}
		// Empty TextViews are left out, and texts come in depth-first order of the view tree.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
