/*
 * Tests for the index screen, driven through Robolectric shadows. Each test opens the index, taps
 * its option strip or the import popup, and checks what follows: the next started activity and its
 * extras, alert dialogs and toasts, the easel image and the database and files. Content-provider
 * lookups go to the Media provider registered under the "media" authority, and other apps are
 * faked by registering resolve infos with the package manager. The helpers below the tests read
 * the strip back as text and pull the painter's page out of the started intent.
 */
package tallatro.coloring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.android.vending.billing.ResponseHandler;

import tallatro.coloring.Consts.PurchaseState;
import tallatro.coloring.dao.Database;
import tallatro.coloring.dto.ColoringBook;
import tallatro.coloring.dto.ColoringPage;
import tallatro.coloring.dto.OptionIndex;
import tallatro.coloring.dto.SaveData;
import tallatro.coloring.horizontalListView.HorizontalListView;
import tallatro.coloring.partner.edition.R;
import tallatro.coloring.view.coloringbook.ColoringBookActivity;
import tallatro.coloring.view.gallery.GalleryActivity;
import tallatro.coloring.view.index.IndexActivity;
import tallatro.coloring.view.painting.PainterActivity;
import tallatro.coloring.view.store.StoreActivity;

/**
 * The index screen: the option strip, imports from the gallery and the camera, the easel, the
 * move of old drawings' bitmaps to files and purchases.
 */
public class IndexTest extends AppTest {

	/** The device's media provider: a picked uri's file path is its "path" parameter. */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

		public Cursor query(Uri uri, String[] proj, String s, String[] a, String o) {
			// The cursor uses the caller's projection and holds a single row, so whichever column
			// the index asks for gets the "path" value. A uri without that parameter yields a row
			// holding null, which the gallery test expects to end in the cannot_import_image
			// toast.
			MatrixCursor cursor = new MatrixCursor(proj);
			cursor.addRow(new Object[] { uri.getQueryParameter("path") });
			return cursor;
		}

		/** Scanning a file (for the camera's output) gives it a content uri. */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
			return out;
		}
	}

	@Test
	public void stripListsTheOptionsInOrderAndEachOpensItsScreen() {
		IndexActivity index = openIndex();
		// Each entry is its type, plus the book id for books: white canvas 0, black canvas 1,
		// import 5, the two built-in books, store 3 and settings 2.
		assertEquals("0 1 5 4animals 4funbackgrounds 3 2 ", strip(index));
		tapStrip(index, 0, null);
		assertEquals(Color.WHITE, painterPage().getColor());
		tapStrip(index, 1, null);
		assertEquals(Color.BLACK, painterPage().getColor());
		tapStrip(index, 4, "animals");
		assertEquals("animals", ((ColoringBook) next(ColoringBookActivity.class)
				.getSerializableExtra("coloringBook")).getId());
		tapStrip(index, 3, null);
		next(StoreActivity.class);
		tapStrip(index, 2, null);
		next(Settings.class);

		// Entry 5 opens a popup rather than an activity; without the camera feature it lists only
		// the gallery item.
		tapStrip(index, 5, null);
		assertTrue(shadowOf(app()).getLatestPopupWindow().isShowing());
		assertEquals(1, importItems().getChildCount());
		assertEquals(R.drawable.ac_gallery, icon(0));
	}

	@Test
	public void galleryImportOpensThePickedFileInThePainter() {
		Robolectric.setupContentProvider(Media.class, "media");
		IndexActivity index = openIndex();
		tapImport(index, 0);
		// With no app installed for ACTION_PICK on images, the index shows an alert dialog instead
		// of starting the picker.
		assertEquals(app().getString(R.string.gallery_app_not_available), dialogMessage());

		installApp(new Intent(Intent.ACTION_PICK).setType("image/*"));
		tapImport(index, 0);
		Intent asked = shadowOf(app()).getNextStartedActivity();
		Uri picked = Uri.parse("content://media/external/images/media/7?path=/sdcard/DCIM/cat.jpg");
		shadowOf(index).receiveResult(asked, IndexActivity.RESULT_OK, new Intent().setData(picked));
		ColoringPage page = painterPage();
		assertEquals("/sdcard/DCIM/cat.jpg", page.getImageFile());
		// The painter gets the file path that Media returned for the picked uri, in mode 2, the
		// same mode the camera test expects.
		assertEquals(2, page.getMode());

		tapImport(index, 0);
		asked = shadowOf(app()).getNextStartedActivity();
		picked = Uri.parse("content://media/external/images/media/8");
		shadowOf(index).receiveResult(asked, IndexActivity.RESULT_OK, new Intent().setData(picked));
		// This uri has no "path" parameter, so the looked-up path is null and no painter starts.
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals(app().getString(R.string.cannot_import_image), ShadowToast.getTextOfLatestToast());

		// a picker's answer that no provider of the device can look up
		tapImport(index, 0);
		asked = shadowOf(app()).getNextStartedActivity();
		// No provider is registered for "elsewhere", so the lookup cannot succeed; the count of 2
		// shows a second toast after the one above.
		shadowOf(index).receiveResult(asked, IndexActivity.RESULT_OK, new Intent().setData(Uri.parse("content://elsewhere/9")));
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void cameraImportOpensThePhotoTurnedAQuarter() {
		Robolectric.setupContentProvider(Media.class, "media");
		// The camera item is only listed when the device reports the camera feature, which is why
		// icon(1) exists here but not in the strip test.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		IndexActivity index = openIndex();
		tapImport(index, 1);
		assertEquals(R.drawable.ac_camera, icon(1));
		assertEquals(app().getString(R.string.camera_app_not_available), dialogMessage());

		installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		tapImport(index, 1);
		IntentForResult asked = shadowOf(index).getNextStartedActivityForResult();
		// The capture intent carries EXTRA_OUTPUT, the file the camera app writes the photo to.
		assertTrue(shadowOf(app()).getNextStartedActivity().hasExtra(MediaStore.EXTRA_OUTPUT));

		// The result reaches an index made again while the camera app was open.
		shadowOf(openIndex()).callOnActivityResult(asked.requestCode, IndexActivity.RESULT_OK, null);
		ColoringPage page = painterPage();
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Coloring/";
		assertTrue(page.getImageFile(), page.getImageFile().matches(dir + "\\d+\\.jpg"));
		assertEquals(2, page.getMode());
		// The photo opens as a file named by digits under Coloring/ on external storage, in mode 2
		// and turned by 90 degrees.
		assertEquals(90f, page.getRotation(), 0f);
	}

	@Test
	public void easelShowsTheNewestDrawingAndOpensTheGallery() throws Exception {
		// With no saved drawing, the easel has no image and no click listener.
		ImageView easel = (ImageView) focusedIndex().findViewById(R.id.ivMyGallery);
		assertNull(easel.getDrawable());
		assertFalse(easel.hasOnClickListeners());

		for (int color : new int[] { Color.RED, Color.BLUE }) {
			SaveData data = new SaveData();
			data.setColoringBookData(new ColoringPage("Cat", "cat.png", "audio/Cat.mp3", 1));
			Database.getDataBase(app()).insert(data);
			// Blue is saved second, so it is the newest drawing and the one the easel must show.
			new BitmapManager().savePreviewBitmap(app(), solid(color), data.getId());
		}
		easel = (ImageView) focusedIndex().findViewById(R.id.ivMyGallery);
		Bitmap shown = ((BitmapDrawable) easel.getDrawable()).getBitmap();
		assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
		easel.performClick();
		next(GalleryActivity.class);
	}

	@Test
	public void oldDrawingsBitmapsMoveToFilesUnderAProgressDialog() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		solid(Color.GREEN).compress(Bitmap.CompressFormat.PNG, 100, png);
		// A row in the layout where bitmaps are stored as blobs in saved_files; opening the index
		// moves them to files.
		Database.getDataBase(app()).getWritableDatabase().execSQL("INSERT INTO saved_files (preview, "
				+ "sticker_layer, brush_layer) VALUES (?, ?, ?)", new Object[] { png.toByteArray(),
				png.toByteArray(), png.toByteArray() });
		List<Runnable> work = new ArrayList<Runnable>();
		// Background tasks are queued here instead of run, so the progress dialog can be checked
		// while the move is still pending.
		ShadowPausedAsyncTask.overrideExecutor(work::add);
		openIndex();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app().getString(R.string.updating), shadowOf(dialog).getMessage().toString());

		// Runs the queued move, then idle delivers its completion on the main thread, which hides
		// the dialog at progress 100.
		work.get(0).run();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(100, dialog.getProgress());
		// The inserted row gets id 1, so each of its three layers is written as a PNG named with
		// suffix 1.
		for (String file : new String[] { "preview_1.png", "stickers_1.png", "strokes_1.png" }) {
			Bitmap moved = BitmapFactory.decodeFile(app().getFileStreamPath(file).getPath());
			assertEquals(file, Color.GREEN, moved.getPixel(20, 15));
		}
		assertTrue(Database.getDataBase(app()).getSavedDataWithBitmaps().isEmpty());
	}

	@Test
	public void purchasesOfEveryStoreBookReplaceTheStoreEntryWithTheBooks() throws Exception {
		IndexActivity index = openIndex();
		MySharedPref prefs = new MySharedPref(app());
		for (String book : new String[] { "ocean", "space" }) {
			prefs.setColoringBookDownloaded(book, true);
			// the icon that the catalog refresh brings
			Files.copy(Paths.get("stubs/store/packs/" + book + "/" + book + "_icon.png"),
					app().getFileStreamPath(book + "_icon.png").toPath());
		}
		// Responses arrive as space then ocean, yet the strip lists the books ocean then space,
		// and the store entry 3 is gone once both are bought.
		ResponseHandler.purchaseResponse(PurchaseState.PURCHASED, "space", 0, null);
		ResponseHandler.purchaseResponse(PurchaseState.PURCHASED, "ocean", 0, null);
		idle();
		assertTrue(prefs.isColoringBookEnabled("ocean") && prefs.isColoringBookEnabled("space"));
		assertEquals("0 1 5 4animals 4funbackgrounds 4ocean 4space 2 ", strip(index));
	}

	@Test
	public void anEnabledStoreBookWithoutItsIconIsLeftOutOfTheStrip() {
		// bought, but the catalog refresh that brings its icon has not run
		MySharedPref prefs = new MySharedPref(app());
		prefs.setColoringBookEnabled("ocean", true);
		prefs.setColoringBookDownloaded("ocean", true);
		// The strip is the default one, store entry included, because the ocean icon file was
		// never copied.
		assertEquals("0 1 5 4animals 4funbackgrounds 3 2 ", strip(openIndex()));
	}

	/** The index once its window has the focus, as the host gives it once shown. */
	private static IndexActivity focusedIndex() {
		// The easel is filled on window focus, which setup alone does not give; idle then runs the
		// work that was posted.
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup()
				.windowFocusChanged(true).get();
		idle();
		return index;
	}

	/** The strip's entries: type, and book id for books. */
	private static String strip(IndexActivity index) {
		ListAdapter strip = ((HorizontalListView) index.findViewById(R.id.hlvOptions)).getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < strip.getCount(); i++) {
			ColoringBook book = ((OptionIndex) strip.getItem(i)).getColoringBook();
			// Books end with their id and other entries with a bare space, so every entry ends in
			// a space, as the expected strings show.
			sb.append(((OptionIndex) strip.getItem(i)).getType()).append(book == null ? " " : book.getId() + " ");
		}
		return sb.toString();
	}

	private static Intent next(Class<?> type) {
		// Consumes the next started intent and fails unless it targets the given activity class.
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The page the painter was asked to open. */
	private static ColoringPage painterPage() {
		return (ColoringPage) next(PainterActivity.class).getSerializableExtra("page");
	}

	/** Taps the import entry, then the popup's item at that position (0 gallery, 1 camera). */
	private static void tapImport(IndexActivity index, int item) {
		tapStrip(index, 5, null);
		importItems().getChildAt(item).performClick();
		idle();
	}

	private static ViewGroup importItems() {
		return (ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
	}

	private static int icon(int item) {
		ImageView icon = (ImageView) importItems().getChildAt(item).findViewById(R.id.iv_icon);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Another app on the device that handles the intent. */
	private static void installApp(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		// The same name serves as package and activity name; registering it makes the intent
		// resolve, so the index stops showing its "not available" dialog.
		info.activityInfo.packageName = info.activityInfo.name = "other.app";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	private static Bitmap solid(int color) {
		// 400x300 is also the size the painter test expects for a book page, which turns about
		// (200, 150).
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}
}
