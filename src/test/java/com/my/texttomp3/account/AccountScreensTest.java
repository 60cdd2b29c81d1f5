/*
 * Checks the values the app reads from the remote config served by the local test server, and the
 * user-centre screens that depend on them or on stored preferences. The config is refreshed before
 * every test and polled until its help URL points at the test server, so the getters and web views
 * see the served values. The other tests cover the settings toggles, and the help, about and
 * feedback entries reached from the home screen's user tab. Each of those entries is followed
 * through the Intent it starts.
 */
package com.my.texttomp3.account;

import static com.my.texttomp3.account.AccountFlows.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.TestServer;
import com.my.texttomp3.bl.remote.RemoteConfig;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.ui.main.HomeActivity;
import com.my.texttomp3.ui.usercenter.AboutActivity;
import com.my.texttomp3.ui.usercenter.HelpActivity;
import com.my.texttomp3.ui.usercenter.SettingsActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Remote config at start, and the user centre's settings, help, about and feedback. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * Root URL of the test server, ending in a slash; served URLs such as help and giftcard are
     * compared as this prefix plus their path.
     */
    private static String base;

    @BeforeClass
    public static void server() {
        // Built once per class from the test server's port.
        base = "http://localhost:" + TestServer.start().port() + "/";
    }

    /** The config (1017) the app fetches at start, here fetched again for this test's app. */
    @Before
    public void config() throws Exception {
        final RemoteConfig config = RemoteConfig.getInstance(RuntimeEnvironment.getApplication());
        config.refresh();
        // The served values are polled rather than read at once; the help URL equalling base +
        // "help" shows the refreshed config is in place.
        waitFor(() -> config.getHelpUrl().equals(base + "help"));
    }

    @Test
    public void remoteConfigGettersUseTheServerValues() {
        RemoteConfig config = RemoteConfig.getInstance(RuntimeEnvironment.getApplication());
        // 30 * 60000 is 1,800,000, the interval the served config gives.
        assertEquals(30 * 60000, config.getRefreshInterval());
        assertEquals(base + "giftcard", config.getGiftCardUrl());
        assertEquals(base + "recommend", config.getRecommendCodeUrl());
        assertEquals(20000, config.getMaxTextSize());
    }

    @Test
    public void settingsTogglesAreStored() {
        Application app = RuntimeEnvironment.getApplication();
        // The stored value is read first, so the test accepts whatever state earlier runs left and
        // expects only that one click flips it.
        boolean before = AppPreferences.getInstance(app).isAutoSaveDraftEnable();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The auto-save row is labelled from the stored setting as soon as the screen opens.
        assertEquals(before ? "Auto-save drafts: on" : "Auto-save drafts: off",
                ((TextView) settings.findViewById(R.id.auto_save_tv)).getText().toString());
        ((CheckBox) settings.findViewById(R.id.auto_save_cb)).performClick();
        // One click on the checkbox must write the opposite value straight to AppPreferences.
        assertEquals(!before, AppPreferences.getInstance(app).isAutoSaveDraftEnable());
        // Auto-paste cannot work from API 29 on: the switch is off and disabled.
        assertFalse(settings.findViewById(R.id.clipboard_btn).isEnabled());
        assertFalse(AppPreferences.getInstance(app).isClipboardEnable());
    }

    @Test
    public void helpAboutAndFeedbackFromTheUserCentre() {
        // Granted before the home screen is built, as HomeSamplesTest.openHome also does.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_NETWORK_STATE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The user tab is selected first so that its help, about and feedback entries can be
        // clicked.
        home.findViewById(R.id.tab_user).performClick();

        home.findViewById(R.id.help).performClick();
        // getNextStartedActivity takes each Intent off Robolectric's queue, so every click is
        // followed by reading its own Intent.
        Intent help = shadowOf(home).getNextStartedActivity();
        HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertEquals(base + "help", shadowOf((WebView) helpScreen.findViewById(R.id.webView1)).getLastLoadedUrl());

        home.findViewById(R.id.about).performClick();
        Intent about = shadowOf(home).getNextStartedActivity();
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Version 2.2", ((TextView) aboutScreen.findViewById(R.id.textView2)).getText().toString());
        assertEquals("E-mail: support@texttomp3.example", ((TextView) aboutScreen.findViewById(R.id.textView3)).getText().toString());

        home.findViewById(R.id.feedback).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Feedback goes out through a chooser; the e-mail Intent it wraps is read from
        // EXTRA_INTENT and must be a SENDTO to a mailto address.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getData().toString().startsWith("mailto:"));
    }
}
