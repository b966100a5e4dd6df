/*
 * Settings screen with toggles for auto-save, voice and the in-app purchase lock, plus a
 * horizontal strip of the studio's other apps and a link to its website. Views are built in
 * onStart, so returning to the screen inflates the layout again and reads every toggle back from
 * MySharedPref. Each toggle flips its stored boolean and then redraws its on/off image and label.
 * App icons are decoded through a BitmapManager created in onCreate and recycled in onDestroy.
 */
package tallatro.coloring;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tallatro.coloring.dao.CollectionsData;
import tallatro.coloring.dto.TallatroAppData;
import tallatro.coloring.horizontalListView.HorizontalListView;
import tallatro.coloring.listener.OpenWebPageListener;
import tallatro.coloring.partner.edition.R;

public class Settings extends BaseActivity {

	private BitmapManager imagenes;
	private ImageView ivAutoSaveOnOff;
	private ImageView ivVoiceOnOff;
	private ImageView ivInAppOnOff;

	private HorizontalListView hlvApps;

	private AppsAdapter appsAdapter;
	private static String TALLATRO_URL = "http://www.studio-site.example";

	private List<TallatroAppData> apps = new ArrayList<TallatroAppData>();

	/**
	 * Holds the tablet-only list that is put ahead of the regular apps; it stays empty on phones.
	 */
	private List<TallatroAppData> tabletApps = new ArrayList<TallatroAppData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imagenes = new BitmapManager();
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onStart() {
		super.onStart();
		initViews();
	}

	private void initViews() {
		// Runs on every onStart, so the layout is inflated again each time and all listeners are
		// attached to the new views.
		setContentView(R.layout.activity_settings);
		TextView ivTitle = (TextView) findViewById(R.id.ivTitle);
		Typeface titleTypeface = Typeface.createFromAsset(getAssets(), "archerbold.otf");
		ivTitle.setTypeface(titleTypeface);
		ivTitle.setText(getResources().getString(R.string.settings_title));
		ImageView ivBack = (ImageView) findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Settings.this.finish();
			}
		});

		View ivTallatro = findViewById(R.id.ivTallatro);
		ivTallatro.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(TALLATRO_URL));
				// The handler is checked first because startActivity throws
				// ActivityNotFoundException when no app can open the link.
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				} else {
					Utils.showSimpleDialog(mContext, getResources().getString(R.string.browser_app_not_available));
				}

			}
		});

		hlvApps = (HorizontalListView) findViewById(R.id.hlvTallatroApps);
		// Must run after hlvApps is assigned, since it sets the adapter on it.
		loadTallatroApps();

		ivAutoSaveOnOff = (ImageView) findViewById(R.id.ivAutoSaveOnOff);
		View llAutoSave = findViewById(R.id.llAutoSave);
		llAutoSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleAutoSaveOnOff();
			}
		});

		ivVoiceOnOff = (ImageView) findViewById(R.id.ivVoiceOnOff);
		View llVoice = findViewById(R.id.llVoice);
		llVoice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleVoiceOnOff();
			}
		});

		ivInAppOnOff = (ImageView) findViewById(R.id.ivInAppOnOff);
		View llInApp = findViewById(R.id.llInApp);
		llInApp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleInAppLock();
			}
		});

		// Runs after the three ImageView fields are assigned, because each loader sets the image
		// on its field.
		loadImageInAppOnOff();
		loadImageVoiceOnOff();
		loadImageAutoSaveOnOff();
	}

	private void loadTallatroApps() {
		CollectionsData collectionsData = new CollectionsData(this);
		// Cleared first because initViews runs on every onStart and would otherwise append the
		// same apps again.
		apps.clear();
		if (isTablet()) {
			tabletApps = collectionsData.getTallatroTabletApps();
			// Tablet apps are added first, so on a tablet they appear before the regular list.
			apps.addAll(tabletApps);
		}
		apps.addAll(collectionsData.getTallatroApps());
		for (TallatroAppData app : apps) {
			// Every icon is decoded up front through imagenes so that onDestroy can recycle them
			// together.
			app.setBitmap(imagenes.getBitmapFromSettingsAssets(mContext, app.getImagePath()));
		}
		appsAdapter = new AppsAdapter(this, apps);
		hlvApps.setAdapter(appsAdapter);
		hlvApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View parent, int position, long id) {
				TallatroAppData tallatroApp = (TallatroAppData) adapter.getItemAtPosition(position);
				if (tallatroApp != null) {
					new OpenWebPageListener(mActivity, tallatroApp.getLinkPath()).onClick(parent);
				}
			}
		});
	}

	private boolean isTablet() {
		// Both conditions must hold: SDK level Honeycomb or later and a large or extra-large
		// screen.
		return (sdkFromHoneycomb() && screenSizeIsLargeOrXlarge());
	}

	private boolean sdkFromHoneycomb() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
	}

	private boolean screenSizeIsLargeOrXlarge() {
		boolean tablet = false;

		// Masking screenLayout keeps only the size bits; a size value not listed leaves tablet
		// false.
		switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			tablet = true;
			break;
		case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			tablet = false;
			break;
		}

		return tablet;
	}

	private void toggleAutoSaveOnOff() {
		// Reads the current value, stores its negation, then redraws; e.g. auto-save is on by
		// default and becomes off after the first tap.
		mMySharedPref.setSettingsAutoSave(!mMySharedPref.isSettingsAutoSaveOn());
		loadImageAutoSaveOnOff();
	}

	private void toggleVoiceOnOff() {
		mMySharedPref.setSettingsVoice(!mMySharedPref.isSettingsVoiceOn());
		loadImageVoiceOnOff();
	}

	private void toggleInAppLock() {
		mMySharedPref.setBillingEnabled(!mMySharedPref.isBillingEnabled());
		loadImageInAppOnOff();
	}

	private void loadImageAutoSaveOnOff() {
		int i = mMySharedPref.isSettingsAutoSaveOn() ? R.drawable.bt_settings_on : R.drawable.bt_settings_off;
		TextView tvAutoSaveOnOff = (TextView) findViewById(R.id.tvAutoSaveOnOff);
		setColors(tvAutoSaveOnOff);
		ivAutoSaveOnOff.setImageResource(i);
	}

	private void setColors(TextView tvOnOff) {
		// Runs on each image refresh, taking the label's current text and coloring the part marked
		// by "@@" tokens in the red font color.
		tvOnOff.setText(Utils.setSpanBetweenTokens(tvOnOff.getText(), "@@",
				new ForegroundColorSpan(getResources().getColor(R.color.red_color_font))));
	}

	private void loadImageInAppOnOff() {
		int i = mMySharedPref.isBillingEnabled() ? R.drawable.bt_settings_on : R.drawable.bt_settings_off;
		TextView tvInAppOnOff = (TextView) findViewById(R.id.tvInAppOnOff);
		setColors(tvInAppOnOff);
		ivInAppOnOff.setImageResource(i);
	}

	private void loadImageVoiceOnOff() {
		int i = mMySharedPref.isSettingsVoiceOn() ? R.drawable.bt_settings_on : R.drawable.bt_settings_off;
		TextView tvOnOff = (TextView) findViewById(R.id.tvVoiceOnOff);
		setColors(tvOnOff);
		ivVoiceOnOff.setImageResource(i);
	}

	@Override
	protected void onDestroy() {
		// Bitmaps are recycled and drawables unbound before super.onDestroy is called.
		imagenes.recycleBitmaps();
		unbindDrawables(findViewById(R.id.rootView));
		super.onDestroy();
	}
}
