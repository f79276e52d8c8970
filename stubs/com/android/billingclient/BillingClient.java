package com.android.billingclient;

import android.app.Activity;

/**
 * Plain stand-in for the store's billing service (not rebuilt): every purchase answers unpaid.
 */
public class BillingClient {

	/** True when the product was paid for; this stand-in never takes payment. */
	public static boolean purchase(Activity activity, String productId) {
		return false;
	}
}
