package tallatro.coloring.listener;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import tallatro.coloring.Utils;
import tallatro.coloring.partner.edition.R;

/**
 * Opens a web page when clicked, or tells the user that no app can open it.
 */
public class OpenWebPageListener implements View.OnClickListener {

	private Activity mActivity;
	private String mUrl;

	public OpenWebPageListener(Activity activity, String url) {
		mActivity = activity;
		mUrl = url;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mUrl));
		if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
			mActivity.startActivity(intent);
		} else {
			Utils.showSimpleDialog(mActivity, mActivity.getString(R.string.browser_app_not_available));
		}
	}
}
