/*
 * Drives the recommend-code screens against the local test server through Robolectric, using the
 * AccountFlows helpers to register, log out and read toasts. One test registers user "a", reads
 * and copies its code, then registers "b" and enters that code twice. The first entry must give
 * coins and the second must be refused, and the test then checks the recommend web page URL. The
 * other test checks that the recommend action goes nowhere when logged out. Each test ends logged
 * out, so a signed-in user never carries over into the next.
 */
package com.my.texttomp3.account;

import static com.my.texttomp3.account.AccountFlows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.TestServer;
import com.my.texttomp3.bl.charge.CoinManager;
import com.my.texttomp3.ui.usercenter.InputRecommendActivity;
import com.my.texttomp3.ui.usercenter.MyRecommendActivity;
import com.my.texttomp3.ui.usercenter.RecommendActivity;
import com.my.texttomp3.ui.usercenter.RecommendWebActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** My recommend code, entering another user's code (1008, once only), the recommend page, the login gate. */
@RunWith(RobolectricTestRunner.class)
public class AccountRecommendTest {

    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    @After
    public void loggedOut() {
        logout();
    }

    /**
     * Opens the recommend screen and follows the Intent its input button starts into a real
     * InputRecommendActivity, then types the code and confirms; the caller reads the outcome from
     * the toast and from the returned activity.
     */
    private InputRecommendActivity enterCode(String code) {
        RecommendActivity recommend = Robolectric.buildActivity(RecommendActivity.class).setup().get();
        recommend.findViewById(R.id.input_recommend).performClick();
        Intent next = shadowOf(recommend).getNextStartedActivity();
        InputRecommendActivity input = Robolectric.buildActivity(InputRecommendActivity.class, next).setup().get();
        type(input, R.id.input_code, code);
        input.findViewById(R.id.confirm).performClick();
        return input;
    }

    @Test
    public void friendsCodeGivesCoinsOnce() throws Exception {
        registered("a");
        // The user's id doubles as the recommend code, which the next lines check both on screen
        // and on the clipboard.
        String codeOfA = user().userId;
        MyRecommendActivity mine = Robolectric.buildActivity(MyRecommendActivity.class).setup().get();
        assertEquals(codeOfA, ((TextView) mine.findViewById(R.id.code)).getText().toString());
        mine.findViewById(R.id.copy).performClick();
        ClipboardManager clip = (ClipboardManager) mine.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().contains(codeOfA));

        registered("b");
        InputRecommendActivity input = enterCode(codeOfA);
        assertTrue(nextToast(toast()).startsWith("Recommend code accepted"));
        // b's local coin count must reach 50 once the code is accepted; it is polled because the
        // count does not change within the click.
        waitFor(() -> CoinManager.getInstance(RuntimeEnvironment.getApplication()).getLocalCoinCount() == 50);
        assertTrue(input.isFinishing());

        // Same code, same user: the second try must be refused with its own toast.
        enterCode(codeOfA);
        assertEquals("You have already used a recommend code", nextToast(toast()));

        RecommendWebActivity page = Robolectric.buildActivity(RecommendWebActivity.class).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl();
        // The page URL carries the current user, now "b", with its id and session id as query
        // parameters.
        assertTrue(url.endsWith("recommend?userid=" + user().userId + "&sid=" + user().sid));
    }

    @Test
    public void recommendNeedsLogin() {
        logout();
        RecommendActivity recommend = Robolectric.buildActivity(RecommendActivity.class).setup().get();
        recommend.findViewById(R.id.recommend_other).performClick();
        // No next started activity means the click was stopped before any screen was opened.
        assertNull(shadowOf(recommend).getNextStartedActivity());
    }
}
