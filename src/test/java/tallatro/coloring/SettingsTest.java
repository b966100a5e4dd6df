/*
 * Drives the settings activity under Robolectric and reaches it as a user would, by tapping the
 * settings entry on the index's option strip and then building the started intent into a Settings
 * activity. The tests check four things. The three toggle rows must flip both their icon and the
 * stored preference. The related-apps list and the studio logo must either fire a view intent or
 * show the no-browser dialog. Tablet screens must list a longer app list. Until installBrowser
 * registers an http handler with the shadow package manager, the tests expect the dialog path.
 */
package tallatro.coloring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tallatro.coloring.dto.OptionIndex;
import tallatro.coloring.dto.TallatroAppData;
import tallatro.coloring.horizontalListView.HorizontalListView;
import tallatro.coloring.partner.edition.R;
import tallatro.coloring.view.index.IndexActivity;

/**
 * The settings screen opened from the index: its toggles, the related apps and the studio link.
 */
public class SettingsTest extends AppTest {

	/**
	 * Drawable resource ids that each toggle icon is compared against through the id it was
	 * created from.
	 */
	private static final int ON = R.drawable.bt_settings_on;
	private static final int OFF = R.drawable.bt_settings_off;

	@Test
	public void togglesStoreTheFlippedFlagsAndHoldOnReopen() throws Exception {
		Settings settings = openSettings(openIndex());
		// On a fresh start all three toggles show the on icon.
		assertIcons(settings, ON, ON, ON);
		assertLabel(settings, R.id.tvAutoSaveOnOff, "ON / OFF", "ON");
		assertLabel(settings, R.id.tvInAppOnOff, "UNLOCKED / LOCKED", "UNLOCKED");

		// The whole row takes the click, not just the icon inside it.
		settings.findViewById(R.id.llAutoSave).performClick();
		settings.findViewById(R.id.llVoice).performClick();
		settings.findViewById(R.id.llInApp).performClick();
		// A new MySharedPref reads the stored values, so these checks prove the flips were
		// persisted and not only drawn.
		MySharedPref pref = new MySharedPref(app());
		assertFalse(pref.isSettingsAutoSaveOn());
		assertFalse(pref.isSettingsVoiceOn());
		assertFalse(pref.isBillingEnabled());
		assertIcons(settings, OFF, OFF, OFF);
		// The voice label keeps "ON" coloured while the toggle is off, so the label's colouring
		// does not follow the stored flag.
		assertLabel(settings, R.id.tvVoiceOnOff, "ON / OFF", "ON");

		// Voice is turned back on before leaving, so the reopened screen must show a mixed state
		// (off, on, off) that it can only get from storage.
		settings.findViewById(R.id.llVoice).performClick();
		settings.finish();
		assertIcons(openSettings(openIndex()), OFF, ON, OFF);
	}

	@Test
	public void lockedInAppPurchasesKeepTheStoreClosed() throws Exception {
		IndexActivity index = openIndex();
		Settings settings = openSettings(index);
		// Locks in-app purchases, so the store entry on the same index should now refuse to open.
		settings.findViewById(R.id.llInApp).performClick();
		settings.finish();

		tapStrip(index, OptionIndex.TYPE_STORE_OPTION, null);
		// The refusal is a toast, and no activity is started for the store.
		assertEquals(app().getString(R.string.msgInAppBillingDisabled), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void relatedAppOpensItsLinkOrTellsThereIsNoBrowser() throws Exception {
		ActivityController<Settings> screen = settingsScreen(openIndex());
		// Coming back to the screen rebuilds the list without adding the apps again
		screen.pause().stop().restart().resume();
		// Lets the work queued by the resume run before the list is read.
		idle();
		HorizontalListView apps = (HorizontalListView) screen.get().findViewById(R.id.hlvTallatroApps);
		// A phone-sized screen lists two apps with "Stories" first, and the second app is the one
		// tapped.
		assertEquals(2, apps.getAdapter().getCount());
		assertEquals("Stories", appAt(apps, 0).getTitle());
		tap(apps, 1);
		// With no http handler registered, tapping an app shows the dialog instead of starting an
		// activity.
		assertNoBrowserDialog();

		installBrowser();
		tap(apps, 1);
		// Once a browser is present, the same tap sends a view intent for that app's page.
		assertOpened("http://www.studio-site.example/apps/puzzles");
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void tabletListsTabletAppsFirst() throws Exception {
		HorizontalListView apps = (HorizontalListView) openSettings(openIndex())
				.findViewById(R.id.hlvTallatroApps);
		// With the xlarge qualifier the list grows to three apps, with the tablet app placed ahead
		// of "Stories".
		assertEquals(3, apps.getAdapter().getCount());
		assertEquals("Canvas HD", appAt(apps, 0).getTitle());
		assertEquals("Stories", appAt(apps, 1).getTitle());
	}

	@Test
	public void studioLogoOpensTheStudioPageOrTellsThereIsNoBrowser() throws Exception {
		Settings settings = openSettings(openIndex());
		// Without a browser the logo behaves like an app row and shows the no-browser dialog.
		settings.findViewById(R.id.ivTallatro).performClick();
		assertNoBrowserDialog();

		installBrowser();
		settings.findViewById(R.id.ivTallatro).performClick();
		assertOpened("http://www.studio-site.example");
	}

	private static Settings openSettings(IndexActivity index) throws Exception {
		return settingsScreen(index).get();
	}

	// The settings screen as the index's strip starts it, with its controller
	private static ActivityController<Settings> settingsScreen(IndexActivity index) {
		tapStrip(index, OptionIndex.TYPE_SETTINGS_OPTION, null);
		// getNextStartedActivity removes the intent from the shadow's queue, so each call sees the
		// next start, and the assertion pins that the strip started Settings.
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertEquals(Settings.class.getName(), next.getComponent().getClassName());
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views are laid out before the tests query them.
		return Robolectric.buildActivity(Settings.class, next).setup();
	}

	private static TallatroAppData appAt(HorizontalListView apps, int position) {
		return (TallatroAppData) apps.getAdapter().getItem(position);
	}

	private static void assertIcons(Settings settings, int autoSave, int voice, int inApp) {
		// ids and expected are parallel arrays in the order auto-save, voice, in-app, and the
		// failing index tells which toggle differs.
		int[] ids = { R.id.ivAutoSaveOnOff, R.id.ivVoiceOnOff, R.id.ivInAppOnOff };
		int[] expected = { autoSave, voice, inApp };
		for (int i = 0; i < ids.length; i++) {
			ImageView icon = (ImageView) settings.findViewById(ids[i]);
			assertEquals(expected[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}

	// The label shows without its tokens, the part between them in the red font colour
	private static void assertLabel(Settings settings, int id, String text, String coloured) {
		CharSequence label = ((TextView) settings.findViewById(id)).getText();
		// toString() drops the spans, so this checks the text with its tokens removed.
		assertEquals(text, label.toString());
		Spanned spanned = (Spanned) label;
		// The cast to Spanned fails if the label was set as a plain string, and exactly one colour
		// span must exist. For "ON / OFF" with "ON" coloured, the span covers characters 0 to 2.
		ForegroundColorSpan[] spans = spanned.getSpans(0, label.length(), ForegroundColorSpan.class);
		assertEquals(1, spans.length);
		assertEquals(app().getResources().getColor(R.color.red_color_font), spans[0].getForegroundColor());
		assertEquals(coloured, label.subSequence(spanned.getSpanStart(spans[0]),
				spanned.getSpanEnd(spans[0])).toString());
	}

	private static void installBrowser() {
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
		// addIntentFilterForActivity throws for a component the package manager does not know, so
		// the activity is added first.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		// The default category is required because startActivity treats every implicit intent as
		// carrying it, and a filter without it would not match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		try {
			shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, filter);
		} catch (Exception e) {
			// The checked exception is rethrown as an assertion failure, so callers need no throws
			// clause.
			throw new AssertionError(e);
		}
	}

	private static void assertNoBrowserDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog must hold the no-browser text, and nothing may have been started in its
		// place.
		assertNotNull("no dialog", dialog);
		assertEquals(app().getString(R.string.browser_app_not_available),
				shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(app()).getNextStartedActivity());
		// Dismissing the dialog leaves the screen clear before the next tap.
		dialog.dismiss();
	}

	private static void assertOpened(String url) {
		// Consumes the next started activity and requires a view intent whose data is exactly the
		// given URL.
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals(url, next.getDataString());
	}
}
