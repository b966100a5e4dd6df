package tallatro.coloring.dto;

import android.graphics.PointF;

/**
 * A sticker placed on the drawing: its center, image path, scale and alpha.
 */
public class Sticker {

	private PointF mPoint;
	private String mPath;
	private float mScale;
	private int mAlpha;

	public Sticker(float x, float y, String path, float scale, int alpha) {
		mPoint = new PointF(x, y);
		mPath = path;
		mScale = scale;
		mAlpha = alpha;
	}

	public PointF getPoint() {
		return mPoint;
	}

	public String getPath() {
		return mPath;
	}

	public float getScale() {
		return mScale;
	}

	public int getAlpha() {
		return mAlpha;
	}
}
