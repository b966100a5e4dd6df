/*
 * Fills the database with numbered drawings whose preview width encodes their id, opens the
 * gallery from the index's easel, and reads the list adapter and the large image to check paging,
 * display, deleting, the hand-off to the painter, email sharing and export. The database is new
 * for each test, so the ids start at 1 in insert order. entries joins the adapter's ids, and shown
 * turns the large bitmap's width back into an id, so each assertion can name drawings by number.
 */
package tallatro.coloring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import tallatro.coloring.dao.Database;
import tallatro.coloring.dto.ColoringPage;
import tallatro.coloring.dto.SaveData;
import tallatro.coloring.horizontalListView.HorizontalListView;
import tallatro.coloring.partner.edition.R;
import tallatro.coloring.view.gallery.GalleryActivity;
import tallatro.coloring.view.index.IndexActivity;
import tallatro.coloring.view.painting.PainterActivity;

/**
 * The gallery of saved drawings, opened from the index's easel. The preview of drawing n is
 * 4 * (20 + n) px wide, so a shown bitmap tells which drawing it is. In the list, -99 is the back
 * arrow and -88 the next arrow.
 */
public class GalleryTest extends AppTest {

	@Before
	public void freshStorage() {
		// A device with its storage mounted. Sharing fixes its folder when the class loads: a
		// device keeps one storage, but each test gets a new one, so it is put back there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The parent of Sharing.ROOT_PATH is used as the storage root, so the sharing folder sits
		// under each test's new storage.
		ShadowEnvironment.setExternalStorageDirectory(new File(Sharing.ROOT_PATH).getParentFile().toPath());
	}

	@Test
	public void pagesTenAtATimeNewestFirstUpToThe21st() throws Exception {
		// With 21 drawings the first page holds the ten newest (21 down to 12) and the next arrow,
		// and the newest is shown large.
		GalleryActivity gallery = open(21);
		assertEquals("21 20 19 18 17 16 15 14 13 12 -88", entries(gallery));
		assertEquals(21, shown(gallery));
		ImageView thumb = (ImageView) list(gallery).getChildAt(0).findViewById(R.id.ivImage);
		// The thumbnail is 41 px wide, a quarter of drawing 21's 4 * (20 + 21) = 164 px preview.
		assertEquals(41, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		// Position 3 on this page is drawing 18.
		tap(list(gallery), 3);
		assertEquals(18, shown(gallery));

		// Position 10 is the next arrow; the following page opens with the back arrow, holds
		// drawings 11 down to 2 and shows its first one.
		tap(list(gallery), 10);
		assertEquals("-99 11 10 9 8 7 6 5 4 3 2 -88", entries(gallery));
		assertEquals(11, shown(gallery));
		// Position 11 is that page's next arrow, which leads to the last page holding only drawing
		// 1.
		tap(list(gallery), 11);
		assertEquals("-99 1", entries(gallery));
		assertEquals(1, shown(gallery));
		// The back arrow at position 0 returns to the previous page.
		tap(list(gallery), 0);
		assertEquals("-99 11 10 9 8 7 6 5 4 3 2 -88", entries(gallery));
	}

	@Test
	public void theShownDrawingStaysWholeUntilReplacedAndOneWithoutItsFileShowsEmpty() throws Exception {
		GalleryActivity gallery = open(2);
		ImageView big = (ImageView) gallery.findViewById(R.id.ivImageBig);
		// Clicking directly without idling leaves the decode posted but not yet run, so the bitmap
		// shown meanwhile must not be recycled.
		list(gallery).performItemClick(list(gallery).getChildAt(1), 1, 0);
		// the view may be drawn again before the posted decode runs
		assertFalse(((BitmapDrawable) big.getDrawable()).getBitmap().isRecycled());
		idle();
		assertEquals(1, shown(gallery));

		// Once drawing 2's preview file is gone, selecting it shows a drawable whose bitmap is
		// null.
		app().deleteFile("preview_2.png");
		tap(list(gallery), 0);
		assertNull(((BitmapDrawable) big.getDrawable()).getBitmap());
	}

	@Test
	public void tappingTheLargeDrawingGoesOnWithItInThePainter() throws Exception {
		GalleryActivity gallery = open(2);
		tap(list(gallery), 1);
		gallery.findViewById(R.id.ivImageBig).performClick();
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(PainterActivity.class.getName(), intent.getComponent().getClassName());
		// Position 1 of two drawings is the older one, id 1, and the painter gets both the saved
		// drawing and its page.
		assertEquals(1, ((SaveData) intent.getSerializableExtra("saveData")).getId());
		// The page's folder plus its image file name give the original page's path.
		assertEquals("books/animals/cat.png", page(intent).getFolder() + page(intent).getImageFile());
	}

	@Test
	public void deleteAsksFirstAndAnEmptiedPageStepsBack() throws Exception {
		// Eleven drawings put drawing 1 alone on the second page.
		GalleryActivity gallery = open(11);
		tap(list(gallery), 10);
		assertEquals("-99 1", entries(gallery));
		gallery.findViewById(R.id.ivDelete).performClick();
		// The first click only asks; the count stays at 11 until the positive button is pressed.
		assertEquals(11, Database.getDataBase(app()).getStoredPaintingCount());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(10, Database.getDataBase(app()).getStoredPaintingCount());
		assertFalse(new File(app().getFilesDir(), "preview_1.png").exists());
		// The emptied page steps back to the first page, which now holds all ten drawings and no
		// next arrow, showing drawing 11.
		assertEquals("11 10 9 8 7 6 5 4 3 2", entries(gallery));
		assertEquals(11, shown(gallery));
	}

	@Test
	public void withNothingLeftTheGalleryCloses() throws Exception {
		GalleryActivity gallery = open(1);
		gallery.findViewById(R.id.ivDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void shareByEmailSendsThePngFromTheColoringFolder() throws Exception {
		GalleryActivity gallery = open(2);
		// Item 0 is the email share; with no app resolving ACTION_SEND for image/png it opens an
		// alert and starts nothing.
		share(gallery, 0);
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals(app().getString(R.string.email_app_not_available),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png");
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "mail.app";
		mail.activityInfo.name = "mail.app.Compose";
		// Registers a mail app that resolves the send Intent, so the second share can start it.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(send, mail);
		share(gallery, 0);
		Intent sent = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		Uri png = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Coloring/temp_drawing.png"),
				new File(png.getPath()));
		// 88 = 4 * (20 + 2): the sent PNG is the shown drawing 2.
		assertEquals(88, BitmapFactory.decodeFile(png.getPath()).getWidth());
	}

	@Test
	public void exportNeedsStorageThenWritesOneOrAllIntoPictures() throws Exception {
		GalleryActivity gallery = open(3);
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// With storage unmounted, export only toasts need_sdcard and writes nothing into Pictures.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		share(gallery, 1);
		assertEquals(app().getString(R.string.need_sdcard), ShadowToast.getTextOfLatestToast());
		assertEquals(0, pictures.list().length);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		share(gallery, 1);
		assertEquals(app().getString(R.string.saved_into_gallery), ShadowToast.getTextOfLatestToast());
		File[] files = pictures.listFiles();
		assertEquals(1, files.length);
		// 92 = 4 * (20 + 3): the single export writes the shown drawing, the newest of three.
		assertEquals(92, BitmapFactory.decodeFile(files[0].getPath()).getWidth());

		share(gallery, 2);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(app().getString(R.string.exporting), shadowOf(progress).getMessage().toString());
		// Polls for up to 200 * 50 ms = 10 s while the export runs off the main thread.
		for (int i = 0; i < 200 && progress.isShowing(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertFalse(progress.isShowing());
		// Progress is published once each drawing is done: 33, 66, 100 for three.
		assertEquals(100, progress.getProgress());
		// Pictures now holds the earlier single file and the files of the full export.
		assertTrue(pictures.listFiles().length > 1);

		// the shown drawing's file is gone: its export fails and says so
		app().deleteFile("preview_3.png");
		share(gallery, 1);
		assertEquals(app().getString(R.string.failed_process_image), ShadowToast.getTextOfLatestToast());
	}

	/** Saves drawings as the painter does, then opens the gallery from the index's easel. */
	private static GalleryActivity open(int drawings) throws Exception {
		// Each insert gives the SaveData its id, which then sets the preview width 4 * (20 + id)
		// and names the preview file.
		for (int i = 0; i < drawings; i++) {
			ColoringPage page = new ColoringPage("Cat", "cat.png", "audio/Cat.mp3", 1);
			page.setFolder("books/animals/");
			SaveData data = new SaveData();
			data.setColoringBookData(page);
			Database.getDataBase(app()).insert(data);
			new BitmapManager().savePreviewBitmap(app(),
					Bitmap.createBitmap(4 * (20 + data.getId()), 40, Bitmap.Config.ARGB_8888), data.getId());
		}
		IndexActivity index = openIndex();
		// The index gets window focus, as it would on a device, before the easel is clicked.
		index.onWindowFocusChanged(true);
		index.findViewById(R.id.ivMyGallery).performClick();
		GalleryActivity gallery = startNext(GalleryActivity.class);
		idle();
		return gallery;
	}

	private static HorizontalListView list(GalleryActivity gallery) {
		return (HorizontalListView) gallery.findViewById(R.id.gPreviews);
	}

	private static String entries(GalleryActivity gallery) {
		ListAdapter adapter = list(gallery).getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			sb.append(' ').append(((SaveData) adapter.getItem(i)).getId());
		}
		// Every id is prefixed with a space, so trim drops only the leading one.
		return sb.toString().trim();
	}

	/** The drawing shown large. */
	private static int shown(GalleryActivity gallery) {
		ImageView big = (ImageView) gallery.findViewById(R.id.ivImageBig);
		// Undoes the width rule: 88 / 4 - 20 = 2.
		return ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth() / 4 - 20;
	}

	private static ColoringPage page(Intent intent) {
		return (ColoringPage) intent.getSerializableExtra("page");
	}

	/** Taps the share button and the item at that place in its quick action popup. */
	private static void share(GalleryActivity gallery, int item) {
		gallery.findViewById(R.id.ivShare).performClick();
		// The share button shows a quick action popup; item indexes the children of its tracks
		// group.
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		((ViewGroup) popup.getContentView().findViewById(R.id.tracks)).getChildAt(item).performClick();
		idle();
	}
}
