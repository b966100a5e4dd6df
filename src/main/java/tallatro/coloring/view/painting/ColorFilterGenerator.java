package tallatro.coloring.view.painting;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;

/**
 * Builds color filters for the painter.
 */
public class ColorFilterGenerator {

	// Luminance weights of red, green and blue. Rotating around the gray axis they define keeps
	// the brightness of a color while its hue turns.
	private static final float LUM_R = 0.213f;
	private static final float LUM_G = 0.715f;
	private static final float LUM_B = 0.072f;

	/**
	 * Returns a filter that turns every hue by the given number of degrees. 0 leaves colors as
	 * they are, and 120 turns red into green.
	 */
	public static ColorFilter adjustHue(float degrees) {
		double angle = Math.toRadians(degrees);
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);

		float[] matrix = {
				LUM_R + cos * (1 - LUM_R) - sin * LUM_R,
				LUM_G - cos * LUM_G - sin * LUM_G,
				LUM_B - cos * LUM_B + sin * (1 - LUM_B),
				0, 0,

				LUM_R - cos * LUM_R + sin * 0.143f,
				LUM_G + cos * (1 - LUM_G) + sin * 0.140f,
				LUM_B - cos * LUM_B - sin * 0.283f,
				0, 0,

				LUM_R - cos * LUM_R - sin * (1 - LUM_R),
				LUM_G - cos * LUM_G + sin * LUM_G,
				LUM_B + cos * (1 - LUM_B) + sin * LUM_B,
				0, 0,

				0, 0, 0, 1, 0 };
		return new ColorMatrixColorFilter(matrix);
	}
}
