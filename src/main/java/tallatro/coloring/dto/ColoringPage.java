package tallatro.coloring.dto;

import java.io.Serializable;

/**
 * One page to paint: a book page, an imported image or a plain coloured sheet. It travels in
 * Intent extras and is stored serialized with each saved drawing, so every field must stay a
 * serializable type.
 */
public class ColoringPage implements Serializable {

	/**
	 * Keep this value when fields change compatibly. Pages stored with saved drawings fail to
	 * deserialize with InvalidClassException if it changes.
	 */
	private static final long serialVersionUID = 1L;

	private String mName;
	/**
	 * The background colour of the sheet, behind the page image.
	 */
	private int mColor;
	private String mImageFile;
	private String mAudioFile;
	private String mThumbFile;
	/**
	 * 1 book page, 2 imported image, 3 fun background.
	 */
	private int mMode;
	/**
	 * Degrees the image is turned when drawn.
	 */
	private float mRotation;
	/**
	 * Space above the image, in dp.
	 */
	private int mPaddingTop;
	/**
	 * The book's folder, ending in "/", e.g. "books/animals/".
	 */
	private String mFolder;

	public ColoringPage() {
	}

	public ColoringPage(String name, String imageFile, String audioFile, int mode) {
		mName = name;
		mImageFile = imageFile;
		mAudioFile = audioFile;
		mMode = mode;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public String getImageFile() {
		return mImageFile;
	}

	public void setImageFile(String imageFile) {
		mImageFile = imageFile;
	}

	public String getAudioFile() {
		return mAudioFile;
	}

	public void setAudioFile(String audioFile) {
		mAudioFile = audioFile;
	}

	public String getThumbFile() {
		return mThumbFile;
	}

	public void setThumbFile(String thumbFile) {
		mThumbFile = thumbFile;
	}

	public int getMode() {
		return mMode;
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public float getRotation() {
		return mRotation;
	}

	public void setRotation(float rotation) {
		mRotation = rotation;
	}

	public int getPaddingTop() {
		return mPaddingTop;
	}

	public void setPaddingTop(int paddingTop) {
		mPaddingTop = paddingTop;
	}

	public String getFolder() {
		return mFolder;
	}

	public void setFolder(String folder) {
		mFolder = folder;
	}
}
