package tallatro.coloring.dto;

import android.graphics.Bitmap;

/**
 * One swatch of a stroke set: the image the pencil list shows (an asset path), the color it
 * paints ("#RRGGBB") and the decoded image. Entry 0 of every set is the rainbow stroke.
 */
public class BrushesData {

	// Swatch names and colors shared by all the sets, in list order. The rainbow entry has white
	// as its color.
	private static final String[][] COLORS = {
			{ "rainbow", "#FFFFFF" },
			{ "red", "#E53935" },
			{ "orange", "#FB8C00" },
			{ "yellow", "#FDD835" },
			{ "lime", "#7CB342" },
			{ "green", "#2E7D32" },
			{ "sky", "#00ACC1" },
			{ "blue", "#1E88E5" },
			{ "purple", "#8E24AA" },
			{ "pink", "#EC407A" },
			{ "black", "#212121" },
			{ "brown", "#6D4C41" } };

	public static final BrushesData[] msPencilData = createSet("tools/pencils/pencil_");
	public static final BrushesData[] msBrushData = createSet("tools/brushes/brush_");
	public static final BrushesData[] msCrayonData = createSet("tools/crayons/crayon_");
	public static final BrushesData[] msCans = createSet("tools/cans/can_");

	public String mImagePath;
	public String mColor;
	public Bitmap mBitmap;

	public BrushesData(String imagePath, String color) {
		mImagePath = imagePath;
		mColor = color;
	}

	/**
	 * Builds a set whose images are named prefix + swatch name + ".png".
	 */
	private static BrushesData[] createSet(String prefix) {
		BrushesData[] set = new BrushesData[COLORS.length];
		for (int i = 0; i < COLORS.length; i++) {
			set[i] = new BrushesData(prefix + COLORS[i][0] + ".png", COLORS[i][1]);
		}
		return set;
	}
}
