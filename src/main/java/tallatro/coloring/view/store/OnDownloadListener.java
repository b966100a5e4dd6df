package tallatro.coloring.view.store;

import tallatro.coloring.dto.ColoringBook;

/**
 * Told when a book's download has finished. It may be called off the UI thread.
 */
public interface OnDownloadListener {
	void downloadComplete(ColoringBook book);
}
