package tallatro.coloring.view.painting;

/**
 * Told when the painter's zoom level changes; 1.0 means not zoomed.
 */
public interface ZoomListener {
	void onZoomLevelChanged(float zoomLevel);
}
