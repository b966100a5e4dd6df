package tallatro.coloring.dto;

import android.graphics.Matrix;
import android.graphics.Path;

import tallatro.coloring.view.painting.PainterView.Mode;
import tallatro.coloring.view.painting.PainterView.StrokeMode;

/**
 * A stroke drawn by one finger, with the tool settings it was drawn with, so it can be replayed
 * for undo, redo and a new layout.
 */
public class DrawingPath extends Path {

	private float mStrokeWidth;
	private int mAlpha;
	private StrokeMode mStrokeMode;
	private Mode mMode;
	// A copy of the zoom matrix when the stroke began. The view's matrix keeps changing later.
	private Matrix mMatrix = new Matrix();
	private int mColor;
	private int mStartRainbowColor;
	private float mPreviousX;
	private float mPreviousY;
	private float mLastX;
	private float mLastY;
	// How far along the path the tips are already stamped, so drawing resumes from there.
	private int mDrawnPointsCount;

	public float getStrokeWidth() {
		return mStrokeWidth;
	}

	public void setStrokeWidth(float strokeWidth) {
		mStrokeWidth = strokeWidth;
	}

	public int getAlpha() {
		return mAlpha;
	}

	public void setAlpha(int alpha) {
		mAlpha = alpha;
	}

	public StrokeMode getStrokeMode() {
		return mStrokeMode;
	}

	public void setStrokeMode(StrokeMode strokeMode) {
		mStrokeMode = strokeMode;
	}

	public Mode getMode() {
		return mMode;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public Matrix getMatrix() {
		return mMatrix;
	}

	public void setMatrix(Matrix matrix) {
		mMatrix.set(matrix);
	}

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public int getStartRainbowColor() {
		return mStartRainbowColor;
	}

	public void setStartRainbowColor(int startRainbowColor) {
		mStartRainbowColor = startRainbowColor;
	}

	public float getPreviousX() {
		return mPreviousX;
	}

	public void setPreviousX(float previousX) {
		mPreviousX = previousX;
	}

	public float getPreviousY() {
		return mPreviousY;
	}

	public void setPreviousY(float previousY) {
		mPreviousY = previousY;
	}

	public float getLastX() {
		return mLastX;
	}

	public void setLastX(float lastX) {
		mLastX = lastX;
	}

	public float getLastY() {
		return mLastY;
	}

	public void setLastY(float lastY) {
		mLastY = lastY;
	}

	public int getDrawnPointsCount() {
		return mDrawnPointsCount;
	}

	public void setDrawnPointsCount(int drawnPointsCount) {
		mDrawnPointsCount = drawnPointsCount;
	}
}
