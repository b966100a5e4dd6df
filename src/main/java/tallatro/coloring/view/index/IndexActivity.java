/*
 * Home screen of the coloring app. It builds a horizontal strip of options (plain canvases, image
 * import, coloring books, store, settings) and opens the matching activity when an option is
 * selected. onCreate creates the capture directory and registers a purchase observer. If the
 * database still holds saved entries with bitmaps, onCreate also runs MigrateBitmapsTask, which
 * moves those bitmaps to files behind a progress dialog. Each onStart rebuilds the layout and the
 * strip. Enabled store books that are not yet downloaded bind DownloadService, whose completion
 * rebuilds the strip again, and onStop unbinds every connection, closes the database and recycles
 * bitmaps.
 */
package tallatro.coloring.view.index;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.vending.billing.BillingService.RequestPurchase;
import com.android.vending.billing.BillingService.RestoreTransactions;
import com.android.vending.billing.PurchaseObserver;
import com.android.vending.billing.ResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import tallatro.coloring.BaseActivity;
import tallatro.coloring.BitmapManager;
import tallatro.coloring.Consts.PurchaseState;
import tallatro.coloring.Consts.ResponseCode;
import tallatro.coloring.MySharedPref;
import tallatro.coloring.Settings;
import tallatro.coloring.Utils;
import tallatro.coloring.dao.CollectionsData;
import tallatro.coloring.dao.Database;
import tallatro.coloring.dto.ColoringBook;
import tallatro.coloring.dto.ColoringPage;
import tallatro.coloring.dto.OptionIndex;
import tallatro.coloring.dto.SaveData;
import tallatro.coloring.horizontalListView.HorizontalListView;
import tallatro.coloring.partner.edition.R;
import tallatro.coloring.view.coloringbook.ColoringBookActivity;
import tallatro.coloring.view.gallery.GalleryActivity;
import tallatro.coloring.view.painting.PainterActivity;
import tallatro.coloring.view.quickaction.ActionItem;
import tallatro.coloring.view.quickaction.QuickAction;
import tallatro.coloring.view.store.DownloadService;
import tallatro.coloring.view.store.OnDownloadListener;
import tallatro.coloring.view.store.StoreActivity;

@SuppressWarnings("deprecation")
public class IndexActivity extends BaseActivity {

	/**
	 * Request code for the gallery pick; onActivityResult compares it with REQUEST_IMAGE_CAPTURE
	 * to choose how to read the result.
	 */
	private static final int ACTIVITY_SELECT_IMAGE = 32123;
	/**
	 * Action ids of the import popup items; onItemClick dispatches on these ids, not on the item
	 * position.
	 */
	private static final int ID_GALLERY = 4;
	private static final int ID_CAMERA = 5;
	private static final int REQUEST_IMAGE_CAPTURE = 32334233;
	/**
	 * Folder on external storage where camera captures are written; onCreate creates it, and
	 * mkdirs leaves an existing folder as it is.
	 */
	private final String mDir = Environment.getExternalStorageDirectory().getAbsolutePath()
			.concat(File.separator).concat("Coloring");

	private BitmapManager mBitmapManager;
	private ImageView ivMyGallery;
	private HorizontalListView hlvOptions;
	private boolean mBound;
	private ColoringPurchaseObserver observer;
	private QuickAction quickAction;
	/**
	 * Holds only the most recent connection; mServiceConnections keeps every connection bound
	 * since the last start, for onStop to unbind.
	 */
	private ServiceConnection mServiceConnection;
	private List<ServiceConnection> mServiceConnections = new LinkedList<ServiceConnection>();

	protected static final int PROGRESS_DIALOG = 222;

	private ProgressDialog mProgressDialog;
	/**
	 * Saved entries that still keep bitmaps in the database; MigrateBitmapsTask walks this list,
	 * and its size is the denominator of the progress percentage.
	 */
	private List<SaveData> mSavedData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBitmapManager = new BitmapManager();
		mMySharedPref = new MySharedPref(this.getApplicationContext());

		File f = new File(mDir);
		f.mkdirs();

		Handler handler = new Handler();
		observer = new ColoringPurchaseObserver(handler);
		ResponseHandler.register(observer);

		// Entries whose bitmaps still sit in the database; an empty list skips the migration and
		// its progress dialog.
		mSavedData = Database.getDataBase(getApplicationContext()).getSavedDataWithBitmaps();

		// migrate bitmaps from database to file system
		if (mSavedData.size() > 0) {
			// execute runs onPreExecute on the main thread (showing the dialog), then
			// doInBackground on a worker thread, then onPostExecute on the main thread.
			MigrateBitmapsTask task = new MigrateBitmapsTask();
			task.execute();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// initViews must run first because it calls setContentView and assigns hlvOptions, which
		// loadOptionsIcons then fills; both run on every start because onStop released the
		// previous views' drawables.
		initViews();
		loadOptionsIcons();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Releases what the next onStart rebuilds: the database handle, the bitmaps held by
		// mBitmapManager and the drawables under rootView.
		Database.closeDatabase();
		mBitmapManager.recycleBitmaps();
		unbindDrawables(findViewById(R.id.rootView));
		System.gc();

		// Every connection bound since the last start is unbound, whether it has connected yet or
		// not; onStart binds again for the downloads still missing.
		for (ServiceConnection connection : mServiceConnections) {
			unbindService(connection);
		}
		mServiceConnections.clear();
		mBound = false;
	}

	/**
	 * Sizes the preview to ivMyGallery, whose width and height are zero until layout has run; this
	 * is why the call comes from onWindowFocusChanged rather than onStart. If any step throws, the
	 * view keeps no new image and gets no click listener.
	 */
	private void loadLastSavedBitmap() {
			try {
			Bitmap bitmap = mBitmapManager.getLatestSavedBitmap(this.getApplicationContext(),
					ivMyGallery.getWidth(), ivMyGallery.getHeight());
	
			// IMAGE VIEW ivMyGallery

				ivMyGallery.setImageBitmap(bitmap);
				ivMyGallery.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						ivMyGalleryOnClick();
					}
	
				});
			} catch (Exception ex) {
			}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Focus returns each time the window comes back, for example after the painter or gallery
		// closes, so the last saved preview is refreshed then.
		if (hasFocus) {
			loadLastSavedBitmap();
		}
	}

	/**
	 * Builds the option strip in this order: white canvas, black canvas, import, free books,
	 * enabled store books, the store entry, then settings.
	 */
	private void loadOptionsIcons() {
		List<OptionIndex> options = new LinkedList<OptionIndex>();
		OptionIndex whiteCanvas = new OptionIndex();
		whiteCanvas.setType(OptionIndex.TYPE_WHITE_CANVAS);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;

		// Icons get a fifth of the screen height, e.g. a 1920 px tall display gives 384 px; the
		// width bound is Integer.MAX_VALUE, which leaves the height as the only real bound passed.
		int iconHeight = height / 5;
		Bitmap bmpWhiteCanvas = mBitmapManager.getBitmapFromAssets(mContext, "icon_whitecanvas.png",
				Integer.MAX_VALUE, iconHeight);
		whiteCanvas.setImage(bmpWhiteCanvas);
		options.add(whiteCanvas);

		OptionIndex blackCanvas = new OptionIndex();
		blackCanvas.setType(OptionIndex.TYPE_BLACK_CANVAS);
		Bitmap bmpBlackCanvas = mBitmapManager.getBitmapFromAssets(mContext, "icon_blackcanvas.png",
				Integer.MAX_VALUE, iconHeight);
		blackCanvas.setImage(bmpBlackCanvas);
		options.add(blackCanvas);

		OptionIndex optionImport = new OptionIndex();
		optionImport.setType(OptionIndex.TYPE_IMPORT);
		Bitmap bmpImport = mBitmapManager.getBitmapFromAssets(mContext, "icon_import.png",
				Integer.MAX_VALUE, iconHeight);
		optionImport.setImage(bmpImport);
		
		options.add(optionImport);

		// A second MySharedPref is built here; the enabled flags are written and read through it,
		// while the downloaded flag is read through mMySharedPref.
		MySharedPref sharedPrefs = new MySharedPref(mContext);
		CollectionsData cd = new CollectionsData(this);
		for (ColoringBook cb : cd.getFreeColoringBooks()) {
			// Free books are marked enabled on every rebuild, before their icons load.
			sharedPrefs.setColoringBookEnabled(cb.getId(), true);
			OptionIndex oi = new OptionIndex();
			oi.setType(OptionIndex.TYPE_COLORING_BOOK);
			oi.setColoringBook(cb);
			oi.setTitle(cb.getTitle());
			// A book whose icon fails to load is left out of the strip, but its enabled flag has
			// already been set.
			try {
				Bitmap d = mBitmapManager.getBitmapFromAssets(mContext, cb.getIconIndex(),
						Integer.MAX_VALUE, iconHeight);
				oi.setImage(d);
				options.add(oi);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		List<ColoringBook> books = cd.getStoreItems();
		List<ColoringBook> notPurchasedBooks = new ArrayList<ColoringBook>();

		for (ColoringBook cb : books) {
			// An enabled book is one that is free or bought (see onPurchaseStateChange); every
			// other store book only counts toward showing the store entry.
			if (sharedPrefs.isColoringBookEnabled(cb.getId())) {
				if (!mMySharedPref.isColoringBookDownloaded(cb.getId())) {
					// Runs on every rebuild while the book is still missing, so one book can be
					// requested by several rebuilds; downloadBook relies on the service's
					// isDownloading check to avoid a second download.
					download(cb);
				}

				cb.setFromStore(true);

				OptionIndex oi = new OptionIndex();
				oi.setType(OptionIndex.TYPE_COLORING_BOOK);
				oi.setColoringBook(cb);
				oi.setTitle(cb.getTitle());
				try {
					Bitmap d = mBitmapManager.getBitmapFromAssets(mContext, cb.getIconIndex(),
							Integer.MAX_VALUE, iconHeight);
					oi.setImage(d);
					options.add(oi);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				notPurchasedBooks.add(cb);
			}
		}

		// The store entry appears only while at least one store book is not enabled; once all are
		// enabled, the strip ends with settings.
		if (notPurchasedBooks.size() != 0) {
			Bitmap bmpStore = mBitmapManager.getBitmapFromAssets(mContext, "icon_store.png",
					Integer.MAX_VALUE, iconHeight);
			OptionIndex store = new OptionIndex();
			store.setType(OptionIndex.TYPE_STORE_OPTION);
			store.setImage(bmpStore);
			options.add(store);
		}

		OptionIndex settings = new OptionIndex();
		settings.setType(OptionIndex.TYPE_SETTINGS_OPTION);
		Bitmap bmpSettings = mBitmapManager.getBitmapFromAssets(mContext, "icon_settings.png",
				Integer.MAX_VALUE, iconHeight);
		settings.setImage(bmpSettings);
		options.add(settings);

		// A new adapter replaces the old one on each rebuild, so repeated calls after downloads or
		// purchases do not duplicate entries.
		IndexAdapter adapter = new IndexAdapter(this, options);
		hlvOptions.setAdapter(adapter);
		hlvOptions.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View parent, int position, long id) {
				OptionIndex optionIndex = (OptionIndex) adapter.getItemAtPosition(position);
				hlvOptionsOnItemSelected(optionIndex, parent);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Without a network, each missing book shows its own toast on each rebuild, and no binding is
	 * made.
	 */
	private void download(ColoringBook cb) {
		boolean connected = Utils.isNetworkConnected(mContext);
		if (!connected) {
			Toast.makeText(mActivity,
					mActivity.getResources().getString(R.string.check_internet_connection),
					Toast.LENGTH_SHORT).show();
		} else {
			downloadBook(cb);
		}
	}

	private void downloadBook(ColoringBook book) {
		// Each call's connection is kept, so onStop unbinds them all.
		mServiceConnection = new ServiceConnection() {
			private DownloadService mDownloadService;

			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				mDownloadService = ((DownloadService.LocalBinder) service).getService();
				// downloadComplete may be reported from any thread; runOnUiThread moves the strip
				// rebuild onto the main thread, where its views live.
				mDownloadService.setOnDownloadListener(new OnDownloadListener() {

					@Override
					public void downloadComplete(ColoringBook book) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								loadOptionsIcons();
							}

						});
					}
				});

				// Skips books the service already has in progress, for example when an earlier
				// rebuild bound for the same book.
				if (!mDownloadService.isDownloading(book)) {
					mDownloadService.downloadBookPages(book);
				}

				mBound = true;
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				mBound = false;
			}
		};

		Intent intent = new Intent(this, DownloadService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected is called
		// later, after bindService has returned.
		this.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		mServiceConnections.add(mServiceConnection);
	}

	private void initViews() {
		// Replaces the whole view tree, so hlvOptions and ivMyGallery must be looked up again on
		// each start.
		setContentView(R.layout.activity_index);

		hlvOptions = (HorizontalListView) findViewById(R.id.hlvOptions);
		ivMyGallery = (ImageView) findViewById(R.id.ivMyGallery);
		View atril = findViewById(R.id.llAtril);

		atril.setBackgroundDrawable(mBitmapManager.getDrawableAssetImage(
				getApplicationContext(), "my_gallery").get());

		setUpQuickImportAction();
	}

	private void setUpQuickImportAction() {
		// The camera item is added only when the device reports a camera; the gallery item is
		// always present.
		boolean hasCamera = mContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA);

		quickAction = new QuickAction(this, 1);

		if (hasCamera) {
			ActionItem galleryItem = new ActionItem(ID_GALLERY, "", getResources().getDrawable(
					R.drawable.ac_gallery));
			ActionItem cameraItem = new ActionItem(ID_CAMERA, "", getResources().getDrawable(
					R.drawable.ac_camera));

			quickAction.addActionItem(galleryItem);
			quickAction.addActionItem(cameraItem);
		} else { // only Gallery
			ActionItem galleryItem = new ActionItem(ID_GALLERY, "", getResources().getDrawable(
					R.drawable.ac_gallery));
			quickAction.addActionItem(galleryItem);
		}

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// Dispatch uses the action id, so the gallery still works when it is the only
				// item.
				if (actionId == ID_CAMERA) { // Import image from Camera
					importImageFromCamera();
				} else if (actionId == ID_GALLERY) { // Import image from
														// Gallery
					importImageFromGallery();
				}
			}
		});
	}

	private void ivMyGalleryOnClick() {
		Intent intent = new Intent(this.getApplicationContext(), GalleryActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void hlvOptionsOnItemSelected(OptionIndex optionIndex, View v) {
		switch (optionIndex.getType()) {
			case OptionIndex.TYPE_WHITE_CANVAS:
				ivWhiteCanvasOnClick();
				break;
			case OptionIndex.TYPE_BLACK_CANVAS:
				ivBlackCanvasOnClick();
				break;
			case OptionIndex.TYPE_SETTINGS_OPTION:
				ivSettingsOnClick();
				break;
			case OptionIndex.TYPE_STORE_OPTION:
				ivStoreOnClick();
				break;
			case OptionIndex.TYPE_COLORING_BOOK:
				ColoringBook cb = optionIndex.getColoringBook();
				ivColoringBookOnClick(cb);
				break;
			case OptionIndex.TYPE_IMPORT:
				// The selected item view is the anchor the import popup is shown against.
				ivImportOnClick(v);
			// The import entry falls through to default, which does nothing more.
			default:
				break;
		}
	}

	private void ivWhiteCanvasOnClick() {
		// Plain white canvas: the painter receives the page in the "page" extra, and setColor
		// fills it with white.
		ColoringPage page = new ColoringPage("White", "", "audio/White paper.mp3", 1);
		page.setColor(Color.WHITE);
		Intent intent = new Intent(this.getApplicationContext(), PainterActivity.class);
		intent.putExtra("page", page);
		// With FLAG_ACTIVITY_CLEAR_TOP, if a PainterActivity is already in the task, the
		// activities above it are closed and it receives this intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void ivBlackCanvasOnClick() {
		ColoringPage data = new ColoringPage("Black", "", "audio/Black paper.mp3", 1);
		data.setColor(Color.BLACK);
		Intent intent = new Intent(this.getApplicationContext(), PainterActivity.class);
		intent.putExtra("page", data);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void ivColoringBookOnClick(ColoringBook cb) {
		Intent intent = new Intent(this.getApplicationContext(), ColoringBookActivity.class);
		intent.putExtra("coloringBook", cb);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void ivStoreOnClick() {
		// When the billing flag is off, the store stays closed and only a toast is shown.
		if (!mMySharedPref.isBillingEnabled()) {
			Toast.makeText(this, R.string.msgInAppBillingDisabled, Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this.getApplicationContext(), StoreActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	private void ivSettingsOnClick() {
		Intent intent = new Intent(this.getApplicationContext(), Settings.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void ivImportOnClick(View v) {
		quickAction.show(v);
		quickAction.setAnimStyle(4);
	}

	private void importImageFromGallery() {
		// ACTION_PICK on the internal images URI; the result comes back to onActivityResult under
		// ACTIVITY_SELECT_IMAGE.
		Intent i = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		i.setType("image/*");
		// resolveActivity returns null when no app handles the pick; a dialog is shown then
		// instead of launching, which would fail with no matching activity.
		if (i.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
		} else {
			Utils.showSimpleDialog(mContext,
					getResources().getString(R.string.gallery_app_not_available));
		}
	}

	private void importImageFromCamera() {
		Intent imageCaptureIntent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

		// Builds a path such as <mDir>/<current millis>.jpg, so each capture gets a new file name.
		StringBuilder sb = new StringBuilder(mDir);
		sb.append(File.separator);
		sb.append(System.currentTimeMillis());
		sb.append(".jpg");

		// The path is stored before launching the camera; EXTRA_OUTPUT asks the camera app to
		// write to it, and onActivityResult reads it back through getFileFromCamera.
		setFileFromCamera(sb.toString());
		imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(getFileFromCamera())));

		if (imageCaptureIntent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(imageCaptureIntent, REQUEST_IMAGE_CAPTURE);
		} else {
			Utils.showSimpleDialog(mContext,
					getResources().getString(R.string.camera_app_not_available));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == ACTIVITY_SELECT_IMAGE) {
			if (resultCode == RESULT_OK) {
				// A gallery pick returns the chosen image as a content URI, which is then queried
				// for its file path.
				Uri uri = data.getData();

				String[] proj = { MediaStore.Images.Media.DATA };
				// The DATA column gives the file path of the picked image. When the query, its row,
				// the column or the path is missing, the user sees a message instead of the painter
				// opening.
				Cursor cursor = managedQuery(uri, proj, null, null, null);
				int columnIndex = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);

				// The || short-circuits: when columnIndex is -1 (no cursor or no DATA column),
				// moveToFirst is never called, so a null cursor is never used.
				String file = columnIndex < 0 || !cursor.moveToFirst() ? null : cursor.getString(columnIndex);

				if (file == null) {
					Toast.makeText(mContext, mContext.getString(R.string.cannot_import_image),
							Toast.LENGTH_LONG).show();
				} else {
					// Imported images open in the painter on a white page that carries the image
					// file path.
					ColoringPage page = new ColoringPage();
					page.setColor(Color.WHITE);
					page.setImageFile(file);
					page.setMode(2);

					Intent intent = new Intent(this.getApplicationContext(), PainterActivity.class);
					intent.putExtra("page", page);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		} else if (requestCode == REQUEST_IMAGE_CAPTURE) {
			if (resultCode == RESULT_OK) {
				// The camera result carries no data; the image is the file named before the
				// capture, read back from MySharedPref.
				ColoringPage page = new ColoringPage();
				page.setColor(Color.WHITE);
				page.setImageFile(getFileFromCamera());
				page.setMode(2);
				page.setRotation(Utils.rotate(page.getRotation()));

				Intent intent = new Intent(this.getApplicationContext(), PainterActivity.class);
				intent.putExtra("page", page);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
	}

	private void showInvalidLicenseDialog() {
		Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.msgInvalidLicenseTitle);
		alert.setMessage(R.string.msgInvalidLicenseMessage);
		alert.setPositiveButton(mActivity.getString(R.string.open_google_play_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						String url = "market://details?id=" + getPackageName();
						intent.setData(Uri.parse(url));
						startActivity(intent);
						finish();
					}
				});
		alert.setNegativeButton(mActivity.getString(R.string.exit_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});
		alert.create().show();
	}

	/**
	 * Registered with ResponseHandler in onCreate; the Handler passed in was created on the main
	 * thread.
	 */
	private class ColoringPurchaseObserver extends PurchaseObserver {
		public ColoringPurchaseObserver(Handler handler) {
			super(IndexActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
		}

		@Override
		public void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity,
				long purchaseTime, String developerPayload) {
			// Only PURCHASED enables the item. The rebuild that follows lists the book and,
			// because it is enabled but not yet downloaded, starts its download.
			if (purchaseState == PurchaseState.PURCHASED) {
				mMySharedPref.setColoringBookEnabled(itemId, true);
				loadOptionsIcons();
			}
		}

		@Override
		public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode) {
		}

		@Override
		public void onRestoreTransactionsResponse(RestoreTransactions request,
				ResponseCode responseCode) {
			Log.d("RESTORE TRANSACTION", responseCode.toString());

			// Only RESULT_OK marks the billing database as initialized; other codes are only
			// logged.
			if (responseCode == ResponseCode.RESULT_OK) {
				mMySharedPref.setBillingDbInitialized(true);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);
		Dialog dialog = null;
		switch (id) {
			// showDialog calls onCreateDialog the first time an id is shown and then reuses that
			// dialog; mProgressDialog is assigned then, and onProgressUpdate relies on it.
			case PROGRESS_DIALOG:
				dialog = getProgressDialog();
				break;
			default:
				break;
		}
		return dialog;
	}

	private Dialog getProgressDialog() {
		mProgressDialog = new ProgressDialog(mContext);
		String message = getString(R.string.updating);
		mProgressDialog.setMessage(message);
		// Max is 100 because MigrateBitmapsTask publishes percentages; with cancelable set to
		// false, the user cannot dismiss the dialog while the migration is running.
		mProgressDialog.setMax(100);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		return mProgressDialog;
	}

	class MigrateBitmapsTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			showDialog(PROGRESS_DIALOG);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			int count = 0;
			// For each entry, the preview, stickers and brush layers are handled alike. Each
			// bitmap is written to a file, and its database copy is cleared only after that write
			// succeeds, so a FileNotFoundException leaves that layer in the database. Each fetched
			// bitmap is recycled whether or not its write succeeded.
			for (SaveData sd : mSavedData) {
				int id = sd.getId();

				Bitmap previewBitmap = Database.getDataBase(getApplicationContext()).getPreviewBitmap(id);

				if (previewBitmap != null) {
					try {
						mBitmapManager.savePreviewBitmap(mContext, previewBitmap, id);
						Database.getDataBase(getApplicationContext()).clearPreviewData(id);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					previewBitmap.recycle();
				}

				Bitmap stickersBitmap = Database.getDataBase(getApplicationContext()).fetchStickerCanvas(id);

				if (stickersBitmap != null) {
					try {
						mBitmapManager.saveStickersLayer(mContext, stickersBitmap, id);
						Database.getDataBase(getApplicationContext()).clearStickerLayer(id);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					stickersBitmap.recycle();
				}

				Bitmap strokesBitmap = Database.getDataBase(getApplicationContext()).fetchBrushCanvas(id);

				if (strokesBitmap != null) {
					try {
						mBitmapManager.saveBrushLayer(mContext, strokesBitmap, id);
						Database.getDataBase(getApplicationContext()).clearBrushLayer(id);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					strokesBitmap.recycle();
				}

				// Closes the database after each entry; the next getDataBase call in the loop
				// serves the following entry.
				Database.closeDatabase();

				count++;
				// Multiplying before dividing keeps integer precision: with 3 entries, progress is
				// 33, 66, then 100.
				int progress = (count * 100) / mSavedData.size();
				publishProgress(progress);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the main thread with the latest percentage from publishProgress.
			mProgressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			// Dismissed only after every entry is processed, so the strip stays covered until the
			// migration ends.
			dismissDialog(PROGRESS_DIALOG);
		}
	}

	/**
	 * The capture path is kept in MySharedPref, not in a field; importImageFromCamera writes it
	 * before launching the camera, and the capture result reads it back.
	 */
	public String getFileFromCamera() {
		return(mMySharedPref.getFileFromCamera());
	}

	public void setFileFromCamera(String fileFromCamera) {
		mMySharedPref.setFileFromCamera(fileFromCamera);
	}
}
