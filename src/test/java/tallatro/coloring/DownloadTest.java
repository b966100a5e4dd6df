/*
 * Runs DownloadService in two ways, as a started service for the catalog refresh and as a bound
 * service for book downloads, against the StoreServer that AppTest reaches through the proxy
 * properties. The downloads run off the main thread, so the tests poll with waitFor, which idles
 * the main looper between checks so that completion callbacks posted there get to run.
 * bindableService hands a service's binder to Robolectric so the screens' bindService calls reach
 * it, and openBook builds the book screen from the same Intent the index would send.
 */
package tallatro.coloring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import tallatro.coloring.dao.CollectionsData;
import tallatro.coloring.dao.Database;
import tallatro.coloring.dto.ColoringBook;
import tallatro.coloring.dto.ColoringPage;
import tallatro.coloring.dto.OptionIndex;
import tallatro.coloring.partner.edition.R;
import tallatro.coloring.view.coloringbook.ColoringBookActivity;
import tallatro.coloring.view.index.IndexActivity;
import tallatro.coloring.view.painting.PainterActivity;
import tallatro.coloring.view.splash.SplashScreen;
import tallatro.coloring.view.store.DownloadService;
import tallatro.coloring.view.store.StoreActivity;

/**
 * The store catalog's refresh and the download of bought books from the store server's
 * replacement.
 */
public class DownloadTest extends AppTest {

	@Test
	public void splashRefreshesTheCatalog() throws Exception {
		// An older downloaded catalog that names one book only
		write("store.xml", "<books><book><id>space</id><title>Outer Space</title></book></books>");
		MySharedPref pref = new MySharedPref(app());
		// With the assets flag cleared, the splash starts the refresh service instead of relying
		// on the older files.
		pref.setStoreAssetsDownloaded(false);

		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// The splash only queues its service Intent; refreshCatalog runs that Intent's start
		// command and waits for the service to stop itself.
		refreshCatalog(shadowOf(app()).getNextStartedService());

		// Each store book's info file, icon and thumbnails must land flat in the files dir and be
		// non-empty.
		for (String f : new String[] { "ocean.xml", "space.xml", "ocean_icon.png", "space_icon.png",
				"ocean_whale_thumb.png", "ocean_shell_thumb.png", "space_rocket_thumb.png" }) {
			assertTrue(f, new File(app().getFilesDir(), f).length() > 0);
		}
		assertTrue(pref.isStoreAssetsDownloaded());
		// The refresh also gives every catalog book a database row.
		for (ColoringBook cb : new CollectionsData(app()).getStoreItems()) {
			assertTrue(cb.getId(), Database.getDataBase(app()).exists(cb));
		}

		splash.findViewById(R.id.ivSplash).performClick();
		tapStrip(startNext(IndexActivity.class), OptionIndex.TYPE_STORE_OPTION, null);
		ListView list = (ListView) startNext(StoreActivity.class).findViewById(R.id.lvStoreItems);
		// The list has three rows, and rows 0 and 1 carry the refreshed catalog's titles, so the
		// older one-book store.xml was replaced.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Under the Sea", title(list, 0));
		assertEquals("Outer Space", title(list, 1));
	}

	@Test
	public void boughtBookIsDownloadedFromTheIndex() throws Exception {
		// A plain Intent runs the same refresh without the splash, so the ocean pack's files and
		// catalog are in place.
		refreshCatalog(new Intent(app(), DownloadService.class));
		// A newer catalog names a book whose pack is not on the server yet: its download fails
		write("store.xml", "<books><book><id>comet</id><title>Comets</title><folder>comet/</folder>"
				+ "<infoPath>comet.xml</infoPath><iconIndex>comet_icon.png</iconIndex><stickersInfoPath>comet_stickers.xml</stickersInfoPath>"
				+ "</book><book><id>ocean</id><title>Under the Sea</title><folder>ocean/</folder>"
				+ "<infoPath>ocean.xml</infoPath><iconIndex>ocean_icon.png</iconIndex>"
				+ "<stickersInfoPath>ocean_stickers.xml</stickersInfoPath></book></books>");
		final MySharedPref pref = new MySharedPref(app());
		pref.setColoringBookEnabled("comet", true);
		pref.setColoringBookEnabled("ocean", true);
		// The binder must be registered before the index opens, or the index's bindService calls
		// would reach no service.
		bindableService();

		openIndex();
		// The strip's rebuild on ocean's completion asks again for the book still missing
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app()).getBoundServiceConnections().size() == 3;
			}
		});

		assertTrue(pref.isColoringBookDownloaded("ocean"));
		for (String f : new String[] { "ocean_whale.png", "ocean_shell.png", "ocean_bubble.png",
				"ocean_crab.png", "ocean_whale.mp3", "ocean_shell.mp3" }) {
			assertTrue(f, new File(app().getFilesDir(), f).length() > 0);
		}
		// Comet's pack is missing from the server, so its download fails and the flag stays false.
		assertFalse(pref.isColoringBookDownloaded("comet"));
	}

	@Test
	public void bookScreenWaitsForItsDownload() throws Exception {
		refreshCatalog(new Intent(app(), DownloadService.class));
		final MySharedPref pref = new MySharedPref(app());
		pref.setColoringBookEnabled("ocean", true);
		bindableService();

		// An enabled store book that is not yet downloaded makes the screen start the download and
		// show a progress dialog.
		ColoringBookActivity screen = openBook(new CollectionsData(app()).getStoreItems().get(0)).get();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app().getString(R.string.downloading_coloring_pages),
				shadowOf((ProgressDialog) dialog).getMessage());
		// The dialog closes once the download ends; after that the flag is set and the first page
		// opens in the painter.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !dialog.isShowing();
			}
		});

		assertTrue(pref.isColoringBookDownloaded("ocean"));
		tap((GridView) screen.findViewById(R.id.gvColoringBook), 0);
		ColoringPage page = (ColoringPage) shadowOf(app()).peekNextStartedActivity()
				.getSerializableExtra("page");
		startNext(PainterActivity.class);
		assertEquals("Whale", page.getName());
		// The page's bitmap decodes from the downloaded files at the requested 100 by 100 size.
		assertNotNull(new BitmapManager().getColoringBookBitmap(app(), page, 100, 100));
	}

	@Test
	public void aBookDownloadThatBreaksOffLeavesNoPartialFileAndRunsAgain() throws Exception {
		refreshCatalog(new Intent(app(), DownloadService.class));
		final MySharedPref pref = new MySharedPref(app());
		pref.setColoringBookEnabled("ocean", true);
		final DownloadService service = bindableService();
		final ColoringBook ocean = new CollectionsData(app()).getStoreItems().get(0);

		// The book screen's download starts while every answer is cut off mid-body, and the steps
		// wait until the service no longer counts ocean as downloading.
		withDownloadsBrokenOff(() -> {
			openBook(ocean);
			idle();
			waitFor(() -> !service.isDownloading(ocean));
			return null;
		});
		// The broken-off download must leave no part of the page image behind.
		assertFalse(new File(app().getFilesDir(), "ocean_whale.png").exists());

		// Opened again, the book's download is asked for once more and completes
		openBook(ocean);
		waitFor(() -> pref.isColoringBookDownloaded("ocean"));
	}

	@Test
	public void leavingTheIndexMidDownloadUnbindsEveryBooksBinding() throws Exception {
		final MySharedPref pref = new MySharedPref(app());
		pref.setColoringBookEnabled("ocean", true);
		pref.setColoringBookEnabled("space", true);
		bindableService();
		// one binding for each book, left before the service has answered
		ActivityController<IndexActivity> index = Robolectric.buildActivity(IndexActivity.class).setup();
		// Two enabled books mean two bindings, made before the service has answered either one.
		assertEquals(2, shadowOf(app()).getBoundServiceConnections().size());
		// Pausing and stopping the index releases both bindings.
		index.pause().stop();
		assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty());
		// the host still answers the bindings left; their downloads end here, not in another test
		waitFor(() -> pref.isColoringBookDownloaded("ocean") && pref.isColoringBookDownloaded("space"));
	}

	@Test
	public void leavingABookMidDownloadUnbindsItsBinding() throws Exception {
		final MySharedPref pref = new MySharedPref(app());
		pref.setColoringBookEnabled("ocean", true);
		bindableService();
		ActivityController<ColoringBookActivity> book = openBook(new CollectionsData(app()).getStoreItems().get(0));
		// Pausing and stopping the book screen releases its single binding.
		book.pause().stop();
		assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty());
		waitFor(() -> pref.isColoringBookDownloaded("ocean"));
	}

	@Test
	public void offlineIndexAsksForConnection() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the index must not bind at all.
		shadowOf(cm).setActiveNetworkInfo(null);
		new MySharedPref(app()).setColoringBookEnabled("ocean", true);

		openIndex();
		assertEquals(app().getString(R.string.check_internet_connection),
				ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty());
	}

	/** Runs the service's start command as the host would and waits until it stops itself. */
	private static void refreshCatalog(Intent intent) throws Exception {
		// Flags 0 and start id 1 run the start command once, as the host would after startService.
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
				intent).create().startCommand(0, 1);
		final DownloadService running = service.get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The service stops itself once the refresh is done, so that marks its end.
				return shadowOf(running).isStoppedBySelf();
			}
		});
	}

	/** Gives bindService the binder of a DownloadService, as the host would. */
	private static DownloadService bindableService() {
		// The service is created but never started; every bindService call to this component then
		// receives the binder from onBind.
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), DownloadService.class), service.onBind(null));
		return service;
	}

	/** The book's screen, opened with the Intent the index builds for a store book's strip entry. */
	private static ActivityController<ColoringBookActivity> openBook(ColoringBook book) {
		// FLAG_ACTIVITY_CLEAR_TOP together with the book in the coloringBook extra matches the
		// Intent the index builds for a store book.
		Intent intent = new Intent(app(), ColoringBookActivity.class).putExtra("coloringBook", book)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return Robolectric.buildActivity(ColoringBookActivity.class, intent).setup();
	}

	/** Runs the steps with the app's downloads pointed at a server that breaks off each answer. */
	private static void withDownloadsBrokenOff(Callable<Void> steps) throws Exception {
		// Port 0 takes any free port, with a backlog of 50, bound to loopback only.
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				// Accepts connections until closing the socket makes accept throw, which ends the
				// thread.
				while (true) {
					Socket socket = server.accept();
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					// Reads request header lines up to the blank line that ends the request head,
					// then answers regardless of the path.
					while (!request.readLine().isEmpty()) {
					}
					// A chunk of 1024 bytes is announced, and only three are sent
					socket.getOutputStream().write(
							"HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nPNG".getBytes("US-ASCII"));
					// Closing right after three bytes of the announced 1024-byte chunk leaves the
					// client's read short and failing.
					socket.close();
				}
			} catch (IOException e) {
				// the server is closed
			}
		}).start();
		// The old proxy port is saved and put back in finally, so later steps and tests reach
		// StoreServer again.
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
		try {
			steps.call();
		} finally {
			System.setProperty("http.proxyPort", port);
			// Closing the server makes its accept throw, which stops the answering thread.
			server.close();
		}
	}

	/** Polls the condition for up to 10 s, running the main looper's tasks in between. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 10000 ms, polled every 50 ms; the final check fails with timed out
		// instead of letting the test go on.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			idle();
		}
		assertTrue("timed out", condition.call());
	}

	private static void write(String name, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(app().getFilesDir(), name));
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	private static String title(ListView list, int position) {
		// getView with a null convertView builds a fresh row, so the title can be read without
		// laying out the list.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtTitle))
				.getText().toString();
	}
}
