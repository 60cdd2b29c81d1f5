// Test code alone: Play billing's paid answer (code 0 with one purchase), handed to the app's purchase listener.
package com.android.billingclient.api;

import java.util.Collections;

public final class PaidAnswer {
	private PaidAnswer() {
	}

	/** Answers the listener as Play billing does once the given product is paid. */
	public static void give(h listener, String sku) {
		listener.a(0, Collections.singletonList(new g(sku)));
	}
}
