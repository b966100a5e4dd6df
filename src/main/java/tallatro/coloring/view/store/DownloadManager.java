/*
 * Fetches files over HTTP into the app's private files directory, skipping any file already
 * downloaded or bundled in the assets unless a re-download is forced. The book-level methods build
 * a pack's base URL from the book's folder, fetch the needed info file first, then ask
 * CollectionsData for the pages or stickers and fetch each page image, sticker image or audio
 * file. Failures propagate as exceptions, except in the id-based overload, which prints them.
 */
package tallatro.coloring.view.store;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import tallatro.coloring.dao.CollectionsData;
import tallatro.coloring.dto.ColoringBook;
import tallatro.coloring.dto.ColoringPage;
import tallatro.coloring.dto.StickersData;

public class DownloadManager {

	private Context mContext;

	public DownloadManager(Context ctx) {
		this.mContext = ctx;
	}

	/**
	 * Passes no asset subfolder, so the bundled-copy check looks at the asset root.
	 */
	public void downloadFileToAssets(String fileDir, String fileName, boolean reDownloadIfExists) throws Exception {
		downloadFileToAssets(fileDir, null, fileName, reDownloadIfExists);
	}

	/**
	 * The URL is the base string followed by the file name, e.g. a base ending in "pages/" and
	 * "p1.png" request "pages/p1.png" under it; the file is saved by its bare name in the files
	 * directory, so pathInAssets only affects the bundled-copy check.
	 */
	public void downloadFileToAssets(String fileDir, String pathInAssets, String fileName, boolean reDownloadIfExists)
			throws Exception {
		if (!exists(pathInAssets, fileName) || reDownloadIfExists) {
			URL url = new URL(fileDir + fileName);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.connect();
			InputStream is = urlConnection.getInputStream();
			FileOutputStream fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				byte[] readData = new byte[1024];
				int i = is.read(readData);
				while (i != -1) {
					fos.write(readData, 0, i);
					i = is.read(readData);
				}
			} catch (Exception e) {
				// A partial file would count as present and never be downloaded again
				mContext.deleteFile(fileName);
				throw e;
			} finally {
				// Closing in finally releases the stream, the file and the connection on success
				// and on failure alike.
				is.close();
				fos.close();
				urlConnection.disconnect();
			}
		}
	}

	// A file counts as present if it was already downloaded or is bundled in the assets
	private boolean exists(String pathInAssets, String fileName) {
		// Starts true so a file already in the files directory counts as present without looking
		// at the assets.
		boolean result = true;
		File dir = mContext.getFilesDir();
		File file = new File(dir, fileName);
		if (!file.exists()) {
			try {
				if (pathInAssets == null) {
					// Opening and at once closing the asset is only a presence test; an
					// IOException means there is no bundled copy.
					mContext.getAssets().open(fileName).close();
				} else {
					mContext.getAssets().open(pathInAssets + fileName).close();
				}

			} catch (IOException e) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Pages already present are skipped since re-download is off; the first failing page throws
	 * and leaves the remaining pages unfetched.
	 */
	public void downloadColoringPages(ColoringBook cb) throws Exception {
		CollectionsData cd = new CollectionsData(mContext);
		List<ColoringPage> pages = cd.getColoringPages(cb);
		String bookStorePath = "http://downloads.example/store/packs/" + cb.getFolder() + "pages/";
		for (ColoringPage page : pages) {
			String file = page.getImageFile();
			downloadFileToAssets(bookStorePath, file, false);
		}
	}

	public void downloadColoringPages(String id) {
		CollectionsData cd = new CollectionsData(mContext);
		ColoringBook book = null;
		List<ColoringBook> books = cd.getStoreItems();
		for (ColoringBook cb : books) {
			// Null-aware comparison, so a null id matches a book whose id is also null.
			if (id == null ? cb.getId() == null : id.equals(cb.getId())) {
				book = cb;
				break;
			}
		}

		// An unknown id does nothing; download errors are printed and not passed on.
		if (book != null) {
			try {
				downloadColoringPages(book);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void downloadStickers(ColoringBook cb) throws Exception {
		CollectionsData cd = new CollectionsData(mContext);
		String stickersInfoPath = cb.getStickersInfoPath();
		// A book whose stickers info path is null or blank has no stickers, and nothing is
		// fetched.
		if (stickersInfoPath != null && stickersInfoPath.trim().length() != 0) {
			String bookStorePath = "http://downloads.example/store/packs/" + cb.getFolder();
			// The stickers info file is fetched before getStickers is asked for the list, then
			// each listed image comes from the pack's stickers folder.
			downloadFileToAssets(bookStorePath, cb.getStickersInfoPath(), false);
			List<StickersData> stickers = cd.getStickers(cb);
			String stickersPath = bookStorePath + "stickers/";
			for (StickersData sticker : stickers) {
				downloadFileToAssets(stickersPath, sticker.getImagePath(), false);
			}

		}
	}
	
	public void downloadAudio(ColoringBook cb) throws Exception {
		CollectionsData cd = new CollectionsData(mContext);
		String bookStorePath = "http://downloads.example/store/packs/" + cb.getFolder();
		// Same order as for stickers: the book's info file first, then one audio file per page
		// from the pack's audio folder.
		downloadFileToAssets(bookStorePath, cb.getInfoPath(), false);
		List<ColoringPage> pages = cd.getColoringPages(cb);
		String audioPath = bookStorePath + "audio/";
		for (ColoringPage page : pages) {
			downloadFileToAssets(audioPath, page.getAudioFile(), false);
		}
	}
}
