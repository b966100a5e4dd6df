package tallatro.coloring;

/**
 * Told of each new stroke width chosen on the size slider.
 */
public interface StrokeWidthChangedListener {
	void onStrokeWidthChanged(int strokeWidth);
}
