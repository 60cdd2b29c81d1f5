/*
 * Earns coins from the task centre's reward video, then checks the cap and the help page that
 * states the reward and the cap. Each tap is followed by a poll on the local coin count and a
 * settle, so the loading layout has time to hide again. The fourth tap is refused with a toast
 * naming the cap, and the server count stays at 3.
 */
package com.my.texttomp3.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.database.LocalUserInfoManager;
import com.my.texttomp3.ui.usercenter.AdsHelpActivity;
import com.my.texttomp3.ui.usercenter.TaskCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Earning coins: the task centre's reward video (the ads stand-in reports it watched) → 1030, up to the daily cap. */
@RunWith(RobolectricTestRunner.class)
public class PayRewardTest {

	@Test
	public void eachRewardVideoAddsCoinsUpToTheDailyCap() throws Exception {
		Context context = PayTestSupport.fresh();
		PayTestSupport.newUser(context, 0);
		TaskCenterActivity center = Robolectric.buildActivity(TaskCenterActivity.class).setup().get();
		// Each video is shown as worth one coin.
		assertEquals("+1", ((TextView) center.findViewById(R.id.video_reward_coins)).getText().toString());
		// On pass i the local count must reach i and the shown count read i, and the loading
		// layout must be hidden after settle(1200).
		for (int i = 1; i <= 3; i++) {
			final int expected = i;
			center.findViewById(R.id.video_reward).performClick();
			PayTestSupport.waitFor(() -> LocalUserInfoManager.getInstance(context).getLocalCoinCount() == expected);
			PayTestSupport.settle(1200);
			assertEquals(String.valueOf(i), ((TextView) center.findViewById(R.id.coins_num)).getText().toString());
			assertEquals(View.GONE, center.findViewById(R.id.loading_layout).getVisibility());
		}
		// A fourth tap shows ad_error1 with "3".
		center.findViewById(R.id.video_reward).performClick();
		assertEquals(center.getString(R.string.ad_error1, "3"), ShadowToast.getTextOfLatestToast());
		PayTestSupport.settle(2000);
		// After two more seconds the server still holds 3 coins, so the refused tap credited
		// nothing.
		assertEquals(3, PayTestSupport.serverCoins(context));
		assertEquals(View.GONE, center.findViewById(R.id.loading_layout).getVisibility());
	}

	@Test
	public void helpTellsTheRewardAndTheCap() throws Exception {
		PayTestSupport.fresh();
		TaskCenterActivity center = Robolectric.buildActivity(TaskCenterActivity.class).setup().get();
		// The intent the next tap starts is reused to build the help page itself, which must
		// mention "1 coins" and "3 times".
		center.findViewById(R.id.next).performClick();
		Intent help = shadowOf(center).getNextStartedActivity();
		assertEquals(AdsHelpActivity.class.getName(), help.getComponent().getClassName());
		AdsHelpActivity page = Robolectric.buildActivity(AdsHelpActivity.class, help).setup().get();
		String text = ((TextView) page.findViewById(R.id.ads_help_text)).getText().toString();
		assertTrue(text, text.contains("1 coins") && text.contains("3 times"));
	}
}
