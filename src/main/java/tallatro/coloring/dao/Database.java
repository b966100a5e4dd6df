package tallatro.coloring.dao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import tallatro.coloring.dto.ColoringBook;
import tallatro.coloring.dto.ColoringPage;
import tallatro.coloring.dto.SaveData;
import tallatro.coloring.partner.edition.R;

/**
 * The app's SQLite store: the saved drawings and the store books that have been seen. One
 * instance is shared; closeDatabase releases it and the next getDataBase opens a new one.
 */
public class Database extends SQLiteOpenHelper {

	private static final String TABLE_SAVED_FILES = "saved_files";
	private static final String COLUMN_ID = "id";
	/**
	 * The ColoringPage the drawing was made on, Java-serialized.
	 */
	private static final String COLUMN_PAGE = "page";
	/**
	 * PNG bytes of the preview, sticker and brush bitmaps. Drawings stored by older versions kept
	 * their bitmaps here; newer ones keep them in files and leave these NULL.
	 */
	private static final String COLUMN_PREVIEW = "preview";
	private static final String COLUMN_STICKER_LAYER = "sticker_layer";
	private static final String COLUMN_BRUSH_LAYER = "brush_layer";

	private static final String TABLE_STORE_BOOKS = "store_books";
	private static final String COLUMN_TITLE = "title";
	private static final String COLUMN_FOLDER = "folder";

	private static Database msDatabase;

	private Context mContext;

	private Database(Context context) {
		super(context, context.getString(R.string.database_name), null,
				Integer.parseInt(context.getString(R.string.database_version)));
		mContext = context;
	}

	public static synchronized Database getDataBase(Context context) {
		if (msDatabase == null) {
			msDatabase = new Database(context);
		}
		return msDatabase;
	}

	public static synchronized void closeDatabase() {
		if (msDatabase != null) {
			msDatabase.close();
			msDatabase = null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_SAVED_FILES + " (" + COLUMN_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_PAGE + " BLOB, " + COLUMN_PREVIEW
				+ " BLOB, " + COLUMN_STICKER_LAYER + " BLOB, " + COLUMN_BRUSH_LAYER + " BLOB)");
		db.execSQL("CREATE TABLE " + TABLE_STORE_BOOKS + " (" + COLUMN_ID + " TEXT PRIMARY KEY, "
				+ COLUMN_TITLE + " TEXT, " + COLUMN_FOLDER + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// There is only one schema version so far.
	}

	/**
	 * Stores a new drawing and sets its new id on it.
	 */
	public void insert(SaveData data) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_PAGE, serialize(data.getColoringBookData()));
		long id = getWritableDatabase().insert(TABLE_SAVED_FILES, null, values);
		data.setId((int) id);
	}

	/**
	 * Replaces the page stored with an existing drawing.
	 */
	public void updateFileData(SaveData data) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_PAGE, serialize(data.getColoringBookData()));
		getWritableDatabase().update(TABLE_SAVED_FILES, values, COLUMN_ID + " = ?",
				new String[] { String.valueOf(data.getId()) });
	}

	/**
	 * The whole record with its ColoringPage, or null if no drawing has that id.
	 */
	public SaveData fetchFileDataForDrawing(int id) {
		Cursor cursor = getReadableDatabase().query(TABLE_SAVED_FILES,
				new String[] { COLUMN_ID, COLUMN_PAGE }, COLUMN_ID + " = ?",
				new String[] { String.valueOf(id) }, null, null, null);
		SaveData data = null;
		if (cursor.moveToFirst()) {
			data = new SaveData();
			data.setId(cursor.getInt(0));
			data.setColoringBookData(deserialize(cursor.getBlob(1)));
		}
		cursor.close();
		return data;
	}

	/**
	 * Ids of one page of drawings, newest first, skipping the first startRow. The list may be
	 * added to.
	 */
	public List<SaveData> fetchFileDataForPreview(int startRow, int count) {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT " + COLUMN_ID + " FROM "
				+ TABLE_SAVED_FILES + " ORDER BY " + COLUMN_ID + " DESC LIMIT ? OFFSET ?",
				new String[] { String.valueOf(count), String.valueOf(startRow) });
		List<SaveData> list = readIds(cursor);
		cursor.close();
		return list;
	}

	public int getStoredPaintingCount() {
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_SAVED_FILES);
	}

	public int[] getIdsSavedFiles() {
		Cursor cursor = getReadableDatabase().query(TABLE_SAVED_FILES, new String[] { COLUMN_ID },
				null, null, null, null, COLUMN_ID);
		int[] ids = new int[cursor.getCount()];
		for (int i = 0; cursor.moveToNext(); i++) {
			ids[i] = cursor.getInt(0);
		}
		cursor.close();
		return ids;
	}

	/**
	 * Deletes the drawing's record and its preview, strokes and stickers files.
	 */
	public void deleteFileData(SaveData data) {
		int id = data.getId();
		getWritableDatabase().delete(TABLE_SAVED_FILES, COLUMN_ID + " = ?",
				new String[] { String.valueOf(id) });
		mContext.deleteFile("preview_" + id + ".png");
		mContext.deleteFile("strokes_" + id + ".png");
		mContext.deleteFile("stickers_" + id + ".png");
	}

	/**
	 * Ids of the drawings that still keep any bitmap in the database.
	 */
	public List<SaveData> getSavedDataWithBitmaps() {
		Cursor cursor = getReadableDatabase().query(TABLE_SAVED_FILES, new String[] { COLUMN_ID },
				COLUMN_PREVIEW + " IS NOT NULL OR " + COLUMN_STICKER_LAYER + " IS NOT NULL OR "
						+ COLUMN_BRUSH_LAYER + " IS NOT NULL", null, null, null, COLUMN_ID);
		List<SaveData> list = readIds(cursor);
		cursor.close();
		return list;
	}

	public Bitmap getPreviewBitmap(int id) {
		return fetchBitmap(COLUMN_PREVIEW, id);
	}

	public void clearPreviewData(int id) {
		clearColumn(COLUMN_PREVIEW, id);
	}

	public Bitmap fetchStickerCanvas(int id) {
		return fetchBitmap(COLUMN_STICKER_LAYER, id);
	}

	public void clearStickerLayer(int id) {
		clearColumn(COLUMN_STICKER_LAYER, id);
	}

	public Bitmap fetchBrushCanvas(int id) {
		return fetchBitmap(COLUMN_BRUSH_LAYER, id);
	}

	public void clearBrushLayer(int id) {
		clearColumn(COLUMN_BRUSH_LAYER, id);
	}

	/**
	 * Whether a store book with the same id has been recorded.
	 */
	public boolean exists(ColoringBook book) {
		Cursor cursor = getReadableDatabase().query(TABLE_STORE_BOOKS, new String[] { COLUMN_ID },
				COLUMN_ID + " = ?", new String[] { book.getId() }, null, null, null);
		boolean exists = cursor.getCount() > 0;
		cursor.close();
		return exists;
	}

	public void insert(ColoringBook book) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, book.getId());
		values.put(COLUMN_TITLE, book.getTitle());
		values.put(COLUMN_FOLDER, book.getFolder());
		getWritableDatabase().insert(TABLE_STORE_BOOKS, null, values);
	}

	/**
	 * One SaveData, holding only its id, per row of a cursor whose first column is the id.
	 */
	private static List<SaveData> readIds(Cursor cursor) {
		List<SaveData> list = new ArrayList<SaveData>();
		while (cursor.moveToNext()) {
			SaveData data = new SaveData();
			data.setId(cursor.getInt(0));
			list.add(data);
		}
		return list;
	}

	/**
	 * Decodes the PNG bytes kept in the column, or returns null if there are none.
	 */
	private Bitmap fetchBitmap(String column, int id) {
		Cursor cursor = getReadableDatabase().query(TABLE_SAVED_FILES, new String[] { column },
				COLUMN_ID + " = ?", new String[] { String.valueOf(id) }, null, null, null);
		Bitmap bitmap = null;
		if (cursor.moveToFirst() && !cursor.isNull(0)) {
			byte[] bytes = cursor.getBlob(0);
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		cursor.close();
		return bitmap;
	}

	private void clearColumn(String column, int id) {
		ContentValues values = new ContentValues();
		values.putNull(column);
		getWritableDatabase().update(TABLE_SAVED_FILES, values, COLUMN_ID + " = ?",
				new String[] { String.valueOf(id) });
	}

	private static byte[] serialize(ColoringPage page) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(page);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static ColoringPage deserialize(byte[] bytes) {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			ColoringPage page = (ColoringPage) in.readObject();
			in.close();
			return page;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
