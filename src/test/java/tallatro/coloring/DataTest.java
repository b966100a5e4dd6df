/*
 * Exercises CollectionsData and Database without any screen: where the book lists are read from,
 * which stickers are offered under the enabled and downloaded flags, and how saved drawings are
 * paged and deleted with their files. write drops files flat into the app's files dir, where
 * downloaded files are kept, so each test can stand in for a finished download.
 */
package tallatro.coloring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import tallatro.coloring.dao.CollectionsData;
import tallatro.coloring.dao.Database;
import tallatro.coloring.dto.ColoringBook;
import tallatro.coloring.dto.ColoringPage;
import tallatro.coloring.dto.SaveData;
import tallatro.coloring.dto.StickersData;

/**
 * The rules the screens rest on: where the book data is read from, which stickers are offered,
 * and how the saved drawings are paged and deleted.
 */
public class DataTest extends AppTest {

	@Test
	public void downloadedFileWinsOverTheBundledOneAndStoreBooksAreMarked() throws Exception {
		// The bundled lists are used while the files dir holds no list of its own: animals is the
		// first free book, and every catalog book is flagged as coming from the store.
		CollectionsData data = new CollectionsData(app());
		List<ColoringBook> free = data.getFreeColoringBooks();
		assertEquals("animals", free.get(0).getId());
		assertFalse(free.get(0).isFromStore());
		for (ColoringBook cb : data.getStoreItems()) {
			assertTrue(cb.getId(), cb.isFromStore());
		}
		// A store book's info file is neither bundled nor downloaded yet
		assertTrue(data.getColoringPages(data.getStoreItems().get(0)).isEmpty());

		// A free_books.xml in the files dir replaces the whole bundled list, so only its single
		// book is returned.
		write("free_books.xml", "<books><book><id>mine</id><folder>mine/</folder></book></books>");
		free = data.getFreeColoringBooks();
		assertEquals(1, free.size());
		assertEquals("mine", free.get(0).getId());
	}

	@Test
	public void stickersOfStoreBooksOnlyWhenEnabledAndDownloaded() throws Exception {
		CollectionsData data = new CollectionsData(app());
		ColoringBook ocean = data.getStoreItems().get(0);
		// Ocean has no sticker file yet, so its list is empty and the four stickers all come from
		// the free books.
		assertTrue(data.getStickers(ocean).isEmpty());
		assertEquals(4, data.getStickers().size());

		write("ocean_stickers.xml", "<stickers><sticker>whale.png</sticker></stickers>");
		write("space_stickers.xml", "<stickers><sticker>rocket.png</sticker></stickers>");
		MySharedPref pref = new MySharedPref(app());
		pref.setColoringBookEnabled("ocean", true);
		pref.setColoringBookDownloaded("space", true);
		// Ocean is only enabled and space is only downloaded, so neither adds its sticker even
		// though both files exist.
		assertEquals(4, data.getStickers().size());

		// With ocean both enabled and downloaded its one sticker joins: 4 + 1 = 5. Bundled
		// stickers carry a path under books/, downloaded ones only the file name.
		pref.setColoringBookDownloaded("ocean", true);
		List<String> paths = new ArrayList<String>();
		for (StickersData sticker : data.getStickers()) {
			paths.add(sticker.getImagePath());
		}
		assertEquals(5, paths.size());
		assertTrue(paths.contains("books/animals/stickers/star.png"));
		assertTrue(paths.contains("whale.png"));
	}

	@Test
	public void drawingsArePagedNewestFirstAndDeletedWithTheirFiles() throws Exception {
		// The database is new for each test because AppTest closes the static helper first.
		Database db = Database.getDataBase(app());
		for (int i = 0; i < 5; i++) {
			SaveData data = new SaveData();
			data.setColoringBookData(new ColoringPage("page" + i, "", "", 1));
			db.insert(data);
		}
		assertEquals(5, db.getStoredPaintingCount());
		// Ids come in insert order, so ids[4] is the newest. Offset and count pages run newest
		// first: (0,2) gives ids 4 and 3, (2,2) gives 2 and 1, and (4,2) gives the short last page
		// with only ids[0].
		int[] ids = db.getIdsSavedFiles();
		assertIds(db.fetchFileDataForPreview(0, 2), ids[4], ids[3]);
		assertIds(db.fetchFileDataForPreview(2, 2), ids[2], ids[1]);
		assertIds(db.fetchFileDataForPreview(4, 2), ids[0]);

		// Each drawing owns three files named kind + id + ".png"; drawing ids[1] gets them too, to
		// prove that only the deleted drawing loses its files.
		String[] kinds = { "preview_", "strokes_", "stickers_" };
		for (String kind : kinds) {
			write(kind + ids[2] + ".png", "x");
			write(kind + ids[1] + ".png", "x");
		}
		// The deletion removes the row and the three files, and the page at offset 2 then moves up
		// to ids[1] and ids[0].
		db.deleteFileData(db.fetchFileDataForDrawing(ids[2]));
		assertNull(db.fetchFileDataForDrawing(ids[2]));
		assertEquals(4, db.getStoredPaintingCount());
		assertIds(db.fetchFileDataForPreview(2, 2), ids[1], ids[0]);
		for (String kind : kinds) {
			assertFalse(kind, new File(app().getFilesDir(), kind + ids[2] + ".png").exists());
			assertTrue(kind, new File(app().getFilesDir(), kind + ids[1] + ".png").exists());
		}
	}

	private static void assertIds(List<SaveData> page, int... ids) {
		// Checks both the page's size and its order, so a missing or extra row fails as well.
		assertEquals(ids.length, page.size());
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], page.get(i).getId());
		}
	}

	// A file as a download leaves it: flat in the files dir by its name
	private static void write(String name, String text) throws Exception {
		// FileOutputStream replaces any file of that name, such as the bundled list's downloaded
		// copy.
		FileOutputStream out = new FileOutputStream(new File(app().getFilesDir(), name));
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
