package tallatro.coloring.dto;

import android.graphics.Bitmap;

/**
 * One related app listed in Settings: its icon (a path in the assets, and the bitmap loaded from
 * it), its title and the page the item opens.
 */
public class TallatroAppData {

	private String mImagePath;
	private String mLinkPath;
	private String mTitle;
	private Bitmap mBitmap;

	public String getImagePath() {
		return mImagePath;
	}

	public void setImagePath(String imagePath) {
		mImagePath = imagePath;
	}

	public String getLinkPath() {
		return mLinkPath;
	}

	public void setLinkPath(String linkPath) {
		mLinkPath = linkPath;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}
}
