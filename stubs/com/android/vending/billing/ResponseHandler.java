/*
 * Stand-in for the platform's in-app billing service that answers "unpaid": billing is
 * supported, restoring transactions finds no purchases, and no purchase request is granted.
 */
package com.android.vending.billing;

import tallatro.coloring.Consts.PurchaseState;
import tallatro.coloring.Consts.ResponseCode;

/**
 * Passes the billing service's answers to the registered observer. Only the latest registered
 * observer is kept; answers that arrive while none is registered are dropped.
 */
public class ResponseHandler {

	private static PurchaseObserver msPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		msPurchaseObserver = observer;
	}

	public static synchronized void checkBillingSupportedResponse(final boolean supported) {
		final PurchaseObserver observer = msPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				@Override
				public void run() {
					observer.onBillingSupported(supported);
				}
			});
		}
	}

	/**
	 * Reports a change in the state of an item: one unit of productId. Nothing in this stand-in
	 * calls it, since nothing is ever bought here.
	 */
	public static synchronized void purchaseResponse(final PurchaseState purchaseState,
			final String productId, final long purchaseTime, final String developerPayload) {
		final PurchaseObserver observer = msPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				@Override
				public void run() {
					observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime,
							developerPayload);
				}
			});
		}
	}

	public static synchronized void responseCodeReceived(final BillingService.RequestPurchase request,
			final ResponseCode responseCode) {
		final PurchaseObserver observer = msPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				@Override
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	public static synchronized void responseCodeReceived(
			final BillingService.RestoreTransactions request, final ResponseCode responseCode) {
		final PurchaseObserver observer = msPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				@Override
				public void run() {
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}
}
