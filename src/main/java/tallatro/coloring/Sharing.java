/*
 * Exports a bitmap either as a PNG attachment for an app that handles a send intent or as a
 * timestamped PNG in the public Pictures folder. Email sharing first writes the image to a fixed
 * temp file under ROOT_PATH and attaches it by file URI. Gallery saving writes straight to
 * Pictures and asks the media scanner to index the new file.
 */
package tallatro.coloring;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import tallatro.coloring.partner.edition.R;

public class Sharing {

	private Activity mActivity;
	/**
	 * Evaluated once when the class loads, from the external storage root.
	 */
	public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Coloring/";
	public static final int SHARE_EMAIL = 1;
	public static final int SHARE_GALLERY = 4;

	public Sharing(Activity activity) {
		mActivity = activity;
	}

	public void shareEmail(Bitmap bitmap) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		String subject = mActivity.getString(R.string.email_subject);
		emailIntent.setType("image/png");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		// The handler is resolved before writing the temp file, so no file is written when no app
		// can take the send intent.
		if (emailIntent.resolveActivity(mActivity.getPackageManager()) != null) {
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(mActivity.getString(R.string.app_name)));
			String filePath = null;
			try {
				filePath = createTempBitmap(bitmap);
			} catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(mActivity, mActivity.getString(R.string.failed_process_image), Toast.LENGTH_LONG).show();
			}
			// If the temp file can't be written, nothing is sent.
			if (filePath != null) {
				emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
				mActivity.startActivity(emailIntent);
			}
		} else {
			Utils.showSimpleDialog(mActivity, mActivity.getResources().getString(R.string.email_app_not_available));
		}
	}

	/**
	 * File errors propagate to the caller; when storage isn't mounted only a toast is shown and
	 * nothing is written.
	 */
	public void shareGallery(Bitmap bmp) throws Exception {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(mActivity, mActivity.getString(R.string.share_sdcard), Toast.LENGTH_LONG).show();
		} else {
			File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			long timestamp = Calendar.getInstance().getTimeInMillis();
			// The name is the drawing_name string followed by the current time in milliseconds, so
			// each save gets a new file.
			File file = new File(path, mActivity.getString(R.string.drawing_name) + timestamp + ".png");
			// Creates the Pictures folder if it is missing, before the stream is opened.
			path.mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			// Registers the new file with the media store so gallery apps can list it; the
			// completion callback does nothing.
			MediaScannerConnection.scanFile(mActivity, new String[] { file.toString() }, null, new MediaScannerConnection.OnScanCompletedListener() {
				@Override
				public void onScanCompleted(String path, Uri uri) {
				}
			});
		}
	}

	private String createTempBitmap(Bitmap bitmap) throws IOException {
		// The file name is the same on every call, so each email share overwrites the previous
		// temp image.
		File f = new File(ROOT_PATH, mActivity.getString(R.string.temp_bitmap));
		FileOutputStream out = new FileOutputStream(f);
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f.getAbsolutePath();
	}
}
