/*
 * Redeems gift codes on the coupon tab of ChargeActivity, then checks the coin count on the home
 * user tab and the single line in the order history. ChargeActivity is opened with index 2, and
 * the coupon fragment's view is found by scanning the fragment manager. The second test taps
 * redeem while holding the lock of the object TestServer.start returns, and destroys the screen
 * before releasing it, so the coins are credited after the screen is gone.
 */
package com.my.texttomp3.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.TestServer;
import com.my.texttomp3.bl.database.LocalUserInfoManager;
import com.my.texttomp3.ui.main.HomeActivity;
import com.my.texttomp3.ui.usercenter.ChargeActivity;
import com.my.texttomp3.ui.usercenter.OrderHistoryActivity;
import com.my.texttomp3.ui.usercenter.fragment.CouponFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Redeeming a gift card on the coupon tab (1012), then the user centre shows the coins and the order history (1026) a line. */
@RunWith(RobolectricTestRunner.class)
public class PayGiftCardTest {

	@Test
	public void giftCardAddsCoinsAndAnOrderHistoryLine() throws Exception {
		Context context = PayTestSupport.fresh();
		PayTestSupport.newUser(context, 0);
		ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class, new Intent().putExtra("index", 2)).setup().get();
		View tab = null;
		// tab stays null if no CouponFragment is attached, and the first findViewById then throws.
		for (Fragment f : charge.getSupportFragmentManager().getFragments()) {
			if (f instanceof CouponFragment) {
				tab = f.getView();
			}
		}

		// A tap with an empty code only shows the coupon_id toast and opens no dialog.
		tab.findViewById(R.id.m_change_tv).performClick();
		assertEquals(charge.getString(R.string.coupon_id), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		((EditText) tab.findViewById(R.id.m_input_et)).setText("GIFT500");
		tab.findViewById(R.id.m_change_tv).performClick();
		// The coins arrive asynchronously. settle(300) then gives the result dialog time to show,
		// and its message is pay_coins formatted with 500.
		PayTestSupport.waitFor(() -> LocalUserInfoManager.getInstance(context).getLocalCoinCount() == 500);
		PayTestSupport.settle(300);
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(done.isShowing());
		assertEquals(String.format(charge.getString(R.string.pay_coins), 500),
				((TextView) done.findViewById(android.R.id.message)).getText().toString());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_NETWORK_STATE);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The user tab's coin line is polled because it refreshes off the main thread, until it
		// reads coin_count formatted with 500.
		home.findViewById(R.id.tab_user).performClick();
		TextView coins = home.findViewById(R.id.coin_count);
		PayTestSupport.waitFor(() -> String.format(charge.getString(R.string.coin_count), 500).equals(coins.getText().toString()));

		OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class).setup().get();
		ListView list = history.findViewById(R.id.work_list);
		PayTestSupport.waitFor(() -> list.getAdapter() != null);
		// Exactly one order line is expected, describing the code and the +500 gain.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Gift card GIFT500", ((TextView) row.findViewById(R.id.desc)).getText().toString());
		assertEquals("+500", ((TextView) row.findViewById(R.id.coins)).getText().toString());
	}

	@Test
	public void giftCardAnsweredAfterTheScreenIsLeftStillRefreshesTheCoins() throws Exception {
		Context context = PayTestSupport.fresh();
		PayTestSupport.newUser(context, 0);
		ActivityController<ChargeActivity> charge = Robolectric.buildActivity(ChargeActivity.class, new Intent().putExtra("index", 2)).setup();
		View tab = null;
		for (Fragment f : charge.get().getSupportFragmentManager().getFragments()) {
			if (f instanceof CouponFragment) {
				tab = f.getView();
			}
		}
		((EditText) tab.findViewById(R.id.m_input_et)).setText("GIFT100");
		// The replacement answers only once the screen is gone.
		synchronized (TestServer.start()) {
			// The tap and the destroy both run while the lock is held.
			tab.findViewById(R.id.m_change_tv).performClick();
			charge.pause().stop().destroy();
		}
		PayTestSupport.waitFor(() -> LocalUserInfoManager.getInstance(context).getLocalCoinCount() == 100);
		// settle(300) gives late callbacks time to run against the destroyed screen.
		PayTestSupport.settle(300);
	}
}
