/*
 * Follows the launch path from end to end. It resolves the launcher activity from the manifest,
 * builds the splash with that intent and checks that the splash started the download service. It
 * then taps the splash image and takes the next started activity as the index. The strip is
 * printed entry by entry, with each entry's name looked up by its type, and the test passes only
 * if some entry carries a coloring book.
 */
package tallatro.coloring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

import tallatro.coloring.dto.OptionIndex;
import tallatro.coloring.horizontalListView.HorizontalListView;
import tallatro.coloring.partner.edition.R;
import tallatro.coloring.view.index.IndexActivity;
import tallatro.coloring.view.splash.SplashScreen;
import tallatro.coloring.view.store.DownloadService;

/**
 * The app's start: the launcher activity from the manifest, a tap on the splash, and the index
 * screen it lands on, whose option strip it prints.
 */
public class StartTest extends AppTest {

	@Test
	public void startLandsOnTheIndexStrip() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName());
		// Resolving a MAIN/LAUNCHER intent limited to this package checks the manifest
		// declaration, not just the class.
		ResolveInfo launcher = app().getPackageManager().resolveActivity(main, 0);
		assertEquals(SplashScreen.class.getName(), launcher.activityInfo.name);

		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, main).setup().get();
		// Consumes the service start made while the splash was being created.
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		splash.findViewById(R.id.ivSplash).performClick();
		IndexActivity index = startNext(IndexActivity.class);
		idle();

		ListAdapter strip = ((HorizontalListView) index.findViewById(R.id.hlvOptions)).getAdapter();
		// Indexed by the option's type, so the order must match the type values. A type outside
		// 0..5 throws an index exception.
		String[] names = { "white canvas", "black canvas", "settings", "store", "book", "import" };
		StringBuilder sb = new StringBuilder("Screen: ").append(index.getClass().getSimpleName());
		for (int i = 0; i < strip.getCount(); i++) {
			OptionIndex option = (OptionIndex) strip.getItem(i);
			sb.append("\n  ").append(i + 1).append(". ").append(names[option.getType()]);
			// Only entries that hold a book get ": title" after their name.
			if (option.getColoringBook() != null) {
				sb.append(": ").append(option.getColoringBook().getTitle());
			}
		}
		System.out.println(sb);
		// "book: " appears only when at least one entry holds a coloring book, so a strip without
		// books fails here.
		assertTrue(sb.toString().contains("book: "));
	}
}
