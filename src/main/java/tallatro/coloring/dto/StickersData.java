/*
 * Pairs a sticker image path with its bitmap; the path starts as an empty string, not null.
 */
package tallatro.coloring.dto;

import android.graphics.Bitmap;

public class StickersData {

    private String mImagePath = "";
    public Bitmap mBitmap;

    public String getImagePath() {
        return mImagePath;
    }

    public void setImagePath(String mImagePath) {
        this.mImagePath = mImagePath;
    }

}
