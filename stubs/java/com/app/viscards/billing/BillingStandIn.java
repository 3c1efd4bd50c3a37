/*
 * Returns a static flag that stays false until setPaid changes it.
 */
package com.app.viscards.billing;

/**
 * Stand-in for the store's in-app billing: answers whether the premium subscription was bought.
 * It answers unpaid; only a test sets it paid.
 */
public class BillingStandIn {

	private static boolean paid;

	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public static boolean requestPremiumSubscription() {
		return paid;
	}
}
