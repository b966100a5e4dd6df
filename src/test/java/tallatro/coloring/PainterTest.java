/*
 * Tests for the painter activity and its PainterView: drawing tools and colours, pinch zoom and
 * pan, erasers, undo and redo, the page audio, saving, and turning imported photos. Input is given
 * as synthetic MotionEvents through touch and stroke. Results are read back through the layer
 * bitmaps' shadow descriptions, the static stroke history, the MediaPlayer shadows recorded at
 * creation and the saved-painting count in the database. The painter is reached from the index or
 * the gallery as a real user would, or from an explicit intent, and saves run on a thread that
 * await polls for.
 */
package tallatro.coloring;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tallatro.coloring.partner.edition.R.id.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import java.io.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.*;
import org.robolectric.util.ReflectionHelpers;

import tallatro.coloring.dao.Database;
import tallatro.coloring.dto.*;
import tallatro.coloring.partner.edition.R;
import tallatro.coloring.view.coloringbook.ColoringBookActivity;
import tallatro.coloring.view.gallery.GalleryActivity;
import tallatro.coloring.view.index.IndexActivity;
import tallatro.coloring.view.painting.*;
import tallatro.coloring.view.painting.PainterView.*;

/**
 * The painter. The host records the draws made on a bitmap without rasterizing them, so a layer
 * is checked by the draws it got, and a stroke's tool and colour by the stroke kept for replay.
 */
public class PainterTest extends AppTest {

	/**
	 * Filled by the create listener in setUp, in creation order, so index 0 is the first player
	 * the painter made.
	 */
	private final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();
	private PainterActivity mPainter;
	private PainterView mView;

	@Before
	public void setUp() {
		// The painter's histories are static.
		PainterView view = new PainterView(app(), null);
		// A throwaway view is enough to reset the static histories and pending-save flag, so one
		// test's strokes do not leak into the next.
		view.clearHistory();
		view.clearUndoHistory();
		view.setPendingToSave(false);
		// Every media source reports 1000 ms, so the players can be prepared and started under the
		// shadow.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
	}

	private void open(Intent intent) throws Exception {
		// A null intent takes the activity the last tap started; otherwise the painter is built
		// directly from the intent.
		mPainter = intent == null ? startNext(PainterActivity.class)
				: Robolectric.buildActivity(PainterActivity.class, intent).setup().get();
		mView = (PainterView) mPainter.findViewById(painterView);
		idle();
	}

	private void openCanvas() throws Exception {
		tapStrip(openIndex(), OptionIndex.TYPE_WHITE_CANVAS, null);
		open(null);
	}

	private void click(int id) {
		mPainter.findViewById(id).performClick();
		idle();
	}

	/** An event of fingers at the x, y pairs. */
	private void touch(int action, float... xy) {
		// Pointer ids run from 0 and each takes one x, y pair; with an odd count the last value is
		// ignored.
		PointerProperties[] ids = new PointerProperties[xy.length / 2];
		PointerCoords[] at = new PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new PointerProperties();
			ids[i].id = i;
			at[i] = new PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Eventtime equals downtime; pressure and size are 1, precision 1, and meta, button,
		// device, edge, source and flags are all 0.
		mView.dispatchTouchEvent(obtain(now, now, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** A finger drawn from (x, y) to the right, the screen drawn before it lifts. */
	private void stroke(float x, float y) {
		// The path starts with a move-to at (x, y), which is what at() matches in a layer's draws.
		touch(ACTION_DOWN, x, y);
		touch(ACTION_MOVE, x + 20, y);
		frame();
		touch(ACTION_UP, x + 20, y);
		idle();
	}

	private Bitmap frame() {
		// A bitmap the size of the view, so its description records the whole view's draw calls,
		// including the page picture's rotation.
		Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
		mView.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The draws made on the bitmap since the last call. */
	private static String drawn(Bitmap bitmap) {
		String drawn = shadowOf(bitmap).getDescription();
		// Clearing the description lets the next call report only newer draws; tests call
		// strokes() or stickers() before an action to drop older ones.
		shadowOf(bitmap).setDescription("");
		return drawn;
	}

	private String strokes() {
		return drawn(mView.getStrokesLayerBitmap());
	}

	private String stickers() {
		return drawn(mView.getStickersLayerBitmap());
	}

	private static String at(int x, int y) {
		// Matches the shadow's text for a path's move-to, with whole-number coordinates.
		return "Point(" + x + ".0," + y + ".0,MOVE_TO)";
	}

	private static DrawingPath last() {
		// The static stroke history read by reflection; its last element is the stroke just drawn,
		// and getLast throws if the history is empty.
		return ReflectionHelpers.<LinkedList<DrawingPath>>getStaticField(PainterView.class, "mStrokeHistory").getLast();
	}

	/** Waits up to 10 s for the painter's save thread. */
	private static void await(Callable<Boolean> done) throws Exception {
		// 200 tries of 50 ms make the 10 s; idling the main looper between tries lets the save
		// thread's posted results run.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.call());
	}

	private void save(int count) throws Exception {
		click(ivToolsSave);
		// The save shows a dialog that is dismissed when the save ends.
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertSaved(count);
	}

	private static void assertSaved(int count) {
		assertEquals(count, Database.getDataBase(app()).getStoredPaintingCount());
	}

	private void back() {
		// Only the key-down of back is sent, and that alone triggers the painter's back handling.
		mPainter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static void idleFor(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void aBookPageShowsItsPictureAndPlaysItsAudio() throws Exception {
		tapStrip(openIndex(), OptionIndex.TYPE_COLORING_BOOK, "animals");
		// Item 0 of the animals book is the cat page.
		tap((GridView) startNext(ColoringBookActivity.class).findViewById(gvColoringBook), 0);
		open(null);
		idleFor(500);
		// the 400x300 cat, turned about its centre
		assertTrue(drawn(frame()).contains("rotate=0.0 200.0 150.0"));
		ShadowMediaPlayer audio = mPlayers.get(0);
		assertEquals(State.STARTED, audio.getState());
		click(ivStrokes);
		// Choosing a tool plays the select sound as a second player while the page audio keeps
		// playing.
		assertEquals(R.raw.select, mPlayers.get(1).getSourceResId());
		assertEquals(State.STARTED, mPlayers.get(1).getState());
		click(ivSay);
		// Say pauses the page audio, which is started again within the next 500 ms.
		assertEquals(State.PAUSED, audio.getState());
		idleFor(500);
		assertEquals(State.STARTED, audio.getState());
	}

	@Test
	public void silentWithVoiceOffAndNoPageAudioInSpanish() throws Exception {
		new MySharedPref(app()).setSettingsVoice(false);
		openCanvas();
		click(ivStrokes);
		assertTrue(mPlayers.isEmpty());
		new MySharedPref(app()).setSettingsVoice(true);
		Locale locale = Locale.getDefault();
		// With a Spanish default locale the page gets no audio: the say button is gone and no
		// player is made. The locale is restored in finally so later tests keep theirs.
		Locale.setDefault(new Locale("es"));
		try {
			openCanvas();
			idleFor(500);
			assertEquals(View.GONE, mPainter.findViewById(ivSay).getVisibility());
			assertTrue(mPlayers.isEmpty());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void eachSetDrawsInTheChosenColourAndStickersGoWhereTouched() throws Exception {
		openCanvas();
		AdapterView<?> pencils = (AdapterView<?>) mPainter.findViewById(lvPencils);
		stroke(100, 100);
		assertTrue(strokes().contains(at(100, 100)));
		// Pencil 10 is the default choice on a fresh canvas.
		assertEquals(Color.parseColor(BrushesData.msPencilData[10].mColor), last().getColor());
		tap(pencils, 0);
		stroke(100, 150);
		// Pencil 0 draws in Rainbow stroke mode.
		assertEquals(StrokeMode.Rainbow, last().getStrokeMode());
		int[] types = { iv_stroke_brushes, iv_stroke_crayon, iv_stroke_spray };
		Mode[] modes = { Mode.Brush, Mode.Crayon, Mode.Spray };
		BrushesData[][] sets = { BrushesData.msBrushData, BrushesData.msCrayonData, BrushesData.msCans };
		for (int i = 0; i < 3; i++) {
			click(ivStrokes);
			click(types[i]);
			// Each type swaps the list's data to its own set, so position 3 then holds that set's
			// entry 3.
			assertEquals(sets[i][3], pencils.getItemAtPosition(3));
			tap(pencils, 3);
			stroke(100, 200);
			assertEquals(modes[i], last().getMode());
			assertEquals(Color.parseColor(sets[i][3].mColor), last().getColor());
		}
		click(ivStickers);
		Bitmap sticker = mView.getCurrentSticker();
		stickers();
		stroke(60, 80);
		// The sticker's top left is the touch point less half its width and height, so it is
		// centred where touched.
		assertTrue(stickers().contains("translate " + (60 - sticker.getWidth() / 2) + ".0 "
				+ (80 - sticker.getHeight() / 2) + ".0"));
		// the next visit starts with the last pencil chosen
		openCanvas();
		stroke(100, 250);
		assertEquals(Mode.Pencil, last().getMode());
		// The remembered position 3 is applied to the pencil set, since the new canvas draws in
		// Pencil mode.
		assertEquals(Color.parseColor(BrushesData.msPencilData[3].mColor), last().getColor());
	}

	@Test
	public void sizeIsStoredWhenHiddenAndOpacityShowsInThePreview() throws Exception {
		openCanvas();
		click(ivSize);
		((SeekBar) mPainter.findViewById(sbSize)).setProgress(30);
		click(ivSize);
		assertEquals(30, new MySharedPref(app()).getLastStrokeWidth());
		click(ivOpacity);
		((SeekBar) mPainter.findViewById(sbOpacity)).setProgress(100);
		View preview = mPainter.findViewById(sizePreview);
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		preview.draw(canvas);
		ShadowCanvas.CirclePaintHistoryEvent dot = shadowOf(canvas).getDrawnCircle(0);
		assertEquals(View.VISIBLE, preview.getVisibility());
		// The preview dot's radius is half the width of 30, and it carries the chosen opacity of
		// 100 as its alpha.
		assertEquals(15f, dot.radius, 0);
		assertEquals(100, dot.paint.getAlpha());
		stroke(100, 100);
		assertEquals(30f, last().getStrokeWidth(), 0);
		assertEquals(100, last().getAlpha());
	}

	@Test
	public void pinchZoomsDragPansAndZoomGoesBack() throws Exception {
		openCanvas();
		ImageView zoom = (ImageView) mPainter.findViewById(ivZoom);
		click(ivZoom);
		// fingers 100 px apart about (160, 200) spread to 150: scale 1.5; then a drag by (20, 10)
		int second = 1 << ACTION_POINTER_INDEX_SHIFT;
		touch(ACTION_DOWN, 110, 200);
		touch(ACTION_POINTER_DOWN | second, 110, 200, 210, 200);
		touch(ACTION_MOVE, 85, 200, 235, 200);
		touch(ACTION_POINTER_UP | second, 85, 200, 235, 200);
		touch(ACTION_UP, 85, 200);
		assertEquals(R.drawable.tools_zoom_out, shadowOf(zoom.getDrawable()).getCreatedFromResId());
		touch(ACTION_DOWN, 100, 100);
		touch(ACTION_MOVE, 120, 110);
		touch(ACTION_UP, 120, 110);
		tap((AdapterView<?>) mPainter.findViewById(lvPencils), 1);
		strokes();
		stroke(100, 110);
		// Screen (100, 110) less the drag of (20, 10) is (80, 100); scaled back by 1.5 about (160,
		// 200) that is about (106.7, 133.3), recorded as (106, 133).
		assertTrue(strokes().contains(at(106, 133)));
		click(ivZoom);
		// The first click zooms out and the second starts zoom mode again at scale 1, so screen
		// points map to canvas points unchanged.
		click(ivZoom);
		stroke(100, 110);
		assertTrue(strokes().contains(at(100, 110)));
	}

	@Test
	public void erasersClearTheirLayersAndClearAllAsksFirst() throws Exception {
		openCanvas();
		stroke(100, 100);
		click(ivStickers);
		stroke(100, 100);
		click(ivEraser);
		int[] erasers = { iv_erase_color, iv_erase_stickers, iv_erase_everything };
		for (int i = 0; i < 3; i++) {
			click(erasers[i]);
			strokes();
			stickers();
			stroke(90, 100);
			// Colour eraser (0) draws only on the strokes layer, stickers eraser (1) only on the
			// stickers layer, and the everything eraser (2) on both.
			assertEquals(i != 1, strokes().contains(at(90, 100)));
			assertEquals(i != 0, stickers().contains(at(90, 100)));
		}
		click(iv_erase_clear_all);
		// Unsaved work stays flagged until the confirm dialog's positive button clears the canvas.
		assertTrue(mView.needsToSave());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(mView.needsToSave());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aStickerErasedWhileZoomedStaysErasedWhenUndoRedraws() throws Exception {
		openCanvas();
		click(ivStickers);
		stroke(100, 100);
		// zoomed 1.5 times about (160, 200) and moved by (20, 10): the sticker's centre shows at (90, 60)
		click(ivZoom);
		int second = 1 << ACTION_POINTER_INDEX_SHIFT;
		touch(ACTION_DOWN, 110, 200);
		touch(ACTION_POINTER_DOWN | second, 110, 200, 210, 200);
		touch(ACTION_MOVE, 85, 200, 235, 200);
		touch(ACTION_POINTER_UP | second, 85, 200, 235, 200);
		touch(ACTION_UP, 85, 200);
		touch(ACTION_DOWN, 100, 100);
		touch(ACTION_MOVE, 120, 110);
		touch(ACTION_UP, 120, 110);
		click(ivEraser);
		click(iv_erase_stickers);
		stroke(90, 60);
		// (105, 100) lies within the sticker placed at (100, 100), and 0 is a fully transparent
		// pixel.
		assertEquals(0, mView.getStickersLayerBitmap().getPixel(105, 100));
		click(ivStickers);
		stroke(300, 300);
		click(ivUndo);
		// Undoing the later sticker redraws the stickers layer, and the erased area must stay
		// transparent in that redraw.
		assertEquals(0, mView.getStickersLayerBitmap().getPixel(105, 100));
	}

	@Test
	public void undoAndRedoRedrawStrokesAndStickers() throws Exception {
		openCanvas();
		stroke(100, 100);
		stroke(100, 150);
		click(ivStickers);
		stroke(50, 50);
		strokes();
		stickers();
		click(ivUndo);
		// Undoing the sticker leaves no draw on either layer.
		assertEquals("", stickers() + strokes());
		click(ivUndo);
		String left = strokes();
		// The second undo redraws the strokes layer with only the first stroke left.
		assertTrue(left.contains(at(100, 100)) && !left.contains(at(100, 150)));
		click(ivRedo);
		assertTrue(strokes().contains(at(100, 150)));
		click(ivRedo);
		assertTrue(stickers().contains("translate"));
		// a new action drops what could be redone
		click(ivUndo);
		stroke(200, 200);
		stickers();
		click(ivRedo);
		// After the undo, a new stroke empties the redo list, so redo draws no sticker.
		assertEquals("", stickers());
	}

	@Test
	public void redoKeepsTheColourChosenAfterTheStroke() throws Exception {
		openCanvas();
		AdapterView<?> pencils = (AdapterView<?>) mPainter.findViewById(lvPencils);
		click(ivStrokes);
		click(iv_stroke_spray);
		tap(pencils, 3);
		stroke(100, 100);
		// Pencil 5 is chosen after the stroke, so the redo runs while a different colour is
		// current.
		tap(pencils, 5);
		click(ivUndo);
		click(ivRedo);
		// the spray's tip is made again in the colour chosen, not in the replayed stroke's
		Bitmap tip = ReflectionHelpers.getField(mView, "mBitmapSpray");
		assertTrue(shadowOf(tip).getDescription().contains("draw color " + Color.parseColor(BrushesData.msCans[5].mColor)));
	}

	@Test
	public void saveStoresANewDrawingThatTheGalleryReopensWithItsLayers() throws Exception {
		openCanvas();
		stroke(100, 100);
		// marks standing for the strokes and stickers the host doesn't rasterize
		mView.getStrokesLayerBitmap().setPixel(5, 5, Color.RED);
		mView.getStickersLayerBitmap().setPixel(6, 6, Color.BLUE);
		save(1);
		for (String name : new String[] { "preview_", "strokes_", "stickers_" }) {
			assertTrue(new File(app().getFilesDir(), name + "1.png").exists());
		}
		// Saving again with no change keeps the count at 1; the stroke after it makes the next
		// save count 2.
		save(1);
		stroke(100, 150);
		save(2);

		IndexActivity index = openIndex();
		// The easel is filled on window focus, and its click opens the gallery.
		index.onWindowFocusChanged(true);
		index.findViewById(ivMyGallery).performClick();
		startNext(GalleryActivity.class).findViewById(ivImageBig).performClick();
		// Players made so far are dropped, so the check below sees only what the reopened painter
		// creates.
		mPlayers.clear();
		open(null);
		// The marks come back from the saved PNGs, so both layers are loaded from their files.
		assertEquals(Color.RED, mView.getStrokesLayerBitmap().getPixel(5, 5));
		assertEquals(Color.BLUE, mView.getStickersLayerBitmap().getPixel(6, 6));
		assertTrue(mPlayers.isEmpty());
	}

	@Test
	public void backAndIndexSaveUnsavedWorkFirstWhenAutoSaveIsOn() throws Exception {
		openCanvas();
		// With nothing drawn, back goes straight to the index without saving.
		back();
		startNext(IndexActivity.class);
		stroke(100, 100);
		back();
		await(mPainter::isFinishing);
		assertSaved(1);

		openCanvas();
		stroke(100, 100);
		click(ivIndex);
		// The index is started only after the save thread finishes, so the test polls for it.
		await(() -> shadowOf(app()).peekNextStartedActivity() != null);
		startNext(IndexActivity.class);
		assertSaved(2);

		new MySharedPref(app()).setSettingsAutoSave(false);
		openCanvas();
		stroke(100, 100);
		back();
		startNext(IndexActivity.class);
		// With auto-save off, back leaves the stroke unsaved and the count stays at 2.
		assertSaved(2);
	}

	@Test
	public void anImportedPhotoTurnsAQuarterAtATimeAndItsRotationIsSaved() throws Exception {
		File photo = new File(app().getFilesDir(), "photo.png");
		Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
				new FileOutputStream(photo));
		ColoringPage page = new ColoringPage();
		page.setColor(Color.WHITE);
		page.setImageFile(photo.getAbsolutePath());
		page.setMode(2);
		open(new Intent(app(), PainterActivity.class).putExtra("page", page).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		// The 200x100 photo turns about its centre (100, 50).
		assertTrue(drawn(frame()).contains("rotate=0.0 100.0 50.0"));
		click(btnRotate);
		assertTrue(drawn(frame()).contains("rotate=90.0 100.0 50.0"));
		click(btnRotate);
		click(btnSaveRotate);
		// the turn alone is unsaved work
		back();
		await(mPainter::isFinishing);
		// Two turns of 90 degrees are saved as 180 with drawing 1.
		assertEquals(180f, Database.getDataBase(app()).fetchFileDataForDrawing(1).getColoringBookData().getRotation(), 0);
	}
}
