/*
 * Runs the store refresh in the background: it forces a fresh store index, registers books missing
 * from the database, then fetches each book's thumbnail, info file, icon and page thumbnails.
 * Clients bind through LocalBinder to download one book's pages, stickers and audio on its own
 * thread, to ask whether downloads are running, and to set the single listener told of completion.
 * The refresh stops the service when it ends.
 */
package tallatro.coloring.view.store;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import tallatro.coloring.MySharedPref;
import tallatro.coloring.Utils;
import tallatro.coloring.dao.CollectionsData;
import tallatro.coloring.dao.Database;
import tallatro.coloring.dto.ColoringBook;
import tallatro.coloring.dto.ColoringPage;

public class DownloadService extends Service {

	private final IBinder mBinder = new LocalBinder();
	/**
	 * True only while downloadStoreFiles is running.
	 */
	private boolean mIsDownloading;
	private OnDownloadListener mOnDownloadListener;
	/**
	 * Ids of books being downloaded; synchronized because download threads remove ids while other
	 * threads add and query them.
	 */
	private List<String> mDownloadingBooks = Collections.synchronizedList(new LinkedList<String>());

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start command begins another store refresh on its own thread.
		startDownload();
		return super.onStartCommand(intent, flags, startId);
	}

	public void startDownload() {
		Thread t = new Thread() {
			@Override
			public void run() {
				// With no network the refresh is skipped, and this path does not stop the service.
				if (Utils.isNetworkConnected(getApplicationContext())) {
					downloadStoreFiles();
				}
			}
		};
		t.start();
	}

	private void downloadStoreFiles() {
		mIsDownloading = true;
		DownloadManager dm = new DownloadManager(this);
		try {
			// The index is always re-downloaded so the store list read next is current.
			dm.downloadFileToAssets("http://downloads.example/store/", MySharedPref.STORE_INDEX_FILE_NAME, true);
			CollectionsData cd = new CollectionsData(this);
			List<ColoringBook> items = cd.getStoreItems();
			Database db = Database.getDataBase(getBaseContext());
			for (ColoringBook cb : items) {
				if (!db.exists(cb)) {
					db.insert(cb);
				}
				String bookStorePath = "http://downloads.example/store/packs/" + cb.getFolder();
				dm.downloadFileToAssets("http://downloads.example/store/", cb.getThumbImagePath(), false);
				// Info files are forced fresh on every run, while thumbnails and icons are fetched
				// only when missing.
				dm.downloadFileToAssets(bookStorePath, cb.getInfoPath(), true);
				dm.downloadFileToAssets(bookStorePath, cb.getIconIndex(), false);
				List<ColoringPage> pages = cd.getColoringPages(cb);
				for (ColoringPage p : pages) {
					String file = p.getThumbFile();
					// The book folder is passed as the asset path, so a page thumbnail bundled
					// under that folder in the assets counts as present.
					dm.downloadFileToAssets(bookStorePath + "pages/", cb.getFolder(), file, false);
				}
			}

			// Reached only when every file succeeded; any exception skips this flag and the
			// listener call.
			new MySharedPref(getApplicationContext()).setStoreAssetsDownloaded(true);
			if (mOnDownloadListener != null) {
				mOnDownloadListener.downloadComplete(null);
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
		// Runs after success and failure alike, ending the service.
		stopSelf();
		mIsDownloading = false;
	}

	public void downloadBookPages(final ColoringBook book) {
		// Added before the thread starts, so isDownloading(book) is true at once.
		mDownloadingBooks.add(book.getId());
		Thread t = new Thread() {

			@Override
			public void run() {
				DownloadManager dm = new DownloadManager(getApplicationContext());
				try {
					dm.downloadColoringPages(book);
					dm.downloadStickers(book);
					// Audio failures are printed but do not stop the book from being marked
					// downloaded.
					try {
						dm.downloadAudio(book);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					MySharedPref sharedPref = new MySharedPref(getApplicationContext());
					sharedPref.setColoringBookDownloaded(book.getId(), true);
					mDownloadingBooks.remove(book.getId());
					// The listener is called without a null check, so one must be set before a
					// book download finishes.
					mOnDownloadListener.downloadComplete(book);
				} catch (Exception e) {
					e.printStackTrace();
					// Left out of the list, the book is downloaded again when a screen next asks
					mDownloadingBooks.remove(book.getId());
				}
			}

		};
		t.start();
	}

	public void setOnDownloadListener(OnDownloadListener listener) {
		this.mOnDownloadListener = listener;
	}

	public boolean isDownloading() {
		return mIsDownloading;
	}

	public boolean isDownloading(ColoringBook book) {
		return mDownloadingBooks.contains(book.getId());
	}

	public class LocalBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}
}
