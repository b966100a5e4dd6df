/*
 * Stand-in for the platform's in-app billing service that answers "unpaid": billing is
 * supported, restoring transactions finds no purchases, and no purchase request is granted.
 */
package com.android.vending.billing;

import android.content.Context;

import tallatro.coloring.Consts.ResponseCode;

/**
 * Sends requests to the billing service. Every answer goes to the observer registered with
 * ResponseHandler.
 */
public class BillingService {

	/**
	 * A request to buy one item.
	 */
	public static class RequestPurchase {
	}

	/**
	 * A request for the purchases the user has already made.
	 */
	public static class RestoreTransactions {
	}

	public void setContext(Context context) {
		// Nothing to bind to: this service answers on its own.
	}

	public void checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(true);
	}

	/**
	 * Nothing has been bought, so the restore succeeds without reporting any purchase.
	 */
	public void restoreTransactions() {
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), ResponseCode.RESULT_OK);
	}

	/**
	 * No item can be bought here, so the request is refused and the item is never granted.
	 */
	public void requestPurchase(String itemId, String developerPayload) {
		ResponseHandler.responseCodeReceived(new RequestPurchase(),
				ResponseCode.RESULT_ITEM_UNAVAILABLE);
	}

	public void unbind() {
		// Nothing is bound.
	}
}
