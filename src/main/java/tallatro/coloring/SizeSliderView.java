/*
 * Drives the vertical brush-size slider: it restores the last stroke width from MySharedPref,
 * sends it to the listener whenever the panel is shown, and saves it back whenever the panel is
 * hidden. While the panel is visible, seek bar changes are raised to at least 2 and forwarded to
 * one optional listener. The mode value is only stored and returned, and the slider's range does
 * not depend on it.
 */
package tallatro.coloring;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import tallatro.coloring.partner.edition.R;
import tallatro.coloring.verticalseekbar.VerticalSeekBar;
import tallatro.coloring.view.painting.PainterView;

public class SizeSliderView {
	private Context mContext;

	private RelativeLayout rlSizeSlider;
	private VerticalSeekBar mVerticalSeekBar;
	private StrokeWidthChangedListener mListener;
	
	/**
	 * Current stroke width, loaded from preferences in the constructor and written back on hide.
	 */
	private int mCurrentScale;

	private int maxStrokeSize;

	private MySharedPref mySharedPref;

	private static final int MAX_STICKER_SIZE = 70;

	private int mode = MODE_STROKE;

	public static final int MODE_STICKER = 0;
	public static final int MODE_STROKE = 1;

	public SizeSliderView(Activity act, PainterView painterView) {
		mContext = act;
		// getDimension returns pixels, so the slider's range follows the screen density.
		maxStrokeSize = (int) mContext.getResources().getDimension(R.dimen.maxStrokeSize);

		rlSizeSlider = (RelativeLayout) act.findViewById(R.id.rlSizeSlider);

		mVerticalSeekBar = (VerticalSeekBar) act.findViewById(R.id.sbSize);
		mySharedPref = new MySharedPref(act);
		mCurrentScale = mySharedPref.getLastStrokeWidth();
	}

	public int getVisibility() {
		return rlSizeSlider.getVisibility();
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public int getMode() {
		return mode;
	}

	public void setVisibility(int v) {
		rlSizeSlider.setVisibility(v);
		if (v != View.VISIBLE) {
			// Any value other than VISIBLE, such as GONE or INVISIBLE, saves the width, even if
			// the panel was never shown.
			mySharedPref.setLastStrokeWidth(mCurrentScale);
		} else if (v == View.VISIBLE) {
			mVerticalSeekBar.setMax(maxStrokeSize);
			mVerticalSeekBar.setProgress(mCurrentScale);
			// Published once on show, so the listener gets the restored width before any user
			// change.
			publishProgress(mCurrentScale);
			// A new listener replaces the previous one each time the panel is shown.
			mVerticalSeekBar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(VerticalSeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(VerticalSeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
					// keep a minimum stroke width of 2
					if (progress <= 1)
						progress = 2;					
					// Stored after the clamp: progress 0 or 1 is kept as 2, while the seek bar
					// thumb stays where the user left it.
					mCurrentScale = progress;
					publishProgress(progress);
				}
			});
		}
	}

	public void setX(float x) {
		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) rlSizeSlider.getLayoutParams();
		p.x = (int) x;
	}

	public void setY(float y) {
		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) rlSizeSlider.getLayoutParams();
		p.y = (int) y;
	}

	public int getHeight() {
		float scale = mContext.getResources().getDisplayMetrics().density;
		// Converts 180 dp to pixels with rounding: at density 2, 360.5 is truncated to 360.
		int height = (int) (180 * scale + 0.5);
		return height;
	}

	public int getWidth() {
		float scale = mContext.getResources().getDisplayMetrics().density;
		int width = (int) (40 * scale + 0.5);
		return width;
	}

	private void publishProgress(int progress) {
		// The listener is optional here, so showing or dragging before one is set only updates
		// mCurrentScale.
		if (mListener != null) {
			mListener.onStrokeWidthChanged(progress);
		}
	}

	public void setStrokeWidthChangedListener(StrokeWidthChangedListener listener) {
		mListener = listener;
	}
}
