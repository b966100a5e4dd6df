/*
 * Runs the coloring screen for one page: it reads a ColoringPage ("page") and an optional SaveData
 * ("saveData") from the intent extras, hands them to a PainterView, and drives that view's mode
 * from a toolbar of stroke, sticker, eraser, zoom, size, opacity, undo, redo, save and index
 * buttons. Choosing a tool changes the view's Mode, shows the matching submenu inside
 * rlStickerContainer or the pencil list, and sets both the size slider and the size preview to
 * stroke or sticker mode. Saving writes or updates a database row and then stores three bitmaps
 * (preview, strokes layer, stickers layer) under that row's id, on a worker thread behind a wait
 * dialog. State is shared through static fields (msSaveData, mColoringPage, mCurrentEraseMode) and
 * through mCurrentMode and the pencil and sticker indexes. initViews must run before loadPencils,
 * because loadPencils fills lvPencils and configures mPaintView.
 */
package tallatro.coloring.view.painting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import tallatro.coloring.BaseActivity;
import tallatro.coloring.BitmapManager;
import tallatro.coloring.MySharedPref;
import tallatro.coloring.OpacityChangedListener;
import tallatro.coloring.OpacitySliderView;
import tallatro.coloring.SizePreview;
import tallatro.coloring.SizeSliderView;
import tallatro.coloring.StrokeWidthChangedListener;
import tallatro.coloring.Utils;
import tallatro.coloring.audio.AudioPlayer;
import tallatro.coloring.dao.CollectionsData;
import tallatro.coloring.dao.Database;
import tallatro.coloring.dto.BrushesData;
import tallatro.coloring.dto.ColoringPage;
import tallatro.coloring.dto.SaveData;
import tallatro.coloring.dto.StickersData;
import tallatro.coloring.horizontalListView.HorizontalListView;
import tallatro.coloring.partner.edition.R;
import tallatro.coloring.view.index.IndexActivity;
import tallatro.coloring.view.painting.PainterView.Mode;
import tallatro.coloring.view.painting.PainterView.StrokeMode;

public class PainterActivity extends BaseActivity {

	/**
	 * Background drawable for the selected eraser item, loaded in onCreate; being static, the last
	 * created activity's drawable is the one all instances use.
	 */
	private static Drawable HIGHLIGHTED_ITEM;

	/**
	 * Null for a new drawing, otherwise the SaveData passed in the extras; savePaint creates it
	 * when null and inserts it when its id is -1.
	 */
	private static SaveData msSaveData;
	private static ColoringPage mColoringPage;
	/**
	 * Static, so the last chosen eraser kind survives when the painter is closed and opened again
	 * in the same process; it starts as EraseAll.
	 */
	private static Mode mCurrentEraseMode = PainterView.Mode.EraseAll;

	private HorizontalScrollView hsvBottomBar;
	private HorizontalListView lvPencils;
	private HorizontalListView lvStickers;

	private View strokesView;
	private View erasersView;
	private View vStickersBar;

	private ImageView ivHandle;
	private ImageView ivStrokes;
	private ImageView ivRedo;
	private ImageView ivUndo;
	private ImageView ivZoom;
	private ImageView ivStickers;
	private ImageView ivEraser;
	private ImageView ivSize;
	private ImageView ivOpacity;
	private ImageView ivSave;
	private ImageView ivIndex;
	private ImageView ivSayAgain;

	private ImageView ivEraseStickers;
	private ImageView ivEraseEverything;
	private ImageView ivEraseClearAll;
	private ImageView ivEraseColor;

	private RelativeLayout rlStickerContainer;
	private RelativeLayout rlBrushContainer;

	private Handler mHandler = new Handler();
	private OpacitySliderView opacitySlider;
	private SizePreview sizePreview;
	private SizeSliderView sizeSlider;
	private PencilsAdapter pencilsAdapter;
	private StickersAdapter stickersAdapter;
	private MySharedPref mMySharedPref;
	/**
	 * Mode to restore when leaving zoom; ivZoomOnClick captures the view's mode here just before
	 * switching to Zoom.
	 */
	private Mode lastMode = Mode.Stroke;
	/**
	 * Current stroke tool, always one of Pencil, Brush, Crayon or Spray in this class; it picks
	 * the BrushesData array in loadPencils and is reapplied when a pencil is picked, the opacity
	 * changes or the strokes button is pressed.
	 */
	private Mode mCurrentMode = Mode.Pencil;
	/**
	 * Position in the current pencil list, read from shared preferences at start and written back
	 * on each selection; position 0 is the rainbow pencil.
	 */
	private int mCurrentPencilIndex;
	private int currentStickerIndex;
	/**
	 * Kept in step with both the pinch-zoom listener and the zoom button; when true the zoom
	 * button leaves zoom, otherwise it enters it.
	 */
	private boolean isInZoomMode;
	/**
	 * Shared by undo and redo; it is set around each call and cleared as soon as the call returns.
	 */
	private boolean mIsUndoing;

	private PainterView mPaintView;
	private TextView zoomModeOnTextView;
	private TextView txtViewZoomHint;
	private View txtZoomHint;
	private SlidingDrawer sdToolbar;

	private View mZoomHintContainer;
	private BrushesData[] mPencils;
	private List<StickersData> mStickers;
	private BitmapManager mBitmapManager;
	private MediaPlayer mAudioPlayer;
	/**
	 * Posted with a 500 ms delay by playColoringBookSound and removed in onDestroy; it starts the
	 * lazily created player only if one exists.
	 */
	private Runnable mAudioPlayerRunnable = new Runnable() {
		public void run() {
			if (mAudioPlayer != null) {
				mAudioPlayer.start();
			}
		}
	};

	private View mRotateContainer;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		HIGHLIGHTED_ITEM = getResources().getDrawable(R.drawable.item_selected_bg);
		mBitmapManager = new BitmapManager();
		// The extras must be present and hold a ColoringPage under "page"; "saveData" may be
		// missing, which marks a new drawing.
		Bundle bundle = getIntent().getExtras();
		mColoringPage = (ColoringPage) bundle.getSerializable("page");
		msSaveData = (SaveData) bundle.getSerializable("saveData");
		mMySharedPref = new MySharedPref(getApplicationContext());

		// Play the page's audio only when starting a new drawing.
		if (msSaveData == null) {
			// Playback is skipped when reopening a saved drawing.
			playColoringBookSound();
		}

		// Read before initViews and loadPencils, since loadPencils selects this index.
		mCurrentPencilIndex = mMySharedPref.getLastSelectedPencil();
		initViews();
		loadPencils();

		// Runs after initViews created mPaintView; for a new drawing the view receives null.
		mPaintView.setSavedPicture(msSaveData);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The replay button is recomputed on every resume: it shows only outside Spanish and only
		// when the page has an audio file.
		int visibility = View.GONE;
		if (!Utils.inSpanish()) {
			if (mColoringPage != null && mColoringPage.getAudioFile() != null) {
				visibility = View.VISIBLE;
			}
		}
		ivSayAgain.setVisibility(visibility);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Bitmaps and views are freed first; the player is then released and its pending delayed
		// start removed, so no start reaches the released player.
		recycle();
		if (mAudioPlayer != null) {
			mAudioPlayer.release();
			mHandler.removeCallbacks(mAudioPlayerRunnable);
		}

		if (mPaintView != null) {
			mPaintView.clearUndoHistory();
			mPaintView.clearHistory();

		}

	}

	@Override
	protected void onPause() {
		// Stops and rewinds any playing audio so it starts from the beginning next time;
		// exceptions from the player in an unexpected state are ignored.
		try {
			if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
				mAudioPlayer.pause();
				mAudioPlayer.seekTo(0);
			}
		} catch (Exception ex) {

		}
		super.onPause();
	}

	/**
	 * Frees memory in order: drawables under the root layout, bitmaps held by mBitmapManager, the
	 * painter view's own resources, then sticker and pencil bitmaps, and finally requests a
	 * garbage collection.
	 */
	private void recycle() {
		unbindDrawables(this.findViewById(R.id.rlRoot));
		if (mBitmapManager != null) {
			mBitmapManager.recycleBitmaps();
		}
		if (mPaintView != null) {
			mPaintView.removeViewsAndResources();
		}
		recycleStickers();
		recyclePencils();
		System.gc();
	}

	private void recycleStickers() {
		if (mStickers != null) {
			for (StickersData sd : mStickers) {
				// Recycled bitmaps are set to null so a second call skips them.
				if (sd.mBitmap != null && !sd.mBitmap.isRecycled()) {
					sd.mBitmap.recycle();
					sd.mBitmap = null;
				}
			}
		}
	}

	/**
	 * The arrays are BrushesData's static tables, so nulling mBitmap here clears them for every
	 * user; loadPencils decodes them again before they are shown.
	 */
	private void recyclePencils() {
		if (mPencils != null) {
			for (BrushesData bd : mPencils) {
				if (bd.mBitmap != null && !bd.mBitmap.isRecycled()) {
					bd.mBitmap.recycle();
					bd.mBitmap = null;
				}
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Nothing is kept across a configuration change; the screen is rebuilt from the intent
		// extras and the static fields.
		return null;
	}

	/**
	 * Static accessor for the page of the most recently created painter, read without an activity
	 * reference.
	 */
	public static ColoringPage getColoringPage() {
		return mColoringPage;
	}

	/**
	 * Handle the back button: auto-save if needed and leave the painter.
	 */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here, so the default back handling never runs: with auto-save on
		// and unsaved work it saves on a worker thread and then finishes on the UI thread,
		// otherwise it opens the index with CLEAR_TOP.
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Temp files are removed before the save check on both paths.
			mPaintView.deleteTempFiles();
			if (mMySharedPref.isSettingsAutoSaveOn() && mPaintView.needsToSave()) {
				showWait(mActivity.getString(R.string.auto_save_msg));

				// Run this in a background thread
				Thread t = new Thread() {
					@Override
					public void run() {
						savePaint(false);
						// Run this on the UI thread
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						});
						hideWait();
					}
				};
				t.start();
			} else {
				goToIndex();
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/*
	 * Load pencils for the current mode and select the last selected pencil.
	 */
	private void loadPencils() {
		// Picks the static image table for the current stroke tool; since mCurrentMode is only
		// ever set to these four modes, mPencils is always assigned.
		switch (mCurrentMode) {
		case Brush:
			mPencils = BrushesData.msBrushData;
			break;
		case Pencil:
			mPencils = BrushesData.msPencilData;
			break;
		case Crayon:
			mPencils = BrushesData.msCrayonData;
			break;
		case Spray:
			mPencils = BrushesData.msCans;
			break;
		}

		// Each pencil image is decoded from assets; an IOException is only logged and leaves that
		// entry's bitmap as it was.
		for (BrushesData pencil : mPencils) {
			try {
				InputStream is = mContext.getAssets().open(pencil.mImagePath);
				pencil.mBitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// A new adapter is built on each reload, so its selected index starts fresh and is set
		// below.
		pencilsAdapter = new PencilsAdapter(PainterActivity.this, mPencils);
		lvPencils.setAdapter(pencilsAdapter);

		// Set selected pencil
		if (mCurrentPencilIndex == 0) {
			mPaintView.setStrokeMode(StrokeMode.Rainbow);
		} else {
			mPaintView.setStrokeMode(StrokeMode.Uniform);
		}
		// The saved index is applied to whichever table was loaded, so the table needs at least
		// index + 1 entries; for example index 7 needs 8 pencils.
		selectPencilAtPosition(mCurrentPencilIndex);

		// Set the listener for the adapter.
		lvPencils.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View parent, int position, long id) {
				selectPencilAtPosition(position);
				playSelectionSound();
			}
		});
	}

	private void loadStickers() {
		// Stickers are read from CollectionsData and decoded again on every call, and a new
		// adapter replaces the old one.
		CollectionsData collectionsData = new CollectionsData(this);
		BitmapManager bm = new BitmapManager();
		mStickers = collectionsData.getStickers();
		for (StickersData sticker : mStickers) {
			sticker.mBitmap = bm.getSticker(mContext, sticker.getImagePath());
		}

		stickersAdapter = new StickersAdapter(this, mStickers);
		lvStickers.setAdapter(stickersAdapter);

		lvStickers.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View parent, int position, long id) {
				selectStickerAtPosition(position);
				playSelectionSound();
			}
		});

		// Select recently selected sticker
		selectStickerAtPosition(currentStickerIndex);
	}

	/**
	 * Called only from worker threads. Returns at once when the view reports nothing pending, so
	 * repeated saves of unchanged work do nothing.
	 */
	private void savePaint(boolean saveAsNew) {

		// Get the pending Drawings if any
		if (!mPaintView.isPendingToSave()) {
			// Nothing to save
			return;
		}

		// A first save of a new drawing creates the SaveData here, and the database step below
		// decides insert or update.
		if (msSaveData == null)
			msSaveData = new SaveData();
		msSaveData.setColoringBookData(mPaintView.getColoringPage());

		// If no previous save has been made (the id is -1)
		// or the user selected to save as a new work.
		if (saveAsNew || msSaveData.getId() == -1) {
			// Insert the SaveData in the database.
			Database.getDataBase(getApplicationContext()).insert(msSaveData);
		} else {
			// Update the SaveData in the database
			Database.getDataBase(getApplicationContext()).updateFileData(msSaveData);
		}

		// Save the painter view bitmap.
		try {
			// The three bitmaps are named by msSaveData.getId() as it stands after the database
			// step, so that step must come first.
			savePreviewBitmap();
			saveBrushData();
			saveStickersData();

			// After saving, set that saving no pending saving
			// this is done to avoid saving the same data over and over
			mPaintView.setPendingToSave(false);
			mPaintView.setChangedRotation(false);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void savePreviewBitmap() throws FileNotFoundException {
		// Try to save the bitmap into the file system.

		Bitmap bitmap = mPaintView.getPreviewBitmap();
		if (bitmap != null) {
			// The preview bitmap is recycled after writing, so it is treated as owned by this
			// caller, unlike the two layer bitmaps below, which are left alone.
			mBitmapManager.savePreviewBitmap(mContext, bitmap, msSaveData.getId());

			// Try to free memory.
			bitmap.recycle();
		}
	}

	private void saveBrushData() throws FileNotFoundException {
		Bitmap bitmap = mPaintView.getStrokesLayerBitmap();
		if (bitmap != null) {
			mBitmapManager.saveBrushLayer(mContext, bitmap, msSaveData.getId());
		}
	}

	private void saveStickersData() throws FileNotFoundException {
		Bitmap bitmap = mPaintView.getStickersLayerBitmap();
		if (bitmap != null) {
			mBitmapManager.saveStickersLayer(mContext, bitmap, msSaveData.getId());
		}
	}

	/**
	 * Simple dialog. Do not use for absolutely mandatory dialogs. The dialog could be dismissed by the user.
	 * 
	 * @param string
	 */
	@Override
	protected void showSimpleDialog(String title, String string) {
		// The message is parsed as HTML, and the OK button has no listener, so it only dismisses.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(Html.fromHtml(string));

		builder.setPositiveButton("OK", null);
		AlertDialog ad = builder.create();
		ad.show();
	}

	/*
	 * Init views and set listeners.
	 */
	private void initViews() {
		// 1. Layout for the view.
		setContentView(R.layout.activity_painter);

		// Font asset used for both zoom text views below.
		Typeface typefaceZoom = Typeface.createFromAsset(mContext.getAssets(), "archerbold.otf");

		// 2. Get the views.
		mPaintView = (PainterView) findViewById(R.id.painterView);
		mPaintView.setColoringPage(mColoringPage);
		Log.e("COLORING MODE", "" + mColoringPage.getMode());
		// Returning false lets the painter view still receive the touch for drawing; the touch
		// only closes any open slider.
		mPaintView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSliders();
				return false;
			}
		});

		// Pinch zoom reports its level here: 1.0 or less means unzoomed and shows the zoom-in
		// icon, above 1.0 shows zoom-out; a NaN level matches neither branch and leaves the icon
		// unchanged.
		mPaintView.setZoomListener(new ZoomListener() {
			@Override
			public void onZoomLevelChanged(float zoomLevel) {
				Drawable icon = null;
				if (zoomLevel <= 1.0f) {
					PainterActivity.this.isInZoomMode = false;
					icon = getResources().getDrawable(R.drawable.tools_zoom_in);

				} else if (zoomLevel > 1.0f) {
					isInZoomMode = true;
					icon = getResources().getDrawable(R.drawable.tools_zoom_out);
				}

				if (icon != null) {
					ivZoom.setImageDrawable(icon);
				}
			}
		});

		ivHandle = (ImageView) findViewById(R.id.ivHandleButton);
		sdToolbar = (SlidingDrawer) findViewById(R.id.sdToolbar);

		// The toolbar drawer starts open; the two listeners flip the handle arrow, and closing
		// also hides the sliders.
		sdToolbar.animateOpen();

		sdToolbar.setOnDrawerOpenListener(new OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				ivHandle.setImageResource(R.drawable.btn_tool_bar_down);
			}
		});

		sdToolbar.setOnDrawerCloseListener(new OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				ivHandle.setImageResource(R.drawable.btn_tool_bar_up);
				hideSliders();

			}
		});

		mZoomHintContainer = findViewById(R.id.zoomHintContainer);

		// The one-time hint text hides itself on tap.
		txtZoomHint = findViewById(R.id.ivZoomHint);
		txtZoomHint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				txtZoomHint.setVisibility(View.GONE);
			}
		});

		txtViewZoomHint = (TextView) findViewById(R.id.txtViewZoomHint);
		txtViewZoomHint.setTypeface(typefaceZoom);

		zoomModeOnTextView = (TextView) findViewById(R.id.zoomModeOnTextView);
		zoomModeOnTextView.setTypeface(typefaceZoom);

		View llToolBarsNew = findViewById(R.id.llToolBarsNew);
		// Touches on this area are forwarded to the pencil list and consumed, so dragging there
		// scrolls the pencils.
		llToolBarsNew.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				lvPencils.dispatchTouchEvent(event);
				return true;
			}
		});

		// One slider serves both tools: each width change goes to the sticker width, the stroke
		// width and the preview.
		sizeSlider = new SizeSliderView(this, mPaintView);
		sizeSlider.setVisibility(View.INVISIBLE);
		sizeSlider.setStrokeWidthChangedListener(new StrokeWidthChangedListener() {
			@Override
			public void onStrokeWidthChanged(int strokeWidth) {
				mPaintView.setStickerWidth(strokeWidth);
				mPaintView.setStrokeWidth(strokeWidth);
				sizePreview.setStrokeWidth(strokeWidth);
			}
		});

		sizePreview = (SizePreview) findViewById(R.id.sizePreview);

		opacitySlider = new OpacitySliderView(this);
		opacitySlider.setVisibility(View.INVISIBLE);
		opacitySlider.setOpacityChangedListener(new OpacityChangedListener() {
			@Override
			public void onOpacityChanged(int opacity) {
				// Changing opacity also switches the view back to the current stroke tool, even
				// when an eraser or sticker mode was active.
				mPaintView.setStrokeAlpha(opacity);
				mPaintView.setMode(mCurrentMode);
				sizePreview.setStrokeAlpha(opacity);
			}
		});

		ivSize = (ImageView) findViewById(R.id.ivSize);
		ivSize.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivSizeOnClick();
			}
		});

		ivOpacity = (ImageView) findViewById(R.id.ivOpacity);
		ivOpacity.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivOpacityOnClick();
			}
		});

		ivZoom = (ImageView) findViewById(R.id.ivZoom);
		// The view starts unzoomed, so the button starts with the zoom-in icon.
		ivZoom.setImageDrawable(getResources().getDrawable(R.drawable.tools_zoom_in));
		ivZoom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivZoomOnClick();
			}
		});

		ivStickers = (ImageView) findViewById(R.id.ivStickers);
		ivStickers.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivStickersOnClick();
			}
		});

		ivEraser = (ImageView) findViewById(R.id.ivEraser);
		ivEraser.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivEraserOnClick();
			}
		});

		ivStrokes = (ImageView) findViewById(R.id.ivStrokes);
		ivStrokes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivStrokesOnClick();
			}
		});

		ivIndex = (ImageView) findViewById(R.id.ivIndex);
		ivIndex.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivIndexOnClick();
			}
		});

		ivSayAgain = (ImageView) findViewById(R.id.ivSay);
		ivSayAgain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivSayOnClick();
			}
		});

		ivSave = (ImageView) findViewById(R.id.ivToolsSave);
		ivSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivSaveOnClick();
			}
		});
		ivUndo = (ImageView) findViewById(R.id.ivUndo);
		ivUndo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivUndoOnClick();
			}
		});
		ivRedo = (ImageView) findViewById(R.id.ivRedo);
		ivRedo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivRedoOnClick();
			}
		});

		hsvBottomBar = (HorizontalScrollView) findViewById(R.id.hsvBottomBar);
		// Touches only hide the sliders; returning false keeps normal scrolling.
		hsvBottomBar.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return hsvBottomBarOnClick();
			}
		});
		// lvPencils is assigned here, after the touch listener that uses it but before loadPencils
		// runs.
		lvPencils = (HorizontalListView) findViewById(R.id.lvPencils);
		lvStickers = (HorizontalListView) findViewById(R.id.lvStickers);
		vStickersBar = findViewById(R.id.ivStickersBar);

		rlBrushContainer = (RelativeLayout) findViewById(R.id.rlBrushContainer);
		rlBrushContainer.setVisibility(View.VISIBLE);

		rlStickerContainer = (RelativeLayout) findViewById(R.id.rlStickerContainer);
		rlStickerContainer.setVisibility(View.GONE);

		// Both submenus are inflated without a parent and placed inside rlStickerContainer below;
		// the tool handlers switch between them with visibility.
		erasersView = getLayoutInflater().inflate(R.layout.painter_erasers, null);
		ivEraseColor = (ImageView) erasersView.findViewById(R.id.iv_erase_color);
		ivEraseColor.setBackgroundDrawable(HIGHLIGHTED_ITEM);
		ivEraseColor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivEraseColorOnClick();
			}
		});
		ivEraseStickers = (ImageView) erasersView.findViewById(R.id.iv_erase_stickers);
		ivEraseStickers.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivEraseStickersOnClick();
			}
		});

		ivEraseEverything = (ImageView) erasersView.findViewById(R.id.iv_erase_everything);
		ivEraseEverything.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivEraseEverythingOnClick();
			}
		});
		ivEraseClearAll = (ImageView) erasersView.findViewById(R.id.iv_erase_clear_all);
		ivEraseClearAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivEraseClearAllOnClick();
			}
		});

		strokesView = getLayoutInflater().inflate(R.layout.painter_strokes, null);
		ImageView ivStrokePencil = (ImageView) strokesView.findViewById(R.id.iv_stroke_pencil);
		ivStrokePencil.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivStrokePencilOnClick();
			}
		});

		ImageView ivStrokesBrushes = (ImageView) strokesView.findViewById(R.id.iv_stroke_brushes);
		ivStrokesBrushes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivStrokeBrushesOnClick();
			}
		});

		ImageView ivStrokesCrayon = (ImageView) strokesView.findViewById(R.id.iv_stroke_crayon);
		ivStrokesCrayon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivStrokesCrayonOnClick();
			}
		});
		ImageView ivStrokesSpray = (ImageView) strokesView.findViewById(R.id.iv_stroke_spray);
		ivStrokesSpray.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivStrokesSprayOnClick();
			}
		});

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		rlStickerContainer.addView(erasersView, params);
		rlStickerContainer.addView(strokesView, params);

		// Pages whose mode is 2 get the rotate controls.
		if (mColoringPage.getMode() == 2) {
			showRotateButtons();
		}
	}

	/**
	 * Each rotate press turns the background; the confirm button marks the rotation and the work
	 * as pending so the next save stores them, then hides the controls.
	 */
	private void showRotateButtons() {
		mRotateContainer = mActivity.findViewById(R.id.rotateContainer);
		Button rotate = (Button) mActivity.findViewById(R.id.btnRotate);
		rotate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				rotateImage();
			}
		});

		Button saveRotate = (Button) mActivity.findViewById(R.id.btnSaveRotate);
		saveRotate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mPaintView.setChangedRotation(true);
				mPaintView.setPendingToSave(true);
				removeRotateButtons();
			}
		});
		mRotateContainer.setVisibility(View.VISIBLE);
	}
	
	private void removeRotateButtons() {
		mRotateContainer.setVisibility(View.GONE);
	}

	private void rotateImage() {
		mPaintView.rotateBackground();
	}

	/**
	 * The sliders start INVISIBLE and are hidden with GONE; either state fails the VISIBLE check
	 * in the toggle handlers.
	 */
	private void hideSliders() {
		sizeSlider.setVisibility(View.GONE);
		opacitySlider.setVisibility(View.GONE);

		sizePreview.setVisibility(View.GONE);
	}

	/**
	 * Used before showing a slider, so at most one slider is open at a time.
	 */
	private void itemClicked() {
		playSelectionSound();
		hideSliders();
	}

	private void playSelectionSound() {
		if (mMySharedPref.isSettingsVoiceOn()) {
			AudioPlayer audioPlayer = new AudioPlayer(getApplicationContext());
			audioPlayer.playSelectionSound();
		}
	}

	/**
	 * Toggles the size slider. Example: button at x 300, width 80, slider width 200 gives x = 300
	 * + 40 - 100 = 240, and y is the button's top minus the slider height, placing it just above
	 * the button.
	 */
	private void ivSizeOnClick() {
		if (sizeSlider.getVisibility() == View.VISIBLE) {
			hideSliders();
		} else {
			itemClicked();

			sizeSlider.setVisibility(View.VISIBLE);
			sizePreview.setVisibility(View.VISIBLE);

			// Get the location of ivSize button in the screen
			int[] ivSizeLocation = new int[2];
			ivSize.getLocationOnScreen(ivSizeLocation);

			// Set the sizeSlider at that position. Put it at center of the ivSize button
			sizeSlider.setX(ivSizeLocation[0] + ivSize.getWidth() / 2 - sizeSlider.getWidth() / 2);
			sizeSlider.setY(ivSizeLocation[1] - sizeSlider.getHeight());
		}
	}

	/**
	 * Same toggling and centering as the size slider, applied to the opacity slider.
	 */
	private void ivOpacityOnClick() {
		if (opacitySlider.getVisibility() == View.VISIBLE) {
			hideSliders();
		} else {
			itemClicked();
			// Get the location of ivOpacity button in the screen
			int[] ivOpacityLocation = new int[2];
			ivOpacity.getLocationOnScreen(ivOpacityLocation);

			opacitySlider.setVisibility(View.VISIBLE);
			sizePreview.setVisibility(View.VISIBLE);

			// Set the opacitySlider at that position. Put it at center of the ivOpacity button
			opacitySlider.setX(ivOpacityLocation[0] + ivOpacity.getWidth() / 2 - opacitySlider.getWidth() / 2);
			opacitySlider.setY(ivOpacityLocation[1] - opacitySlider.getHeight());
		}
	}

	/**
	 * Leaving zoom resets the level to 1.0, restores the mode saved on entry and drops the
	 * highlight; entering zoom saves the current mode first so it can be restored.
	 */
	private void ivZoomOnClick() {
		unselectAll();
		ivZoom.setBackgroundResource(R.drawable.tools_selected_bg);
		hideSliders();

		itemClicked();
		Drawable icon = ivZoom.getDrawable();
		if (isInZoomMode) {

			mPaintView.setZoomLevel(1.0f);
			mPaintView.setMode(lastMode);
			ivZoom.setBackgroundDrawable(null);
			icon = getResources().getDrawable(R.drawable.tools_zoom_in);
			ivZoom.setImageDrawable(icon);
			hideZoomHint();
		} else {
			lastMode = mPaintView.getMode();
			mPaintView.setMode(Mode.Zoom);
			showZoomHint();
		}
	}

	/**
	 * The hint text shows only once ever, because the preference is cleared at once; the hint
	 * container shows on every zoom entry.
	 */
	private void showZoomHint() {
		if (mMySharedPref.isShowZoomHint()) {
			txtZoomHint.setVisibility(View.VISIBLE);
			mMySharedPref.setShowZoomHint(false);
		} else {
			txtZoomHint.setVisibility(View.GONE);
		}
		
		mZoomHintContainer.setVisibility(View.VISIBLE);
		// Set before any pinch, so the next zoom press takes the leave branch.
		isInZoomMode = true;
	}

	private void hideZoomHint() {
		mZoomHintContainer.setVisibility(View.INVISIBLE);
		isInZoomMode = false;
	}

	/**
	 * Lets other code set the zoom flag, which decides the next zoom press.
	 */
	public void setZoomed(boolean val) {
		isInZoomMode = val;
	}

	/**
	 * Applies the remembered erase kind, shows the erasers submenu in place of the stickers and
	 * pencils, and hides the opacity control.
	 */
	private void ivEraserOnClick() {
		unselectAll();
		ivEraser.setBackgroundResource(R.drawable.tools_selected_bg);
		itemClicked();
		mPaintView.setMode(mCurrentEraseMode);
		highlightSelectedEraser();

		vStickersBar.setVisibility(View.VISIBLE);
		rlStickerContainer.setVisibility(View.VISIBLE);
		lvStickers.setVisibility(View.GONE);
		rlBrushContainer.setVisibility(View.GONE);
		strokesView.setVisibility(View.GONE);
		erasersView.setVisibility(View.VISIBLE);

		ivOpacity.setVisibility(View.GONE);

		// The eraser uses the same slider mode as strokes.
		sizeSlider.setMode(SizeSliderView.MODE_STROKE);
		sizePreview.setMode(SizeSliderView.MODE_STROKE);

		hideZoomHint();

	}

	/**
	 * Replaces the pencil table for the new mCurrentMode: the old bitmaps are recycled, the new
	 * table is decoded, and the adapter's index, already set from mCurrentPencilIndex by
	 * loadPencils, is selected again.
	 */
	private void showStrokes() {
		rlStickerContainer.setVisibility(View.GONE);
		vStickersBar.setVisibility(View.VISIBLE);
		rlBrushContainer.setVisibility(View.VISIBLE);

		recyclePencils();
		itemClicked();
		loadPencils();
		selectPencilAtPosition(pencilsAdapter.getSelectedIndex());

	}

	/**
	 * The four stroke-kind handlers differ only in the Mode they store before showStrokes.
	 */
	private void ivStrokePencilOnClick() {
		mCurrentMode = Mode.Pencil;
		showStrokes();
	}

	private void ivStrokesSprayOnClick() {
		mCurrentMode = Mode.Spray;
		showStrokes();
	}

	private void ivStrokeBrushesOnClick() {
		mCurrentMode = Mode.Brush;
		showStrokes();
	}

	private void ivStrokesCrayonOnClick() {
		mCurrentMode = Mode.Crayon;
		showStrokes();
	}

	/**
	 * Opens the stroke-kind submenu; the pencil list is hidden here, so its bitmaps are recycled
	 * until a kind is picked.
	 */
	private void ivStrokesOnClick() {
		unselectAll();
		ivStrokes.setBackgroundResource(R.drawable.tools_selected_bg);
		itemClicked();
		recyclePencils();
		ivOpacity.setVisibility(View.VISIBLE);
		rlStickerContainer.setVisibility(View.VISIBLE);

		vStickersBar.setVisibility(View.GONE);
		rlBrushContainer.setVisibility(View.GONE);
		strokesView.setVisibility(View.VISIBLE);
		erasersView.setVisibility(View.GONE);
		lvStickers.setVisibility(View.GONE);

		mPaintView.setMode(mCurrentMode);
		sizeSlider.setMode(SizeSliderView.MODE_STROKE);
		sizePreview.setMode(SizeSliderView.MODE_STROKE);

		hideZoomHint();
	}

	/**
	 * Reloads the sticker list each time it opens and recycles pencil bitmaps, since the pencil
	 * list is hidden while stickers show.
	 */
	private void ivStickersOnClick() {
		unselectAll();
		ivStickers.setBackgroundResource(R.drawable.tools_selected_bg);
		itemClicked();

		recyclePencils();
		loadStickers();

		rlStickerContainer.setVisibility(View.VISIBLE);
		vStickersBar.setVisibility(View.VISIBLE);
		lvStickers.setVisibility(View.VISIBLE);

		rlBrushContainer.setVisibility(View.GONE);
		erasersView.setVisibility(View.GONE);
		strokesView.setVisibility(View.GONE);

		mPaintView.setMode(Mode.Sticker);
		sizeSlider.setMode(SizeSliderView.MODE_STICKER);
		ivOpacity.setVisibility(View.GONE);

		hideZoomHint();
		// Selects the adapter's index again; loadStickers already set it from currentStickerIndex.
		selectStickerAtPosition(stickersAdapter.getSelectedIndex());
	}

	/**
	 * Position 0 draws the rainbow stroke with a white base color; any other position parses
	 * mColor with Color.parseColor, which throws IllegalArgumentException for a string it cannot
	 * read.
	 */
	private void selectPencilAtPosition(int position) {
		mCurrentPencilIndex = position;
		// Save as last selected
		mMySharedPref.setLastSelectedPencil(position);

		BrushesData brushData = (BrushesData) pencilsAdapter.getItem(position);
		if (position == 0) {
			mPaintView.setStrokeColor(Color.WHITE);
			mPaintView.setStrokeMode(StrokeMode.Rainbow);
		} else {
			mPaintView.setStrokeColor(Color.parseColor(brushData.mColor));
			mPaintView.setStrokeMode(StrokeMode.Uniform);
		}
		// Picking a pencil always returns the view to the current stroke tool and closes the hint
		// and sliders.
		mPaintView.setMode(mCurrentMode);
		pencilsAdapter.setSelectedIndex(position);
		pencilsAdapter.notifyDataSetChanged();
		sizeSlider.setMode(SizeSliderView.MODE_STROKE);
		sizePreview.setMode(SizeSliderView.MODE_STROKE);
		hideZoomHint();
		hideSliders();
	}

	/**
	 * Selecting a sticker always switches the view to Sticker mode; the same path goes to the view
	 * and the size preview.
	 */
	private void selectStickerAtPosition(int position) {
		currentStickerIndex = position;
		StickersData stickerData = (StickersData) stickersAdapter.getItem(position);
		String imagePath = stickerData.getImagePath();
		mPaintView.setStickerFilePath(imagePath);
		stickersAdapter.setSelectedIndex(position);
		stickersAdapter.notifyDataSetChanged();

		mPaintView.setMode(Mode.Sticker);
		sizeSlider.setMode(SizeSliderView.MODE_STICKER);
		sizePreview.setMode(SizeSliderView.MODE_STICKER);
		sizePreview.setSticker(imagePath);
		hideZoomHint();
		hideSliders();
	}

	/**
	 * Clears the highlight on the four top tools; each tool handler calls this before highlighting
	 * its own button.
	 */
	private void unselectAll() {
		ivEraser.setBackgroundDrawable(null);
		ivStickers.setBackgroundDrawable(null);
		ivZoom.setBackgroundDrawable(null);
		ivStrokes.setBackgroundDrawable(null);
	}

	/**
	 * Clears the three eraser-kind highlights; highlightSelectedEraser then marks the active one.
	 */
	private void unselectAllItems() {
		ivEraseEverything.setBackgroundDrawable(null);
		ivEraseStickers.setBackgroundDrawable(null);
		ivEraseColor.setBackgroundDrawable(null);
	}

	private void goToIndex() {
		// runOnUiThread lets this be called from the save worker thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(PainterActivity.this, IndexActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	/**
	 * Same auto-save rule as the back key, but it navigates with goToIndex after saving instead of
	 * calling finish.
	 */
	private void ivIndexOnClick() {
		itemClicked();
		mPaintView.deleteTempFiles();
		if (mMySharedPref.isSettingsAutoSaveOn() && mPaintView.needsToSave()) {
			showWait(mActivity.getString(R.string.auto_save_msg));
			// Run this in a background thread
			Thread t = new Thread() {
				@Override
				public void run() {
					savePaint(false);
					goToIndex();
					hideWait();
				}
			};
			t.start();
		} else {
			goToIndex();
		}

	}

	private void ivSayOnClick() {
		playColoringBookSound();
	}

	/**
	 * Plays only outside Spanish, with voice on and an audio file set. The player is created and
	 * prepared once, then reused: a replay while playing pauses and rewinds it, and the start is
	 * posted 500 ms later.
	 */
	private void playColoringBookSound() {
		if (!Utils.inSpanish()) {
			String audioFile = mColoringPage.getAudioFile();
			if (mMySharedPref.isSettingsVoiceOn() && audioFile != null) {
				try {
					if (mAudioPlayer == null) {
						mAudioPlayer = new MediaPlayer();
						
						// if the audio is in the file system, use it.
						File f = new File(mContext.getFilesDir(), audioFile);
						if (f.exists()) {
							FileInputStream is = new FileInputStream(f);
							mAudioPlayer.setDataSource(is.getFD());
							is.close();
						} else {
							// Assets can sit inside the package file, so the descriptor's start
							// offset and length bound the data.
							AssetFileDescriptor descriptor = getAssets().openFd(mColoringPage.getAudioFile());
							long start = descriptor.getStartOffset();
							long length = descriptor.getLength();
	
							mAudioPlayer.setDataSource(descriptor.getFileDescriptor(), start, length);
							descriptor.close();
						}
						mAudioPlayer.setLooping(false);
						// prepare blocks until the source is ready, so the delayed start needs no
						// prepared-listener.
						mAudioPlayer.prepare();
					}
	
					if (mAudioPlayer.isPlaying()) {
						mAudioPlayer.pause();
						mAudioPlayer.seekTo(0);
	
					}
	
					if (mAudioPlayer != null) {
						mHandler.postDelayed(mAudioPlayerRunnable, 500);
					}
	
				} catch (Exception ex) {
					ex.printStackTrace();
					// A player that could not be prepared is dropped, so the next replay makes a new one
					if (mAudioPlayer != null) {
						mAudioPlayer.release();
						mAudioPlayer = null;
					}
				}
			}

		}
	}

	private void ivSaveOnClick() {
		itemClicked();
		// Saving runs off the UI thread behind the wait dialog; savePaint(true) inserts a new row
		// for every press with pending changes.
		showWait();
		// Run this in a background thread
		Thread t = new Thread() {
			@Override
			public void run() {
				savePaint(true);
				hideWait();
			}
		};
		t.start();
	}

	/**
	 * Undo and redo run synchronously on the UI thread through the shared flag.
	 */
	private void ivUndoOnClick() {
		if (!mIsUndoing) {
			mIsUndoing = true;
			mPaintView.undo();
			mIsUndoing = false;
		}
	}

	private void ivRedoOnClick() {
		if (!mIsUndoing) {
			mIsUndoing = true;
			mPaintView.redo();
			mIsUndoing = false;
		}
	}

	/**
	 * Runs redo off the UI thread, showing the wait dialog before and hiding it after.
	 */
	private class RedoTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			showWait();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			hideWait();
		}

		@Override
		protected Void doInBackground(Void... params) {
			mPaintView.redo();
			return null;
		}

	}

	/**
	 * Returning false keeps the scroll view's own touch handling.
	 */
	private boolean hsvBottomBarOnClick() {
		hideSliders();
		return false;
	}

	/**
	 * The canvas is cleared only on the positive button; the selection sound plays when the dialog
	 * opens, not on the answer.
	 */
	private void ivEraseClearAllOnClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(PainterActivity.this);
		builder.setMessage(R.string.confirmClearAll);
		builder.setPositiveButton(mActivity.getString(R.string.positive_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mPaintView.clearAll();
			}
		});

		builder.setNegativeButton(mActivity.getString(R.string.negative_cancel_button), null);
		builder.show();

		playSelectionSound();
		
	}

	/**
	 * Highlights the item matching the static erase mode, so the submenu reflects the kind
	 * remembered from earlier use.
	 */
	private void highlightSelectedEraser() {
		unselectAllItems();
		switch (mCurrentEraseMode) {
		case EraseAll:
			ivEraseEverything.setBackgroundDrawable(HIGHLIGHTED_ITEM);
			break;
		case EraseSticker:
			ivEraseStickers.setBackgroundDrawable(HIGHLIGHTED_ITEM);
			break;
		case EraseColor:
			ivEraseColor.setBackgroundDrawable(HIGHLIGHTED_ITEM);
			break;
		}

	}

	/**
	 * Each eraser-kind handler stores its Mode in the static field, applies it to the view and
	 * refreshes the highlights.
	 */
	private void ivEraseEverythingOnClick() {
		mCurrentEraseMode = Mode.EraseAll;
		mPaintView.setMode(mCurrentEraseMode);
		highlightSelectedEraser();
		playSelectionSound();
	}

	private void ivEraseStickersOnClick() {
		mCurrentEraseMode = Mode.EraseSticker;
		mPaintView.setMode(mCurrentEraseMode);
		highlightSelectedEraser();
		playSelectionSound();
	}

	private void ivEraseColorOnClick() {
		mCurrentEraseMode = Mode.EraseColor;
		mPaintView.setMode(mCurrentEraseMode);
		highlightSelectedEraser();
		playSelectionSound();
	}
}
