/*
 * Opens SplashActivity without storage permission and answers its permission request with a
 * refusal. It then checks that a dialog is showing and that no further screen is started.
 */
package com.my.texttomp3.home;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.my.texttomp3.TestServer;
import com.my.texttomp3.ui.main.SplashActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Splash: without storage permission it asks for it; refused, it tells so and does not go on to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeSplashTest {

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	@Test
	public void refusedStoragePermissionStopsAtTheSplash() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(shadowOf(splash).getLastRequestedPermission().requestedPermissions.length > 0);
		// Reading it clears the started-activity queue, so the check at the end sees only what
		// follows the refusal.
		shadowOf(splash).getNextStartedActivity(); // the system's permission prompt
		// The denial is delivered by calling the callback directly, as the system would after its
		// prompt.
		splash.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_DENIED});
		// Four seconds of main-looper time leave room for any delayed step before the dialog and
		// the started activity are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
