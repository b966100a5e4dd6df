/*
 * Opens the store from the index strip and checks several behaviours in turn. These cover the list
 * rows and their heights on two screen configurations, a catalog written into app storage and
 * Spanish texts. They also cover a book's locked page grid, the captcha dialog that guards a
 * purchase and purchases delivered through ResponseHandler. ResponseHandler posts each answer on
 * the last registered observer's Handler, so every test that injects one calls idle() before
 * checking toasts or lists. Work on the app's background threads is awaited with waitFor, which
 * polls a condition while draining the main looper.
 */
package tallatro.coloring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingService.RequestPurchase;
import com.android.vending.billing.ResponseHandler;

import java.io.FileOutputStream;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tallatro.coloring.Consts.PurchaseState;
import tallatro.coloring.Consts.ResponseCode;
import tallatro.coloring.dto.OptionIndex;
import tallatro.coloring.horizontalListView.HorizontalListView;
import tallatro.coloring.partner.edition.R;
import tallatro.coloring.view.coloringbook.ColoringBookActivity;
import tallatro.coloring.view.index.IndexActivity;
import tallatro.coloring.view.store.DownloadService;
import tallatro.coloring.view.store.StoreActivity;

/**
 * The store: its list, a book's locked pages, the captcha before a purchase request, and a
 * purchase reported by the billing service.
 */
public class StoreTest extends AppTest {

	@Test
	public void storeListsUnboughtBooksWithComingSoonLast() throws Exception {
		StoreActivity store = openStore(openIndex());
		ListView list = (ListView) store.findViewById(R.id.lvStoreItems);
		// Two unbought books plus a last "coming soon" row, which shows its own block and hides
		// buy and title.
		assertEquals(3, list.getAdapter().getCount());
		assertRow(list.getChildAt(0), "Under the Sea", "Whales, shells and bubbles to colour.");
		assertRow(list.getChildAt(1), "Outer Space", "Rockets, planets and comets to colour.");
		View more = list.getChildAt(2);
		assertEquals(View.VISIBLE, more.findViewById(R.id.llMoreComingSoon).getVisibility());
		assertEquals(View.GONE, more.findViewById(R.id.llBuy).getVisibility());
		assertEquals(View.GONE, more.findViewById(R.id.txtTitle).getVisibility());
	}

	@Test
	public void eachBooksBuyAndDetailsAreLaidOutAtFullHeight() throws Exception {
		// the default screen, then a wide landscape one
		for (String screen : new String[] { "+port", "w960dp-h600dp-land" }) {
			// A leading "+" adds the qualifier to the current ones, while the second entry
			// replaces them. The activity opened next is built under the new configuration.
			RuntimeEnvironment.setQualifiers(screen);
			StoreActivity store = openStore(openIndex());
			for (int position = 0; position < 2; position++) {
				for (int id : new int[] { R.id.ivBuy, R.id.ivPreview }) {
					View button = row(store, position).findViewById(id);
					// getHeight is the laid-out height. Measuring again with no constraint gives
					// the natural height, so a squeezed button fails with the screen name as the
					// message.
					int height = button.getHeight();
					button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
					assertEquals(screen, button.getMeasuredHeight(), height);
				}
			}
		}
	}

	@Test
	public void aThumbnailThatFailsToLoadLeavesTheOtherRowsWhole() throws Exception {
		// A catalog whose second book names no thumbnail
		FileOutputStream out = app().openFileOutput("store.xml", 0);
		out.write(("<books><book><id>ocean</id><title>Under the Sea</title><details>Whales, shells and bubbles to"
				+ " colour.</details><thumbImagePath>ocean_thumb.png</thumbImagePath></book><book><id>space</id>"
				+ "<title>Outer Space</title></book></books>").getBytes("UTF-8"));
		out.close();
		ListView list = (ListView) openStore(openIndex()).findViewById(R.id.lvStoreItems);
		assertRow(list.getChildAt(0), "Under the Sea", "Whales, shells and bubbles to colour.");
		// The first row must still be complete, and the second row is checked only for its title
		// since it has no details or thumbnail.
		assertEquals("Outer Space", ((TextView) list.getChildAt(1).findViewById(R.id.txtTitle)).getText().toString());
	}

	@Test
	public void storeShowsSpanishTextsInSpanish() throws Exception {
		Locale locale = Locale.getDefault();
		// The default locale is changed for the store and restored in finally so later tests keep
		// the previous one.
		Locale.setDefault(Locale.forLanguageTag("es"));
		try {
			ListView list = (ListView) openStore(openIndex()).findViewById(R.id.lvStoreItems);
			assertRow(list.getChildAt(0), "Bajo el mar", "Ballenas, conchas y burbujas para colorear.");
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void detailsOpensTheBooksPagesLocked() throws Exception {
		// The page lists come from the catalog refresh, so it must finish before the book is
		// opened.
		refreshCatalog();
		StoreActivity store = openStore(openIndex());
		row(store, 0).findViewById(R.id.ivPreview).performClick();
		ColoringBookActivity book = startNext(ColoringBookActivity.class);
		idle();
		assertEquals("Under the Sea", ((TextView) book.findViewById(R.id.ivTitle)).getText().toString());
		GridView grid = (GridView) book.findViewById(R.id.gvColoringBook);
		// "Under the Sea" shows two pages, each with its lock visible because the book is not
		// bought.
		assertEquals(2, grid.getChildCount());
		for (int i = 0; i < grid.getChildCount(); i++) {
			assertEquals(View.VISIBLE, grid.getChildAt(i).findViewById(R.id.lock).getVisibility());
		}
	}

	@Test
	public void buyAsksTheCaptchaWordThenShowsTheAnswer() throws Exception {
		StoreActivity store = openStore(openIndex());
		row(store, 0).findViewById(R.id.ivBuy).performClick();
		// Passing null answers with the word the dialog asks for, so this is the correct-captcha
		// path.
		answer(ShadowAlertDialog.getLatestAlertDialog(), null);
		// After a correct word the purchase fails, the book stays disabled and the list keeps its
		// three rows.
		assertEquals(app().getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(new MySharedPref(app()).isColoringBookEnabled("ocean"));
		assertEquals(3, ((ListView) store.findViewById(R.id.lvStoreItems)).getAdapter().getCount());

		// A user-cancel answer is injected directly, and the idle() call delivers the callback
		// that ResponseHandler posted.
		ResponseHandler.responseCodeReceived(new RequestPurchase(), ResponseCode.RESULT_USER_CANCELED);
		idle();
		assertEquals(app().getString(R.string.purchase_cancel), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wrongWordAsksAgainAndSecondWrongWordClosesTheStore() throws Exception {
		StoreActivity store = openStore(openIndex());
		row(store, 1).findViewById(R.id.ivBuy).performClick();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		// The first wrong word shows a toast and opens a new dialog while the store stays open.
		answer(first, "wrong");
		assertEquals(app().getString(R.string.enter_text_again), ShadowToast.getTextOfLatestToast());
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(first, second);
		assertTrue(second.isShowing());
		assertFalse(store.isFinishing());
		answer(second, "wrong");
		// The second wrong word finishes the store activity.
		assertTrue(store.isFinishing());
	}

	@Test
	public void buyWithoutBillingSupportShowsTheMessage() throws Exception {
		StoreActivity store = openStore(openIndex());
		// Unsupported billing is reported before the tap. The idle() call runs the posted
		// onBillingSupported, so the buy button already knows.
		ResponseHandler.checkBillingSupportedResponse(false);
		idle();
		row(store, 0).findViewById(R.id.ivBuy).performClick();
		assertEquals(app().getString(R.string.msgInAppBillingNotSupported), ShadowToast.getTextOfLatestToast());
		// Robolectric clears its dialog record between tests, so null means the buy tap opened
		// none.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void purchasedBookLeavesTheStoreAndJoinsTheStrip() throws Exception {
		refreshCatalog();
		// The host's part for the download the index starts for an enabled store book
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		// Makes bindService to DownloadService connect with this service's binder.
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), DownloadService.class), service.onBind(null));
		IndexActivity index = openIndex();
		// Reports one unit of "space" as purchased, with purchase time 0 and no payload.
		ResponseHandler.purchaseResponse(PurchaseState.PURCHASED, "space", 0, null);
		idle();
		// The book joins the strip as soon as the posted callback has run.
		assertTrue(stripHasBook(index, "space"));
		// The strip is built again once the book's download is done
		ListAdapter strip = ((HorizontalListView) index.findViewById(R.id.hlvOptions)).getAdapter();
		// Compares identities, so this waits until a new adapter instance is set rather than for a
		// change in its contents.
		waitFor(() -> ((HorizontalListView) index.findViewById(R.id.hlvOptions)).getAdapter() != strip);

		StoreActivity store = openStore(index);
		ListView list = (ListView) store.findViewById(R.id.lvStoreItems);
		// "space" is gone from the store, leaving "ocean" and the coming-soon row.
		assertEquals(2, list.getAdapter().getCount());
		ResponseHandler.purchaseResponse(PurchaseState.PURCHASED, "ocean", 0, null);
		idle();
		// Buying "ocean" while the store is open drops its row at once and stores the book as
		// enabled.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(new MySharedPref(app()).isColoringBookEnabled("ocean"));
	}

	/** The catalog refresh that the splash starts, for the books' page lists and icons. */
	private static void refreshCatalog() throws Exception {
		// Starts the service with flags 0 and start id 1, as a single start request.
		DownloadService service = Robolectric.buildService(DownloadService.class).create()
				.startCommand(0, 1).get();
		// The refresh counts as done when the service stops itself.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	private static StoreActivity openStore(IndexActivity index) throws Exception {
		tapStrip(index, OptionIndex.TYPE_STORE_OPTION, null);
		StoreActivity store = startNext(StoreActivity.class);
		idle();
		return store;
	}

	private static View row(StoreActivity store, int position) {
		// Child index equals adapter position only while the list is at its top and the rows fit
		// on screen.
		return ((ListView) store.findViewById(R.id.lvStoreItems)).getChildAt(position);
	}

	private static void assertRow(View row, String title, String details) {
		assertEquals(title, ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals(details, ((TextView) row.findViewById(R.id.txtDetails)).getText().toString());
		// The thumbnail must have loaded as a bitmap. The cast fails for any other drawable.
		assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.ivThumb)).getDrawable()).getBitmap());
	}

	/** Types the word (null: the one the dialog asks for) and presses the positive button. */
	private static void answer(AlertDialog dialog, String word) {
		if (word == null) {
			String message = shadowOf(dialog).getMessage().toString();
			// Takes the text after the last space. For a message ending "... word: kite", the
			// answer is "kite".
			word = message.substring(message.lastIndexOf(' ') + 1);
		}
		((EditText) shadowOf(dialog).getView()).setText(word);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever the button posted, such as the toast, the new dialog or the finish, before
		// the caller checks.
		idle();
	}

	private static boolean stripHasBook(IndexActivity index, String bookId) {
		HorizontalListView strip = (HorizontalListView) index.findViewById(R.id.hlvOptions);
		for (int i = 0; i < strip.getAdapter().getCount(); i++) {
			OptionIndex option = (OptionIndex) strip.getAdapter().getItem(i);
			// Matches entries by book id. Entries without a book are skipped.
			if (option.getColoringBook() != null && bookId.equals(option.getColoringBook().getId())) {
				return true;
			}
		}
		return false;
	}

	/** Waits up to 10 s for work on the app's worker threads, running the main looper meanwhile. */
	private static void waitFor(BooleanSupplier done) throws Exception {
		// 200 rounds of 50 ms each set the 10 s limit. Each round drains the main looper so
		// callbacks posted by workers can run and change the condition.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		// Fails if the condition never turned true.
		assertTrue(done.getAsBoolean());
		// Runs the work queued by the final change before the caller goes on.
		idle();
	}
}
