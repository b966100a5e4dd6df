package tallatro.coloring;

/**
 * Values exchanged with the in-app billing service.
 */
public class Consts {

	/**
	 * The state of a purchased item, reported to PurchaseObserver.onPurchaseStateChange.
	 */
	public enum PurchaseState {
		PURCHASED
	}

	/**
	 * The billing service's answer to a request.
	 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_ITEM_UNAVAILABLE
	}
}
