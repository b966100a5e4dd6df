package tallatro.coloring;

/**
 * Told of each new opacity (0 to 255) chosen on the opacity slider.
 */
public interface OpacityChangedListener {
	void onOpacityChanged(int opacity);
}
