/*
 * Lists the store books not yet enabled, plus a trailing "more coming soon" entry, and lets the
 * user open a book's details or buy it through in-app billing. Buying first asks the user to type
 * a phrase picked at random from seven string resources; a match sends a purchase request, and a
 * second wrong answer closes the screen. A purchase observer registered with the billing response
 * handler records whether billing is supported, unlocks a book and reloads the list when a
 * purchase is reported, shows a toast for each purchase response, and records a successful
 * transaction restore in shared preferences.
 */
package tallatro.coloring.view.store;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.PurchaseObserver;
import com.android.vending.billing.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

import tallatro.coloring.BaseActivity;
import tallatro.coloring.Consts;
import tallatro.coloring.MySharedPref;
import tallatro.coloring.dao.CollectionsData;
import tallatro.coloring.dto.ColoringBook;
import tallatro.coloring.partner.edition.R;
import tallatro.coloring.view.coloringbook.ColoringBookActivity;

public class StoreActivity extends BaseActivity {
	private static final String TAG = StoreActivity.class.getCanonicalName();
	private ListView lvStoreItems;
	private ColoringPurchaseObserver mPurchaseObserver;
	private BillingService mBillingService;
	private boolean isBillingSupported;
	/**
	 * Details opens the book screen with the book as an extra, clearing screens above an existing
	 * instance of it; buy checks billing support before asking for the phrase.
	 */
	private StoreListener mStoreListener = new StoreListener() {

		@Override
		public void onShowDetails(ColoringBook book) {
			Intent intent = new Intent(getApplicationContext(), ColoringBookActivity.class);
			intent.putExtra("coloringBook", book);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		@Override
		public void onBuy(ColoringBook book) {
			// The flag stays false until the observer hears back, so a buy tapped before that
			// answer shows the not-supported message.
			if (!isBillingSupported)
				Toast.makeText(StoreActivity.this, R.string.msgInAppBillingNotSupported, Toast.LENGTH_LONG).show();
			else {
				String productId = book.getId();
				showConfirmDialog(productId);
			}
		}
	};
	/**
	 * Counts wrong phrase entries across every dialog shown while this activity lives; nothing
	 * resets it, so the second wrong answer, even for another book, closes the screen.
	 */
	private int mErrorCount;

	private void showConfirmDialog(final String itemId) {
		String[] captchas = new String[7];
		captchas[0] = mActivity.getString(R.string.captcha_0);
		captchas[1] = mActivity.getString(R.string.captcha_1);
		captchas[2] = mActivity.getString(R.string.captcha_2);
		captchas[3] = mActivity.getString(R.string.captcha_3);
		captchas[4] = mActivity.getString(R.string.captcha_4);
		captchas[5] = mActivity.getString(R.string.captcha_5);
		captchas[6] = mActivity.getString(R.string.captcha_6);
		// Math.random() is in [0, 1), so the index runs from 0 to 6; e.g. 0.93 * 7 = 6.51
		// truncates to 6.
		int captchaIndex = (int) (Math.random() * captchas.length);
		final String captcha = captchas[captchaIndex];

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(mActivity.getString(R.string.captcha_confirmation));
		String message = getString(R.string.msgConfirmpurchase);
		alert.setMessage(message + " " + captcha);
		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton(mActivity.getString(R.string.positive_button),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString();
						// Surrounding spaces and letter case are ignored in the match.
						if (value.trim().equalsIgnoreCase(captcha)) {
							requestBuy(itemId);
						} else {
							mErrorCount++;
							// The first mistake shows a toast and a fresh dialog with a new random
							// phrase; the second closes the activity.
							if (mErrorCount == 2) {
								finish();
							} else {
								Toast.makeText(StoreActivity.this,
										mActivity.getString(R.string.enter_text_again),
										Toast.LENGTH_SHORT).show();
								showConfirmDialog(itemId);
							}
						}
					}

				});

		alert.setNegativeButton(mActivity.getString(R.string.negative_cancel_button),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
		// Forces the soft keyboard open so the phrase can be typed at once.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	private void requestBuy(String itemId) {
		// The book id is the product id, with a null developer payload.
		this.mBillingService.requestPurchase(itemId, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store);
		initViews();
		// The list is loaded before billing setup, so it appears without waiting for the billing
		// reply.
		loadStoreItems();
		mBillingService = new BillingService();
		mBillingService.setContext(this.getApplicationContext());
		Handler mHandler = new Handler();
		mPurchaseObserver = new ColoringPurchaseObserver(mHandler);
		mMySharedPref = new MySharedPref(this.getApplicationContext());
		// The observer is registered before checkBillingSupported so it can receive that reply.
		ResponseHandler.register(mPurchaseObserver);
		mBillingService.checkBillingSupported();
	}

	/**
	 * A book is hidden once its id is enabled in shared preferences, which is the flag unlockBook
	 * sets.
	 */
	private void loadStoreItems() {
		CollectionsData cd = new CollectionsData(this);
		List<ColoringBook> items = cd.getStoreItems();
		List<ColoringBook> notPurchasedItems = new ArrayList<ColoringBook>();
		MySharedPref mySharedPref = new MySharedPref(mContext);
		for (ColoringBook cb : items) {
			if (!mySharedPref.isColoringBookEnabled(cb.getId())) {
				notPurchasedItems.add(cb);
			}
		}

		ColoringBook moreComingSoon = new ColoringBook();
		moreComingSoon.setItemType(ColoringBook.MORE_COMING_SOON);
		moreComingSoon.setDetailsBackground(Color.parseColor("#4c6700"));
		// Added after the loop, so the placeholder is the last row even when every book is owned.
		notPurchasedItems.add(moreComingSoon);

		// A new adapter on each call; unlockBook relies on this to drop a book just bought.
		StoreAdapter adapter = new StoreAdapter(this, notPurchasedItems, mStoreListener);
		lvStoreItems.setAdapter(adapter);
	}

	private void initViews() {
		TextView ivTitle = (TextView) findViewById(R.id.ivTitle);
		ivTitle.setText(R.string.art_store_title);
		Typeface ivTitleTypeface = Typeface.createFromAsset(getAssets(), "archerbold.otf");
		ivTitle.setTypeface(ivTitleTypeface);
		lvStoreItems = (ListView) findViewById(R.id.lvStoreItems);
		View btnBack = findViewById(R.id.ivBack);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Called from the observer; reloading rebuilds the list without the unlocked book.
	 */
	public void unlockBook(String itemId) {
		mMySharedPref.setColoringBookEnabled(itemId, true);
		loadStoreItems();
	}

	private class ColoringPurchaseObserver extends PurchaseObserver {

		public ColoringPurchaseObserver(Handler handler) {
			super(StoreActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			isBillingSupported = supported;
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
				long purchaseTime, String developerPayload) {

			// Any other purchase state leaves the book's enabled flag unchanged.
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				unlockBook(itemId);
			}

		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			// These toasts only report the request's outcome; unlocking waits for the purchase
			// state change.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Toast.makeText(StoreActivity.this.mContext, StoreActivity.this.mActivity.getString(R.string.purchase_ok),
						Toast.LENGTH_LONG).show();
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				Toast.makeText(StoreActivity.this.mContext, StoreActivity.this.mActivity.getString(R.string.purchase_cancel),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(StoreActivity.this.mContext, StoreActivity.this.mActivity.getString(R.string.purchase_failed),
						Toast.LENGTH_LONG).show();

			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			Log.d("RESTORE TRANSACTION", responseCode.toString());
			// On failure the billing service is unbound and the initialized flag is left as it
			// was.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				mMySharedPref.setBillingDbInitialized(true);
			} else {
				mBillingService.unbind();
				Log.d(TAG, "RestoreTransactions error: " + responseCode);
			}
		}

	}
}
