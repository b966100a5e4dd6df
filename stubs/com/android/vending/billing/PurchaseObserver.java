/*
 * Stand-in for the platform's in-app billing service that answers "unpaid": billing is
 * supported, restoring transactions finds no purchases, and no purchase request is granted.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;

import tallatro.coloring.Consts.PurchaseState;
import tallatro.coloring.Consts.ResponseCode;

/**
 * Receives the billing service's answers. ResponseHandler delivers each one through the
 * observer's Handler, so the callbacks run on that Handler's thread.
 */
public abstract class PurchaseObserver {

	private Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			ResponseCode responseCode);

	void post(Runnable callback) {
		mHandler.post(callback);
	}
}
