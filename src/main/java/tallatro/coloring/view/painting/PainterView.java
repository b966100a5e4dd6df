/*
 * Implements an Android coloring view that stacks three bitmaps: a page background, a layer of the
 * user's strokes and a layer of stamped stickers, all drawn through one zoom and pan matrix. After
 * a color is chosen, touches go either to pinch-zoom and drag handling or to drawing paths kept
 * per pointer until the finger lifts. Finished paths and stickers are appended to static history
 * lists, and a list of modes records the order of actions. Undo and redo move entries between
 * these lists and rebuild the layers by replaying them on top of the newest PNG snapshot of the
 * strokes layer. Textured tools stamp a tinted tip bitmap at steps measured along the path, while
 * uniform pencils and erasers stroke the path directly. Layers are built in onLayout, so the page
 * and any saved picture must be set before the first layout.
 */
package tallatro.coloring.view.painting;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Random;

import tallatro.coloring.BitmapManager;
import tallatro.coloring.MySharedPref;
import tallatro.coloring.Utils;
import tallatro.coloring.dto.ColoringPage;
import tallatro.coloring.dto.DrawingPath;
import tallatro.coloring.dto.SaveData;
import tallatro.coloring.dto.Sticker;
import tallatro.coloring.partner.edition.R;

public class PainterView extends View {
	public static final int RAINBOW_COLOR = -111111;

	public static final long AUTO_SAVE_UNDO_TIME = 5000;

	/**
	 * Set from outside; makes needsToSave report true even when nothing was drawn.
	 */
	private boolean changedRotation;

	/**
	 * EraseColor clears only the strokes layer, EraseSticker only the stickers layer, and EraseAll
	 * both, as drawActivePaths and processActionUp dispatch them.
	 */
	public enum Mode {
		Brush, Pencil, Crayon, Spray,
		Drag, Stroke, Sticker, Zoom,
		EraseAll, EraseSticker, EraseColor
	}

	/**
	 * Rainbow strokes ignore the chosen color and advance the hue by one degree per stamped point.
	 */
	public enum StrokeMode {
		Uniform, Rainbow
	}

	/**
	 * onTouchEvent ignores every touch, zoom included, until setStrokeColor sets this.
	 */
	private boolean mCanDraw = false; // True una vez elegido un color
	private Mode mCurrentMode = Mode.Stroke;
	private StrokeMode mCurrentStrokeMode = StrokeMode.Rainbow;
	private Context mContext;
	/**
	 * When non-null, the layer loaders read the saved layers by its id instead of creating blank
	 * bitmaps, and every history replay starts from them.
	 */
	private SaveData mSavedPicture;

	public Bitmap getStrokesLayerBitmap() {
		return mStrokesLayerBitmap;
	}

	public void setStrokesLayerBitmap(Bitmap mStrokesLayerBitmap) {
		this.mStrokesLayerBitmap = mStrokesLayerBitmap;
	}

	public Bitmap getStickersLayerBitmap() {
		return mStickersLayerBitmap;
	}

	/**
	 * Static, so shared by all instances; set by any touch that is not zoom or drag.
	 */
	private static boolean mPendingToSave = false;

	// HISTORIAL DE MODOS
	private static LinkedList<Mode> mModesHistory = new LinkedList<Mode>();

	/**
	 * Modes popped by undo, newest last; redo pops from here, and any new touch-down clears it.
	 * All history lists are static, and undo, redo and the clear methods lock on mModesHistory
	 * while changing them.
	 */
	private static LinkedList<Mode> mUndoHistory = new LinkedList<Mode>();

	// HISTORIAL DE LA CAPA DE STICKERS: CONTIENE STICKERS Y PATHS DE BORRADO
	private static LinkedList<Object> mStickersLayerHistory = new LinkedList<Object>();

	/**
	 * Stickers and sticker-eraser paths removed by undo, in the order redo must restore them.
	 */
	private static LinkedList<Object> mStickersLayerUndoHistory = new LinkedList<Object>();

	/**
	 * Completed paths that change the strokes layer: every action except stickers and
	 * EraseSticker, so EraseAll paths appear here and in the stickers history.
	 */
	private static LinkedList<DrawingPath> mStrokeHistory = new LinkedList<DrawingPath>();

	private static LinkedList<DrawingPath> mStrokeUndoHistory = new LinkedList<DrawingPath>();

	/**
	 * One entry per snapshot in mSavedFiles: how many strokes had been counted since the previous
	 * snapshot when it was written, so undo can restore the counter when it steps back past a
	 * snapshot.
	 */
	private static LinkedList<Integer> mStrokesCountList = new LinkedList<Integer>();

	/**
	 * Names of private files holding PNG snapshots of the strokes layer; the last one is the base
	 * that replay draws first.
	 */
	private static LinkedList<String> mSavedFiles = new LinkedList<String>();

	/**
	 * Snapshots stepped back past by undo; their files are deleted when a new action clears the
	 * redo history.
	 */
	private static LinkedList<String> mUndoSavedFiles = new LinkedList<String>();

	/**
	 * Counts paired with mUndoSavedFiles; redo compares the last one with the counter to know when
	 * to bring a snapshot back.
	 */
	private static LinkedList<Integer> mUndoStrokeCountList = new LinkedList<Integer>();

	private int mCurrentColor;
	private float mCurrentStrokeWidth;
	private String mStickerPath;
	private ColoringPage mColoringPage;

	private BitmapManager mBitmapManager;

	/**
	 * Set on each touch-down; when either flag is true, the live path is painted in onDraw through
	 * invalidation instead of being stamped into the strokes layer on every move.
	 */
	private boolean mIsEraser;
	private boolean mIsPencil;

	/**
	 * Keeps SaveUndoTask runs from overlapping; reset in its finally block.
	 */
	private boolean mIsSavingUndoImage;
	/**
	 * SaveUndoTask writes nothing unless this is true.
	 */
	private boolean mIsSaveUndoBitmap = false;

	/**
	 * Number of entries at the end of mStrokeHistory newer than the last snapshot;
	 * drawStrokesFromHistory replays exactly that many.
	 */
	private int mStrokesCountFromLastSave = 0;

	// ZOOM
	private ZoomListener mZoomListener;
	/**
	 * Horizontal scale of mCurrentMatrix; also widens dirty rectangles so zoomed strokes are fully
	 * repainted.
	 */
	private float mCurrentScale = 1f;
	/**
	 * Maps layer coordinates to screen coordinates; touch points are mapped back through its
	 * inverse before drawing.
	 */
	private Matrix mCurrentMatrix = new Matrix();

	/**
	 * Keyed by pointer id so several fingers each build their own path at once.
	 */
	private SparseArray<DrawingPath> mActivePaths = new SparseArray<DrawingPath>();

	/**
	 * Sticker width value divided by 60, e.g. setStickerWidth(90) gives 1.5.
	 */
	private float mStickerScale = 1f;
	/**
	 * Stamps are spaced stroke width divided by this value, so a higher value packs them closer;
	 * each setup method overwrites it.
	 */
	private float mStrokeDensity = 10.0f; // MIENTRAS MAS ALTO MAS DENSAS SON LAS LINEAS

	// Matriz utilizada para pintar el fondo con la escala necesaria
	private Matrix mScaledBackgroundMatrix;
	/**
	 * Fits the possibly rotated background into the view; onDraw combines it with mCurrentMatrix
	 * into mScaledBackgroundMatrix each frame.
	 */
	private Matrix mBackgroundMatrix;

	// ZOOM
	private Matrix savedMatrix;
	/**
	 * Finger distance when the second pointer went down; the pinch ratio is measured against it.
	 */
	private float oldDist = 1f;
	/**
	 * First finger position at drag start; drag offsets are measured from it, not from the
	 * previous event.
	 */
	private PointF start = new PointF();
	private PointF mid = new PointF();

	private PathMeasure mPathMeasure = new PathMeasure();

	// La capa de fondo, la de dibujos y la de stickers
	private Bitmap mBackgroundLayer, mStrokesLayerBitmap, mStickersLayerBitmap;

	/**
	 * Each canvas wraps its layer bitmap and is replaced whenever the loaders allocate or reload
	 * that bitmap.
	 */
	private Canvas mStrokeCanvas;
	private Canvas mStickersCanvas;
	private int mCurrentAlpha = 255;

	private Paint mStrokePaint;
	private Paint mBitmapPaint;
	/**
	 * CLEAR mode makes pixels under the stroke fully transparent, exposing the layers beneath.
	 */
	private Paint mEraserPaint;

	// Bitmaps de los distintos pinceles
	private Bitmap mBitmapPencil;
	/**
	 * Tip bitmaps already tinted with a color; setupStroke and setMode rebuild them, and
	 * getStrokeCap returns null before the first setup.
	 */
	private Bitmap mBitmapBrush;
	private Bitmap mBitmapSpray;
	private Bitmap mBitmapCrayon0, mBitmapCrayon1, mBitmapCrayon2, mBitmapCrayon3;

	/**
	 * Layer bitmaps are not made here because the view size is known only at layout; only
	 * matrices, paints and the last stroke width saved in preferences are set up.
	 */
	public PainterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mBitmapManager = new BitmapManager();
		mCurrentMatrix = new Matrix();
		savedMatrix = new Matrix();
		mBackgroundMatrix = new Matrix();
		mScaledBackgroundMatrix = new Matrix();
		loadDefaultPaints();
		MySharedPref sp = new MySharedPref(context);
		mCurrentStrokeWidth = sp.getLastStrokeWidth();
		setStrokeWidth(mCurrentStrokeWidth);

	}

	/**
	 * Round joins and caps keep fast strokes smooth; drawPath resets color, filter, width and
	 * alpha of mStrokePaint for each path, so values set here act only as defaults.
	 */
	private void loadDefaultPaints() {
		this.mStrokePaint = new Paint();
		this.mStrokePaint.setAlpha(255);
		this.mStrokePaint.setStyle(Paint.Style.STROKE);
		this.mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
		this.mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
		this.mStrokePaint.setXfermode(null);
		this.mStrokePaint.setFilterBitmap(true);
		this.mStrokePaint.setAntiAlias(true);
		this.mStrokePaint.setDither(true);

		this.mBitmapPaint = new Paint();
		this.mBitmapPaint.setAntiAlias(true);
		// Filtrado bilineal, para que se vea mejor
		this.mBitmapPaint.setFilterBitmap(true);
		this.mBitmapPaint.setDither(true);

		this.mEraserPaint = new Paint();
		this.mEraserPaint.setFilterBitmap(true);
		this.mEraserPaint.setAntiAlias(true);
		this.mEraserPaint.setDither(true);
		this.mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		this.mEraserPaint.setStyle(Paint.Style.STROKE);
		this.mEraserPaint.setStrokeCap(Paint.Cap.ROUND);
		this.mEraserPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	// Datos de la coloringPage a pintar
	public void setColoringPage(ColoringPage coloringPage) {
		this.mColoringPage = coloringPage;
	}

	public ColoringPage getColoringPage() {
		return mColoringPage;
	}

	public void setSavedPicture(SaveData item) {
		mSavedPicture = item;
	}

	public int getStrokeAlpha() {
		return mCurrentAlpha;
	}

	public void setStrokeAlpha(int value) {
		this.mCurrentAlpha = value;
	}

	public void setStrokeWidth(float value) {
		this.mCurrentStrokeWidth = value;
	}

	/**
	 * Choosing a color is what enables drawing; the textured tip bitmaps keep their old tint until
	 * setMode or setupStroke rebuilds them.
	 */
	public void setStrokeColor(int value) {
		this.mCanDraw = false;
		this.mCurrentColor = value;
		this.mCanDraw = true;
	}

	public void setStrokeMode(StrokeMode mode) {
		mCurrentStrokeMode = mode;
	}

	public boolean isPendingToSave() {
		return mPendingToSave;
	}

	public void setPendingToSave(boolean pendingToSave) {
		mPendingToSave = pendingToSave;
	}

	public boolean isChangedRotation() {
		return changedRotation;
	}

	public void setChangedRotation(boolean value) {
		changedRotation = value;
	}

	/**
	 * A width of 60 gives scale 1, the sticker's own size.
	 */
	public void setStickerWidth(int value) {
		this.mStickerScale = value / 60f;
	}

	/**
	 * Choosing a sticker also switches to Sticker mode, so the next touch-down places it.
	 */
	public void setStickerFilePath(String value) {
		mCurrentMode = Mode.Sticker;
		this.mStickerPath = value;
	}

	public float getStickerScale() {
		return mStickerScale;
	}

	public Mode getMode() {
		return this.mCurrentMode;
	}

	/**
	 * Tries three sources in turn and records which one succeeded as page mode 1, 2 or 3; onDraw
	 * uses that mode to order the layers. If all three return null, no background is drawn and the
	 * matrix is left as it was.
	 */
	private void loadBackgroundLayer() {
		this.setBackgroundColor(mColoringPage.getColor());

		mBackgroundLayer = mBitmapManager.getColoringBookBitmap(mContext, mColoringPage, getWidth(), getHeight());
		if (mBackgroundLayer != null)
			mColoringPage.setMode(1);

		if (mBackgroundLayer == null) {
			mBackgroundLayer = mBitmapManager.getImportedBitmap(mContext, mColoringPage, getWidth(), getHeight());
			if (mBackgroundLayer != null)
				mColoringPage.setMode(2);
		}

		if (mBackgroundLayer == null) {
			mBackgroundLayer = mBitmapManager.getFunBackgroundBitmap(mContext, mColoringPage);
			if (mBackgroundLayer != null)
				mColoringPage.setMode(3);
		}

		if (mBackgroundLayer != null) {
			float rotation = mColoringPage.getRotation();
			Log.d("ROTATION", "---------------" + rotation);
			float bitmapHeight = mBackgroundLayer.getHeight();
			float bitmapWidth = mBackgroundLayer.getWidth();
			if (rotation > 0) {
				// The cosine is truncated to an int, so any angle that is not a multiple of 180
				// gives 0 and swaps width and height: 90 gives 0, 180 gives -1 and keeps them.
				int cosValue = (int) Math.cos(Math.toRadians(rotation)); // trunca el valor coseno
				if (cosValue == 0) {
					// la imagen esta rotada en alguno de los extremos y hay que intercambiar ancho por alto y viceversa
					bitmapHeight = mBackgroundLayer.getWidth();
					bitmapWidth = mBackgroundLayer.getHeight();
				}
			}

			Resources r = this.mContext.getResources();
			// The top padding is converted from dp to pixels and taken off the height of the
			// target area.
			float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mColoringPage.getPaddingTop(),
			                r.getDisplayMetrics());

			// Dimensiones de la imagen ya rotada
			RectF bitmapRect = new RectF(0, 0, bitmapWidth, bitmapHeight);
			// Dimensiones del canvas con un padding superior de "margin"
			RectF viewRect = new RectF(0, 0, getWidth(), getHeight() - margin);

			mBackgroundMatrix.reset();
			// Mode 3 scales by the larger ratio so the image covers the area, cropping the
			// overflow: an area of 1080x1800 and an image of 540x600 give ratios 2 and 3, so 3 is
			// used and the width overflows.
			if (mColoringPage.getMode() == 3) {
				float xScale = viewRect.width() / bitmapRect.width();
				float yScale = viewRect.height() / bitmapRect.height();
				float scale = xScale > yScale ? xScale : yScale;
				mBackgroundMatrix.postScale(scale, scale);
			} else {
				// se define un punto en el centro para que rote sobre ese eje
				float pointx = mBackgroundLayer.getWidth() * 0.5f;
				float pointy = mBackgroundLayer.getHeight() * 0.5f;
				mBackgroundMatrix.setRotate(rotation, pointx, pointy);
				RectF rect = new RectF(0f, 0f, mBackgroundLayer.getWidth(), mBackgroundLayer.getHeight());
				mBackgroundMatrix.mapRect(rect);
				Matrix m = new Matrix();
				m.setRectToRect(rect, viewRect, Matrix.ScaleToFit.START);
				mBackgroundMatrix.postConcat(m);
			}

			invalidate();
		}
	}

	/**
	 * With a saved picture, the stored layer is read again on each call, dropping anything drawn
	 * since. Without one, the existing bitmap is cleared to transparent and reused, so its canvas
	 * stays valid. A missing file is only logged.
	 */
	private void loadStrokesLayer() {
		if (mSavedPicture != null) {
			try {
				if (mStrokesLayerBitmap != null)
					mStrokesLayerBitmap.recycle();
				// carga la capa de dibujos guardada
				mStrokesLayerBitmap = mBitmapManager.getStrokesLayer(mContext, mSavedPicture.getId());
				mStrokeCanvas = new Canvas(mStrokesLayerBitmap);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			if (mStrokesLayerBitmap == null) {
				// crear la imagen para pintar
				mStrokesLayerBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
				mStrokeCanvas = new Canvas(mStrokesLayerBitmap);
			} else
				mStrokeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
	}

	/**
	 * Same rules as loadStrokesLayer, applied to the stickers layer.
	 */
	private void loadStickersLayer() {
		if (mSavedPicture != null) {
			try {
				if (mStickersLayerBitmap != null)
					mStickersLayerBitmap.recycle();
				// carga la capa de stickers guardada
				mStickersLayerBitmap = mBitmapManager.getStickersLayer(mContext, mSavedPicture.getId());
				mStickersCanvas = new Canvas(mStickersLayerBitmap);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			if (mStickersLayerBitmap == null) {
				// crear la imagen para pintar
				mStickersLayerBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
				mStickersCanvas = new Canvas(mStickersLayerBitmap);
			} else
				mStickersCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Layers are rebuilt only when size or position changed, then both histories are replayed
		// so the content survives the rebuild.
		if (changed) {
			loadLayers(); // onLayout donde carga todas las capas del fondo y demas dibujos

			// dibuja todo de nuevo para que quede ordenado
			drawStickersFromHistory();
			drawStrokesFromHistory();
		}
	}

	/**
	 * Strokes and stickers must exist before the background, because loadBackgroundLayer calls
	 * invalidate and onDraw draws both layers.
	 */
	private void loadLayers() {
		// Strokes --> layer pintada por el user
		// Stickers --> layer de stickers colocados por el user
		// Background --> la imagen de fondo (coloring, imported o fun background)

		// El orden de "Cargado" no es el mismo que "se dibuja" en onDraw
		loadStrokesLayer();
		loadStickersLayer();
		loadBackgroundLayer();
	}

	// ------------------------------------------------------------------------------------------------
	// EVENTOS
	// ------------------------------------------------------------------------------------------------

	@Override
	protected void onDraw(Canvas canvas) {
		// Se dibuja con la configuración actual lo que está en:
		// mBackgroundLayer --> La imagen de fondo (coloring, imported o fun background)
		// mStrokesLayerBitmap --> La imagen bitmap pintada por el user
		// mStickersLayerBitmap --> La imagen bitmap de los stickers colocados por el user

		if (mColoringPage.getMode() == 2
		                || mColoringPage.getMode() == 3) {

			// Imported images (mode 2) and fun backgrounds (mode 3) lie under the strokes. For
			// coloring-book pages the background is drawn after the strokes, so wherever it is
			// opaque it covers them.
			if (mBackgroundLayer != null) {
				mScaledBackgroundMatrix.set(mBackgroundMatrix);
				mScaledBackgroundMatrix.postConcat(mCurrentMatrix);
				canvas.drawBitmap(mBackgroundLayer, mScaledBackgroundMatrix, mBitmapPaint);
			}

			canvas.drawBitmap(mStrokesLayerBitmap, mCurrentMatrix, mBitmapPaint);

			// Pencil and eraser paths in progress exist only in mActivePaths until the finger
			// lifts, so they are painted here each frame.
			if (mIsPencil || mIsEraser) {
				drawActivePaths(canvas);
			}
		} else {

			canvas.drawBitmap(mStrokesLayerBitmap, mCurrentMatrix, mBitmapPaint);

			if (mIsPencil || mIsEraser) {
				drawActivePaths(canvas);
			}

			if (mBackgroundLayer != null) {
				mScaledBackgroundMatrix.set(mBackgroundMatrix);
				mScaledBackgroundMatrix.postConcat(mCurrentMatrix);
				canvas.drawBitmap(mBackgroundLayer, mScaledBackgroundMatrix, mBitmapPaint);
			}
		}

		// Capa de stickers
		canvas.drawBitmap(mStickersLayerBitmap, mCurrentMatrix, mBitmapPaint);
	}

	/**
	 * Erasers are applied straight to the layer canvases while the finger moves, so erasing is
	 * permanent at once; other paths are drawn on the given canvas under mCurrentMatrix so they
	 * line up with the zoomed layers.
	 */
	private void drawActivePaths(Canvas canvas) {
		canvas.save();
		if (mIsPencil || mIsEraser)
			canvas.concat(mCurrentMatrix);

		for (int i = 0; i < mActivePaths.size(); i++) {
			DrawingPath path = mActivePaths.valueAt(i);
			Mode mode = path.getMode();

			// Dibuja el path en la imagen bitmap
			// Se verifica el modo del path y se dibuja en consecuencia
			if (mode == Mode.EraseAll || mode == Mode.EraseColor) {
				drawPath(mStrokeCanvas, path, true);
			}
			if (mode == Mode.EraseAll || mode == Mode.EraseSticker) {
				drawPath(mStickersCanvas, path, true);
			}
			if (!(mode == Mode.EraseAll || mode == Mode.EraseSticker || mode == Mode.EraseColor)) {
				drawPath(canvas, path, true);
			}
		}

		canvas.restore();
	}

	/**
	 * Centres the scaled sticker on the point: a 100px sticker at scale 1.5 placed at (200,300)
	 * gets w=150 and a top-left of (125,225). Load or draw failures are logged and the sticker is
	 * skipped.
	 */
	private void drawSticker(Canvas canvas, String path, float centerX, float centerY, float scale, int alpha) {
		try {
			Bitmap sticker = mBitmapManager.getBitmapFromAssets(mContext, path);
			int w = (int) (sticker.getWidth() * scale);
			int h = (int) (sticker.getHeight() * scale);
			int x = (int) (centerX - (w / 2.0f));
			int y = (int) (centerY - (h / 2.0f));
			Matrix finalMatrix = new Matrix();
			finalMatrix.preScale(scale, scale);
			finalMatrix.postTranslate(x, y);
			mBitmapPaint.setAlpha(255);
			canvas.drawBitmap(sticker, finalMatrix, mBitmapPaint);
			invalidate();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public Bitmap getCurrentSticker() {
		return mBitmapManager.getBitmapFromAssets(mContext, mStickerPath);
	}

	/**
	 * RECYCLE BITMAPS AND NULL OBJECT REFERENCES
	 */
	public void removeViewsAndResources() {
		if (mBackgroundLayer != null)
			mBackgroundLayer.recycle();

		if (mBitmapManager != null)
			mBitmapManager.recycleBitmaps();

		if (mStickersLayerBitmap != null) {
			mStickersLayerBitmap.recycle();
			mStickersLayerBitmap = null;
		}

		if (mStrokesLayerBitmap != null) {
			mStrokesLayerBitmap.recycle();
			mStrokesLayerBitmap = null;
		}

		mStickersCanvas = null;
		mStrokeCanvas = null;

	}

	/**
	 * Renders the whole view into an opaque RGB_565 bitmap over a black or white base. The inverse
	 * matrix cancels mCurrentMatrix, so the preview shows the page at zoom 1.
	 */
	public Bitmap getPreviewBitmap() {
		Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
		Canvas c = new Canvas(bmp);

		int color = mColoringPage.getColor();
		if (color == Color.BLACK)
		                c.drawColor(Color.BLACK);
		else
		                c.drawColor(Color.WHITE);

		Matrix m = new Matrix();
		mCurrentMatrix.invert(m);
		c.setMatrix(m);
		draw(c);
		return bmp;
	}

	// ---------------------------------------------------------------------
	// Pointers handling
	// ---------------------------------------------------------------------

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always returns true so the view keeps receiving the rest of each gesture.
		if (mCanDraw) {
			if (mCurrentMode == Mode.Zoom || mCurrentMode == Mode.Drag) {
				processZoomAndDrag(event);
			} else {
				mPendingToSave = true;
				int action = event.getAction();
				int actionCode = action & MotionEvent.ACTION_MASK;
				// A MOVE event carries every pointer, so each one extends its own path. Other
				// actions name one pointer whose index is in the high bits: action 0x0105 is
				// POINTER_DOWN (5) for index 1.
				if (actionCode == MotionEvent.ACTION_MOVE && mCurrentMode != Mode.Sticker) {
					for (int size = event.getPointerCount(), i = 0; i < size; i++) {
						int id = event.getPointerId(i);
						int x = (int) event.getX(i);
						int y = (int) event.getY(i);
						processDrawingEvent(event, id, actionCode, x, y);
					}
				} else {
					int index = action >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					int id = event.getPointerId(index);
					int x = (int) event.getX(index);
					int y = (int) event.getY(index);
					processDrawingEvent(event, id, actionCode, x, y);
				}
			}
		}
		return true;
	}

	/**
	 * Maps the screen point into layer coordinates: at scale 2 with a translation of (-100,-50), a
	 * touch at (300,250) becomes (200,150). The result is truncated to whole pixels.
	 */
	private void processDrawingEvent(MotionEvent event, int id, int actionCode, int x, int y) {
		// ZOOM - Multiplicacion entre la posicion touch y la inversa del mCurrentMatrix para obtener
		// la translacion leída por mCurrentMatrix
		// se usa en la posicion (x,y) que se usa en todas las demas acciones para que de el lugar correcto
		Matrix invertMatrix = new Matrix();
		mCurrentMatrix.invert(invertMatrix);
		float[] point = new float[] { x, y };
		invertMatrix.mapPoints(point);
		x = (int) point[0];
		y = (int) point[1];

		switch (actionCode) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			processActionDown(event, id, x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mCurrentMode == Mode.Sticker)
				break;
			processActionMove(event, id, x, y);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			if (mCurrentMode == Mode.Sticker)
				break;
			processActionUp(id, x, y);
			break;
		}
	}

	/**
	 * Every touch-down starts a new action, so redo entries and their snapshot files are discarded
	 * first. A sticker is stamped and recorded here at once, since Sticker mode ignores move and
	 * up.
	 */
	private void processActionDown(MotionEvent event, int pointerId, int x, int y) {
		clearUndoHistory(); // una nueva accion descarta lo que habia para rehacer

		if (mCurrentMode == Mode.Sticker) {
			// Se dibuja el sticker en la capa correspondiente, se agrega al historial y se guarda el modo actual
			drawSticker(mStickersCanvas, mStickerPath, x, y, mStickerScale, mCurrentAlpha);
			mStickersLayerHistory.add(new Sticker(x, y, mStickerPath, mStickerScale, mCurrentAlpha));
			mModesHistory.add(Mode.Sticker);

		} else {
			// Determina el modo actual
			mIsEraser = mCurrentMode == Mode.EraseColor || mCurrentMode == Mode.EraseSticker
			                || mCurrentMode == Mode.EraseAll;

			mIsPencil = (mCurrentMode == Mode.Pencil) && (mCurrentStrokeMode == StrokeMode.Uniform);

			DrawingPath path = new DrawingPath();
			path.setStrokeWidth(mCurrentStrokeWidth);
			path.setAlpha(mCurrentAlpha);
			path.setStrokeMode(mCurrentStrokeMode);
			path.setMode(mCurrentMode);
			path.setMatrix(mCurrentMatrix);
			// Rainbow paths are stored as white with a random starting hue from 0 to 359, because
			// drawPath tints white stamps with a per-point hue filter.
			if (mCurrentStrokeMode == StrokeMode.Rainbow) {
				// Se genera un número randómico que se usará para comenzar a repintar el path.
				// Cuando se hace el repaint se usa dicho número randómico como inicial y despues
				// ir cambiando los grados de color HSV
				int startRainbowColor = new Random().nextInt(360);
				path.setColor(Color.WHITE);
				path.setStartRainbowColor(startRainbowColor);
			} else {
				path.setColor(mCurrentColor);
			}
			// A one-pixel segment gives a plain tap a visible dot.
			path.moveTo(x, y);
			path.lineTo(x + 1, y + 1);
			path.setPreviousX(x);
			path.setPreviousY(y);
			path.setLastX(x);
			path.setLastY(y);
			mActivePaths.put(pointerId, path);

			float left = Math.min(x, path.getPreviousX());
			float right = Math.max(x, path.getPreviousX());
			float top = Math.min(y, path.getPreviousY());
			float bottom = Math.max(y, path.getPreviousY());

			// Esto genera un rectánculo con las coordenadas límite del path y luego hago el
			// mapeo con la matriz y la invalidación del rectando con un padding determinado

			RectF rectToRepaint = new RectF(left, top, right, bottom);

			mCurrentMatrix.mapRect(rectToRepaint);

			// inset with a negative value grows the rectangle: by stroke width times zoom, or by
			// 300px for erasers that clear the strokes layer.
			float padding = mCurrentMode == Mode.EraseColor || mCurrentMode == Mode.EraseAll
			                ? -300f
			                : -mCurrentStrokeWidth * mCurrentScale;

			rectToRepaint.inset(padding, padding);
			Rect dirtyRect = new Rect();
			rectToRepaint.roundOut(dirtyRect);
			invalidate(dirtyRect);
		}
	}

	/**
	 * Ignores pointers without a path from touch-down. Each move adds a quadratic curve whose
	 * control point is the last touch and whose end is the midpoint to the new touch, smoothing
	 * the line: last (10,10) and new (20,30) give control (10,10) and end (15,20).
	 */
	private void processActionMove(MotionEvent event, int pointerId, int x, int y) {
		// Se busca en el array interno el path actual. Se toma el path que se creó en el MotionEvent.ACTION_DOWN inicial
		if (mActivePaths.indexOfKey(pointerId) >= 0) {
			DrawingPath path = mActivePaths.get(pointerId);

			// Uniform paths take the current color on every move, so a color picked mid-stroke
			// recolors the whole path.
			if (mCurrentStrokeMode == StrokeMode.Uniform) {
				path.setColor(mCurrentColor);
			}

			float previousX = path.getLastX();
			float previousY = path.getLastY();

			if (Math.abs(previousX - x) <= 0 && Math.abs(previousY - y) <= 0)
				return;

			float midX = (x + previousX) / 2;
			float midY = (y + previousY) / 2;

			path.quadTo(previousX, previousY, midX, midY);

			// Pencil and eraser paths only invalidate the segment's area and are painted in
			// onDraw. Textured tools stamp into the strokes layer right away; drawPath resumes
			// after the points already drawn.
			if (mIsPencil || mIsEraser) {
				float left = Math.min(midX, path.getPreviousX());
				float right = Math.max(midX, path.getPreviousX());
				float top = Math.min(midY, path.getPreviousY());
				float bottom = Math.max(midY, path.getPreviousY());

				RectF rectToRepaint = new RectF(left, top, right, bottom);
				mCurrentMatrix.mapRect(rectToRepaint);

				float padding = mCurrentMode == Mode.EraseColor || mCurrentMode == Mode.EraseAll
				                ? -300f
				                : -mCurrentStrokeWidth * mCurrentScale;

				rectToRepaint.inset(padding, padding);
				Rect dirtyRect = new Rect();
				rectToRepaint.roundOut(dirtyRect);
				invalidate(dirtyRect);
			} else
				drawActivePaths(mStrokeCanvas);

			// The previous point becomes the old last point, so the next dirty rectangle covers
			// the segment just added.
			path.setPreviousX(previousX);
			path.setPreviousY(previousY);
			path.setLastX(x);
			path.setLastY(y);
		}
	}

	/**
	 * Records the finished path. EraseAll lands in both the sticker and stroke histories, and the
	 * mode is logged once so undo knows which lists to pop. The path is then committed to the
	 * strokes layer, with textured tools adding only the stamps not yet drawn.
	 */
	private void processActionUp(int pointerId, float x, float y) {
		DrawingPath path = mActivePaths.get(pointerId);

		if ((mCurrentMode == Mode.EraseSticker) || (mCurrentMode == Mode.EraseAll))
			mStickersLayerHistory.add(path);

		if ((mCurrentMode != Mode.EraseSticker)) {
			mStrokeHistory.add(path);
			mStrokesCountFromLastSave++;

		}

		mActivePaths.remove(pointerId);
		mModesHistory.add(mCurrentMode);

		if ((mCurrentMode != Mode.Sticker) && (mCurrentMode != Mode.EraseSticker)) {
			drawPath(mStrokeCanvas, path, true);
		}

		if ((mCurrentMode == Mode.Sticker) && (mCurrentMode == Mode.EraseSticker)
		                && (mCurrentMode == Mode.EraseAll))
			drawPath(mStickersCanvas, path, true);

		invalidate();

		// Runs after every stroke, but a snapshot is written only when the task's conditions hold.
		new SaveUndoTask().execute();
	}

	/**
	 * The first finger enters Drag. A second finger more than 10px away enters Zoom with the
	 * current matrix and midpoint saved. Lifting any finger also sets Zoom, so a lone finger will
	 * not pan again until the next touch-down. Moves are applied to the matrix saved at gesture
	 * start, so pinch ratios do not compound.
	 */
	public void processZoomAndDrag(MotionEvent event) {

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(mCurrentMatrix);
			start.set(event.getX(), event.getY());
			mCurrentMode = Mode.Drag;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			if (oldDist > 10f) {
				savedMatrix.set(mCurrentMatrix);
				midPoint(mid, event);
				mCurrentMode = Mode.Zoom;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mCurrentMode = Mode.Zoom;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mCurrentMode == Mode.Drag) {
				drag(event);
			} else if (mCurrentMode == Mode.Zoom) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					// The limits are checked against the scale reached so far, not the result:
					// from 1.8 a ratio of 1.5 still applies and gives 2.7, and further growth is
					// refused until the fingers pinch in.
					float scale = newDist / oldDist;
					// La cota máxima de zoom es 2.0 y la mínima es 1.0
					if ((mCurrentScale < 2.0f && scale > 1.0f) || (mCurrentScale > 1.0f && scale < 1.0f)) {
						// Se modifica el mCurrentMatrix según la escala usando un punto medio entre los 2 pointers
						mCurrentMatrix.set(savedMatrix);
						mCurrentMatrix.postScale(scale, scale, mid.x, mid.y);

						// Se obtiene la escala y se registra en mCurrentScale
						float[] f = new float[9];
						mCurrentMatrix.getValues(f);
						mCurrentScale = f[Matrix.MSCALE_X];
						// Below 1 the zoom is reset through setZoomLevel(1), which also resets the
						// matrix to identity. The listener is called without a null check, so
						// setZoomListener must come before any pinch.
						if (mCurrentScale < 1) {
							setZoomLevel(1);
						} else {
							setZoomLevel(mCurrentScale);
						}
						mZoomListener.onZoomLevelChanged(mCurrentScale);
					}
				}
			}
			invalidate();
			break;
		}

	}

	/**
	 * Clamps the offset so the scaled content never leaves a gap at the view edges. In a 1000px
	 * view at scale 2 with transX -300, dragging +500 is cut to +300 (transX 0); dragging -800
	 * gives diffSides -100 and is cut to -700, putting the right edge at 1000.
	 */
	private void drag(MotionEvent event) {
		// Resta a la posicion actual la posicion  guardada a principio del mov.
		float xPos = event.getX() - start.x;
		float yPos = event.getY() - start.y;

		mCurrentMatrix.set(savedMatrix);

		float[] values = new float[9];
		mCurrentMatrix.getValues(values);
		float transX = values[Matrix.MTRANS_X];
		float transY = values[Matrix.MTRANS_Y];
		float scaleX = values[Matrix.MSCALE_X];
		float scaleY = values[Matrix.MSCALE_Y];
		float scaledImageWidth = scaleX * getWidth();
		float scaledImageHeight = scaleY * getHeight();

		// No se permite que el último translate genere que la imagen se salga de los 4 lados del canvas

		if ((xPos > 0) && ((transX + xPos) > 0))
			xPos = 0 - transX;

		float diffSides = transX + xPos + scaledImageWidth - getWidth();

		if ((xPos < 0) && (diffSides < 0))
			xPos = getWidth() - scaledImageWidth - transX;

		if ((yPos > 0) && ((transY + yPos) > 0))
			yPos = 0 - transY;

		float diffTopBottom = transY + yPos + scaledImageHeight - getHeight();

		if ((yPos < 0) && (diffTopBottom < 0))
			yPos = getHeight() - scaledImageHeight - transY;

		mCurrentMatrix.postTranslate(xPos, yPos);
	}

	/**
	 * With a single pointer the distance is 0, which the 10px checks reject.
	 */
	private float spacing(MotionEvent event) {
		float x = 0;
		float y = 0;
		if (event.getPointerCount() > 1) {
			x = event.getX(0) - event.getX(1);
			y = event.getY(0) - event.getY(1);
		}
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Reads pointers 0 and 1, so it is called only after a second pointer went down.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	// ---------------------------------------------------------------------
	// Undo/Redo-Clear/Clear History Methods
	// ---------------------------------------------------------------------
	public void undo() {
		// The popped mode selects the lists to rewind; EraseAll rewinds both layers. If no strokes
		// were made since the last snapshot, that snapshot is set aside with its count: counter 0
		// and a snapshot of 10 strokes give 10, then 9 after the decrement, so the 9 strokes
		// before the undone one are replayed on the older snapshot.
		synchronized (mModesHistory) {
			if (mModesHistory.size() > 0) {
				Mode mode = mModesHistory.removeLast();
				mUndoHistory.addLast(mode);

				if ((mode != Mode.Sticker) && (mode != Mode.EraseSticker)) {
					mStrokeUndoHistory.addLast(mStrokeHistory.removeLast());

					if (mStrokesCountFromLastSave == 0 && mSavedFiles.size() > 0) {
						mUndoSavedFiles.add(mSavedFiles.removeLast());
						mStrokesCountFromLastSave = mStrokesCountList.removeLast();
						mUndoStrokeCountList.add(mStrokesCountFromLastSave);
					}

					mStrokesCountFromLastSave--;
					drawStrokesFromHistory();
					// Replay re-tints the tip bitmaps with each path's color, so the current
					// tool's tips are rebuilt afterwards.
					setupStroke(mCurrentMode, mCurrentColor);
				}

				if ((mode == Mode.Sticker) || (mode == Mode.EraseSticker) || (mode == Mode.EraseAll)) {
					mStickersLayerUndoHistory.addLast(mStickersLayerHistory.removeLast());
					drawStickersFromHistory();
				}

				invalidate();
			}
		}
	}

	/**
	 * Mirrors undo: counter 9 becomes 10, equals the last set-aside count of 10, so the snapshot
	 * comes back and the counter returns to 0.
	 */
	public void redo() {
		synchronized (mModesHistory) {
			if (mUndoHistory.size() > 0) {
				Mode mode = mUndoHistory.removeLast();
				mModesHistory.addLast(mode);

				if ((mode != Mode.Sticker) && (mode != Mode.EraseSticker)) {
					mStrokeHistory.addLast(mStrokeUndoHistory.removeLast());
					mStrokesCountFromLastSave++;

					if (mUndoStrokeCountList.size() > 0
					                && mStrokesCountFromLastSave == mUndoStrokeCountList.getLast()) {
						mStrokesCountFromLastSave = 0;
						mSavedFiles.add(mUndoSavedFiles.removeLast());
						mStrokesCountList.add(mUndoStrokeCountList.removeLast());
					}

					drawStrokesFromHistory();
					setupStroke(mCurrentMode, mCurrentColor);
				}

				if ((mode == Mode.Sticker) || (mode == Mode.EraseAll) || (mode == Mode.EraseSticker)) {
					mStickersLayerHistory.addLast(mStickersLayerUndoHistory.removeLast());
					drawStickersFromHistory();
				}

				invalidate();
			}
		}
	}

	/**
	 * Also deletes the files of set-aside snapshots, since they can no longer be reached.
	 */
	public void clearUndoHistory() {
		synchronized (mModesHistory) {
			mUndoHistory.clear();
			mStrokeUndoHistory.clear();
			mStickersLayerUndoHistory.clear();

			for (String path : mUndoSavedFiles) {
				File file = mContext.getFileStreamPath(path);
				file.delete();
			}

			mUndoSavedFiles.clear();
		}

	}

	/**
	 * Rebuilds the stickers layer by replaying stickers and sticker-eraser paths in order, so each
	 * eraser clears only stickers placed before it. Passing false avoids an invalidate per stamp.
	 */
	private void drawStickersFromHistory() {
		loadStickersLayer();
		for (Object obj : mStickersLayerHistory) {
			if (obj instanceof Sticker) {
				Sticker sticker = (Sticker) obj;
				drawSticker(mStickersCanvas, sticker.getPath(), sticker.getPoint().x, sticker.getPoint().y, sticker.getScale(),
				                sticker.getAlpha());
			} else {
				DrawingPath path = (DrawingPath) obj;
				path.setDrawnPointsCount(0); // se repinta el path desde el principio
				// The path's points are already in the layer's coordinates, as when it was drawn
				drawPath(mStickersCanvas, path, false);
			}
		}
	}

	/**
	 * Reloads the strokes layer, draws the newest snapshot, then replays only the strokes after
	 * it: with 23 strokes and a counter of 3, indices 20 to 22. A snapshot that fails to load is
	 * logged and skipped.
	 */
	private void drawStrokesFromHistory() {

		loadStrokesLayer();

		if (mSavedFiles != null && mSavedFiles.size() > 0) {
			String fileName = mSavedFiles.getLast();
			try {
				FileInputStream is = mContext.openFileInput(fileName);
				Bitmap bmp = BitmapFactory.decodeStream(is);
				is.close();
				mStrokeCanvas.drawBitmap(bmp, mCurrentMatrix, mBitmapPaint);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		for (int i = mStrokeHistory.size() - mStrokesCountFromLastSave; i < mStrokeHistory.size(); i++) {
			DrawingPath path = mStrokeHistory.get(i);
			path.setDrawnPointsCount(0); // se repinta el path desde el principio

			Mode mode = path.getMode();
			boolean needsSetup = (mode == Mode.Crayon || mode == Mode.Pencil || mode == Mode.Spray || mode == Mode.Brush);

			// Tips are re-tinted with each path's own color before it is drawn. Paths recorded in
			// other modes, such as Stroke, are not redrawn.
			setupStroke(mode, path.getColor());

			if (mode == Mode.EraseColor || mode == Mode.EraseAll || needsSetup)
				drawPath(mStrokeCanvas, path, false);
		}
	}

	private void setupStroke(Mode mode, int color) {
		// Modes without a textured tip leave the tip bitmaps unchanged.
		switch (mode) {
		case Brush:
			setupBrushMode(color);
			break;
		case Pencil:
			setupPencilMode(color);
			break;
		case Crayon:
			setupCrayonMode(color);
			break;
		case Spray:
			setupSprayMode(color);
			break;
		}
	}

	// ----------------------------------------------

	private void drawPath(Canvas canvas, DrawingPath path, boolean repaintIfNeeded) {
		// Erasers stroke with the CLEAR paint, uniform pencils stroke with mStrokePaint, and every
		// other mode stamps tip bitmaps onto the strokes layer canvas along the measured length,
		// starting after the points already drawn so live strokes only add new stamps.
		if (path != null) {
			Mode mode = path.getMode();
			boolean isEraser = (mode == Mode.EraseColor || mode == Mode.EraseSticker || mode == Mode.EraseAll);
			boolean isPencil = (mode == Mode.Pencil) && (path.getStrokeMode() == StrokeMode.Uniform);

			// Borra del canvas la zona cubierta por el path
			if (isEraser) {
				mEraserPaint.setStrokeWidth(path.getStrokeWidth());
				canvas.drawPath(path, mEraserPaint);
			}

			// Comprueba si se trata de un lápiz o crayón o sprey o pincel
			else if (!isPencil) {
				mPathMeasure.setPath(path, false);
				int pathLength = (int) mPathMeasure.getLength();
				float coordinates[] = new float[2];
				float tangentValues[] = new float[2];
				StrokeMode strokeMode = path.getStrokeMode();
				// Spacing is width over density, at least 1: width 40 gives 2px for brush (density
				// 16) and 8px for crayon (density 5).
				int delta = (int) (path.getStrokeWidth() / mStrokeDensity);

				if (delta <= 0)
					delta = 1;

				int drawnPoints = path.getDrawnPointsCount();
				int startRainbowColor = path.getStartRainbowColor();

				// drawnPoints advances in whole steps and may end past the length; it is stored so
				// the next call continues from there.
				for (int i = drawnPoints; i < pathLength; i += delta) {
					// Arco iris
					if (strokeMode == StrokeMode.Rainbow) {
						// Se obtiene el matiz (hue) según el número al que tiene que incrementar el mismo
						int tempStartRainbowColor = (startRainbowColor + (i / delta)) % 360;
						float hsv[] = new float[3];
						hsv[0] = tempStartRainbowColor;
						hsv[1] = 1; // la saturacion
						hsv[2] = 1; // el valor
						// Multiplying the white paint by the hue color tints each stamp with that
						// hue.
						LightingColorFilter filter = new LightingColorFilter(Color.HSVToColor(hsv), 1);
						mStrokePaint.setColor(Color.WHITE);
						mStrokePaint.setColorFilter(filter);

						ColorFilterGenerator.adjustHue(tempStartRainbowColor % 360 - 180);

					} else {
						mStrokePaint.setColor(path.getColor());
						mStrokePaint.setColorFilter(null);
					}

					mPathMeasure.getPosTan(i, coordinates, tangentValues);
					// Tangent angle in degrees plus 90: a path heading right, tangent (1,0), gives
					// 90.
					float angle = (float) (Math.atan2(tangentValues[1], tangentValues[0]) * (180 / Math.PI)) + 90;

					drawPoint(mStrokeCanvas, path, coordinates, angle, repaintIfNeeded);
					drawnPoints += delta;
				}

				path.setDrawnPointsCount(drawnPoints);
			} else {
				// Uniform pencil paths use their own color, width and alpha with no filter.
				mStrokePaint.setColor(path.getColor());
				mStrokePaint.setStrokeWidth(path.getStrokeWidth());
				mStrokePaint.setColorFilter(null);
				mStrokePaint.setAlpha(path.getAlpha());
				canvas.drawPath(path, mStrokePaint);
			}
		}
	}

	/**
	 * To clear all drawing history
	 */
	public void clearHistory() {
		// Empties every history and resets the snapshot counter; layer bitmaps are left untouched.
		synchronized (mModesHistory) {
			mModesHistory.clear();
			mUndoHistory.clear();
			mStickersLayerHistory.clear();
			mStickersLayerUndoHistory.clear();
			mStrokeHistory.clear();
			mStrokeUndoHistory.clear();
			mStrokesCountList.clear();
			mStrokesCountFromLastSave = 0;
			mUndoStrokeCountList.clear();
		}
	}

	/**
	 * Establece el modo actual. Dependiendo del modo se carga el bitmap de la brocha o instancia el color correspondiente
	 * 
	 * @param mode
	 */
	public void setMode(Mode mode) {
		// Textured modes re-tint their tips with the current color. A rainbow pencil gets a white
		// tip so the hue filter can tint it. Other modes only change mCurrentMode.
		mCurrentMode = mode;
		switch (mode) {
		case Brush:
			setupBrushMode(mCurrentColor);
			break;
		case Pencil:
			if (mCurrentStrokeMode == StrokeMode.Rainbow)
				setupPencilMode(Color.WHITE);
			break;
		case Crayon:
			setupCrayonMode(mCurrentColor);
			break;
		case Spray:
			setupSprayMode(mCurrentColor);
			break;
		}
	}

	/**
	 * Dropping the saved picture before loadLayers makes it create blank layers instead of
	 * reloading the stored ones.
	 */
	public void clearAll() {
		mStrokeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		mStickersCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		deleteTempFiles();
		clearHistory();
		mSavedPicture = null;
		loadLayers();
		invalidate();
	}

	public void setZoomLevel(float zoomLevel) {

		// A zoom of 1 resets the matrix to identity, which also drops any pan.
		mCurrentScale = zoomLevel;
		setStrokeWidth(mCurrentStrokeWidth);
		if (zoomLevel == 1.0f) {
			mCurrentMatrix.set(new Matrix());
		}
		invalidate();
	}

	public void setZoomListener(ZoomListener zl) {
		mZoomListener = zl;
	}

	/**
	 * Stores the rotation from Utils.rotate, then reloads the background and rebuilds its fitting
	 * matrix.
	 */
	public void rotateBackground() {
		float rotation = Utils.rotate(mColoringPage.getRotation());
		mColoringPage.setRotation(rotation);
		loadBackgroundLayer();
	}

	// ---------------------------------------------------------------------
	// Drawing
	// ---------------------------------------------------------------------

	private void drawPoint(Canvas canvas, DrawingPath path, float[] coordinate, float angle, boolean repaintIfNeeded) {
		// The tip is scaled so its width equals the stroke width and placed with its corner half a
		// width up and left of the point: width 40 and an 80px tip give scale 0.5 and a
		// translation of (80,80) at (100,100). Brush and crayon tips then rotate about the point
		// to follow the path.
		float width = path.getStrokeWidth();
		Mode mode = path.getMode();
		int alpha = path.getAlpha();

		// Half-size of the invalidated square: width 40 at zoom 1 gives 28, so a 56px square
		// around the point.
		int padding = (int) (width * mCurrentScale * 0.7f);

		float x = coordinate[0];
		float y = coordinate[1];

		int newX = (int) (x - (width / 2f));
		int newY = (int) (y - (width / 2f));

		// The crayon variant depends only on position, so replaying a path picks the same
		// textures: (10.6,20.7) gives 31, and 31 % 4 = 3.
		int seed = (int) (x + y);
		Bitmap bitmap = getStrokeCap(mode, seed);

		// A null tip, before any setup, draws nothing for that point.
		if (bitmap != null) {
			int bwidth = bitmap.getWidth();
			float scale = width / bwidth;

			Matrix finalMatrix = new Matrix();
			finalMatrix.preScale(scale, scale);
			finalMatrix.postTranslate(newX, newY);

			// Con brush o crayon rota el tip en la dirección del trazo
			if (mode == Mode.Brush || mode == Mode.Crayon)
				finalMatrix.postRotate(angle, x, y);

			mStrokePaint.setAlpha(alpha);
			canvas.drawBitmap(bitmap, finalMatrix, mStrokePaint);

			if (repaintIfNeeded) {
				float left = coordinate[0] - padding;
				float top = coordinate[1] - padding;
				float right = left + padding * 2;
				float bottom = top + padding * 2;

				RectF unscaledRect = new RectF(left, top, right, bottom);
				mCurrentMatrix.mapRect(unscaledRect);

				Rect dirtyRect = new Rect();
				unscaledRect.roundOut(dirtyRect);
				invalidate(dirtyRect);
			}
		}
	}

	/**
	 * Stroke and any other mode without its own case use the brush tip.
	 */
	private Bitmap getStrokeCap(Mode mode, int seed) {
		Bitmap bitmap;
		switch (mode) {
		case Pencil:
			bitmap = mBitmapPencil;
			break;
		case Crayon:
			bitmap = getCrayon(seed);
			break;
		case Spray:
			bitmap = mBitmapSpray;
			break;
		case Brush:
		case Stroke:
		default:
			bitmap = mBitmapBrush;
			break;
		}
		return bitmap;
	}

	// Según el número x, devuelve mBitmapCrayon0, mBitmapCrayon1, mBitmapCrayon2 o mBitmapCrayon3. Eso le da el toque artistico a los crayones
	private Bitmap getCrayon(int x) {
		// A negative seed gives a negative remainder and falls to the default, mBitmapCrayon0.
		int crayon = x % 4;
		Bitmap bitmap;
		switch (crayon) {
		case 1:
			bitmap = mBitmapCrayon1;
			break;
		case 2:
			bitmap = mBitmapCrayon2;
			break;
		case 3:
			bitmap = mBitmapCrayon3;
			break;
		case 0:
		default:
			bitmap = mBitmapCrayon0;
			break;
		}
		return bitmap;
	}

	// ---------------------------------------------------------------------
	// * TYPE of STROKES
	// ---------------------------------------------------------------------

	// SETUPS - Crea 2 bitmaps: 1 para el color y otro para mask (la imagen de la brocha)

	private void setupPencilMode(int color) {
		// Fills the tip with the color, then DST_IN keeps that color only where the pencil image
		// is opaque, using its alpha as a mask.
		mStrokeDensity = 10.0f;
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		Bitmap tempPencilBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pencil);
		int brushWidth = tempPencilBitmap.getWidth();
		int brushHeight = tempPencilBitmap.getHeight();
		mBitmapPencil = Bitmap.createBitmap(brushWidth, brushHeight, Bitmap.Config.ARGB_8888);

		Canvas cn = new Canvas(mBitmapPencil);

		// Colorea el bitmap con el color seleccionado
		cn.drawColor(color);

		// Aplica la forma de la brocha a la imagen coloreada
		cn.drawBitmap(tempPencilBitmap, 0, 0, p);

		tempPencilBitmap.recycle();
	}

	/**
	 * A round dot as wide as the tip is filled with the color, then SRC_ATOP paints the brush
	 * texture only where the dot exists.
	 */
	private void setupBrushMode(int color) {
		mStrokeDensity = 16.0f;
		Bitmap tempBrushBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.brush);
		int brushWidth = tempBrushBitmap.getWidth();
		int brushHeight = tempBrushBitmap.getHeight();
		mBitmapBrush = Bitmap.createBitmap(brushWidth, brushHeight, Bitmap.Config.ARGB_8888);

		Canvas cn = new Canvas(mBitmapBrush);

		Paint p = new Paint();
		p.setFilterBitmap(true);
		p.setAntiAlias(true);
		// Colorea el centro con el color
		p.setColor(color);
		p.setStrokeWidth(brushWidth);
		p.setStrokeCap(Paint.Cap.ROUND);
		cn.drawPoint(brushWidth / 2, brushHeight / 2, p);

		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		cn.drawBitmap(tempBrushBitmap, 0, 0, p);
		tempBrushBitmap.recycle();

	}

	private void setupSprayMode(int color) {
		// Same masking as the pencil, with density 15.
		mStrokeDensity = 15.0f;
		Paint p = new Paint();
		p.setFilterBitmap(true);
		p.setAntiAlias(true);
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		Bitmap tempSprayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.spray_brush);
		int brushWidth = tempSprayBitmap.getWidth();
		int brushHeight = tempSprayBitmap.getHeight();
		mBitmapSpray = Bitmap.createBitmap(brushWidth, brushHeight, Bitmap.Config.ARGB_8888);

		Canvas cn = new Canvas(mBitmapSpray);

		// Colorea el bitmap con el color seleccionado
		cn.drawColor(color);

		// Aplica la forma de la brocha a la imagen coloreada
		cn.drawBitmap(tempSprayBitmap, 0, 0, p);

		tempSprayBitmap.recycle();
	}

	private void setupCrayonMode(int color) {

		// Four textures are made mutable copies and filled with the color; DST_OUT then removes
		// color where each texture is opaque, the opposite of the pencil mask. Density 5 gives the
		// widest stamp spacing.
		mStrokeDensity = 5.0f;

		// distinta imagen cada uno parece mas real
		Bitmap tempBitmapCrayon0 = BitmapFactory.decodeResource(getResources(), R.drawable.crayon1);
		Bitmap tempBitmapCrayon1 = BitmapFactory.decodeResource(getResources(), R.drawable.crayon2);
		Bitmap tempBitmapCrayon2 = BitmapFactory.decodeResource(getResources(), R.drawable.crayon3);
		Bitmap tempBitmapCrayon3 = BitmapFactory.decodeResource(getResources(), R.drawable.crayon4);
		mBitmapCrayon0 = tempBitmapCrayon0.copy(Bitmap.Config.ARGB_8888, true);
		mBitmapCrayon1 = tempBitmapCrayon1.copy(Bitmap.Config.ARGB_8888, true);
		mBitmapCrayon2 = tempBitmapCrayon2.copy(Bitmap.Config.ARGB_8888, true);
		mBitmapCrayon3 = tempBitmapCrayon3.copy(Bitmap.Config.ARGB_8888, true);

		// Colorea el bitmap con el color seleccionado
		Canvas cacheCanvas = new Canvas(mBitmapCrayon0);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		cacheCanvas.drawColor(color);
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		// Aplica la forma de la brocha a la imagen coloreada
		cacheCanvas.drawBitmap(tempBitmapCrayon0, 0, 0, p);
		tempBitmapCrayon0.recycle();

		Canvas cacheCanvas1 = new Canvas(mBitmapCrayon1);
		cacheCanvas1.drawColor(color);
		// Aplica la forma de la brocha a la imagen coloreada
		cacheCanvas1.drawBitmap(tempBitmapCrayon1, 0, 0, p);
		tempBitmapCrayon1.recycle();

		Canvas cacheCanvas2 = new Canvas(mBitmapCrayon2);
		cacheCanvas2.drawColor(color);
		// Aplica la forma de la brocha a la imagen coloreada
		cacheCanvas2.drawBitmap(tempBitmapCrayon2, 0, 0, p);
		tempBitmapCrayon2.recycle();

		Canvas cacheCanvas3 = new Canvas(mBitmapCrayon3);
		cacheCanvas3.drawColor(color);
		// Aplica la forma de la brocha a la imagen coloreada
		cacheCanvas3.drawBitmap(tempBitmapCrayon3, 0, 0, p);
		tempBitmapCrayon3.recycle();

	}

	/**
	 * Removes snapshot files from storage; the name lists themselves are left as they are.
	 */
	public void deleteTempFiles() {
		for (String path : mSavedFiles) {
			File file = mContext.getFileStreamPath(path);
			file.delete();
		}

		for (String path : mUndoSavedFiles) {
			File file = mContext.getFileStreamPath(path);
			file.delete();
		}
	}

	/**
	 * True when any action is on record or the background was rotated.
	 */
	public boolean needsToSave() {
		return (mModesHistory.size() > 0 || isChangedRotation());
	}

	/**
	 * Runs on a background thread. When enabled and idle, and at least 10 strokes were made since
	 * the last snapshot, it writes the strokes layer as a PNG named by the current time in
	 * milliseconds, records the stroke count and resets the counter: after 12 strokes, 12 is
	 * stored and replay then starts from this image.
	 */
	class SaveUndoTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (!mIsSavingUndoImage && mIsSaveUndoBitmap) {
					mIsSavingUndoImage = true;

					if (mStrokesCountFromLastSave >= 10) {
						long date = Calendar.getInstance().getTimeInMillis();
						mStrokesCountList.add(mStrokesCountFromLastSave);
						mStrokesCountFromLastSave = 0;

						String fileName = String.valueOf(date);
						// Private app files; getFileStreamPath with the same name finds them for
						// deletion.
						FileOutputStream fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
						mStrokesLayerBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.close();
						mSavedFiles.add(fileName);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mIsSavingUndoImage = false;
			}
			return null;
		}
	}
}
