package tallatro.coloring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import tallatro.coloring.partner.edition.R;

/**
 * Base of every screen: common references, the shared preferences, a wait dialog and the release
 * of the view tree's drawables.
 */
public class BaseActivity extends Activity {

	protected Context mContext;
	protected Activity mActivity;
	protected MySharedPref mMySharedPref;

	private ProgressDialog mWaitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mActivity = this;
		mMySharedPref = new MySharedPref(getApplicationContext());
	}

	/**
	 * Drops the drawable callbacks of the view and all its descendants, so the drawables no longer
	 * keep the views (and the activity) alive. Children are removed except from adapter views, which
	 * don't allow it. A null view is ignored.
	 */
	protected void unbindDrawables(View view) {
		if (view == null) {
			return;
		}
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ImageView) {
			Drawable drawable = ((ImageView) view).getDrawable();
			if (drawable != null) {
				drawable.setCallback(null);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			if (!(view instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
	}

	protected void showWait() {
		showWait(getString(R.string.please_wait));
	}

	/**
	 * Shows a progress dialog with the message. Callable from any thread: the dialog is handled on
	 * the UI thread.
	 */
	protected void showWait(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWaitDialog != null) {
					mWaitDialog.dismiss();
				}
				mWaitDialog = ProgressDialog.show(mActivity, null, message, true, false);
			}
		});
	}

	/**
	 * Closes the dialog opened by showWait. Callable from any thread.
	 */
	protected void hideWait() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWaitDialog != null) {
					mWaitDialog.dismiss();
					mWaitDialog = null;
				}
			}
		});
	}

	/**
	 * A dialog with an optional title, the message and an OK button.
	 */
	protected void showSimpleDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		builder.setPositiveButton(R.string.positive_button, null);
		builder.create().show();
	}
}
