package tallatro.coloring.dao;

import android.content.Context;
import android.graphics.Color;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import tallatro.coloring.MySharedPref;
import tallatro.coloring.dto.ColoringBook;
import tallatro.coloring.dto.ColoringPage;
import tallatro.coloring.dto.StickersData;
import tallatro.coloring.dto.TallatroAppData;

/**
 * Reads the coloring books, their pages and stickers, and the related apps from the XML data
 * files. A file downloaded into the files dir is read from there, else from the assets. A file
 * that is in neither place (a store book not downloaded yet) reads as empty.
 */
public class CollectionsData {

	private static final String APPS_FILE_NAME = "apps.xml";

	private Context mContext;

	public CollectionsData(Context ctx) {
		mContext = ctx;
	}

	public List<ColoringBook> getFreeColoringBooks() {
		return readBooks(MySharedPref.FREE_INDEX_FILE_NAME);
	}

	/**
	 * The books of the store catalog, each marked as coming from the store so it stays locked
	 * until bought.
	 */
	public List<ColoringBook> getStoreItems() {
		List<ColoringBook> books = readBooks(MySharedPref.STORE_INDEX_FILE_NAME);
		for (ColoringBook cb : books) {
			cb.setFromStore(true);
		}
		return books;
	}

	/**
	 * The pages listed in the book's info file, as book pages (mode 1) on white paper.
	 */
	public ArrayList<ColoringPage> getColoringPages(ColoringBook book) {
		ArrayList<ColoringPage> pages = new ArrayList<ColoringPage>();
		for (Element e : readElements(book.getInfoPath(), "page")) {
			ColoringPage page = new ColoringPage();
			page.setName(getValue(e, "name"));
			page.setImageFile(getValue(e, "imageFile"));
			page.setThumbFile(getValue(e, "thumbFile"));
			page.setAudioFile(getValue(e, "audioFile"));
			page.setMode(1);
			String paddingTop = getValue(e, "paddingTop");
			if (paddingTop != null) {
				page.setPaddingTop(Integer.parseInt(paddingTop));
			}
			page.setColor(Color.WHITE);
			page.setFolder(book.getFolder());
			pages.add(page);
		}
		return pages;
	}

	/**
	 * The stickers listed in the book's stickers info file; none if the book has no such file.
	 */
	public List<StickersData> getStickers(ColoringBook book) {
		List<StickersData> stickers = new ArrayList<StickersData>();
		if (book.getStickersInfoPath() != null) {
			for (Element e : readElements(book.getStickersInfoPath(), "sticker")) {
				StickersData sticker = new StickersData();
				sticker.setImagePath(e.getTextContent().trim());
				stickers.add(sticker);
			}
		}
		return stickers;
	}

	/**
	 * The stickers of the free books and of the store books that are bought and downloaded.
	 */
	public List<StickersData> getStickers() {
		List<StickersData> stickers = new ArrayList<StickersData>();
		for (ColoringBook cb : getFreeColoringBooks()) {
			stickers.addAll(getStickers(cb));
		}
		MySharedPref sharedPref = new MySharedPref(mContext);
		for (ColoringBook cb : getStoreItems()) {
			if (sharedPref.isColoringBookEnabled(cb.getId()) && sharedPref.isColoringBookDownloaded(cb.getId())) {
				stickers.addAll(getStickers(cb));
			}
		}
		return stickers;
	}

	public List<TallatroAppData> getTallatroApps() {
		return readApps(false);
	}

	public List<TallatroAppData> getTallatroTabletApps() {
		return readApps(true);
	}

	// The apps file flags the apps meant for tablets only with <tablet>true</tablet>
	private List<TallatroAppData> readApps(boolean tablet) {
		List<TallatroAppData> apps = new ArrayList<TallatroAppData>();
		for (Element e : readElements(APPS_FILE_NAME, "app")) {
			if (Boolean.parseBoolean(getValue(e, "tablet")) == tablet) {
				TallatroAppData app = new TallatroAppData();
				app.setTitle(getValue(e, "title"));
				app.setImagePath(getValue(e, "imagePath"));
				app.setLinkPath(getValue(e, "linkPath"));
				apps.add(app);
			}
		}
		return apps;
	}

	private List<ColoringBook> readBooks(String fileName) {
		List<ColoringBook> books = new ArrayList<ColoringBook>();
		for (Element e : readElements(fileName, "book")) {
			ColoringBook cb = new ColoringBook();
			cb.setItemType("book");
			cb.setId(getValue(e, "id"));
			cb.setTitle(getValue(e, "title"));
			cb.setTitleSpanish(getValue(e, "titleSpanish"));
			cb.setDetails(getValue(e, "details"));
			cb.setDetailsSpanish(getValue(e, "detailsSpanish"));
			String titleBackground = getValue(e, "titleBackground");
			if (titleBackground != null) {
				cb.setTitleBackground(Color.parseColor(titleBackground));
			}
			String detailsBackground = getValue(e, "detailsBackground");
			if (detailsBackground != null) {
				cb.setDetailsBackground(Color.parseColor(detailsBackground));
			}
			cb.setThumbImagePath(getValue(e, "thumbImagePath"));
			cb.setFolder(getValue(e, "folder"));
			cb.setInfoPath(getValue(e, "infoPath"));
			cb.setIconIndex(getValue(e, "iconIndex"));
			cb.setStickersInfoPath(getValue(e, "stickersInfoPath"));
			books.add(cb);
		}
		return books;
	}

	// The elements named tag of the file, in document order
	private List<Element> readElements(String fileName, String tag) {
		List<Element> elements = new ArrayList<Element>();
		try {
			InputStream is;
			File file = new File(mContext.getFilesDir(), fileName);
			if (file.exists()) {
				is = new FileInputStream(file);
			} else {
				is = mContext.getAssets().open(fileName);
			}
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			is.close();
			NodeList nodes = doc.getElementsByTagName(tag);
			for (int i = 0; i < nodes.getLength(); i++) {
				elements.add((Element) nodes.item(i));
			}
		} catch (FileNotFoundException e) {
			// Not downloaded yet: nothing to read
		} catch (Exception e) {
			e.printStackTrace();
		}
		return elements;
	}

	// The text of the element's child named tag, or null if it has none
	private String getValue(Element e, String tag) {
		NodeList nodes = e.getElementsByTagName(tag);
		if (nodes.getLength() == 0) {
			return null;
		}
		return nodes.item(0).getTextContent().trim();
	}
}
