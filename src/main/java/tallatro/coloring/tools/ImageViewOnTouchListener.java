package tallatro.coloring.tools;

import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Makes an image behave as a button: it darkens while touched, and lifting the finger inside it
 * calls onImageButtonClick.
 */
public abstract class ImageViewOnTouchListener implements View.OnTouchListener {

	private static final int PRESSED_COLOR = 0x66000000;

	private ImageView mImageView;

	public ImageViewOnTouchListener(ImageView imageView) {
		mImageView = imageView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mImageView.setColorFilter(PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
			break;
		case MotionEvent.ACTION_UP:
			mImageView.clearColorFilter();
			// Lifting the finger outside the view cancels the click.
			if (event.getX() >= 0 && event.getX() < v.getWidth() && event.getY() >= 0
					&& event.getY() < v.getHeight()) {
				onImageButtonClick(v);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mImageView.clearColorFilter();
			break;
		}
		return true;
	}

	public abstract void onImageButtonClick(View v);
}
