/*
 * Opens AnchorDetailActivity for named voices once VoicePersonManage holds the anchor details, and
 * compares each page with that voice's AnchorBean. show() checks the introduction, the price list
 * built from the anchor's price string and the first sample. It then presses select and expects
 * the voice to be stored and the TTS screen to be started. The second test blanks two entries of
 * the shared detail list while the pager is swiped across them, restores them, and expects the
 * page to settle on the last one.
 */
package com.my.texttomp3.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.TestServer;
import com.my.texttomp3.bl.bizinterface.model.AnchorDetail;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.tts.VoicePersonManage;
import com.my.texttomp3.ui.main.AnchorDetailActivity;
import com.my.texttomp3.ui.main.HomeActivity;
import com.my.texttomp3.ui.tts.TTSActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Anchor detail (1025 loaded by the app): each voice shows its own introduction, price table and samples; select picks it. */
@RunWith(RobolectricTestRunner.class)
public class HomeAnchorDetailTest {

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	/**
	 * Returns the introduction text so that a caller can compare two voices.
	 */
	private String show(HomeActivity home, String voice) {
		Intent intent = new Intent(home, AnchorDetailActivity.class).putExtra("voice_id", voice);
		AnchorDetailActivity detail = Robolectric.buildActivity(AnchorDetailActivity.class, intent).setup().get();
		// Lets main-thread work posted during setup finish before the views are read.
		shadowOf(Looper.getMainLooper()).idle();
		AnchorDetail.AnchorBean anchor = VoicePersonManage.instance(home).getAnchorDetailByName(voice).getAnchor();

		String intro = ((TextView) detail.findViewById(R.id.introduction)).getText().toString();
		assertEquals(anchor.getDesc(), intro);
		assertTrue(intro.contains(voice));
		ListAdapter prices = ((ListView) detail.findViewById(R.id.price)).getAdapter();
		// The price string holds tiers separated by "|", each as "limit,price"; with
		// "1000,5|5000,20" the first row reads "1-1000" plus the words string and "5" plus the
		// coins string.
		String[] tiers = anchor.getPrice().split("\\|");
		assertEquals(tiers.length, prices.getCount());
		assertEquals("1-" + tiers[0].split(",")[0] + " " + detail.getString(R.string.words), ((Map<?, ?>) prices.getItem(0)).get("range"));
		assertEquals(tiers[0].split(",")[1] + " " + detail.getString(R.string.coins), ((Map<?, ?>) prices.getItem(0)).get("price"));
		ListView samples = detail.findViewById(R.id.sample_list);
		// Row 0 of the sample list is built directly through the adapter, with no convert view.
		TextView desc = samples.getAdapter().getView(0, null, samples).findViewById(R.id.desc);
		assertEquals("Story read by " + voice, desc.getText().toString());

		detail.findViewById(R.id.select).performClick();
		assertEquals(voice, AppPreferences.getInstance(home).getVoicePersonName());
		assertEquals(TTSActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		return intro;
	}

	@Test
	public void twoVoicesShowTheirOwnDetails() throws Exception {
		final HomeActivity home = HomeSamplesTest.openHome();
		// The returned price is unused; the wait below, until getAnchorsDetail() is non-null, is
		// what makes the detail list available to show().
		VoicePersonManage.instance(home).getAnchorPriceByName("Joanna", 1);
		HomeSamplesTest.waitFor(() -> VoicePersonManage.instance(home).getAnchorsDetail() != null);
		// Different introductions prove that each page is filled from its own voice and not from
		// the one shown first.
		assertNotEquals(show(home, "Joanna"), show(home, "Vitória"));
	}

	@Test
	public void swipingPastTwoVoicesStillLoadingShowsTheLastOne() throws Exception {
		final HomeActivity home = HomeSamplesTest.openHome();
		VoicePersonManage.instance(home).getAnchorPriceByName("Joanna", 1);
		HomeSamplesTest.waitFor(() -> VoicePersonManage.instance(home).getAnchorsDetail() != null);
		List<AnchorDetail> all = VoicePersonManage.instance(home).getAnchorsDetail();
		Intent intent = new Intent(home, AnchorDetailActivity.class).putExtra("voice_id", all.get(0).getAnchor().getName());
		AnchorDetailActivity detail = Robolectric.buildActivity(AnchorDetailActivity.class, intent).setup().get();
		// List.set returns the old element, so the second and third details are kept for restoring
		// while their slots read null, as if still loading.
		AnchorDetail second = all.set(1, null);
		AnchorDetail third = all.set(2, null);
		ViewPager pager = detail.findViewById(R.id.vp_main_pager);
		pager.setCurrentItem(1);
		// Two swipes in a row reach page 2 while both pages passed have no detail.
		pager.setCurrentItem(2);
		all.set(1, second);
		all.set(2, third);
		// With both entries restored, two seconds of main-looper time let pending work run; the
		// introduction must then be the third voice's, not the second's.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(third.getAnchor().getDesc(), ((TextView) detail.findViewById(R.id.introduction)).getText().toString());
	}
}
