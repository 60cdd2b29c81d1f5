/*
 * Opens PayCenterActivity for an export of type 1 that costs 30 coins, checks the cost and balance
 * texts, and follows each of its three entries. The user is seeded with 12 coins so the balance
 * line has a known value.
 */
package com.my.texttomp3.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.ui.exportshare.PayCenterActivity;
import com.my.texttomp3.ui.usercenter.ChargeActivity;
import com.my.texttomp3.ui.usercenter.TaskCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The pay centre: the export's cost and the balance, and its ways to coins (charge, VIP, earn). */
@RunWith(RobolectricTestRunner.class)
public class PayCentreTest {

	/**
	 * A new screen is built for each entry, since the charge tap finishes the screen it was made
	 * on.
	 */
	private static PayCenterActivity open() {
		return Robolectric.buildActivity(PayCenterActivity.class,
				new Intent().putExtra("type", 1).putExtra("coins", 30)).setup().get();
	}

	@Test
	public void payCentreShowsTheCostAndLeadsToCoins() throws Exception {
		Context context = PayTestSupport.fresh();
		PayTestSupport.newUser(context, 12);
		PayCenterActivity centre = open();
		assertEquals("Exporting this file costs 30 coins.", ((TextView) centre.findViewById(R.id.m_tip_tv)).getText().toString());
		assertEquals("Balance: 12 coins", ((TextView) centre.findViewById(R.id.m_balance_tv)).getText().toString());

		// Charge leads to ChargeActivity with index 1 and finishes the pay centre.
		centre.findViewById(R.id.m_charge_tv).performClick();
		Intent next = shadowOf(centre).getNextStartedActivity();
		assertEquals(ChargeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("index", -1));
		assertTrue(centre.isFinishing());

		centre = open();
		centre.findViewById(R.id.m_vip_ll).performClick();
		// The VIP entry leads with index 0.
		assertEquals(0, shadowOf(centre).getNextStartedActivity().getIntExtra("index", -1));

		centre = open();
		// Earn leads to TaskCenterActivity.
		centre.findViewById(R.id.m_earn_coin_ll).performClick();
		assertEquals(TaskCenterActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
	}
}
