/*
 * Drives the index strip, the store list and a book's page grid through Robolectric, then checks
 * the grid's thumbnails, locks and title, and the page handed to the painter. Each step reads the
 * Intent that the previous tap queued, so the order of taps and startNext calls matters. nextPage
 * peeks at the painter's Intent before startNext takes it off the queue.
 */
package tallatro.coloring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import tallatro.coloring.dto.ColoringPage;
import tallatro.coloring.dto.OptionIndex;
import tallatro.coloring.partner.edition.R;
import tallatro.coloring.view.coloringbook.ColoringBookActivity;
import tallatro.coloring.view.index.IndexActivity;
import tallatro.coloring.view.painting.PainterActivity;
import tallatro.coloring.view.store.StoreActivity;

/**
 * A book's page grid, opened from the index strip or the store's preview, and the pages it opens
 * in the painter.
 */
public class ColoringBookTest extends AppTest {

	@Test
	public void gridShowsThumbnailsTitledInTheDeviceLanguage() throws Exception {
		IndexActivity index = openIndex();
		tapStrip(index, OptionIndex.TYPE_COLORING_BOOK, "animals");
		// startNext fails the test unless the strip tap queued a ColoringBookActivity Intent, and
		// it builds that screen from the Intent.
		ColoringBookActivity book = startNext(ColoringBookActivity.class);
		assertEquals("Animals", title(book));
		GridView grid = (GridView) book.findViewById(R.id.gvColoringBook);
		// A free book's two pages each show a thumbnail, and their locks stay hidden.
		assertEquals(2, grid.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			assertNotNull(((ImageView) grid.getChildAt(i).findViewById(R.id.ivImage)).getDrawable());
			assertEquals(View.GONE, grid.getChildAt(i).findViewById(R.id.lock).getVisibility());
		}

		// The default locale is shared by the whole JVM, so it is put back in finally; otherwise
		// later tests would read the Spanish titles.
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("es"));
			// The same index is tapped again, so only the locale set just before this tap changes
			// the new screen's title.
			tapStrip(index, OptionIndex.TYPE_COLORING_BOOK, "animals");
			assertEquals("Animales", title(startNext(ColoringBookActivity.class)));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void freeBookPagesOpenInThePainter() throws Exception {
		IndexActivity index = openIndex();
		tapStrip(index, OptionIndex.TYPE_COLORING_BOOK, "animals");
		// A GridView is not a HorizontalListView, so tap clicks position 1 (the second page)
		// through performItemClick instead of a touch.
		tap((GridView) startNext(ColoringBookActivity.class).findViewById(R.id.gvColoringBook), 1);
		ColoringPage page = nextPage();
		assertEquals("Fish", page.getName());
		// The mode comes from the book's page data: 1 for this page and 3 for the first page of
		// the background book below.
		assertEquals(1, page.getMode());

		tapStrip(index, OptionIndex.TYPE_COLORING_BOOK, "funbackgrounds");
		tap((GridView) startNext(ColoringBookActivity.class).findViewById(R.id.gvColoringBook), 0);
		assertEquals(3, nextPage().getMode());
	}

	@Test
	public void storePageOpensOnlyOnceEnabledAndDownloaded() throws Exception {
		// The book's info file as the catalog refresh stores it
		Files.copy(new File("stubs/store/packs/ocean/ocean.xml").toPath(),
				new File(app().getFilesDir(), "ocean.xml").toPath());
		// A null book id matches the first strip entry of the store type.
		tapStrip(openIndex(), OptionIndex.TYPE_STORE_OPTION, null);
		ListView store = (ListView) startNext(StoreActivity.class).findViewById(R.id.lvStoreItems);
		// A click on the first store row's preview opens that book's grid, even though the book is
		// not bought.
		store.getChildAt(0).findViewById(R.id.ivPreview).performClick();
		idle();
		GridView grid = (GridView) startNext(ColoringBookActivity.class).findViewById(R.id.gvColoringBook);
		assertEquals(2, grid.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			// Every page of a store book that is neither enabled nor downloaded shows its lock.
			assertEquals(View.VISIBLE, grid.getChildAt(i).findViewById(R.id.lock).getVisibility());
		}
		tap(grid, 0);
		// While the pages are locked, a tap starts no activity.
		assertNull(shadowOf(app()).getNextStartedActivity());

		MySharedPref pref = new MySharedPref(app());
		pref.setColoringBookEnabled("ocean", true);
		tap(grid, 0);
		// Enabled but not downloaded still opens nothing and shows the download-or-connection
		// toast instead.
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals(app().getString(R.string.downloading_book_no_internet_connection),
				ShadowToast.getTextOfLatestToast());

		pref.setColoringBookDownloaded("ocean", true);
		tap(grid, 0);
		assertEquals("Whale", nextPage().getName());
	}

	/** The page the painter is asked to open, read before the painter starts. */
	private static ColoringPage nextPage() throws Exception {
		// peek leaves the Intent queued, so startNext can still check its target and start the
		// painter.
		ColoringPage page = (ColoringPage) shadowOf(app()).peekNextStartedActivity()
				.getSerializableExtra("page");
		startNext(PainterActivity.class);
		return page;
	}

	private static String title(ColoringBookActivity book) {
		return ((TextView) book.findViewById(R.id.ivTitle)).getText().toString();
	}
}
