/*
 * Shows the user's saved paintings as a paged horizontal strip of thumbnails beside one large
 * preview, and lets the user open, delete, email or export them. Each onResume builds a new bitmap
 * manager, inflates the layout again and loads one page of ten rows from the database. Back and
 * next arrow entries with sentinel ids are put into the same list, so tapping in the strip drives
 * paging. Picking a thumbnail sets currSelected, which the preview, the open, delete and share
 * actions all read. onStop frees bitmaps and unbinds views, which onResume's full rebuild relies
 * on.
 */
package tallatro.coloring.view.gallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.util.List;

import tallatro.coloring.BaseActivity;
import tallatro.coloring.BitmapManager;
import tallatro.coloring.Sharing;
import tallatro.coloring.dao.Database;
import tallatro.coloring.dto.SaveData;
import tallatro.coloring.horizontalListView.HorizontalListView;
import tallatro.coloring.partner.edition.R;
import tallatro.coloring.tools.ImageViewOnTouchListener;
import tallatro.coloring.view.painting.PainterActivity;
import tallatro.coloring.view.quickaction.ActionItem;
import tallatro.coloring.view.quickaction.QuickAction;

public class GalleryActivity extends BaseActivity {

	/**
	 * Dialog ids are handed to showDialog and dismissDialog and resolved in onCreateDialog.
	 */
	protected static final int PROGRESS_DIALOG = 222;
	private static final int SHOW_SHARE_DIALOG = 1;
	/**
	 * Negative sentinel ids mark the arrow entries in the preview list; gPreviewsOnItemSelected
	 * switches on the id, so a saved drawing carrying one of these ids would be taken for an
	 * arrow.
	 */
	private static final int BACK_ARROW = -99;
	private static final int NEXT_ARROW = -88;
	private static final int ID_EXPORT_DRAWING = 2;
	private static final int ID_EMAIL = 1;
	private static final int ID_EXPORT_ALL = 3;

	/**
	 * Modes for share; the quick action ids above are mapped onto them in setUpShareQuickAction.
	 */
	private static final int SHARE_EMAIL = 1;
	private static final int SHARE_GALLERY = 2;
	private static final int SHARE_EXPORT_ALL = 3;
	private List<SaveData> mSavedDataPreviews;
	private HorizontalListView gPreviews;
	private ImageView ivImageBig;
	private GalleryAdapter adapter;
	private SaveData currSelected;
	/**
	 * Page size, and the first database row of the page shown; currentStartRow only ever moves by
	 * whole pages.
	 */
	private int paintingsToFetch = 10;
	private int currentStartRow = 0;
	private BitmapManager mBitmapManager;
	private ProgressDialog mProgressDialog;

	private QuickAction quickAction;

	@Override
	protected void onResume() {
		super.onResume();
		// A new manager is needed on each resume because onStop recycles the bitmaps held by the
		// previous one.
		mBitmapManager = new BitmapManager();
		initViews();
		loadData();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Frees every bitmap this screen decoded; returning to the activity goes through onResume,
		// which decodes them again.
		if (adapter != null) {
			adapter.recycle();
		}
		if (mBitmapManager != null) {
			mBitmapManager.recycleBitmaps();
		}
		if (bmpSelectedPaint != null) {
			bmpSelectedPaint.recycle();
		}
		unbindDrawables(findViewById(R.id.rootView));
		System.gc();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Unknown ids yield a null dialog.
		super.onCreateDialog(id);
		Dialog dialog = null;
		switch (id) {
		case SHOW_SHARE_DIALOG:
			dialog = getShareDialog();
			break;
		case PROGRESS_DIALOG:
			dialog = getProgressDialog();
			break;
		}
		return dialog;
	}

	private Dialog getProgressDialog() {
		// The dialog is kept in a field so ExportAllTask can update it; max 100 matches the
		// percentages it publishes, and it can't be cancelled while the export runs.
		mProgressDialog = new ProgressDialog(mContext);
		String message = getString(R.string.exporting);
		mProgressDialog.setMessage(message);
		mProgressDialog.setMax(100);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		return mProgressDialog;
	}

	private void loadData() {
		// The total count is read before the page is fetched and decides whether a next arrow is
		// needed.
		int storedPaintingsCount = Database.getDataBase(
				this.getApplicationContext()).getStoredPaintingCount();
		mSavedDataPreviews = Database
				.getDataBase(getApplicationContext())
				.fetchFileDataForPreview(currentStartRow, paintingsToFetch);

		// Thumbnails are decoded at a quarter of the width and height in RGB_565; a missing file
		// is only logged and leaves that entry's thumbnail unset.
		for (SaveData sd : mSavedDataPreviews) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 4;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			try {
				Bitmap bmpLatestSaveData = mBitmapManager.getPreviewBitmap(
						mContext, options, sd.getId());
				sd.setThumbnail(bmpLatestSaveData);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		// Any page after the first starts with a back arrow at index 0.
		if (currentStartRow > 0) {
			SaveData backArrow = new SaveData();
			backArrow.setId(BACK_ARROW);
			backArrow.setThumbnail(BitmapFactory.decodeResource(getResources(),
					R.drawable.arrow_back));
			mSavedDataPreviews.add(0, backArrow);
		}
		// More paintings remain when the stored count passes the last row of this page.
		if (storedPaintingsCount > currentStartRow + paintingsToFetch) {
			// Example: with 25 stored and currentStartRow 10, 25 > 20 adds the arrow; at row 20,
			// 25 > 30 fails and no arrow is added.
			SaveData nextArrow = new SaveData();
			nextArrow.setId(NEXT_ARROW);
			nextArrow.setThumbnail(BitmapFactory.decodeResource(getResources(),
					R.drawable.arrow_next));
			mSavedDataPreviews.add(nextArrow);
		}
		adapter = new GalleryAdapter(this, mSavedDataPreviews);
		gPreviews.setAdapter(adapter);
		// When a back arrow sits at index 0, index 1 selects the first real drawing. An empty list
		// closes the screen.
		if (mSavedDataPreviews.size() > 0) {
			currSelected = currentStartRow > 0 ? mSavedDataPreviews.get(1)
					: mSavedDataPreviews.get(0);
			refreshImage();
		} else {
			finish();
		}

	}

	private Bitmap bmpSelectedPaint;

	private void refreshImage() {
		// Posting to the view runs the decode after layout, so getWidth below gives the view's
		// real width.
		ivImageBig.post(new Runnable() {

			@Override
			public void run() {
				// The previous full-size preview is freed once the next one is shown, so a redraw in
				// between never meets a recycled bitmap.
				Bitmap previous = bmpSelectedPaint;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;// 2byte per pixel
				try {
					bmpSelectedPaint = mBitmapManager.getPreviewBitmap(
							mContext, options, currSelected.getId());
				} catch (Exception e) {
					// A drawing whose preview can't be read is shown empty
					bmpSelectedPaint = null;
				}
				// Scales the bitmap to fill the view's width: a 480 pixel wide view and a 240
				// pixel wide bitmap give s = 2; with no bitmap the scale stays 1.
				float s = bmpSelectedPaint == null ? 1 : (float) ivImageBig.getWidth()
						/ bmpSelectedPaint.getWidth();
				Matrix m = new Matrix();
				m.postScale(s, s);
				ivImageBig.setBackgroundColor(Color.WHITE);
				ivImageBig.setImageMatrix(m);
				ivImageBig.setImageBitmap(bmpSelectedPaint);
				if (previous != null) {
					previous.recycle();
				}
			}
		});

	}

	/**
	 * Each option shares in its mode, then closes this dialog by its id.
	 */
	private Dialog getShareDialog() {
		View convertView = LayoutInflater.from(this).inflate(
				R.layout.dialog_share, null);
		View txtShareEmail = convertView
				.findViewById(R.id.txtShareEmail);
		txtShareEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				share(SHARE_EMAIL);
				dismissDialog(SHOW_SHARE_DIALOG);
			}
		});
		View txtGallery = convertView.findViewById(R.id.txtShareGallery);
		txtGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				share(SHARE_GALLERY);
				dismissDialog(SHOW_SHARE_DIALOG);
			}
		});
		View txtExportAll = convertView.findViewById(R.id.txtShareExport);
		txtExportAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				share(SHARE_EXPORT_ALL);
				dismissDialog(SHOW_SHARE_DIALOG);
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(mActivity.getString(R.string.export_share));
		builder.setView(convertView);
		return builder.create();
	}

	private void share(int mode) {
		// Every mode needs mounted external storage; otherwise only a toast is shown.
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			Toast.makeText(mActivity, mActivity.getString(R.string.need_sdcard),
					Toast.LENGTH_LONG).show();
		} else {
			Sharing sharing = new Sharing(this);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Sharing decodes at full size, unlike the quarter-size thumbnails.
			options.inSampleSize = 1;
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			if (mode == SHARE_EMAIL) {
				try {
					Bitmap bmp = mBitmapManager.getPreviewBitmap(mContext,
							options, currSelected.getId());
					sharing.shareEmail(bmp);
					bmp.recycle();
				} catch (Exception e) {
					Toast.makeText(this, getString(R.string.failed_process_image),
							Toast.LENGTH_LONG).show();
				}
			} else if (mode == SHARE_EXPORT_ALL) {
				ExportAllTask exportAllTask = new ExportAllTask();
				exportAllTask.execute();
			} else {
				// The finally block hides the wait indicator even when decoding or saving throws;
				// the success toast appears only when neither threw.
				try {
					showWait(mActivity.getString(R.string.processing));
					try {
						Bitmap bmp = mBitmapManager.getPreviewBitmap(mContext,
								options, currSelected.getId());
						sharing.shareGallery(bmp);
						bmp.recycle();
					} finally {
						hideWait();
					}
					Toast.makeText(this, getString(R.string.saved_into_gallery),
							Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Toast.makeText(this,
							getString(R.string.failed_process_image),
							Toast.LENGTH_LONG).show();
				}
			}

		}
	}

	private void initViews() {
		// Runs on every resume, inflating the layout again because onStop unbound the old views.
		setContentView(R.layout.activity_my_gallery);
		// title
		TextView ivTitle = (TextView) findViewById(R.id.ivTitle);
		ivTitle.setText(R.string.my_gallery_title);
		Typeface ivTitleTypeface = Typeface.createFromAsset(getAssets(),
				"archerbold.otf");
		ivTitle.setTypeface(ivTitleTypeface);

		// ImageFrame
		ImageView ivImageFrame = (ImageView) findViewById(R.id.ivImageFrame);
		ivImageFrame.setImageDrawable(mBitmapManager.getDrawableAssetImage(
				getApplicationContext(), "brown_frame").get());

		// ivSelectedImage
		ivImageBig = (ImageView) findViewById(R.id.ivImageBig);
		ivImageBig.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ivImageBigOnClick();
			}
		});
		// ivBack button
		ImageView ivBack = (ImageView) findViewById(R.id.ivBack);
		// ImageViewOnTouchListener calls onImageButtonClick when the image is tapped.
		ivBack.setOnTouchListener(new ImageViewOnTouchListener(ivBack) {

			@Override
			public void onImageButtonClick(View v) {
				ivBackOnClick();

			}
		});

		// share
		setUpShareQuickAction();
		ImageView ivShare = (ImageView) findViewById(R.id.ivShare);
		ivShare.setVisibility(View.VISIBLE);
		ivShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ivShareOnClick(v);
			}
		});

		// delete
		ImageView ivDelete = (ImageView) findViewById(R.id.ivDelete);
		ivDelete.setVisibility(View.VISIBLE);
		ivDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ivDeleteOnClick();
			}
		});

		gPreviews = (HorizontalListView) findViewById(R.id.gPreviews);

		gPreviews.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				gPreviewsOnItemSelected(parent, view, position, id);
			}
		});
	}

	private void setUpShareQuickAction() {
		ActionItem actionEmail = new ActionItem(ID_EMAIL, "",
				getResources().getDrawable(R.drawable.ac_mail));
		ActionItem actionExport = new ActionItem(ID_EXPORT_DRAWING, "",
				getResources().getDrawable(R.drawable.ac_export_drawing));
		ActionItem actionExportAll = new ActionItem(ID_EXPORT_ALL, "",
				getResources().getDrawable(R.drawable.ac_export_all_drawings));
		// The three items are matched back to share modes by action id in the listener below.
		quickAction = new QuickAction(this, 1);
		quickAction.addActionItem(actionEmail);
		quickAction.addActionItem(actionExport);
		quickAction.addActionItem(actionExportAll);

		quickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						if (actionId == ID_EMAIL) {
							share(SHARE_EMAIL);
						} else if (actionId == ID_EXPORT_DRAWING) {
							share(SHARE_GALLERY);
						} else if (actionId == ID_EXPORT_ALL) {
							share(SHARE_EXPORT_ALL);
						}
					}
				});
	}

	private void gPreviewsOnItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		// Arrows shift the page by paintingsToFetch and reload: from row 10, back gives row 0 and
		// next gives row 20. Any other entry only changes the preview.
		SaveData data = (SaveData) parent.getItemAtPosition(position);

		switch (data.getId()) {
		case BACK_ARROW:
			// go back
			currentStartRow -= paintingsToFetch;
			loadData();
			break;
		case NEXT_ARROW:
			// go next
			currentStartRow += paintingsToFetch;
			loadData();
			break;
		default:
			currSelected = data;
			refreshImage();
			break;
		}
	}

	private void ivImageBigOnClick() {
		// The preview list has only summary data, so the full record is fetched by id before the
		// painter opens with both the page and the save data.
		int id = currSelected.getId();
		SaveData completeData = Database.getDataBase(
				this.getApplicationContext()).fetchFileDataForDrawing(id);
		Intent intent = new Intent(mContext, PainterActivity.class);
		intent.putExtra("page", completeData.getColoringBookData());
		intent.putExtra("saveData", completeData);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void ivBackOnClick() {
		finish();
	}

	private void ivDeleteOnClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(R.string.confirm_delete);
		builder.setPositiveButton(
				mActivity.getString(R.string.positive_delete_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Yes button clicked
						Database.getDataBase(getApplicationContext())
								.deleteFileData(currSelected);
						// Example: at row 20 the list holds the back arrow and one drawing;
						// deleting that drawing moves to row 10, so the reload shows a filled page
						// instead of only an arrow.
						if (mSavedDataPreviews.size() == 2
								&& currentStartRow > 0) {
							// means that their is only 1 paintings to show and
							// its not the first page of paintings
							currentStartRow -= paintingsToFetch;
						}
						loadData();

					}
				});

		builder.setNegativeButton(
				mActivity.getString(R.string.negative_cancel_button), null);
		builder.show();

	}

	private void ivShareOnClick(View v) {
		quickAction.show(v);
	}

	/**
	 * Exports every saved drawing to the gallery off the UI thread: onPreExecute shows the
	 * progress dialog, doInBackground saves each id and reports percentages, and onPostExecute
	 * dismisses the dialog.
	 */
	private class ExportAllTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			showDialog(PROGRESS_DIALOG);
		}

		@Override
		protected Void doInBackground(Void... params) {
			Sharing sharing = new Sharing(mActivity);
			// With no ids the loop body never runs, so no division by zero takes place and the
			// dialog is shown and dismissed at once.
			int[] ids = Database.getDataBase(getApplicationContext())
					.getIdsSavedFiles();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			for (int i = 0; i < ids.length; i++) {
				int id = ids[i];
				try {
					Bitmap bmp = mBitmapManager.getPreviewBitmap(mContext,
							options, id);
					sharing.shareGallery(bmp);
					bmp.recycle();

					// Progress is reported once the item counts as done. With 4 ids it goes 25,
					// 50, 75, 100. A failing id is logged and skipped, and publishes no progress.
					int progress = (((i + 1) * 100) / ids.length);
					publishProgress(progress);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[0] is a percentage from 1 to 100, matching the dialog's max of 100.
			mProgressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissDialog(PROGRESS_DIALOG);
		}

	}
}
