package tallatro.coloring;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storeserver.StoreServer;
import tallatro.coloring.dao.Database;
import tallatro.coloring.dto.OptionIndex;
import tallatro.coloring.horizontalListView.HorizontalListView;
import tallatro.coloring.partner.edition.R;
import tallatro.coloring.view.index.IndexActivity;

/**
 * Base of the app's tests: the store server's replacement runs on loopback and the JVM's proxy
 * settings point the app's download URLs at it, as the start does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private static StoreServer msServer;

	@BeforeClass
	public static void startStoreServer() throws Exception {
		msServer = StoreServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(msServer.getPort()));
	}

	@AfterClass
	public static void stopStoreServer() {
		msServer.stop();
	}

	/** The app's database helper is static: each test opens its own application's files. */
	@Before
	public void closeDatabase() {
		Database.closeDatabase();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity that the last startActivity asked for, started and resumed as the host would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T startNext(Class<T> type) throws Exception {
		Intent next = shadowOf(app()).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
		}
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** The index screen as the splash opens it. */
	protected static IndexActivity openIndex() {
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		idle();
		return index;
	}

	/** Taps the strip entry of that type (and book id, for books) with a finger's down and up. */
	protected static void tapStrip(IndexActivity index, int type, String bookId) {
		HorizontalListView strip = (HorizontalListView) index.findViewById(R.id.hlvOptions);
		ListAdapter adapter = strip.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			OptionIndex option = (OptionIndex) adapter.getItem(i);
			if (option.getType() == type && (bookId == null
					|| bookId.equals(option.getColoringBook().getId()))) {
				tap(strip, i);
				return;
			}
		}
		throw new AssertionError("no strip entry of type " + type + " " + bookId);
	}

	/** Taps an item of a list: a touch at the item's centre for the row list, a click otherwise. */
	protected static void tap(AdapterView<?> list, int position) {
		if (list instanceof HorizontalListView) {
			View child = list.getChildAt(position);
			float x = (child.getLeft() + child.getRight()) / 2f;
			float y = (child.getTop() + child.getBottom()) / 2f;
			long now = SystemClock.uptimeMillis();
			list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		} else {
			list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
					list.getItemIdAtPosition(position));
		}
		idle();
	}

	/** Taps a view that reacts to touches (ImageViewOnTouchListener) or to clicks. */
	protected static void press(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}
}
