/*
 * Wraps the private "Coloring" preferences file with typed getters and setters for app settings,
 * per-book flags, the last pencil and stroke width, and a camera file path. Each getter reads with
 * a fixed default when the key is absent. Each setter writes through one editor kept for the
 * object's lifetime and commits at once, so the value is on disk before the setter returns.
 * Instances made from any Context open the same named file, so a value written through one is seen
 * by the others.
 */
package tallatro.coloring;

import android.content.Context;
import android.content.SharedPreferences;

public class MySharedPref {

	private static final String LAST_SELECTED_PENCIL = "last_selected_pencil";

	private static final String LAST_STROKE_WIDTH = "last_stroke_width";

	private static final String STORE_ASSETS_DOWNLOADED = "store_assets_downloaded";

	private static final String SHOW_ZOOM_HINT = "show_zoom_hint";
	
	private static final String SETTINGS_VOICE = "settings_voice";

	private static final String SETTINGS_ERASE = "settings_erase";

	private static final String SETTINGS_COLOR = "settings_color";

	private static final String DB_INITIALIZED = "db_initialized";

	/**
	 * The key is kept exactly as written, because changing it would leave already stored billing
	 * choices unreadable.
	 */
	private static final String BILLING_ENABLED = "billling_enabled";

	private static final String SETTINGS_AUTOSAVE = "settings_autosave";
	
	private static final String CAMERA_COLORING_PHOTOS = "camera_coloring_photos_import";
	
	private SharedPreferences mSharedPreferences;
	/**
	 * Created once in the constructor and reused by every setter; commit() writes synchronously
	 * and its boolean result is ignored.
	 */
	private SharedPreferences.Editor mEditor;

	public static final String STORE_INDEX_FILE_NAME = "store.xml";
	public static final String FREE_INDEX_FILE_NAME = "free_books.xml";
	public static final String ASSETS_FOLDER = "assets";
	public static final String VALID_LICENSE = "valid_license";
	public static final String STORE_ROOT_URL = "http://packs-host.example/store/";
	public static final String STORE_PACKS_URL = "http://packs-host.example/store/packs/";

	public MySharedPref(Context ctx) {
		mSharedPreferences = ctx.getSharedPreferences("Coloring", Context.MODE_PRIVATE);
		mEditor = mSharedPreferences.edit();
	}

	public boolean isSettingsColorOn() {
		return mSharedPreferences.getBoolean(SETTINGS_COLOR, false);
	}

	public void setSettingsColor(boolean val) {
		mEditor.putBoolean(SETTINGS_COLOR, val);
		mEditor.commit();
	}

	public boolean isSettingsEraseOn() {
		return mSharedPreferences.getBoolean(SETTINGS_ERASE, false);
	}

	public void setSettingsErase(boolean val) {
		mEditor.putBoolean(SETTINGS_ERASE, val);
		mEditor.commit();
	}

	public boolean isSettingsVoiceOn() {
		// Voice defaults to on when never set, while color and erase default to off.
		return mSharedPreferences.getBoolean(SETTINGS_VOICE, true);
	}

	public void setSettingsVoice(boolean val) {
		mEditor.putBoolean(SETTINGS_VOICE, val);
		mEditor.commit();
	}

	public boolean isSettingsAutoSaveOn() {
		return mSharedPreferences.getBoolean(SETTINGS_AUTOSAVE, true);
	}

	public void setSettingsAutoSave(boolean val) {
		mEditor.putBoolean(SETTINGS_AUTOSAVE, val);
		mEditor.commit();
	}

	public boolean isColoringBookEnabled(String id) {
		// The book id is used unchanged as the key, so enabled flags sit beside the named
		// settings; download flags use a "downloaded" prefix instead.
		return mSharedPreferences.getBoolean(id, false);
	}

	public void setColoringBookEnabled(String id, boolean val) {
		mEditor.putBoolean(id, val);
		mEditor.commit();
	}

	public boolean getBillingDbInitialized() {
		return mSharedPreferences.getBoolean(DB_INITIALIZED, false);
	}

	public void setBillingDbInitialized(boolean b) {
		mEditor.putBoolean(DB_INITIALIZED, b);
		mEditor.commit();
	}

	public boolean isBillingEnabled() {
		return mSharedPreferences.getBoolean(BILLING_ENABLED, true);
	}

	public void setBillingEnabled(boolean b) {
		mEditor.putBoolean(BILLING_ENABLED, b);
		mEditor.commit();
	}
	
	public void setLastSelectedPencil(int index) {
		mEditor.putInt(LAST_SELECTED_PENCIL, index);
		mEditor.commit();
	}
	
	public int getLastSelectedPencil() {
		// Returns pencil index 10 before any pencil has been saved.
		return mSharedPreferences.getInt(LAST_SELECTED_PENCIL, 10);
	}
	
	public void setLastStrokeWidth(float width) {
		mEditor.putFloat(LAST_STROKE_WIDTH, width);
		mEditor.commit();
	}
	
	public int getLastStrokeWidth() {
		// Stored as a float but returned truncated: a saved 40.7 comes back as 40, and 40 is
		// returned when nothing is stored.
		return (int) mSharedPreferences.getFloat(LAST_STROKE_WIDTH, 40f);
	}

	public void setShowZoomHint(boolean value) {
		mEditor.putBoolean(SHOW_ZOOM_HINT, value);
		mEditor.commit();
	}
	
	public boolean isShowZoomHint() {
		return mSharedPreferences.getBoolean(SHOW_ZOOM_HINT, true);
	}
	
	public void setStoreAssetsDownloaded(boolean value) {
		mEditor.putBoolean(STORE_ASSETS_DOWNLOADED, value);
		mEditor.commit();
	}
	
	public boolean isStoreAssetsDownloaded() {
		// Returns true when the key is absent, so only an explicit false marks the store assets as
		// not downloaded.
		return mSharedPreferences.getBoolean(STORE_ASSETS_DOWNLOADED, true);
	}
	
	public boolean isColoringBookDownloaded(String id) {
		// The key is "downloaded" followed by the id, e.g. id "b3" reads "downloadedb3"; it is
		// false until set.
		return mSharedPreferences.getBoolean("downloaded" + id, false);
	}
	
	public void setColoringBookDownloaded(String id, boolean value) {
		mEditor.putBoolean("downloaded" + id, value);
		mEditor.commit();
	}
	
	public void setFileFromCamera(String fileFromCamera) {
		mEditor.putString(CAMERA_COLORING_PHOTOS, fileFromCamera);
		mEditor.commit();
	}
	
	public String getFileFromCamera() {
		// Returns an empty string, not null, when no camera file has been saved.
		return mSharedPreferences.getString(CAMERA_COLORING_PHOTOS, "");
	}
}
