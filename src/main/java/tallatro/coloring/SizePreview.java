package tallatro.coloring;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows what the size and opacity sliders choose: a dot as wide as the stroke, or the current
 * sticker at the size it will be placed.
 */
public class SizePreview extends View {

	// PainterView places a sticker at scale width / 60.
	private static final float STICKER_BASE_WIDTH = 60f;

	private int mMode = SizeSliderView.MODE_STROKE;
	private float mStrokeWidth;
	private int mStrokeAlpha = 255;
	private Bitmap mSticker;
	private Paint mPaint;

	public SizePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setColor(Color.BLACK);
		// Starts from the width the painter starts with.
		mStrokeWidth = new MySharedPref(context).getLastStrokeWidth();
	}

	public void setMode(int mode) {
		mMode = mode;
		invalidate();
	}

	public void setStrokeWidth(float width) {
		mStrokeWidth = width;
		invalidate();
	}

	public void setStrokeAlpha(int alpha) {
		mStrokeAlpha = alpha;
		invalidate();
	}

	public void setSticker(String path) {
		mSticker = new BitmapManager().getSticker(getContext(), path);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		if (mMode == SizeSliderView.MODE_STICKER) {
			if (mSticker != null) {
				float scale = mStrokeWidth / STICKER_BASE_WIDTH;
				Matrix matrix = new Matrix();
				matrix.setScale(scale, scale);
				matrix.postTranslate(centerX - mSticker.getWidth() * scale / 2f,
						centerY - mSticker.getHeight() * scale / 2f);
				mPaint.setAlpha(255);
				canvas.drawBitmap(mSticker, matrix, mPaint);
			}
		} else {
			mPaint.setAlpha(mStrokeAlpha);
			canvas.drawCircle(centerX, centerY, mStrokeWidth / 2f, mPaint);
		}
	}
}
