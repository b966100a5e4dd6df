package tallatro.coloring;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import tallatro.coloring.dao.Database;
import tallatro.coloring.dto.ColoringPage;
import tallatro.coloring.dto.SaveData;

/**
 * Loads the bitmaps of a screen and keeps track of them, so recycleBitmaps can free them all when
 * the screen goes away. Images are looked up in the files dir first, where downloads are stored by
 * bare file name, and then in the assets. It also reads and writes the files of saved drawings.
 */
public class BitmapManager {

	private static final String PREVIEW_FILE = "preview_";
	private static final String STROKES_FILE = "strokes_";
	private static final String STICKERS_FILE = "stickers_";
	private static final String PNG = ".png";

	private List<Bitmap> mBitmaps = new ArrayList<Bitmap>();

	/**
	 * The image at filesDir/path, else at assets/path. Null when neither can be read.
	 */
	public Bitmap getBitmapFromAssets(Context context, String path) {
		return remember(decode(context, path, path, null));
	}

	/**
	 * A book's image: filesDir/file when downloaded, else assets/folder+file.
	 */
	public Bitmap getBitmapFromAssets(Context context, String folder, String file) {
		return remember(decode(context, file, folder + file, null));
	}

	/**
	 * The image scaled, keeping its aspect, to fit in maxWidth x maxHeight. Integer.MAX_VALUE as
	 * the width leaves only the height as a bound. Throws when the image can't be read.
	 */
	public Bitmap getBitmapFromAssets(Context context, String path, int maxWidth, int maxHeight) {
		Bitmap bitmap = decode(context, path, path, null);
		if (bitmap == null) {
			throw new IllegalArgumentException("No image at " + path);
		}
		return remember(scaleToFit(bitmap, maxWidth, maxHeight));
	}

	/**
	 * The icons of the apps list in the settings, found the same way as any other image.
	 */
	public Bitmap getBitmapFromSettingsAssets(Context context, String path) {
		return getBitmapFromAssets(context, path);
	}

	/**
	 * The drawable of the image "name.png".
	 */
	public SoftReference<Drawable> getDrawableAssetImage(Context context, String name) {
		Bitmap bitmap = getBitmapFromAssets(context, name + PNG);
		return new SoftReference<Drawable>(new BitmapDrawable(context.getResources(), bitmap));
	}

	public Bitmap getSticker(Context context, String path) {
		return getBitmapFromAssets(context, path);
	}

	/**
	 * The page of a coloring book (mode 1), decoded no larger than needed for width x height. Null
	 * for other pages and for pages without image, like the blank canvases.
	 */
	public Bitmap getColoringBookBitmap(Context context, ColoringPage page, int width, int height) {
		if (page.getMode() != 1 || isEmpty(page.getImageFile())) {
			return null;
		}
		String file = page.getImageFile();
		String assetPath = page.getFolder() + file;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(context, file, assetPath, options);
		options.inSampleSize = getSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		return remember(decode(context, file, assetPath, options));
	}

	/**
	 * An imported picture (mode 2) from its absolute path, decoded no larger than needed for width x
	 * height. Null for other pages or when the file can't be read.
	 */
	public Bitmap getImportedBitmap(Context context, ColoringPage page, int width, int height) {
		if (page.getMode() != 2 || isEmpty(page.getImageFile())) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decodeStream(new FileInputStream(page.getImageFile()), options);
			options.inSampleSize = getSampleSize(options, width, height);
			options.inJustDecodeBounds = false;
			return remember(decodeStream(new FileInputStream(page.getImageFile()), options));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A fun background (mode 3), found like a book's page. Null for other pages.
	 */
	public Bitmap getFunBackgroundBitmap(Context context, ColoringPage page) {
		if (page.getMode() != 3 || isEmpty(page.getImageFile())) {
			return null;
		}
		return getBitmapFromAssets(context, page.getFolder(), page.getImageFile());
	}

	public void savePreviewBitmap(Context context, Bitmap bitmap, int id) throws FileNotFoundException {
		saveBitmap(context, bitmap, PREVIEW_FILE + id + PNG);
	}

	public void saveBrushLayer(Context context, Bitmap bitmap, int id) throws FileNotFoundException {
		saveBitmap(context, bitmap, STROKES_FILE + id + PNG);
	}

	public void saveStickersLayer(Context context, Bitmap bitmap, int id) throws FileNotFoundException {
		saveBitmap(context, bitmap, STICKERS_FILE + id + PNG);
	}

	public Bitmap getPreviewBitmap(Context context, BitmapFactory.Options options, int id)
			throws FileNotFoundException {
		return remember(decodeStream(context.openFileInput(PREVIEW_FILE + id + PNG), options));
	}

	/**
	 * The saved strokes layer, mutable so the painter can go on drawing on it.
	 */
	public Bitmap getStrokesLayer(Context context, int id) throws FileNotFoundException {
		return remember(getLayer(context, STROKES_FILE + id + PNG));
	}

	/**
	 * The saved stickers layer, mutable so the painter can go on drawing on it.
	 */
	public Bitmap getStickersLayer(Context context, int id) throws FileNotFoundException {
		return remember(getLayer(context, STICKERS_FILE + id + PNG));
	}

	/**
	 * The preview of the newest saved drawing, scaled to fit in width x height. Throws when no
	 * drawing is saved or its preview can't be read or scaled.
	 */
	public Bitmap getLatestSavedBitmap(Context context, int width, int height) throws FileNotFoundException {
		List<SaveData> latest = Database.getDataBase(context).fetchFileDataForPreview(0, 1);
		if (latest.isEmpty()) {
			throw new FileNotFoundException("No saved drawing");
		}
		Bitmap preview = decodeStream(context.openFileInput(PREVIEW_FILE + latest.get(0).getId() + PNG), null);
		return remember(scaleToFit(preview, width, height));
	}

	/**
	 * Recycles every bitmap made by this manager. It can be used again afterwards.
	 */
	public void recycleBitmaps() {
		for (Bitmap bitmap : mBitmaps) {
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		mBitmaps.clear();
	}

	private Bitmap remember(Bitmap bitmap) {
		if (bitmap != null) {
			mBitmaps.add(bitmap);
		}
		return bitmap;
	}

	/**
	 * Decodes filesDir/filesPath if it exists, else assets/assetPath. Null when the asset is
	 * missing too.
	 */
	private Bitmap decode(Context context, String filesPath, String assetPath, BitmapFactory.Options options) {
		try {
			File file = new File(context.getFilesDir(), filesPath);
			if (file.exists()) {
				return decodeStream(new FileInputStream(file), options);
			}
			return decodeStream(context.getAssets().open(assetPath), options);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Decodes the stream and closes it.
	 */
	private Bitmap decodeStream(InputStream is, BitmapFactory.Options options) {
		try {
			return BitmapFactory.decodeStream(is, null, options);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private Bitmap getLayer(Context context, String fileName) throws FileNotFoundException {
		Bitmap bitmap = decodeStream(context.openFileInput(fileName), null);
		if (bitmap != null && !bitmap.isMutable()) {
			Bitmap mutable = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			bitmap.recycle();
			bitmap = mutable;
		}
		return bitmap;
	}

	private void saveBitmap(Context context, Bitmap bitmap, String fileName) throws FileNotFoundException {
		FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The largest power of two that still leaves the image at least width x height, or 1 when the
	 * size is unknown.
	 */
	private int getSampleSize(BitmapFactory.Options bounds, int width, int height) {
		int sampleSize = 1;
		if (width > 0 && height > 0) {
			while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
				sampleSize *= 2;
			}
		}
		return sampleSize;
	}

	/**
	 * Scales the bitmap, keeping its aspect, to the largest size that fits in maxWidth x maxHeight.
	 * The source is recycled when a new bitmap is made. A null bitmap stays null.
	 */
	private Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
		if (bitmap == null) {
			return null;
		}
		float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		int width = Math.round(bitmap.getWidth() * scale);
		int height = Math.round(bitmap.getHeight() * scale);
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}

	private boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
