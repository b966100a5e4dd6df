/*
 * Drives a vertical opacity slider found in the activity's layout, using seek bar progress 0 to
 * 255 directly as an alpha value and forwarding each change to one registered listener. It hides
 * its panel when the panel loses focus and offers position and size helpers for placing it inside
 * an absolute layout.
 */
package tallatro.coloring;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import tallatro.coloring.partner.edition.R;
import tallatro.coloring.verticalseekbar.VerticalSeekBar;

public class OpacitySliderView {
	private Context mContext;

	private RelativeLayout rlOpacitySlider;
	private VerticalSeekBar mVerticalSeekBar;
	private OpacityChangedListener mListener;

	/**
	 * Starts fully opaque and is updated from the seek bar through publishProgress.
	 */
	private int mCurrentAlpha = 255;

	public OpacitySliderView(Activity act) {
		mContext = act;

		rlOpacitySlider = (RelativeLayout) act.findViewById(R.id.rlOpacitySlider);
		rlOpacitySlider.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					rlOpacitySlider.setVisibility(View.GONE);
				}
			}
		});

		mVerticalSeekBar = (VerticalSeekBar) act.findViewById(R.id.sbOpacity);
		mVerticalSeekBar.setMax(255);
		mVerticalSeekBar.setProgress(mCurrentAlpha);

		// Attached after setProgress above, so that initial value is not forwarded to
		// publishProgress.
		mVerticalSeekBar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(VerticalSeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(VerticalSeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
				publishProgress(progress);

			}
		});
	}

	public int getVisibility() {
		return rlOpacitySlider.getVisibility();
	}

	public void setVisibility(int v) {
		rlOpacitySlider.setVisibility(v);
	}

	public void setX(float x) {
		// The panel's parent must be an AbsoluteLayout or this cast throws; the existing params
		// object is changed in place.
		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) rlOpacitySlider.getLayoutParams();
		p.x = (int) x;
	}

	public void setY(float y) {
		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) rlOpacitySlider.getLayoutParams();
		p.y = (int) y;
	}

	public int getHeight() {
		float scale = mContext.getResources().getDisplayMetrics().density;
		// Converts 180 dp to pixels with rounding: at density 1.5, 180 * 1.5 + 0.5 = 270.5,
		// truncated to 270.
		int height = (int) (180 * scale + 0.5);
		return height;
	}

	public int getWidth() {
		float scale = mContext.getResources().getDisplayMetrics().density;
		int width = (int) (40 * scale + 0.5);
		return width;
	}

	public void publishProgress(int progress) {
		mCurrentAlpha = progress;
		// There is no null check, so a listener must be set before the seek bar moves or this
		// throws NullPointerException.
		mListener.onOpacityChanged(progress);
	}
	
	public void setOpacityChangedListener(OpacityChangedListener listener) {
		mListener = listener;
	}
}
