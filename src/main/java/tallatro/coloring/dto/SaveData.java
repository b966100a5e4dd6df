package tallatro.coloring.dto;

import java.io.Serializable;

import android.graphics.Bitmap;

/**
 * A saved drawing: its database id and the page it was drawn on. The drawing's bitmaps live in
 * files named after the id.
 */
public class SaveData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * -1 until the drawing is first stored; the database sets it on insert.
	 */
	private int mId = -1;
	private ColoringPage mColoringBookData;
	/**
	 * Shown by the gallery only. Bitmap is not serializable, so it is left out when the object
	 * travels in an Intent.
	 */
	private transient Bitmap mThumbnail;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public ColoringPage getColoringBookData() {
		return mColoringBookData;
	}

	public void setColoringBookData(ColoringPage coloringBookData) {
		mColoringBookData = coloringBookData;
	}

	public Bitmap getThumbnail() {
		return mThumbnail;
	}

	public void setThumbnail(Bitmap thumbnail) {
		mThumbnail = thumbnail;
	}
}
